/*
 * Maps an algorithm type string to a new parsing strategy bound to the IOC properties loaded for
 * one project. Three strategies also receive the IOC file itself. Each call builds a fresh
 * instance, so strategies share only the Properties and File references held by this factory. The
 * strategy constructors are package-private, so code outside this package obtains them through
 * getStrategy.
 */
package com.st.library.parser.stategies;

import java.io.File;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParsingStrategyFactory {

    private static final Logger logger = LogManager.getLogger(ParsingStrategyFactory.class.getName());

    /**
     * Passed by reference to every strategy built here; the constructor stores what it is given.
     */
    private final Properties iocProperties;
    /**
     * Only the loopIP, regex and project name cases pass this file on.
     */
    private final File iocFile;

    public ParsingStrategyFactory(Properties iocProperties, File iocFile) {
        this.iocProperties = iocProperties;
        this.iocFile = iocFile;
    }

    /**
     * Matching is exact and case-sensitive: "getNbQueuesMinLPBAM" selects the minimum queue-count
     * strategy, while "getnbqueuesminlpbam" falls to default. A null algorithmType throws
     * NullPointerException from the string switch.
     */
    public ParsingStrategy getStrategy(final String algorithmType) {
        switch (algorithmType) {
            case "getProperty":
                return new PropertyParser(iocProperties);
            case "pccNumberStep":
                return new PccNumberStepParser(iocProperties);
            case "loopIP":
                return new PeripheralListParser(iocProperties, iocFile);
            case "regex":
                return new RegexParser(iocProperties, iocFile);
            case "halOrLl":
                return new HalOrLLParser(iocProperties);
            case "project name":
                return new ProjectNameParser(iocProperties, iocFile);
            case "tool version":
                return new ToolVersionParser(iocProperties);
            case "loopThirdParty":
                return new ThirdPartyListParser(iocProperties);
            case "board":
                return new BoardParser(iocProperties);
            case "ProjectFolderStructure":
                return new ProjectFolderStructureParser(iocProperties);
            case "ProjectUnderRoot":
                return new ProjectUnderRootParser(iocProperties);
            case "getFreeRTOSMode": 
                return new FreeRTOSModeParser(iocProperties);
            case "extractFreeRTOSObjects": 
                return new FreeRTOSKeysParser(iocProperties);
            case "AzureRTOSParser": 
                return new AzureRTOSParser(iocProperties);
                case "getUseOfLPBAM":
                return new LpBamIsUsedParser(iocProperties);

                case "getNbConfigLPBAM":
                return new LpBamNumberConfigParser(iocProperties);

                case "getNbQueuesMinLPBAM":
                return new LpBamNumberQueuesMinParser(iocProperties);

                case "getNbQueuesMaxLPBAM":
                return new LpBamNumberQueuesMaxParser(iocProperties);

                case "getNbQueuesAverageLPBAM":
                return new LpBamNumberQueuesAverageParser(iocProperties);

                case "getNbFunctionsPerQueueMinLPBAM":
                return new LpBamNumberFunctionsPerQueueMinParser(iocProperties);

                case "getNbFunctionsPerQueueMaxLPBAM":
                return new LpBamNumberFunctionsPerQueueMaxParser(iocProperties);

                case "getNbFunctionsPerQueueAverageLPBAM":
                return new LpBamNumberFunctionsPerQueueAverageParser(iocProperties);

                case "getListOfInstancesLPBAM":
                return new LpBamListOfInstancesParser(iocProperties);
                

            // Unknown types are logged and return null, so callers must check the result before
            // calling parse.
            default:
                logger.error("No matching parsing strategy found");
                return null;
        }
    }

}
