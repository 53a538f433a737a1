/*
 * Test helpers. They build Analytics proxies backed by AnalyticsInvocationHandler and write
 * configuration and other files under ~/.stmcube in the user's home. They also read back the test
 * log, the library's preferences node and the saved repository. Those files and preferences
 * outlive a test run, so reset is called before each test.
 */
package com.st.library;

import com.st.library.analyticscore.Analytics;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.ToolID;
import com.st.library.dynamicproxy.AnalyticsInvocationHandler;
import com.st.library.rawvaluescontainer.FilesUtils;
import com.st.library.rawvaluescontainer.RawDataHolder;
import com.st.library.recent.ProjectIdentifier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

/**
 * The tool's side of the tests: the Analytics proxy, the test home and what the library leaves there.
 */
public final class Tool {

    /**
     * The version given to every started proxy; repository names and preference keys carry it.
     */
    public static final String VERSION = "0.01_test";
    public static final Path STMCUBE = Paths.get(System.getProperty("user.home"), ".stmcube");
    /**
     * Log-file mode, server on and instant frequency, so each send that is due is written to
     * testLog.txt at once.
     */
    public static final String LOG_SERVER_INSTANT =
            "<validationMode>LogFile</validationMode><serverEnabled>true</serverEnabled><reportFrequency>INSTANT</reportFrequency>";

    private Tool() {
    }

    /** Empties ~/.stmcube and the library's preferences. */
    public static void reset() throws Exception {
        if (Files.exists(STMCUBE)) {
            try (Stream<Path> paths = Files.walk(STMCUBE)) {
                // Reverse order puts each path after its children, so every folder is already
                // empty when it is deleted and ~/.stmcube goes last.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        preferences().clear();
        // Project ids live in a separate preferences node, which is cleared as well.
        Preferences.userNodeForPackage(ProjectIdentifier.class).clear();
        // Cleared here as well, in case a test stopped before clearing the property itself.
        System.clearProperty("MX_ANALYTICS_SKIP");
    }

    public static Preferences preferences() {
        return Preferences.userNodeForPackage(AnalyticsContext.class);
    }

    public static Analytics proxy() {
        // Each call makes a new, uninitialized proxy with its own handler.
        return (Analytics) Proxy.newProxyInstance(Analytics.class.getClassLoader(),
                new Class<?>[] { Analytics.class }, new AnalyticsInvocationHandler());
    }

    /** A proxy initialized for a tool, not a release, with the test tool specification. */
    public static Analytics start(ToolID toolID) {
        Analytics analytics = proxy();
        // Uses the test specification resource; false marks a tool run, not a release.
        analytics.initialize(toolID, VERSION, false, resource("toolSpec.xml"));
        return analytics;
    }

    /** STM32CubeMX, started and enabled by the user. */
    public static Analytics enabled() {
        Analytics analytics = start(ToolID.STM32CUBEMX);
        analytics.enable();
        return analytics;
    }

    public static File resource(String name) {
        return new File("src/test/resources", name).getAbsoluteFile();
    }

    /** Writes ~/.stmcube/Analytics.xml with the given elements. */
    public static void configure(String elements) throws IOException {
        Files.createDirectories(STMCUBE);
        // Wraps the given elements in a ConfigurationHolder root element.
        write(STMCUBE.resolve("Analytics.xml"), "<ConfigurationHolder>" + elements + "</ConfigurationHolder>");
    }

    public static void write(Path path, String content) throws IOException {
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static String testLog() throws IOException {
        Path log = STMCUBE.resolve("testLog.txt");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    public static int requestsLogged() throws IOException {
        // Splitting with limit -1 keeps trailing empty parts, so n markers give n + 1 parts: a log
        // with two requests gives 2, and an empty log gives 0.
        return testLog().split("<request>", -1).length - 1;
    }

    /** The projects of the tool's saved repository, oldest first. */
    public static List<RawDataHolder> saved() {
        // Reads the repository file named for the current tool and version.
        return FilesUtils.getRepository(FilesUtils.getRepositoryFile()).getData();
    }
}
