/*
 * Maps a data format to the publisher that sends or logs reports. The log-only formats get a
 * LogPublisher. The test-server-and-log format gets an AdobeAndLogPublisher on the test URL.
 * Production gets a SafeAdobePublisher, and production-and-log gets an AdobeAndLogPublisher on the
 * production URL.
 */
package com.st.library.analyticscore.initialization;

import com.st.library.layout.DataFormat;
import com.st.library.publisher.AdobeAndLogPublisher;
import com.st.library.publisher.AdobePublisher;
import com.st.library.publisher.IPublisher;
import com.st.library.publisher.LogPublisher;
import com.st.library.publisher.SafeAdobePublisher;
import com.st.library.utils.serverdata.Utilities;

public class PublisherFactory {

  private final DataFormat format;

  public PublisherFactory(DataFormat format) {
    this.format = format;
  }

  public IPublisher getPublisher() {
    switch (format) {
      case LOG_FILE_ADOBE:
      // PRODUCTION_LOG only logs here, yet DataLayoutFactory still builds its layout with the
      // production report suite id.
      case PRODUCTION_LOG:
        return new LogPublisher();
      case TEST_SERVER_AND_LOG_ADOBE:
        return new AdobeAndLogPublisher(Utilities.getTestUrl());
      case PRODUCTION_ADOBE:
        return new SafeAdobePublisher(Utilities.getProductionUrl());
      case PRODUCTION_AND_LOG_ADOBE:
        return new AdobeAndLogPublisher(Utilities.getProductionUrl());
      // TEST_SERVER_ADOBE and any format not listed above both fall through to an AdobePublisher
      // built with no URL argument.
      case TEST_SERVER_ADOBE:
      default:
        return new AdobePublisher();
    }
  }

}
