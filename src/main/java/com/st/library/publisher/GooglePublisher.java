package com.st.library.publisher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * send data to https://www.google-analytics.com/collect.
 */

class GooglePublisher {

	// to set at true for testing
	private static final boolean DEBUG = false;
	private static final Logger logger =  LogManager.getLogger(GooglePublisher.class.getName());

	/**
	 * Push data into Google Analytics Account.
	 *
	 * @param buffer List of user parameters
	 * <p>
	 * A user parameter is a String to send to google containing:
	 * <ul>
	 *     <li> tracking id: (Google Analytics Account number)
	 *     <li> cid: User identification number
	 *     <li> Type of data
	 *     <li> Action + value: link name & link value
	 * </ul>
	 * Example: &tid=UA-XXXXXXXX-X&cid=555&t=event&ec=STM32PackageInstaller
	 * &ea=packageInstalling&el=packageInstalled&ev=error_code
	 * <p>
	 */
	public void publish(List<String> buffer) {
		// Each entry gets its own new thread and the call returns at once. There is no ordering
		// between events and no result for the caller. An empty list sends nothing.
		for (final String userParameter : buffer) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (DEBUG) {
						logger.debug(userParameter);
					}
					sendEvent(userParameter);
				}
			});
			thread.start();
		}
	}
	
	private void sendEvent(String payload) {
		try {
			// Each event is a separate POST of the raw parameter string as a form body.
			URL url = new URL("https://www.google-analytics.com/collect");
			URLConnection urlConn = url.openConnection();

			HttpURLConnection http = (HttpURLConnection) urlConn;

			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("charset", "utf-8");
			http.setUseCaches(false);

			DataOutputStream printout = new DataOutputStream(http.getOutputStream());
			printout.writeBytes(payload);
			printout.flush();
			printout.close();

			// Opening the input stream completes the request. The response body itself is never
			// read.
			BufferedReader input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			printout.close();
			input.close();
		} catch (IOException e) {
			logger.error("IOException caught: " + e.getMessage());
		}
	}
}
