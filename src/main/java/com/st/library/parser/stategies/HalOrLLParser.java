/*
 * Lists per-peripheral driver choices from a comma-separated .ioc property, leaving out entries
 * that mention third-party components. ThirdPartyListParser supplies the third-party names from
 * the second and third arguments. Each remaining entry is split on "-" and reported as its third
 * field "=" its fifth.
 */
package com.st.library.parser.stategies;

import com.st.library.rawvaluescontainer.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HalOrLLParser extends AbstractParser {

    private Properties properties;
    private static final Logger logger = LogManager.getLogger(HalOrLLParser.class.getName());

    HalOrLLParser(Properties iocProperties) {
        super(iocProperties);
        // A reference to the properties is kept so they can be passed to ThirdPartyListParser.
        this.properties = iocProperties;
    }

    @Override
    public DataHolder parse(String analyticsValueType, List<String> arguments) {
        
        DataHolder dataHolder = new DataHolder();

        ThirdPartyListParser thirdPartyListParser = new ThirdPartyListParser(properties);
        Set<String> thirdPartySet = thirdPartyListParser.loopThirdPartyAlgorithm(arguments.get(1), arguments.get(2));

        List<String> halOrLL = halOrLLAlgorithm(thirdPartySet, arguments.get(0));

        // Nothing is added when the property is missing or every entry is filtered out.
        if (!halOrLL.isEmpty())
            dataHolder.addAll(analyticsValueType, halOrLL);

        return dataHolder;
    }

    private List<String> halOrLLAlgorithm(Set<String> thirdPartySet, String arg) {
        List<String> halOrLlList = new ArrayList<>();

        logger.trace(arg);
        String functionListSort = this.getProperty(arg);
        // A missing property gives an empty list.
        if (functionListSort == null) {
            return new ArrayList<>();
        }
        logger.trace(functionListSort);
        List<String> list = Arrays.asList(functionListSort.split(","));

        List<String> lineWithoutThirdParties = new ArrayList<>();

        // With no third parties, every entry is kept.
        if(thirdPartySet.isEmpty())
            lineWithoutThirdParties = list;
        else{
            for(String line : list){
                boolean isThirdParty = false;
                for (String thirdPartyName : thirdPartySet){
                    // Substring match: an entry is dropped if it contains any third-party name
                    // anywhere.
                    if(line.contains(thirdPartyName)) {
                        isThirdParty = true;
                        break;
                    }
                }

                if(!isThirdParty) {
                    lineWithoutThirdParties.add(line);
                }
            }
        }

        for(String line : lineWithoutThirdParties){
            // Empty pieces, such as those left by a trailing comma, are skipped.
            if(line.isEmpty()) {
                logger.trace("Empty line detected! No need to split it.");
                continue;
            }
            logger.trace(line);
            // Each entry needs at least five dash-separated fields; e.g. "a-b-GPIO-c-LL" gives
            // "GPIO=LL".
            String[] items = line.split("-");
            logger.trace(items + " " + items.length);
            halOrLlList.add(items[2] + "=" + items[4]);
        }

        return halOrLlList;
    }

}
