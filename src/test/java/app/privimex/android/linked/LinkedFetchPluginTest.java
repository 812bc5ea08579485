/*
 * Runs the SnodLinkedFetch get call against a real local HTTPS server. The server is started once
 * for the class and shared by all tests. Its handlers serve a calendar with validators, answer a
 * matching If-None-Match with 304, redirect once, and redirect endlessly. Each test reads the
 * status, validators, text or refusal the plugin hands back to the page.
 */
package app.privimex.android.linked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.privimex.android.Page;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A local HTTPS server on 127.0.0.1:443 answers for docs.example.org, which the JVM's
 * jdk.net.hosts.file maps there; its certificate is trusted through javax.net.ssl.trustStore.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedFetchPluginTest {
    private static HttpsServer server;
    private final Page page = Page.open();

    @BeforeClass
    public static void serve() throws Exception {
        // The trust store file also supplies the server's key, so the certificate the client
        // trusts is the one the server presents.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 443 is required because the plugin refuses any other port, as the 8443 case below
        // shows; backlog 0 leaves the queue length to the system.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/cal.ics", LinkedFetchPluginTest::calendar);
        server.createContext("/moved", exchange -> redirect(exchange, "/cal.ics"));
        // Points at itself, so following it never ends and the plugin must give up.
        server.createContext("/loop", exchange -> redirect(exchange, "/loop"));
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Sets both validators on every answer, including the 304 answer.
     */
    private static void calendar(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        exchange.getResponseHeaders().set("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
        // Only an exact match on the quoted tag gets 304; -1 tells the server there is no body.
        if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        // The é tests that the UTF-8 bytes are decoded with the charset named in Content-Type.
        byte[] body = "BEGIN:VCALENDAR\r\nSUMMARY:Café\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
        // The length must be the byte count, which is one more than the character count because é
        // takes two bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void redirect(HttpExchange exchange, String to) throws IOException {
        exchange.getResponseHeaders().set("Location", to);
        exchange.sendResponseHeaders(301, -1);
        exchange.close();
    }

    /**
     * Waits for the answer, so each test reads the result straight away.
     */
    private Page.Answer get(String json) {
        return page.call("SnodLinkedFetch", "get", json);
    }

    @Test
    public void aBodyComesWithItsValidators() throws Exception {
        Page.Answer answer = get("{\"url\":\"https://docs.example.org/cal.ics\"}");
        assertEquals(200, answer.data.getInt("status"));
        // The ETag is passed on with its quotes, so the page can send it back unchanged.
        assertEquals("\"v1\"", answer.data.getString("etag"));
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", answer.data.getString("modified"));
        assertTrue(answer.data.getString("text").contains("SUMMARY:Café"));
    }

    @Test
    public void aMatchingValidatorGetsA304WithoutText() throws Exception {
        // After JSON unescaping, the etag sent is "v1" with quotes, which matches what the server
        // compares against.
        Page.Answer answer = get("{\"url\":\"https://docs.example.org/cal.ics\",\"etag\":\"\\\"v1\\\"\"}");
        assertEquals(304, answer.data.getInt("status"));
        // A 304 answer carries no text key at all, rather than an empty string.
        assertFalse(answer.data.has("text"));
    }

    @Test
    public void aRedirectIsFollowedAndALoopEndsWithStatusZero() throws Exception {
        Page.Answer moved = get("{\"url\":\"https://docs.example.org/moved\"}");
        assertEquals(200, moved.data.getInt("status"));
        assertTrue(moved.data.getString("text").startsWith("BEGIN:VCALENDAR"));
        Page.Answer loop = get("{\"url\":\"https://docs.example.org/loop\"}");
        // A redirect loop ends with status 0 instead of an error.
        assertEquals(0, loop.data.getInt("status"));
    }

    @Test
    public void aNonPublicHostIsRefusedBeforeConnecting() throws Exception {
        // A local-only name, and a public name on a port other than 443, are flagged notPublic
        // without any connection being made.
        assertTrue(get("{\"url\":\"https://printer.local/cal.ics\"}").data.getBoolean("notPublic"));
        assertTrue(get("{\"url\":\"https://docs.example.org:8443/cal.ics\"}").data.getBoolean("notPublic"));
    }

    @Test
    public void plainHttpIsRejected() {
        // Plain http is rejected through the call's error message instead of through the answer
        // data.
        assertEquals("Only https addresses are fetched.",
            get("{\"url\":\"http://docs.example.org/cal.ics\"}").message);
    }
}
