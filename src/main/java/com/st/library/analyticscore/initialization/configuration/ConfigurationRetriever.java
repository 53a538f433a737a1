/*
 * Fetches ConfigurationHolder objects either from a local file or from a remote server over
 * HTTP(S). For the server, getMaxImportanceHolder builds three candidate file names from the
 * analytics version, tool ID and tool version, and tries them from most to least specific. For
 * each name it opens a connection, follows up to two redirects and deserializes the body on status
 * 200. Each failure is logged and the next name is tried; if none yields a holder, the result is a
 * holder whose only set field is serverEnabled, set to false. One XStream instance, limited to the
 * configuration types, serves both the file path and the server path.
 */
package com.st.library.analyticscore.initialization.configuration;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.ToolID;
import com.st.library.requestcontroller.TimeThreshold;
import com.st.library.utils.serverdata.Utilities;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationRetriever {

    private static final Logger logger = LogManager.getLogger(ConfigurationRetriever.class.getName());
    /**
     * Chosen once in the constructor; file names are appended directly, so this base must end with
     * a slash.
     */
    private String urlServer;
    private static final String ARTIFACTORY_SERVER_URL = "https://repo.example/analytics/";
    private static final String PRODUCTION_SERVER_URL = "https://packs.example/cubeanalytics/";
    private static final String SERVER_CONFIGURATION_FILE_NAME = "AnalyticsServer.xml";
    private final XStream xstream;
    private int analyticsVersion;
    private ToolID toolID;
    private String toolVersion;
    /**
     * HttpURLConnection has no named constant for 307, so it is defined here.
     */
    private static final int HTTP_TEMP_REDIRECT = 307;

    /**
     * Constructor to be used normally
     */
    public ConfigurationRetriever(boolean isProduction, int analyticsVersion, ToolID toolID, String version) {

        if (isProduction) {
            urlServer = PRODUCTION_SERVER_URL;
        } else {
            urlServer = ARTIFACTORY_SERVER_URL;
        }
        this.analyticsVersion = analyticsVersion;
        this.toolID = toolID;
        toolVersion = version;

        // Default security plus allowTypes limits deserialization to the holder and its field
        // types TimeThreshold and ValidationMode; the alias lets the XML root element be named
        // ConfigurationHolder.
        xstream = new XStream(new DomDriver());
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] { ConfigurationHolder.class, TimeThreshold.class, ValidationMode.class });
        xstream.alias("ConfigurationHolder", ConfigurationHolder.class);
    }

    private String getFullHeader() {
        // With analyticsVersion 3, a tool ID named X and tool version "1.2", this gives "3.X.1.2".
        return analyticsVersion + "." + toolID.name() + "." + toolVersion;
    }

    private String getToolHeader() {
        return analyticsVersion + "." + toolID.name();
    }

    private String getVersionHeader() {
        return String.valueOf(analyticsVersion);
    }

    /*
    /For each file folder, we have a different file.
    /Naming hierarchy (the first one found on the server wins):
    / #1: analyticsVersion.tool.toolVersion.AnalyticsServer.xml  //Give specified parameters to only one tool version
    / #2: analyticsVersion.tool.AnalyticsServer.xml //All versions of the tool
    / #3: analyticsVersion.AnalyticsServer.xml //All tools with this Analytics version
     */
    private ConfigurationHolder getMaxImportanceHolder() {

        // For that example the three names are "3.X.1.2.AnalyticsServer.xml",
        // "3.X.AnalyticsServer.xml" and "3.AnalyticsServer.xml", tried in that order.
        String full = getFullHeader() + "." + SERVER_CONFIGURATION_FILE_NAME;
        String tool = getToolHeader() + "." + SERVER_CONFIGURATION_FILE_NAME;
        String libVersion = getVersionHeader() + "." + SERVER_CONFIGURATION_FILE_NAME;

        List<String> names = Arrays.asList(full, tool, libVersion);
        logger.trace("Possible choices: " + names);
        ConfigurationHolder holder = null;

        // The loop stops at the first non-null holder; a request that ends with a status other
        // than 200 returns null without throwing, and the next name is tried.
        for (String name : names) {
            try {
                //If the name has been selected correctly, exit. Otherwise continue.
                holder = getHolderFromServer(name);

                if (holder != null) {
                    logger.trace("The one chosen: " + name);
                    break;
                }
            } catch (StreamException e) {
                logger.debug("File name: " + name + ", (normal) Exception in ConfigurationParser " + e);
                holder = null;
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException in ConfigurationParser " + e.getMessage());
            } catch (IOException e) {
                logger.error("IOException on connection: " + e.getMessage());
            } catch (KeyManagementException e) {
                logger.error("KeyManagementException on connection: " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                logger.error("NoSuchAlgorithmException on connection: " + e.getMessage());
            } catch (Exception e) {
                logger.error("Exception on connection: " + e.getMessage());
            }
        }
        // When ConfigurationParser applies this fallback, it disables the server through
        // applyServerEnable and leaves every other setting as it was.
        if (holder == null) {
            holder = new ConfigurationHolder();
            holder.setServerEnabled(false);
        }

        return holder;
    }

    private void setConnectionProperties(HttpURLConnection urlConnection) {
        // These settings must be made before getResponseCode opens the connection; the timeouts
        // come from static AnalyticsContext values, in milliseconds as HttpURLConnection expects.
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(false);
        urlConnection.setUseCaches(false);
        int connectionTimeout = AnalyticsContext.getConnectTimeout();
        urlConnection.setConnectTimeout(connectionTimeout);
        int readingTimeout = AnalyticsContext.getReadTimeout();
        urlConnection.setReadTimeout(readingTimeout);
        logger.trace("***timeout values: " + connectionTimeout + " " + readingTimeout);
    }

    private HttpURLConnection openConnection(URL url) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        logger.trace("***URL used: " + url);
        String urlProtocol = url.getProtocol();
        logger.trace("***Protocol : " + urlProtocol);
        // For HTTPS, the SSL context is set through Utilities before each connection is opened,
        // including connections to redirect targets.
        if (urlProtocol.equalsIgnoreCase("HTTPS")) {
            Utilities.setSSLContext();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        setConnectionProperties(connection);
        return connection;
    }

    private ConfigurationHolder getHolderFromServer(String fullFileName) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        ConfigurationHolder holder = null;
        String redirectionLocation = null;
        URL url = new URL(urlServer + fullFileName);
        HttpURLConnection connection = openConnection(url);
        int status = connection.getResponseCode();
        logger.trace("***Response code: " + status);
        // Redirects are followed by hand at most twice: 301, 302, 303 and 307 each lead to a new
        // connection to the Location header. The first hop needs a non-empty Location; otherwise
        // the request ends with its redirect status and null is returned.
        if (status != HttpURLConnection.HTTP_OK) {
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == HTTP_TEMP_REDIRECT) {
                redirectionLocation = connection.getHeaderField("Location");
                if (!((redirectionLocation == null) || (redirectionLocation.isEmpty()))) {
                    logger.trace("***Redirect to URL : " + redirectionLocation);
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        logger.warn("Exception while disconnecting.." + ex.getMessage());
                    }
                    url = new URL(redirectionLocation);
                    connection.disconnect();
                    connection = openConnection(url);
                    status = connection.getResponseCode();
                    logger.trace("***New response code: " + status);

                    // After a second redirect, the third response is not checked for further
                    // redirects, and any status there other than 200 returns null.
                    if (status != HttpURLConnection.HTTP_OK) {
                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER
                                || status == HTTP_TEMP_REDIRECT) {
                            redirectionLocation = connection.getHeaderField("Location");
                            logger.trace("***Redirect to URL : " + redirectionLocation);
                            try {
                                connection.disconnect();
                            } catch (Exception ex) {
                                logger.warn("Exception while disconnecting.." + ex.getMessage());
                            }
                            url = new URL(redirectionLocation);
                            connection.disconnect();
                            connection = openConnection(url);
                            status = connection.getResponseCode();
                            logger.trace("***New response code: " + status);
                        }
                    }
                }
            }
        }

        // Only a final 200 response is read; a parse error propagates to getMaxImportanceHolder,
        // which logs it and tries the next name.
        if (status == HttpURLConnection.HTTP_OK) {
            logger.trace("***Getting contents");
            InputStream iStream = connection.getInputStream();
            holder = (ConfigurationHolder) xstream.fromXML(iStream);
            logger.trace("***Found a config file in server:\n\t" + holder);
            iStream.close();
            try {
                connection.disconnect();
            } catch (Exception ex) {
                logger.warn("Exception while disconnecting.." + ex.getMessage());
            }
        }
        return holder;
    }

    /**
     * Always returns a non-null holder, because getMaxImportanceHolder falls back to a
     * server-disabled one.
     */
    ConfigurationHolder getHolderFromServer() {
        return getMaxImportanceHolder();
    }

    ConfigurationHolder getHolderFromFile(File source) {
        // A missing file gives a holder with every field null, which ConfigurationParser treats as
        // no change; an existing file is parsed with the same restricted XStream, and any parse
        // error is thrown to the caller.
        if (!source.exists()) {
            logger.trace("No local settings found: keep server ones");
            return new ConfigurationHolder();
        } else {
            logger.trace("Local settings found: override server ones");
            return (ConfigurationHolder) xstream.fromXML(source);
        }
    }

}
