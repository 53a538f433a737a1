/*
 * Appends each published payload to testLog.txt under the user's .stmcube folder instead of
 * sending it anywhere. The two-argument overloads set the logSuccess and isSuccess fields so the
 * next publish also appends a server-feedback comment. Calls therefore depend on that order: set
 * the flags, then publish, which clears them.
 */
package com.st.library.publisher;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.utils.serverdata.Utilities;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LogPublisher class.
 */
public class LogPublisher implements IPublisher {
	  private static final Logger logger = LogManager.getLogger(LogPublisher.class.getName());
	  
	  /**
	   * Flags shared across calls: set by the overloads and read and reset inside publish.
	   */
	  private boolean logSuccess = false;
	  private boolean isSuccess = false;

	  public boolean publish(String content, boolean isSuccess) {
	    logSuccess = true;
	    this.isSuccess = isSuccess;
	    return publish(content);
	  }
	  
	  /**
	   * Store data in file.
	   * @param content   message containing the xml file to store locally.
	   * @return  true if it succeeds, false otherwise.
	   */
	  @Override
	  public boolean publish(String content) {
		Path path;
	    try {
	      path = Paths.get(AnalyticsContext.SYSTEM_USER_HOME, ".stmcube", "testLog.txt");
	      if (Files.exists(path)) {
	        Files.write(path, content.getBytes(), StandardOpenOption.APPEND);
	      } else {
	        Files.write(path, content.getBytes());
	      }
	      // Only when an overload set the flag is the feedback comment written between the content
	      // and the timestamp.
	      if (logSuccess) {
	    	  String success = "<!-- server feedback: " + isSuccess + " -->";
	    	Files.write(path, success.getBytes(), StandardOpenOption.APPEND);
	      }
		  String timeStampHeader = "<!--- " + (new Date()) + " --->\n";
	
		  Files.write(path, timeStampHeader.getBytes(), StandardOpenOption.APPEND);
	      // Re-reads the whole log file, not just this entry, and traces every line.
	      List<String> lines = Files.readAllLines(path, Charset.defaultCharset());
	      for (String line : lines) {
	        logger.trace(line);
	      }
	      // Reached only after all writes succeed; after an IOException the flags stay set for the
	      // next call.
	      logSuccess = false;
	      isSuccess = false;
	    } catch (IOException e) {
	      logger.error("IOException caught: " + e.getMessage());
	      return false;
	    }
	    return true;
	  }

	  @Override
      public String getTrackingURL() {
		return Utilities.getTestUrl();
	  }

	  @Override
	  public boolean store(String content) {
		// Storing is not supported; callers always get false.
		return false;
	  }

	public boolean flushPendingRequest(Path path, boolean isSuccess) {
		logSuccess = true;
		this.isSuccess = isSuccess;
		boolean result = flushPendingRequest(path);
		// isSuccess is not reset here, so it stays set when the file had no content and publish
		// was never called.
		logSuccess = false;
		return result;
	}

	  @Override
	  public boolean flushPendingRequest(Path path) {
		boolean result = false;
	    logger.debug("Flushing in log: " + path);
	    String content;
	    content = PendingRequest.getContent(path);
	    if (content != null) {
	      result = publish(content);
	    }
	    return result;
	  }
}
