/*
 * Loads a .ioc file as Java Properties and turns it into analytics values. Each spec entry's list
 * gives a strategy name first and that strategy's arguments after it. parseToolValuesFile must run
 * first, since it fills the shared properties and sets the file. The factory then turns each name
 * into a strategy. The DataHolders that the strategies return are merged into one result.
 */
package com.st.library.parser;

import com.st.library.parser.stategies.ParsingStrategy;
import com.st.library.parser.stategies.ParsingStrategyFactory;
import com.st.library.rawvaluescontainer.DataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IocParser implements ToolValuesFileParser {
    private static final Logger logger = LogManager.getLogger(
            IocParser.class.getName());
    /**
     * Reused across calls and cleared at the start of each parse.
     */
    private final Properties iocProperties = new Properties();
    private final Map<String, List<String>> iocSpecMap;
    private File iocFile;

    public IocParser(Map<String, List<String>> iocSpecMap) {
        this.iocSpecMap = iocSpecMap;
    }

    @Override
    public DataHolder parseToolValuesFile(File file) {
        iocFile = file;
        // Clearing stops keys from a previously parsed file from leaking into this one.
        iocProperties.clear();
        try (InputStream input = new FileInputStream(file)) {
            iocProperties.load(input);
        } catch (IOException e) {
            // A read failure is only logged; parsing goes on with whatever loaded, possibly
            // nothing.
            logger.error("IOException caught: " + e.getMessage());
        }
        return iocToAnalyticsProperties();
    }

    private DataHolder iocToAnalyticsProperties() {
        if (iocFile == null){
            // Only logged; the strategies still run.
            logger.error("ERROR IN IOC PARSING");
        }

        ParsingStrategyFactory parsingStrategyFactory = new ParsingStrategyFactory(iocProperties, iocFile);
        DataHolder resultDataHolder = new DataHolder();

        // Any exception stops the remaining entries, but the values gathered so far are still
        // returned.
        try {
            for (Map.Entry<String, List<String>> entry : iocSpecMap.entrySet()) {
                // retrieve arguments of every list
                List<String> arguments = entry.getValue(); // arguments' list
                logger.debug(arguments);
                String analyticsValueType = entry.getKey();
                String algorithmType = arguments.get(0);
                // Example: ["keys", "RCC.Family", "x"] gives the strategy "keys" and the arguments
                // ["RCC.Family", "x"]; the copy leaves the spec map's list unchanged.
                List<String> algorithmArguments = new ArrayList<>(arguments);
                algorithmArguments.remove(0);
                logger.debug(algorithmType);
                // get the correct strategy using the algorithm type and apply it
                ParsingStrategy parsingStrategy = parsingStrategyFactory.getStrategy(algorithmType);
                // Names the factory doesn't know give null and are skipped.
                if (parsingStrategy != null) {
                    DataHolder newDataHolder = parsingStrategy.parse(analyticsValueType, algorithmArguments);
                    resultDataHolder.add(newDataHolder);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception caught: " + ex.getMessage());
        }

        return resultDataHolder;
    }

}
