/*
 * Tests DefaultHttpRequest against an in-process HttpServer bound to loopback, started fresh
 * before each test and stopped after it. The five handlers serve plain text, a gzip body, an echo
 * of method and body, a 302 redirect, and a body labeled gzip that is not compressed. The
 * assertions read the HttpResult fields success, method, statusCode, body, exception and
 * responseInfo.
 */
package com.quarelix.nativesdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarelix.nativesdk.download.http.DefaultHttpRequest;
import com.quarelix.nativesdk.download.http.data.model.HttpResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/plain", ex -> reply(ex, "hello\nworld".getBytes(StandardCharsets.UTF_8), null));
        server.createContext("/gzip", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("packed body".getBytes(StandardCharsets.UTF_8));
            }
            // The body is labeled gzip only when the request's Accept-Encoding mentions gzip, so
            // the unpacking test also requires the client to ask for it. String.valueOf turns a
            // missing header into "null" instead of throwing.
            boolean accepts = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
            reply(ex, zipped.toByteArray(), accepts ? "gzip" : null);
        });
        server.createContext("/echo", ex -> {
            byte[] in = readAll(ex.getRequestBody());
            reply(ex, (ex.getRequestMethod() + ":" + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), null);
        });
        server.createContext("/moved", ex -> {
            // base is read only when a request arrives, and by then startServer has already set
            // it.
            ex.getResponseHeaders().set("Location", base + "/plain");
            // A length of -1 tells the server to send no response body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // Labels an uncompressed body as gzip, so unpacking fails on the client side.
        server.createContext("/broken", ex -> reply(ex, "not packed".getBytes(StandardCharsets.UTF_8), "gzip"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsStatusHeadersAndBody() {
        HttpResult result = new DefaultHttpRequest().get(base + "/plain");

        assertTrue(result.success);
        assertEquals("GET", result.method);
        assertEquals(200, result.statusCode);
        assertEquals(200, result.responseInfo.responseCode);
        assertEquals("text/plain", result.responseInfo.contentType);
        // Headers come back as one string of name=value pairs, each ended by ",;". The JDK server
        // sends X-Test as X-test, which is why that spelling is expected.
        assertTrue(result.responseInfo.headers, result.responseInfo.headers.contains("X-test=yes,;"));
        // The status line appears under the key null.
        assertTrue(result.responseInfo.headers, result.responseInfo.headers.contains("null=HTTP/1.1 200 OK,;"));
        // The server sent no trailing newline, yet the expected body ends with one, because each
        // line comes back ended by a newline.
        assertEquals("hello\nworld\n", result.body);
    }

    @Test
    public void getUnpacksGzipBody() {
        HttpResult result = new DefaultHttpRequest().get(base + "/gzip");

        assertTrue(result.success);
        assertEquals("gzip", result.responseInfo.contentEncoding);
        assertEquals("packed body\n", result.body);
    }

    @Test
    public void followsRedirectsWhenSetToFollow() {
        DefaultHttpRequest request = new DefaultHttpRequest();
        request.setFollowRedirects(true);
        // /moved answers 302 pointing at /plain, so the final status and body are those of /plain.
        HttpResult result = request.get(base + "/moved");

        assertTrue(result.success);
        assertEquals(200, result.statusCode);
        assertEquals("hello\nworld\n", result.body);
    }

    @Test
    public void postSendsContentAndReturnsBody() {
        HttpResult result = new DefaultHttpRequest().post(base + "/echo", "a=1&b=2");

        assertTrue(result.success);
        assertEquals(200, result.statusCode);
        assertEquals("POST:a=1&b=2\n", result.body);
    }

    @Test
    public void failuresComeBackUnsuccessfulWithTheirText() throws IOException {
        DefaultHttpRequest request = new DefaultHttpRequest();

        HttpResult badUrl = request.get("not a url");
        assertFalse(badUrl.success);
        assertTrue(badUrl.exception.getMessage(), badUrl.exception.getMessage().startsWith("MalformedURLException "));

        // Each failure message is a type name, a space, then the detail text.
        HttpResult emptyPost = request.post(base + "/echo", "");
        assertFalse(emptyPost.success);
        assertEquals("HttpIOException post content empty", emptyPost.exception.getMessage());

        HttpResult brokenBody = request.get(base + "/broken");
        assertFalse(brokenBody.success);
        assertEquals("HttpIOException Not in GZIP format", brokenBody.exception.getMessage());

        int closedPort;
        // Binds a free loopback port and closes the socket at once, so the later request finds
        // nothing listening and its connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpResult refused = request.get("http://127.0.0.1:" + closedPort + "/plain");
        assertFalse(refused.success);
        assertTrue(refused.exception.getMessage(), refused.exception.getMessage().startsWith("HttpIOException Connection refused"));
    }

    /**
     * Every reply carries Content-Type text/plain and X-Test yes, and adds Content-Encoding only
     * when one is given; the declared length is the exact byte count.
     */
    private static void reply(HttpExchange ex, byte[] body, String encoding) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.getResponseHeaders().set("X-Test", "yes");
        if (encoding != null) {
            ex.getResponseHeaders().set("Content-Encoding", encoding);
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
