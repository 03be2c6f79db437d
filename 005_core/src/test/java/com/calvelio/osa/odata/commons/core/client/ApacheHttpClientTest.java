/*
 * Starts a local JDK HTTP server on a free port, builds an Apache client from a
 * DomainConfiguration's properties, sends one GET through it and checks the Authorization and API
 * key headers the server received.
 */
package com.calvelio.osa.odata.commons.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.commons.config.DomainConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;

class ApacheHttpClientTest {

    /** A client built from the domain's settings sends its configured credentials and API key. */
    @Test
    void sendsConfiguredCredentialsAndApiKey() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Filled by the handler: index 0 holds the Authorization header and index 1 holds
        // X-Osa-Apikey; a header that was not sent stays null and fails the list comparison.
        String[] received = new String[2];
        server.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Authorization");
            received[1] = exchange.getRequestHeaders().getFirst("X-Osa-Apikey");
            // Status 204 with length -1 sends no response body, so the exchange can be closed at
            // once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        Properties settings = new Properties();
        settings.setProperty("odata.username", "ann");
        settings.setProperty("odata.password", "secret");
        settings.setProperty("security.apikey.enabled", "true");
        settings.setProperty("security.apikey.init", "library-key");
        // Created with an empty anonymous body only to reach getHttpClientBuilder.
        ApacheHttpClient builder = new ApacheHttpClient() { };
        try (CloseableHttpClient client = builder.getHttpClientBuilder(new DomainConfiguration("library", settings)).build()) {
            client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/Books")).close();
        } finally {
            // Stopped in finally, so the port is released even when the request throws.
            server.stop(0);
        }
        // The expected Basic value is the Base64 of username:password in UTF-8, here ann:secret
        // from the properties above.
        String basic = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(basic, "library-key"), Arrays.asList(received));
    }
}
