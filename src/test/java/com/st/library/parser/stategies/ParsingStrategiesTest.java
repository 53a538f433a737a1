/*
 * Runs strategies from ParsingStrategyFactory against in-memory properties and reads back the list
 * each one files under the variable name. DataHolder is initialized once with the tool's
 * specification before any test runs.
 */
package com.st.library.parser.stategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.analyticscore.ToolID;
import com.st.library.analyticscore.initialization.UserSpecificationFactory;
import com.st.library.rawvaluescontainer.DataHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParsingStrategiesTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts from empty properties
     * and sets only its own keys.
     */
    private final Properties ioc = new Properties();

    @BeforeAll
    static void initialize() {
        // Runs once for the class, before the first test.
        DataHolder.initialize(new UserSpecificationFactory(ToolID.STM32CUBEMX).getSpecification(), ToolID.STM32CUBEMX, "0.01_test");
    }

    private List<String> parse(String algorithm, String variable, String... arguments) {
        // Builds the factory with no ioc file, picks the strategy by algorithm name and returns
        // the list filed under the variable.
        return new ParsingStrategyFactory(ioc, null).getStrategy(algorithm).parse(variable, Arrays.asList(arguments)).get(variable);
    }

    @Test
    void absentKeysReportNothing() {
        for (String algorithm : new String[] { "getProperty", "board", "getUseOfLPBAM", "getNbConfigLPBAM", "loopThirdParty" }) {
            // With every key missing, each of these algorithms files nothing under the variable.
            assertTrue(parse(algorithm, "mcu", "Missing.Key", "ThirdParty").isEmpty(), algorithm);
        }
    }

    @Test
    void halOrLlLeavesThirdPartiesOut() {
        ioc.setProperty("ProjectManager.functionlistsort",
                "1-SystemClock_Config-RCC-false-HAL-false,2-MX_GPIO_Init-GPIO-true-LL-true,3-MX_X_CUBE_AI_Init-STMicroelectronics.X-CUBE-AI.8.1.0-false-HAL-false");
        ioc.setProperty("ThirdPartyNb", "1");
        ioc.setProperty("ThirdParty0", "STMicroelectronics.X-CUBE-AI.8.1.0");
        // Entries are comma-separated, and the function whose module is listed as a third party is
        // left out, which leaves RCC=HAL and GPIO=LL.
        assertEquals(Arrays.asList("RCC=HAL", "GPIO=LL"), parse("halOrLl", "hal or ll", "ProjectManager.functionlistsort", "ThirdPartyNb", "ThirdParty"));
    }

    @Test
    void freeRtosObjectsAreCountedOnBothCores() {
        ioc.setProperty("Mcu.Family", "STM32H7");
        ioc.setProperty("FREERTOS_M4.Tasks01", "defaultTask,24;otherTask,24");
        // Two tasks in the M4 list give 2, and adding one in the M7 list gives 3, so both cores'
        // lists are summed.
        assertEquals(Collections.singletonList("2"), parse("extractFreeRTOSObjects", "FreeRTOS tasks", "Mcu.Family", "Tasks01"));
        ioc.setProperty("FREERTOS_M7.Tasks01", "m7Task,24");
        assertEquals(Collections.singletonList("3"), parse("extractFreeRTOSObjects", "FreeRTOS tasks", "Mcu.Family", "Tasks01"));
    }

    @Test
    void lpBamCountsStartAtTheSecondConfiguration() {
        ioc.setProperty("LPBAM.ConfigCount", "1");
        // A count of 1 means no configuration in use: used is false, configurations is 0, and no
        // queue average is filed.
        assertEquals(Collections.singletonList("false"), parse("getUseOfLPBAM", "LPBAM used", "LPBAM.ConfigCount"));
        assertEquals(Collections.singletonList("0"), parse("getNbConfigLPBAM", "LPBAM configurations", "LPBAM.ConfigCount"));
        assertTrue(parse("getNbQueuesAverageLPBAM", "LPBAM queues average", "LPBAM.ConfigCount").isEmpty());

        ioc.setProperty("LPBAM.ConfigCount", "3");
        ioc.setProperty("CONF2.S1.QueueCount", "1");
        ioc.setProperty("CONF3.S1.QueueCount", "4");
        assertEquals(Collections.singletonList("true"), parse("getUseOfLPBAM", "LPBAM used", "LPBAM.ConfigCount"));
        assertEquals(Collections.singletonList("2"), parse("getNbConfigLPBAM", "LPBAM configurations", "LPBAM.ConfigCount"));
        // With a count of 3, configurations 2 and 3 count; their queue counts 1 and 4 average to
        // 2.5, which is reported as 2.
        assertEquals(Collections.singletonList("2"), parse("getNbQueuesAverageLPBAM", "LPBAM queues average", "LPBAM.ConfigCount"));
    }
}
