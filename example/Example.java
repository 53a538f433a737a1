/*
 * A tool's part, as STM32CubeMX plays it: builds the Analytics proxy and calls it.
 * Run from the project folder (see README): java -cp ... example/Example.java
 */
import com.st.library.analyticscore.Analytics;
import com.st.library.analyticscore.ToolID;
import com.st.library.dynamicproxy.AnalyticsInvocationHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Drives the Analytics interface from start to finish with fixed arguments, the way a calling tool
 * would.
 */
public class Example {

    public static void main(String[] args) {
        File ioc = new File("example/example.ioc");
        // Proxy.newProxyInstance sends every call made on analytics, the getters included, to
        // AnalyticsInvocationHandler.invoke, so no class here implements Analytics directly.
        Analytics analytics = (Analytics) Proxy.newProxyInstance(Analytics.class.getClassLoader(),
                new Class<?>[] { Analytics.class }, new AnalyticsInvocationHandler());

        // Initialization comes before every other call here. Its release flag is false, and the
        // specification file path is relative, so the program must run from the project folder.
        analytics.initialize(ToolID.STM32CUBEMX, "6.12.0", false, new File("example/toolSpec.xml"));
        analytics.enable();
        System.out.println("activation state: " + analytics.getActivationState());
        System.out.println("validation mode:  " + analytics.getValidationMode());
        System.out.println("visitor:          " + analytics.getUser().getId() + " since " + analytics.getUser().getIdDate());

        // The same File object is registered as the project, then given to getProjectID with an
        // MCU name, and later passed again to registerFile.
        analytics.registerProject(ioc);
        System.out.println("project id:       " + analytics.getProjectID(ioc, "STM32H745ZITx"));
        analytics.registerEvent("openProject");
        analytics.registerEvent("generateCode");
        analytics.registerData("toolchain", "STM32CubeIDE");
        analytics.registerProp("peripheral list", Arrays.asList("GPIO", "RCC"));
        analytics.registerFile(ioc);
        // Tracking is asked for only once the events, data, prop list and file are registered;
        // saveProject comes after it and is followed by a flush instead.
        analytics.trackAnalyticsData();

        System.out.println("licence sent:     " + analytics.publishLicense("licenses", Arrays.asList("SLA0044"), "6.12.0-RC1"));
        analytics.registerEvent("saveProject");
        analytics.flushAnalyticsData();
    }
}
