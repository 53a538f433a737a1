/*
 * Joins a SafeAdobePublisher for the given tracking URL with a LogPublisher. Publish and flush go
 * to the server first, then pass the same content or path to the log together with the server's
 * success flag, and return that flag. Storing and the tracking URL go to the server publisher
 * only.
 */
package com.st.library.publisher;

import java.nio.file.Path;

/**
 * Sends the request to the Adobe server, then logs it with the server feedback.
 */
public class AdobeAndLogPublisher implements IPublisher {

	private final AdobePublisher adobePublisher;
	private final LogPublisher logPublisher = new LogPublisher();

	public AdobeAndLogPublisher(String trackingURL) {
		adobePublisher = new SafeAdobePublisher(trackingURL);
	}

	@Override
	public boolean publish(String content) {
		// The send must come first, because its result is what the log entry records.
		boolean isSuccess = adobePublisher.publish(content);
		logPublisher.publish(content, isSuccess);
		return isSuccess;
	}

	@Override
	public boolean flushPendingRequest(Path path) {
		boolean isSuccess = adobePublisher.flushPendingRequest(path);
		logPublisher.flushPendingRequest(path, isSuccess);
		return isSuccess;
	}

	@Override
	public boolean store(String content) {
		// Storing never reaches the log publisher.
		return adobePublisher.store(content);
	}

	@Override
	public String getTrackingURL() {
		return adobePublisher.getTrackingURL();
	}
}
