/*
 * Sends an XML payload to a tracking URL and reports success only when the server reply contains a
 * success status element. publish wraps sendData and turns its checked exceptions into false.
 * flushPendingRequest reads a stored request file through PendingRequest and passes its text to
 * publish. sendData sets the SSL context, configures the connection, writes the body in up to five
 * attempts, then reads the reply.
 */
package com.st.library.publisher;

import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.utils.serverdata.Utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete implementation of inserter to insert data into Adobe server.
 */

public class AdobePublisher implements IPublisher {

	private static final Logger logger =  LogManager.getLogger(AdobePublisher.class.getName());
	/**
	 * Marker searched for in the reply; a reply without it counts as a failed publish even when
	 * the write went through.
	 */
	private static final String SUCCESS_ADOBE_RESPONSE = "<status>SUCCESS</status>";
	private String trackingURL;
	/**
	 * Constructor for the AdobePublisher, which will allow to connect to the
	 * adobe tracking server
	 */
	public AdobePublisher() {
		this(Utilities.getTestUrl());
	}

	AdobePublisher(String url) {
		trackingURL = url;
		logger.trace("trackingURL: " + trackingURL);
	}

	/**
	 * Send request to the tracking server.
	 * @param content   message containing the xml file to send to the server.
	 * @return  true if it succeeds, false otherwise.
	 */
	@Override
	public boolean publish(String content) {
		logger.debug("publishing a request");
		logger.trace(toString());
		logger.trace("*********************************************************");
		logger.trace(content);
		logger.trace("*********************************************************");
		boolean isSuccess = false;
		try {
			isSuccess = sendData(content);
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			logger.error("Exception when sending the request: " + e.getMessage());
		}
		logger.debug("publish returned value: " + isSuccess);
		return isSuccess;
	}

	@Override
	public boolean flushPendingRequest(Path path) {
		boolean isSuccess = false;
		logger.debug("Flushing: " + path);
		try {
			// getContent returns null for a missing or unreadable file; then nothing is sent and
			// false is returned. The request file is left in place whatever the outcome.
			String content = PendingRequest.getContent(path);
			if (content != null) {
				isSuccess = publish(content);
				if (isSuccess) {
					logger.debug(path + " was flushed correctly");
				} else {
					logger.debug(path + " was NOT flushed correctly");
				}
			}
		} catch (Exception e) {
			logger.error("isssue when flushing: " + e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Do nothing.
	 * @param content   message containing the xml file to store.
	 * @return  true.
	 */
	@Override
	public boolean store(String content) {
		// Nothing is kept, yet callers always get true.
		return true;
	}

	@Override
	public String getTrackingURL() {
		return trackingURL;
	}

	boolean sendData(String content) throws NoSuchAlgorithmException, KeyManagementException, IOException {
		boolean result = true;
		// send the data to the server
		URLConnection urlConn = null;
		// Called before the URL is opened, so whatever SSL setup it does is in place for this
		// connection.
		Utilities.setSSLContext();
		try {
			logger.debug("Setting the connection");
			// Any setup error, such as a malformed URL, is caught below and sets result to false,
			// which skips both the write and the read phases.
			URL url = new URL(trackingURL);
			urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			int connectionTimeout = AnalyticsContext.getConnectTimeout();
			urlConn.setConnectTimeout(connectionTimeout);
			int readingTimeout = AnalyticsContext.getReadTimeout();
			urlConn.setReadTimeout(readingTimeout);
			logger.trace("***timeout values: " + connectionTimeout + " " + readingTimeout);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			logger.debug("Connection set");
		} catch (Exception e) {
			logger.error("Exception while opening/setting the connection: " + e.getMessage());
			result = false;
		}
		if (result) {
			// Allows at most five attempts (i = 0 to 4). getOutputStream makes the connection
			// implicitly, so the opened flag tells a connect failure apart from a write failure in
			// the log.
			int i = 0;
			while (i < 5) {
				boolean opened = false;
				try (DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream())){
					logger.debug("Connection opened");
					opened = true;
					logger.debug("Try nb: " + i);
					// writeBytes keeps only the low byte of each char.
					printout.writeBytes(content);
					logger.debug("Request sent");
					result = true;
					break;
				} catch (Exception e) {
					if (opened) {
						logger.error("Exception while sending the request contents: " + e);
					} else {
						logger.error("Exception while opening the connection: " + e);
					}
					// If all five attempts fail, the read phase is skipped and false is returned.
					result = false;
					// no retry when the proxy asks for authentication
					if (e.toString().contains("HTTP/1.1 407 Proxy Authentication Required")) {
						break;
					}
				}
				i++;
			}
		}
		if (result) {
			try (BufferedReader in = new BufferedReader
					(new InputStreamReader(urlConn.getInputStream())) ){
				StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				logger.debug("Server answer received");
				logger.debug("Response from Adobe Server:");
				logger.debug(response.toString());
				// Reply lines are joined without separators, so a reply split across lines still
				// matches as long as the marker itself is not split.
				result = response.toString().contains(SUCCESS_ADOBE_RESPONSE);
			} catch (Exception e) {
				logger.error("Exception while getting the server answer: " + e);
				result =  false;
			}
		}
		return result;
	}

}
