/*
 * Reads stream metadata from the stub radio server and checks the title and icy-name. A plain HTTP
 * reply without an icy-metaint header must raise MetadataError.
 */
package com.melnerex.radiomusicbox.metadata;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import stubserver.RadioServer;

public class MetadataReaderTest {

    @Test
    public void readsTheTitleAndIcyHeadersOfTheRadio() throws Throwable {
        RadioServer radio = RadioServer.start(0);
        try {
            Map<String, String> metadata = MetadataReader.fetchMetadata(new URL(radio.url(2)));
            assertEquals("Artist 1 - Song 1", metadata.get("StreamTitle"));
            assertEquals("Stub Rock Radio", metadata.get("icy-name"));
        } finally {
            radio.stop();
        }
    }

    @Test(expected = MetadataError.class)
    public void plainHttpWithoutIcyMetaintIsAnError() throws Throwable {
        // Port 0 lets the system choose a free loopback port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length of 2 matches the "ok" body. The reply carries no icy headers,
            // which is exactly what the test expects to be rejected.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            MetadataReader.fetchMetadata(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            // The zero delay stops the server at once, whether or not the expected error was
            // thrown.
            server.stop(0);
        }
    }
}
