/*
 * Builds file paths under the user's .stmcube folder and reads and writes RawDataRepository
 * objects there as Java-serialized files. An XStream XML copy is also written when the local
 * Analytics.xml settings have a validationMode containing "Log". setToolId and setToolVersion must
 * be called before the path getters, which concatenate both values. On Windows, written files and
 * the created .stmcube folder get the DOS hidden attribute. I/O errors are logged rather than
 * thrown, so callers never see a failed read or write.
 */
package com.st.library.rawvaluescontainer;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.ToolID;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * File to save repository
 */
public final class FilesUtils {

    private static final String SEP = File.separator;

    /**
     * Ends with a separator so file names can be appended directly, e.g. USER_HOME_STMCUBE +
     * LOCAL_SETTINGS_FILE.
     */
    public static final String USER_HOME_STMCUBE = AnalyticsContext.SYSTEM_USER_HOME + SEP + ".stmcube" + SEP;
    public static final String LOCAL_SETTINGS_FILE = "Analytics.xml";
    public static final String TESTLOG_FILE = "testLog.txt";

    private static final Logger logger = LogManager.getLogger(FilesUtils.class.getName());
    private static final String DOS_HIDDEN_PROPERTY = "dos:hidden";
    private static final String OS = AnalyticsContext.SYSTEM_OS_NAME.toLowerCase();
    /**
     * One shared XStream instance; its aliases are set again on every write.
     */
    private static final XStream xStream = new XStream(new DomDriver());

    private static ToolID toolId;
    private static String toolVersion;
    private static String logFile;

    private FilesUtils() {
    }

    /**
     * Any read or class-loading failure leaves the empty repository created above, so a missing or
     * unreadable file behaves like an empty history.
     */
    public static RawDataRepository getRepository(String path) {
        RawDataRepository repository = new RawDataRepository();
        try (FileInputStream fileInputStream = new FileInputStream(path);
             ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
            repository = (RawDataRepository) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            //do nothing
        }
        return repository;
    }

    static void writeRepositorySerAndXML(RawDataRepository repository, String pathString) {
        String xmlPathString = pathString + ".xml";

        //configure xml writer
        xStream.alias("AnalyticsData", RawDataRepository.class);
        xStream.alias("Project", RawDataHolder.class);
        // Clears the hidden attribute on existing files before they are overwritten; each
        // successful write below sets it again.
        if (isWindows()) {
            try {
                Path path = Paths.get(pathString);
                if (path.toFile().exists()) {
                    Files.setAttribute(path, DOS_HIDDEN_PROPERTY, false);
                }
                Path xmlPath = Paths.get(xmlPathString);
                if (xmlPath.toFile().exists()) {
                    Files.setAttribute(xmlPath, DOS_HIDDEN_PROPERTY, false);
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }

        //try to write the ser file
        try (FileOutputStream fileOutputStream = new FileOutputStream(pathString);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(repository);
            objectOutputStream.flush();
            if (isWindows()) {
                // Only reached when writeObject and flush did not throw.
                Files.setAttribute(Paths.get(pathString), DOS_HIDDEN_PROPERTY, true);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        //check if we have to write the xml file
        File source = new File(USER_HOME_STMCUBE + LOCAL_SETTINGS_FILE);
        // XML output stays off unless the settings file exists, parses, and its first
        // validationMode element contains "Log"; any parse error leaves it off.
        boolean generateXMLFile = false;
        if (source.exists()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                //do not resolve external entities of the settings file
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(source);
                // item(0) returns null when no validationMode element exists, which the next line
                // handles.
                Node validationModeNode = document.getElementsByTagName("validationMode").item(0);
                String validationMode = validationModeNode != null ? validationModeNode.getTextContent() : null;
                logger.debug(validationMode);
                if (validationMode != null && validationMode.contains("Log")) {
                    generateXMLFile = true;
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                logger.error(e.getMessage());
            }
        }
        if (generateXMLFile) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(xmlPathString)) {
                xStream.toXML(repository, fileOutputStream);
                if (isWindows()) {
                    Files.setAttribute(Paths.get(xmlPathString), DOS_HIDDEN_PROPERTY, true);
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        //clean file if is needed
        try {
            // Both files are written first and then deleted when the repository is empty, so an
            // empty repository leaves no files behind.
            if (repository.isEmpty()) {
                Files.deleteIfExists(Paths.get(pathString));
                Files.deleteIfExists(Paths.get(xmlPathString));
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * The repository goes to the versioned Repository.ser path and the history to the versioned
     * History.ser path, each with its own optional XML copy.
     */
    public static void updateRepositoryFiles(RawDataRepository newHistory, RawDataRepository newRepository) {
        FilesUtils.writeRepositorySerAndXML(newRepository, FilesUtils.getRepositoryFile());
        FilesUtils.writeRepositorySerAndXML(newHistory, FilesUtils.getHistoryFile());
    }

    public static String getRepositoryFile() {
        // E.g. tool name ABC and version 2.1 give USER_HOME_STMCUBE + ".ABC2.1Repository.ser".
        return USER_HOME_STMCUBE + "." + toolId.name() + toolVersion + "Repository.ser";
    }

    public static String getRepositoryFile5_6_0() {
        // Same pattern as getRepositoryFile but with a fixed version string in place of
        // toolVersion.
        return USER_HOME_STMCUBE + "." + toolId.name() + "5.6.0Repository.ser";
    }

    public static String getRepositoryFile5_6_1() {
        return USER_HOME_STMCUBE + "." + toolId.name() + "5.6.1Repository.ser";
    }

    public static String getHistoryFile() {
        return USER_HOME_STMCUBE + "." + toolId.name() + toolVersion + "History.ser";
    }

    private static boolean isWindows() {
        // Matches any OS name containing "win" after lower-casing.
        return OS.contains("win");
    }

    public static void setToolId(ToolID toolId) {
        FilesUtils.toolId = toolId;
    }

    public static String getToolVersion() {
        return toolVersion;
    }

    public static void setToolVersion(String toolVersion) {
        FilesUtils.toolVersion = toolVersion;
    }

    public static void setLogFileName(String logFile) {
        FilesUtils.logFile = logFile;
    }

    public static String getLogFileName() {
        return logFile;
    }

    public static String getPendingFolder() {
        logger.info("comes here 3");
        logger.trace(FilesUtils.toolId);
        // E.g. ABC and 2.1 give USER_HOME_STMCUBE + "pending/ABC2.1/", with a trailing separator
        // and the platform separator in place of "/".
        String result = FilesUtils.USER_HOME_STMCUBE + "pending" + FilesUtils.SEP + FilesUtils.toolId.name() + FilesUtils.toolVersion + FilesUtils.SEP;
        logger.trace(result);
        return result;
    }

    public static void createStmcubeFolder() {
        try {
            Path path = Paths.get(USER_HOME_STMCUBE);
            // The hidden attribute is set only when the folder is created here, not on a folder
            // that already exists.
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                if (FilesUtils.isWindows()) {
                    Files.setAttribute(path, FilesUtils.DOS_HIDDEN_PROPERTY, true);
                }
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }

    public static void createPendingFolder() {
        try {
            Path path = Paths.get(getPendingFolder());
            if (!Files.exists(path)) {
                // Unlike the .stmcube folder, the pending folder is not marked hidden.
                Files.createDirectories(path);
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
    }
}
