/*
 * Keeps fixed endpoint parts and report suite identifiers for the analytics tracking service and
 * joins them into test and production HTTPS URLs. It also limits the JVM-wide HTTPS protocol
 * setting.
 */
package com.st.library.utils.serverdata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Utilities {

    private static final Logger logger = LogManager.getLogger(Utilities.class.getName());

    private static final String NAMESPACE = "analytics-namespace";
    private static final String TRACKING_SERVER = "112.2o7.net";
    private static final String RDC_TRACKING_SERVER = "d3.sc.omtrdc.net";

    private static final String REPORT_SUIT_ID_FOR_TEST = "TEST_REPORT_SUITE_ID";
    private static final String REPORT_SUIT_ID_FOR_PRODUCTION = "PRODUCTION_REPORT_SUITE_ID";

    private Utilities() {
    }

    /**
     * Get the namespace endpoint of the server.
     *
     * @return the namespace.
     */
    private static String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Get the tracking server endpoint.
     *
     * @return the tracking server.
     */
    private static String getTestTrackingServer() {
        return TRACKING_SERVER;
    }

    private static String getProductionTrackingServer() {
        return RDC_TRACKING_SERVER;
    }

    public static String getTestReportSuiteId(){
        return REPORT_SUIT_ID_FOR_TEST;
    }
    public static String getProductionReportSuiteId(){
        return REPORT_SUIT_ID_FOR_PRODUCTION;
    }

    /**
     * Get the complete URL depending on the chosen Tracking Server.
     *
     * @return the complete URL.
     */
    public static String getProductionUrl() {
        return "https://" + getNamespace() + "." + getProductionTrackingServer() + "/b/ss//6";
    }

    public static String getTestUrl(){
        return "https://"+ getNamespace()+"."+ getTestTrackingServer() +"/b/ss/ll/6";
    }

    public static void setSSLContext() {
        logger.debug("Setting https.protocols support for TLSv1.2");
        // HttpsURLConnection reads this system property, so it must be set before connections are
        // opened, and it then applies to every such connection in the JVM, not just analytics
        // ones.
        System.setProperty("https.protocols", "TLSv1.2");
    }
}
