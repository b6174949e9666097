// Stand-in for the radio-browser.info API the Discover tab searches: a local HTTPS server that
// answers GET /json/stations/byname/<name> from the data file stubs/server/stations.json
// (stations whose name contains <name>, case-insensitive) and serves stubs/server/favicon.png.
// The data file's {radio_port} and {browser_port} placeholders are replaced with the ports in use.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadioBrowserServer {

    static final String DATA_DIR = "stubs/server/";
    static final String PREFIX = "/json/stations/byname/";

    private final HttpsServer server;
    private final List<String> stations = new ArrayList<>();

    private RadioBrowserServer(int port, String keystorePath, int radioPort) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String data = Files.readString(Path.of(DATA_DIR + "stations.json"))
                .replace("{radio_port}", String.valueOf(radioPort))
                .replace("{browser_port}", String.valueOf(port()));
        // One flat object per station, e.g. {"name": "...", "url": "...", "favicon": "..."}.
        Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(data);
        while (m.find()) {
            stations.add(m.group());
        }
        server.createContext(PREFIX, this::search);
        server.createContext("/favicon.png", ex ->
                send(ex, "image/png", Files.readAllBytes(Path.of(DATA_DIR + "favicon.png"))));
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the PKCS12 keystore (password "changeit"). */
    public static RadioBrowserServer start(int port, String keystorePath, int radioPort) throws Exception {
        return new RadioBrowserServer(port, keystorePath, radioPort);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The radio-browser.info byname endpoint also takes parameters such as limit, offset, order
     * and hidebroken, but this stub ignores every query parameter except name=. It reads name=
     * only when nothing follows the prefix in the path, and it returns every match in the order it
     * appears in stations.json.
     */
    private void search(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getRawPath().substring(PREFIX.length());
        String query = ex.getRequestURI().getRawQuery();
        if (name.isEmpty() && query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("name=")) {
                    name = param.substring(5);
                }
            }
        }
        String wanted = URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (String station : stations) {
            Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(station);
            if (m.find() && m.group(1).toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(station);
            }
        }
        send(ex, "application/json", ("[" + String.join(",", found) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        RadioBrowserServer server = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Stub radio-browser server on https://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }
}
