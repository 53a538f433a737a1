/*
 * Runs an HttpServer on a free loopback port that records each request body and answers SUCCESS
 * only when the body has a reportsuiteid element. The tests then check what the publishers return,
 * what the server received and what was logged.
 */
package com.st.library.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.Tool;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Publishing to a local server that answers as the Adobe data insertion server does.
 */
class AdobePublisherTest {

    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void setUp() throws Exception {
        Tool.reset();
        Files.createDirectories(Tool.STMCUBE);
        // Port 0 lets the system choose a free port, and the URL is built from the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b/ss/ll/6", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // Reads the body in 4 KB chunks until the stream ends.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String request = new String(body.toByteArray(), StandardCharsets.UTF_8);
            received.add(request);
            // The response code is 200 either way, so publish can only tell success from failure
            // by the body.
            String status = request.contains("<reportsuiteid>") ? "SUCCESS" : "FAILURE";
            byte[] answer = ("<status>" + status + "</status>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b/ss/ll/6";
    }

    @AfterEach
    void tearDown() {
        // Stops with no delay so the port is released before the next test.
        server.stop(0);
    }

    @Test
    void publishSucceedsOnlyWhenTheServerAnswersSuccess() {
        AdobePublisher publisher = new AdobePublisher(url);
        assertTrue(publisher.publish("<request><reportsuiteid>r</reportsuiteid></request>"));
        // A body without reportsuiteid gives false, yet the request still reached the server.
        assertFalse(publisher.publish("<request/>"));
        assertEquals(2, received.size());
        assertEquals("<request/>", received.get(1));
        // Against port 1, where this test starts no server, publish returns false.
        assertFalse(new AdobePublisher("http://127.0.0.1:1/b/ss/ll/6").publish("<request/>"));
    }

    @Test
    void adobeAndLogPublisherLogsEachRequestWithTheServerFeedback() throws Exception {
        AdobeAndLogPublisher publisher = new AdobeAndLogPublisher(url);
        assertTrue(publisher.publish("<request><reportsuiteid>r</reportsuiteid></request>"));
        Tool.write(Tool.STMCUBE.resolve("pending.xml"), "<request/>");
        // flushPendingRequest sends the file's content, and the server fails it, so the call
        // returns false.
        assertFalse(publisher.flushPendingRequest(Tool.STMCUBE.resolve("pending.xml")));

        String log = Tool.testLog();
        // Each request is logged followed by a comment holding the server's true or false answer.
        assertTrue(log.contains("<request><reportsuiteid>r</reportsuiteid></request><!-- server feedback: true -->"), log);
        assertTrue(log.contains("<request/><!-- server feedback: false -->"), log);
        assertEquals(2, received.size());
    }
}
