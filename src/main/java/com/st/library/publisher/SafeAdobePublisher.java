/*
 * Publishes through the inherited sendData and tracking URL, but overrides publish to log less:
 * the payload once at trace level. Both constructors pass their URL to the AdobePublisher package
 * constructor.
 */
package com.st.library.publisher;

import com.st.library.utils.serverdata.Utilities;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AdobePublisher variant that logs less when publishing.
 */
public class SafeAdobePublisher extends AdobePublisher {

  private static final Logger logger =  LogManager.getLogger(SafeAdobePublisher.class.getName());

  /**
   * Creates the object.
   */
  public SafeAdobePublisher() {
    this(Utilities.getTestUrl());
  }

  /**
   * Creates the object.
   * @param trackingURL tracking URL used to publish the data.
   */
  public SafeAdobePublisher(String trackingURL) {
    super(trackingURL);
  }

  @Override
  public boolean publish(String content) {
    logger.debug("publishing a request");
    logger.trace(content);
    boolean isSuccess = false;
    try {
      // Any of the three checked exceptions from sendData is logged and gives false, as in the
      // parent.
      isSuccess = sendData(content);
    } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
      logger.error("Exception in safe Publisher " + e);
    }
    logger.debug("returned value: " + isSuccess);
    return isSuccess;
  }
}
