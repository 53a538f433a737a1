/*
 * Stand-in for the two servers the library calls and that cannot be reached here:
 * the Adobe data insertion server (POST of an XML report to the tracking paths of
 * Utilities.getTestUrl() and getProductionUrl()) and the configuration server of
 * ConfigurationRetriever (GET of <name>.AnalyticsServer.xml under analytics/ or cubeanalytics/).
 * HTTPS on 127.0.0.1:443; start it with stubs/start.sh.
 *
 * java stubs/AnalyticsServers.java <key store> <password> <configuration folder> <received log>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class AnalyticsServers {

    private static Path configurationFolder;
    private static Path receivedLog;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        configurationFolder = Paths.get(args[2]);
        receivedLog = Paths.get(args[3]);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/b/ss/", AnalyticsServers::track);
        server.createContext("/analytics/", AnalyticsServers::configuration);
        server.createContext("/cubeanalytics/", AnalyticsServers::configuration);
        server.start();
        System.out.println("Adobe and configuration stand-in listening on https://127.0.0.1:443");
    }

    private static void track(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/b/ss/ll/6") || path.equals("/b/ss//6"))) {
            answer(exchange, 404, "");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String status = isReport(body) ? "SUCCESS" : "FAILURE";
        String host = exchange.getRequestHeaders().getFirst("Host");
        String entry = "--- report to " + host + path + ": " + status + "\n" + new String(body, StandardCharsets.UTF_8) + "\n";
        System.out.print(entry);
        Files.write(receivedLog, entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status>" + status + "</status>");
    }

    /** A report is a request element holding a non-empty reportsuiteid and visitorID. */
    private static boolean isReport(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            return "request".equals(request.getTagName())
                    && hasText(request, "reportsuiteid") && hasText(request, "visitorID");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasText(Element element, String tag) {
        return element.getElementsByTagName(tag).getLength() > 0
                && !element.getElementsByTagName(tag).item(0).getTextContent().trim().isEmpty();
    }

    private static void configuration(HttpExchange exchange) throws IOException {
        Path file = configurationFolder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            System.out.println("--- configuration " + exchange.getRequestURI() + ": 404");
            answer(exchange, 404, "");
            return;
        }
        String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        System.out.println("--- configuration " + exchange.getRequestURI() + ": served\n" + content);
        answer(exchange, 200, content);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
