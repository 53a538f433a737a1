package com.st.library.publisher;

import com.st.library.analyticscore.ToolID;
import com.st.library.rawvaluescontainer.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pending requests related class.
 * Handles the storage and the retrieval of XML files related to pending requests into two different methods:
 * -getContent:
 * 	-method which converts the content of the stored XML file into a string
 * 	-can be used to call proper new analytics classes (AdobePublisher) used for sending data.
 * -store(String content):
 * 	-method which allows the storage and saving of the pending request as an xml file into the pending folder
 * 	-The number of storable requests is limited to maxPendingRequests.
 */
public final class PendingRequest {

  private static final Logger logger =  LogManager.getLogger(PendingRequest.class.getName());
  /**
   * Public and mutable. With zero or a negative value, store() never writes anything.
   */
  public static int maxPendingRequests = 10;
   
  private PendingRequest() { }

  public static void setMaxPendingRequests(int maxRequests) {
    maxPendingRequests = maxRequests;
  }

  /**
   * Reads the contents of an analytics file
   *
   * @param path Path to the .xml file
   * @return the content of the xml file as a string
   */
  public static String getContent(Path path) {
    // Returns null when the file does not exist or cannot be read. Callers treat null as nothing
    // to send.
    String content = null;
    try {
      if (Files.exists(path)) {
        byte[] encoded = Files.readAllBytes(path);
        content = new String(encoded, StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      logger.debug("issue here: " + e.getMessage());
    }
    return content;
  }

  /**
   * Store the content passed as argument.
   *
   * @param content the content to store in the file
   * @return if the store succeeds
   */
public static boolean store(String content) {
    logger.info("call to store in PendingRequest with max requests == " + maxPendingRequests);
    boolean result = false;
    try {
      String pendingFolder = FilesUtils.getPendingFolder();
      File f = new File(pendingFolder);
      // Counts every entry in the pending folder, not only request files, so other files there
      // reduce the remaining room and shift the next index.
      int existingRequests = f.listFiles().length;
      if (existingRequests < maxPendingRequests) {
        // Indexes start at 1: with request1.xml and request2.xml present, the new request becomes
        // request3.xml.
        result = store(content, existingRequests + 1);
      } else {
        logger.debug("max requests reached!");
      }
    } catch (Exception e) {
      logger.debug("issue here: " + e.getMessage());
    }
    return result;
  }

  private static boolean store(String content, int requestIndex) {
    boolean result = false;
    String pendingFolder = FilesUtils.getPendingFolder();

    logger.debug("storing a request with index: " + requestIndex);
    logger.trace("*********************************************************");
    logger.trace(content);
    logger.trace("*********************************************************");
    Path path = Paths.get(pendingFolder, "request" + requestIndex + ".xml");

    try {
      // If a file with that index already exists, the new content is appended to it rather than
      // replacing it.
      if (Files.exists(path)) {
        // Encoded with the platform default charset, while getContent decodes as UTF-8.
        Files.write(path, content.getBytes(), StandardOpenOption.APPEND);
      } else {
        Files.write(path, content.getBytes());
      }
      result = true;
    } catch (IOException e) {
      logger.error(e.toString());
    }

    return result;
  }

  /**
   * Gives all pending request to the path list
   *
   * @return pending request, path list
   */
  public static List<Path> getAllPaths() {
    List<Path> result = new ArrayList<>();

    String pendingFolder = FilesUtils.getPendingFolder();
    File f = new File(pendingFolder);
    // Paths are built from the file count, not from the names actually present. This assumes
    // request1.xml to requestN.xml with no gaps, so some returned paths may not exist.
    int nbPendingRequests = f.listFiles().length;
    for (int i = 1; i <= nbPendingRequests; i++) {
      Path path = Paths.get(pendingFolder, "request" + i + ".xml");
      result.add(path);
    }
    return result;
  }


  /**
   * Stores one sample request for a fixed tool id and version.
   */
  public static void main(String[] args) {

    FilesUtils.setToolId(ToolID.STM32CUBEMX);
    FilesUtils.setToolVersion("6.2.0");

    String content = "toto";

    store(content);

  }
}
