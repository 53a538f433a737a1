/*
 * Checks when the library sends. With the log server configured, each request is appended to
 * testLog.txt, so counting request markers counts sends. Tracking sends what is due under the
 * report frequency and differs enough from the last send. Flushing sends every saved project plus
 * one older self-update repository file per call. The last test shows the order and size the
 * repository keeps after repeated saves.
 */
package com.st.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.analyticscore.Analytics;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.requestcontroller.TimeThreshold;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What is sent and when: tracking, flushing and the rules they rest on, seen in ~/.stmcube/testLog.txt.
 */
class PublishingTest {

    /**
     * Only the paths are used, to name projects; no file is written at them by these tests.
     */
    private static final File PROJECT_A = new File("A.ioc").getAbsoluteFile();
    private static final File PROJECT_B = new File("B.ioc").getAbsoluteFile();

    @BeforeEach
    void setUp() throws Exception {
        Tool.reset();
    }

    /**
     * At instant frequency, the first track sends both events. One more event on the same project
     * is not sent, switching to another project is sent, and fifteen new events on project A are
     * sent.
     */
    @Test
    void trackSendsWhatIsDueAndDifferentEnough() throws Exception {
        Tool.configure(Tool.LOG_SERVER_INSTANT);
        Analytics analytics = Tool.enabled();
        analytics.registerProject(PROJECT_A);
        analytics.registerEvent("generateCode");
        analytics.registerEvent("generateCode");
        analytics.trackAnalyticsData();
        String log = Tool.testLog();
        assertEquals(1, Tool.requestsLogged());
        assertTrue(log.contains("<reportsuiteid>TEST_REPORT_SUITE_ID</reportsuiteid>"), log);
        assertTrue(log.contains("<visitorID>" + analytics.getUser().getId() + "</visitorID>"), log);
        assertTrue(log.contains("<evar1>STM32CUBEMX</evar1>"), log);
        // Both generateCode registrations appear, by their id, in the events list.
        assertTrue(log.contains("<events>event3,event3</events>"), log);

        analytics.registerEvent("generateCode");
        analytics.trackAnalyticsData();
        // Still one request: the extra event on the same project is not sent.
        assertEquals(1, Tool.requestsLogged());

        analytics.registerProject(PROJECT_B);
        analytics.registerEvent("generateCode");
        analytics.trackAnalyticsData();
        assertEquals(2, Tool.requestsLogged());

        analytics.registerProject(PROJECT_A);
        for (int i = 0; i < 15; i++) {
            analytics.registerEvent("saveProject");
        }
        analytics.trackAnalyticsData();
        // Fifteen new events on a project seen before are enough to send again.
        assertEquals(3, Tool.requestsLogged());
    }

    /**
     * With the last server call three days back, tracking sends nothing under the configured
     * settings, and sends one request once DAILY is set.
     */
    @Test
    void trackWaitsForTheReportFrequency() throws Exception {
        Tool.configure("<validationMode>LogFile</validationMode><serverEnabled>true</serverEnabled>");
        Analytics analytics = Tool.enabled();
        // 3 * 24 * 3600 * 1000 = 259,200,000 ms, which is three days before now.
        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // Stored as MM/dd/yyyy HH:mm:ss in English under the key suffixed with the tool ID and
        // version, so the library sees a last server call three days old.
        Tool.preferences().put("lastServerCallDateSTM32CUBEMX" + Tool.VERSION,
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).format(threeDaysAgo));
        analytics.registerEvent("openProject");
        analytics.trackAnalyticsData();
        assertEquals(0, Tool.requestsLogged());

        analytics.setReportFrequency(TimeThreshold.DAILY);
        analytics.trackAnalyticsData();
        assertEquals(1, Tool.requestsLogged());
    }

    /**
     * A flush sends both saved projects and one of the two older-version repository files, then
     * empties the saved repository. Later flushes send the remaining file, then nothing.
     */
    @Test
    void flushSendsEveryStoredProjectAndEachOrphanSelfUpdateOnce() throws Exception {
        Tool.configure(Tool.LOG_SERVER_INSTANT);
        Analytics analytics = Tool.enabled();
        analytics.registerProject(PROJECT_A);
        analytics.registerEvent("openProject");
        analytics.save();
        analytics.registerProject(PROJECT_B);
        analytics.registerEvent("openProject");
        analytics.save();
        // Writes files named like the repositories of older tool versions beside the current one.
        Tool.write(Tool.STMCUBE.resolve(".STM32CUBEMX5.6.0Repository.ser"), "STM32CubeMX SelfUpdate downloaded t STM32CubeMX.6.0.0");
        Tool.write(Tool.STMCUBE.resolve(".STM32CUBEMX5.6.1Repository.ser"), "STM32CubeMX SelfUpdate downloaded t STM32CubeMX.6.0.1");

        analytics.flushAnalyticsData();
        String log = Tool.testLog();
        // Three requests: two projects and one of the older files, while the other file waits for
        // the next flush.
        assertEquals(3, Tool.requestsLogged(), log);
        assertTrue(log.contains("<evar20>6.0.0</evar20>") && log.contains("<evar19>5.6.0-RC6</evar19>"), log);
        assertTrue(log.contains("<events>event1</events>"), log);
        assertTrue(Tool.saved().isEmpty());

        analytics.flushAnalyticsData();
        assertEquals(4, Tool.requestsLogged());
        assertTrue(Tool.testLog().contains("<evar20>6.0.1</evar20>"));
        analytics.flushAnalyticsData();
        // Nothing is left, so a third flush sends nothing.
        assertEquals(4, Tool.requestsLogged());
    }

    /**
     * Saving A, B, C, D and then B again leaves C, D, B. Here at most three entries stay, oldest
     * first, and a project saved again moves to the end instead of appearing twice.
     */
    @Test
    void repositoryKeepsTheLatestProjectsUpToItsCap() {
        Analytics analytics = Tool.enabled();
        for (String name : new String[] { "A", "B", "C", "D", "B" }) {
            analytics.registerProject(new File(name));
            analytics.registerEvent("openProject");
            analytics.save();
        }
        List<String> names = new ArrayList<>();
        for (RawDataHolder project : Tool.saved()) {
            names.add(new File(project.getProjectName()).getName());
        }
        assertEquals("[C, D, B]", names.toString());
    }
}
