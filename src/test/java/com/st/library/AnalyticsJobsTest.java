/*
 * Drives the library end to end through Analytics proxies made by Tool, the way a host tool would:
 * initialize, enable, record, save, publish and configure. Each test starts from Tool.reset, so
 * ~/.stmcube and the stored preferences are empty. Several tests check that what one proxy sets is
 * seen by another proxy. Outcomes are read back from the preferences node, the saved repository
 * and the test log as well as from the proxy itself.
 */
package com.st.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.analyticscore.Analytics;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.library.analyticscore.ToolID;
import com.st.library.analyticscore.initialization.configuration.ValidationMode;
import com.st.library.layout.DataFormat;
import com.st.library.publisher.PendingRequest;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.requestcontroller.TimeThreshold;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the library, called through the Analytics proxy as a tool calls them.
 */
class AnalyticsJobsTest {

    /**
     * Matches an underscore-joined UUID with a leading underscore: hex groups of 8, 4, 4, 4 and
     * 12. Project ids match the whole pattern, and visitor ids match it without the leading
     * underscore.
     */
    private static final String UUID_KEY = "_[0-9a-f]{8}(_[0-9a-f]{4}){3}_[0-9a-f]{12}";

    @BeforeEach
    void setUp() throws Exception {
        // Clears the files, preferences and skip property, so no test inherits an enabled state or
        // a saved repository from an earlier one.
        Tool.reset();
    }

    /**
     * An enabled tool gets the test validation mode and keeps specified data. Its visitor id is
     * reused by a later release proxy, and a plugin hosted by the IDE follows the IDE's
     * enablement.
     */
    @Test
    void startLoadsTheToolSpecificationAndKeepsOneVisitorId() {
        Analytics analytics = Tool.enabled();
        assertEquals(DataFormat.TEST_SERVER_ADOBE, analytics.getValidationMode());
        analytics.registerData("mcu", "STM32F103C8Tx");
        // Nonzero once enabled; callsAreRefusedUntilTheUserEnables gets 0 for the same call before
        // enabling.
        assertEquals(14, analytics.getPropSize("mcu"));
        String visitorId = analytics.getUser().getId();
        // The visitor id has no leading underscore, so only the pattern from its second character
        // is matched.
        assertTrue(visitorId.matches(UUID_KEY.substring(1)), visitorId);

        Analytics release = Tool.proxy();
        // Passing true where Tool.start passes false gives the production validation mode, and the
        // null specification file is accepted.
        release.initialize(ToolID.STM32CUBEMX, Tool.VERSION, true, null);
        assertEquals(DataFormat.PRODUCTION_ADOBE, release.getValidationMode());
        // A new proxy sees the same visitor id, so the id is not regenerated by each
        // initialization.
        assertEquals(visitorId, release.getUser().getId());

        Analytics hosted = Tool.proxy();
        // The plugin is initialized with its host's name and version and stays disabled until the
        // host is enabled.
        hosted.initialize(ToolID.STM32CUBEMX_PLUGIN, Tool.VERSION, false, "STM32CubeIDE", "1.15.0", null);
        assertEquals(AnalyticsState.DISABLED, hosted.getActivationState());
        Analytics ide = Tool.proxy();
        ide.initialize(ToolID.STM32CUBEIDE, "1.15.0", false, null);
        // Enabling the IDE proxy turns the already created plugin proxy to enabled, while the
        // plugin keeps its own tool ID.
        ide.enable();
        assertEquals(AnalyticsState.ENABLED, hosted.getActivationState());
        assertEquals(ToolID.STM32CUBEMX_PLUGIN, hosted.getToolID());
    }

    /**
     * Before enable, calls are refused and return defaults. Data registered while disabled is not
     * replayed once the user enables. A hosted plugin cannot enable itself, and the
     * MX_ANALYTICS_SKIP property keeps enabling from lasting.
     */
    @Test
    void callsAreRefusedUntilTheUserEnables() {
        Analytics analytics = Tool.start(ToolID.STM32CUBEMX);
        analytics.registerData("mcu", "STM32F103C8Tx");
        // These are the defaults of a proxy that is not yet enabled: no data is kept, the visitor
        // id is empty, the tool ID is OTHER_TOOL instead of the initialized one, and
        // publishLicense returns false. The validation mode is still the test one.
        assertEquals(0, analytics.getPropSize("mcu"));
        assertEquals(DataFormat.TEST_SERVER_ADOBE, analytics.getValidationMode());
        assertEquals("", analytics.getUser().getId());
        assertEquals(ToolID.OTHER_TOOL, analytics.getToolID());
        assertFalse(analytics.publishLicense("licenses", Collections.singletonList("SLA0044"), "1"));

        analytics.enable();
        assertEquals(AnalyticsState.ENABLED, analytics.getActivationState());
        // Enabling does not bring back the data registered before it.
        assertEquals(0, analytics.getPropSize("mcu"));
        analytics.disable();
        assertEquals(AnalyticsState.DISABLED, analytics.getActivationState());
        analytics.registerData("mcu", "STM32F103C8Tx");
        analytics.enable();
        // Data registered between disable and enable is dropped, not queued for the next enable.
        assertEquals(0, analytics.getPropSize("mcu"));

        Analytics hosted = Tool.proxy();
        hosted.initialize(ToolID.STM32CUBEMX_PLUGIN, Tool.VERSION, false, "STM32CubeIDE", "1.15.0", null);
        // The plugin's own enable call leaves it disabled, unlike the first test, where enabling
        // the host tool enabled it.
        hosted.enable();
        assertEquals(AnalyticsState.DISABLED, hosted.getActivationState());

        // While the property is set, enable has no lasting effect: a fresh proxy for the same tool
        // still reports disabled after the property is cleared.
        System.setProperty("MX_ANALYTICS_SKIP", "yes");
        Analytics skipped = Tool.start(ToolID.STM32CUBEPRG);
        skipped.enable();
        System.clearProperty("MX_ANALYTICS_SKIP");
        assertEquals(AnalyticsState.DISABLED, Tool.start(ToolID.STM32CUBEPRG).getActivationState());
    }

    /**
     * Only names listed in the test tool specification are kept, whatever the call type; clear
     * then empties what was recorded.
     */
    @Test
    void recordKeepsOnlySpecifiedNamesByTheirType() {
        Analytics analytics = Tool.enabled();
        analytics.registerData("toolchain", "EWARM");
        analytics.registerData("toolchain", "MDK");
        analytics.registerEvent("generateCode");
        analytics.registerEvent("generateCode");
        analytics.registerEvent("notAnEvent");
        analytics.registerProp("peripheral list", Arrays.asList("GPIO", "RCC"));
        // addAll adds to the list set by registerProp, and GPIO appears in both lists.
        analytics.addAll("peripheral list", Arrays.asList("GPIO", "ADC"));
        analytics.registerData("not specified", "value");

        assertEquals(4, analytics.getPropSize("toolchain"));
        assertEquals(26, analytics.getPropSize("event"));
        assertEquals(13, analytics.getPropSize("peripheral list"));
        // The unspecified data name gets 0, so registering it records nothing.
        assertEquals(0, analytics.getPropSize("not specified"));
        // clear empties everything recorded, events included.
        analytics.clear();
        assertEquals(0, analytics.getPropSize("event"));
    }

    /**
     * Project ids carry the leading underscore and are stable for the same file and MCU. Another
     * MCU gives a different id and an empty MCU gives an empty id. Projects saved after
     * unRegisterProject are filed as "Unnamed".
     */
    @Test
    void projectsHaveOneStableIdPerPathAndMcu() throws Exception {
        Analytics analytics = Tool.enabled();
        File ioc = Tool.resource("project.ioc");
        String id = analytics.getProjectID(ioc, "STM32H745ZITx");
        assertTrue(id.matches(UUID_KEY), id);
        assertEquals(id, analytics.getProjectID(ioc, "STM32H745ZITx"));
        assertNotEquals(id, analytics.getProjectID(ioc, "STM32F103C8Tx"));
        assertEquals("", analytics.getProjectID(ioc, ""));
        // The id date begins with today's date in month/day/year order.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertTrue(analytics.getProjectIdDate(ioc, "STM32H745ZITx").startsWith(today));

        analytics.registerProject(ioc);
        analytics.registerEvent("openProject");
        analytics.save();
        analytics.unRegisterProject();
        analytics.registerEvent("openProject");
        analytics.save();
        List<RawDataHolder> saved = Tool.saved();
        // Each save adds one project: the first under the registered ioc path, the second, made
        // after unRegisterProject, under "Unnamed".
        assertEquals(ioc.getAbsolutePath(), saved.get(0).getProjectName());
        assertEquals("Unnamed", saved.get(1).getProjectName());
    }

    /**
     * registerFile reads the ioc resource into the named values, and after save one project holds
     * them under the file's absolute path.
     */
    @Test
    void registerFileReportsEachEntryOfTheToolSpecification() {
        Analytics analytics = Tool.enabled();
        File ioc = Tool.resource("project.ioc");
        analytics.registerFile(ioc);
        analytics.save();

        RawDataHolder project = Tool.saved().get(0);
        assertEquals(ioc.getAbsolutePath(), project.getProjectName());
        // Values are lists and are compared by their toString form.
        assertEquals("[STM32H745ZITx]", project.get("mcu").toString());
        assertEquals("[NUCLEO-H745ZI-Q]", project.get("board").toString());
        assertEquals("[Advanced]", project.get("project folder structure").toString());
        assertEquals("[false]", project.get("LPBAM used").toString());
        assertTrue(project.get("peripheral list").containsAll(Arrays.asList("GPIO", "USART")));
        // Instance entries pair a peripheral with its count as name=count.
        assertTrue(project.get("peripheral instances list").containsAll(Arrays.asList("GPIO=1", "USART=2")));
        // A name whose key is absent from the file is left out entirely rather than stored empty.
        assertFalse(project.containsKey("pcc number step"));
    }

    /**
     * Two saves of the same project merge into one repository entry that lists the events of both
     * saves, keeps mcu and drops toolchain.
     */
    @Test
    void saveCarriesEventsAndStickyValuesOverToTheNextSave() throws Exception {
        Tool.configure("<validationMode>LogFile</validationMode>");
        Analytics analytics = Tool.enabled();
        analytics.registerProject(Tool.resource("project.ioc"));
        analytics.registerEvent("openProject");
        analytics.registerData("mcu", "STM32H745ZITx");
        analytics.registerData("toolchain", "EWARM");
        analytics.save();
        analytics.registerEvent("generateCode");
        analytics.save();

        // The repository file sits in ~/.stmcube and is named from the tool ID and version, and a
        // file with ".xml" appended exists beside it.
        Path repository = Paths.get(FilesUtils.getRepositoryFile());
        assertEquals(Tool.STMCUBE.resolve(".STM32CUBEMX" + Tool.VERSION + "Repository.ser"), repository);
        assertTrue(Files.exists(Paths.get(repository + ".xml")));
        List<RawDataHolder> saved = Tool.saved();
        assertEquals(1, saved.size());
        // Both saves' events are present, and generateCode, registered later, is listed first.
        assertEquals(Arrays.asList("generateCode", "openProject"), saved.get(0).get("event"));
        assertEquals("[STM32H745ZITx]", saved.get(0).get("mcu").toString());
        // toolchain was registered before the first save like mcu, yet only mcu is in the merged
        // entry.
        assertFalse(saved.get(0).containsKey("toolchain"));
    }

    /**
     * In ProductionLogFile mode, publishLicense writes a request to the test log at once. The
     * request carries the production report suite, the given version in evar19 and both license
     * names.
     */
    @Test
    void publishLicenseSendsAtOnceByTheValidationMode() throws Exception {
        Tool.configure("<validationMode>ProductionLogFile</validationMode>");
        Analytics analytics = Tool.enabled();
        assertTrue(analytics.publishLicense("licenses", Arrays.asList("SLA0044", "SLA0048"), "6.12.0-RC1"));
        String log = Tool.testLog();
        assertTrue(log.contains("<reportsuiteid>PRODUCTION_REPORT_SUITE_ID</reportsuiteid>"), log);
        assertTrue(log.contains("<evar19>6.12.0-RC1</evar19>"), log);
        assertTrue(log.contains("<evar9>4</evar9>"), log);
        assertTrue(log.contains("SLA0044") && log.contains("SLA0048"), log);
    }

    /**
     * Each Analytics.xml element is stored in a preferences key suffixed with the tool ID and
     * version. After checkAnalyticsUpdater the server flag reads DISABLED, and tracking logs no
     * request.
     */
    @Test
    void configurationIsAppliedAndAnUnreachableServerDisablesSending() throws Exception {
        Tool.configure("<validationMode>LogFile</validationMode><serverEnabled>true</serverEnabled><maxRequest>5</maxRequest>"
                + "<maxDifference>0</maxDifference><reportFrequency>DAILY</reportFrequency><eventSliceSize>2</eventSliceSize>");
        Analytics analytics = Tool.enabled();
        String tool = "STM32CUBEMX" + Tool.VERSION;
        Preferences preferences = Tool.preferences();
        assertEquals(DataFormat.LOG_FILE_ADOBE, analytics.getValidationMode());
        assertEquals("ENABLED", preferences.get("isServerEnable" + tool, ""));
        assertEquals(5, preferences.getInt("MAXIMUM_REQUEST_SAVED" + tool, 0));
        // The maxDifference of 0 is read back as 1.
        assertEquals(1, preferences.getInt("numberOfDifferencesThreshold" + tool, 0));
        // The frequency is stored in lower case.
        assertEquals("daily", preferences.get("timeThreshold" + tool, ""));
        assertEquals(2, preferences.getInt("eventSliceSize" + tool, 0));

        analytics.checkAnalyticsUpdater();
        assertEquals("DISABLED", preferences.get("isServerEnable" + tool, ""));
        analytics.registerEvent("openProject");
        analytics.trackAnalyticsData();
        assertEquals(0, Tool.requestsLogged());
    }

    /**
     * Setters take effect at once: the validation mode, the stored report frequency, the static
     * AnalyticsContext timeouts and the pending-request cap; cleanPreferences removes the stored
     * frequency.
     */
    @Test
    void settingsAreKeptAndCleaned() {
        Analytics analytics = Tool.enabled();
        String tool = "STM32CUBEMX" + Tool.VERSION;
        Preferences preferences = Tool.preferences();
        analytics.setValidationMode(ValidationMode.ProductionAndLogFile);
        assertEquals(DataFormat.PRODUCTION_AND_LOG_ADOBE, analytics.getValidationMode());
        analytics.setReportFrequency(TimeThreshold.MONTHLY);
        assertEquals("monthly", preferences.get("timeThreshold" + tool, ""));
        analytics.setConnectTimeout(1234);
        analytics.setReadTimeout(4321);
        assertEquals(1234, AnalyticsContext.getConnectTimeout());
        assertEquals(4321, AnalyticsContext.getReadTimeout());
        analytics.setMaxPendingRequests(1);
        // With a cap of 1, the first pending store succeeds and the second is refused.
        assertTrue(PendingRequest.store("<request/>"));
        assertFalse(PendingRequest.store("<request/>"));
        // Restores the cap and timeouts. The timeouts are read through static AnalyticsContext
        // getters that Tool.reset does not touch, so later tests would otherwise run with these
        // values.
        analytics.setMaxPendingRequests(10);
        analytics.setConnectTimeout(5000);
        analytics.setReadTimeout(5000);

        analytics.cleanPreferences();
        // The key is gone, so the fallback "none" comes back.
        assertEquals("none", preferences.get("timeThreshold" + tool, "none"));
    }

    /**
     * Every request file in the pending folder is written to the test log by flushPendingRequests,
     * and the folder is left empty.
     */
    @Test
    void pendingRequestsAreSentAndRemoved() throws Exception {
        Tool.configure("<validationMode>LogFile</validationMode>");
        Analytics analytics = Tool.enabled();
        Path pending = Paths.get(FilesUtils.getPendingFolder());
        // Files.write needs the folder to exist, so the library has already created it by the time
        // the proxy is enabled.
        Tool.write(pending.resolve("request1.xml"), "<request>first</request>");
        Tool.write(pending.resolve("request2.xml"), "<request>second</request>");

        analytics.flushPendingRequests();
        String log = Tool.testLog();
        assertTrue(log.contains("<request>first</request>") && log.contains("<request>second</request>"), log);
        assertEquals(0, pending.toFile().list().length);
    }

    /**
     * The visitor id and its date are those stored under uid and uid_date, and the date starts
     * with today. The tool ID and version are the ones given at initialization.
     */
    @Test
    void identityAnswersTheVisitorAndTheTool() {
        Analytics analytics = Tool.enabled();
        assertEquals(Tool.preferences().get("uid", ""), analytics.getUser().getId());
        assertEquals(Tool.preferences().get("uid_date", ""), analytics.getUser().getIdDate());
        assertTrue(analytics.getUser().getIdDate().startsWith(new SimpleDateFormat("MM/dd/yyyy").format(new Date())));
        assertEquals(ToolID.STM32CUBEMX, analytics.getToolID());
        assertEquals(Tool.VERSION, analytics.getToolVersion());
    }
}
