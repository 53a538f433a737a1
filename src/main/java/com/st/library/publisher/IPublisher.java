package com.st.library.publisher;

import java.nio.file.Path;

/**
 * Sends (or logs) the reports.
 */
public interface IPublisher {

	boolean publish(String content);

	boolean flushPendingRequest(Path path);

	boolean store(String content);

	String getTrackingURL();
}
