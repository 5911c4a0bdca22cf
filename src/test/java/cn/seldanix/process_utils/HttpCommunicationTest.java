/*
 * Exercises HttpCommunication against a loopback HttpServer that a fresh setUp starts for each
 * test. The server writes what it saw of the last request into seen, and the tests read seen to
 * check paths, methods, caching headers and form bodies. The handler answers "hello" with 200,
 * answers 404 for /missing and sends no body for /empty, which is how the download test reaches
 * each reason code.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCommunicationTest {
    /**
     * Rebuilt in setUp and stopped in tearDown, so no test sees another's requests.
     */
    private HttpServer server;
    /**
     * Scheme, host and bound port; the tests append paths to it.
     */
    private String base;
    /** What the server saw last: method, path, If-Modified-Since header, body. */
    private final Map<String, String> seen = Collections.synchronizedMap(new HashMap<>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("path", exchange.getRequestURI().toString());
            // Null when the client sends no If-Modified-Since, which tells a cached request from a
            // no-cache one.
            seen.put("ims", exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = "hello".getBytes();
            int status = path.equals("/missing") ? 404 : 200;
            // A length of -1 tells HttpServer there is no response body, so /empty yields a
            // zero-length file.
            exchange.sendResponseHeaders(status, path.equals("/empty") ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            if (!path.equals("/empty")) out.write(body);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getFileStringFromServer() throws Exception {
        // Doubled slashes in the path reach the server collapsed, while the "//" inside the query
        // is kept; the returned text gains a trailing newline the body lacks.
        assertEquals("hello\n", HttpCommunication.getFileStringFromServer(base + "//a//b?u=x//y"));
        assertEquals("GET /a/b?u=x//y", seen.get("method") + " " + seen.get("path"));
        assertNull(seen.get("ims"));
        // A non-200 status yields null rather than the body.
        assertNull(HttpCommunication.getFileStringFromServer(base + "/missing"));
    }

    @Test
    public void getFileStringFromServerNoCache() throws Exception {
        assertEquals("hello\n", HttpCommunication.getFileStringFromServerNoCache(base + "/a"));
        // The no-cache variant sends If-Modified-Since: 0.
        assertEquals("0", seen.get("ims"));
    }

    @Test
    public void getStringFromPost() {
        assertEquals("hello\n", HttpCommunication.getStringFromPost(base + "/p", Arrays.asList(
                new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"))));
        // Pairs arrive form-encoded in list order, with the space in "x y" sent as '+'.
        assertEquals("POST a=1&b=x+y", seen.get("method") + " " + seen.get("body"));
    }

    @Test
    public void syncDownloadFile() throws Exception {
        File file = File.createTempFile("download", ".bin");
        assertEquals(HttpCommunication.REASON_no_error,
                HttpCommunication.SyncDownloadFile(base + "/f", file.getPath(), true));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        // Passing true adds If-Modified-Since: 0, and false (next call) sends none.
        assertEquals("0", seen.get("ims"));
        assertEquals(HttpCommunication.REASON_no_error,
                HttpCommunication.SyncDownloadFile(base + "/f", file.getPath(), false));
        assertNull(seen.get("ims"));
    }

    @Test
    public void syncDownloadFileReasonCodes() throws Exception {
        File file = File.createTempFile("download", ".bin");
        assertEquals(HttpCommunication.REASON_response_status_error,
                HttpCommunication.SyncDownloadFile(base + "/missing", file.getPath(), false));
        // A failed status leaves no file behind, even though the temp file existed beforehand.
        assertFalse(file.exists());
        assertEquals(HttpCommunication.REASON_file_length_zero,
                HttpCommunication.SyncDownloadFile(base + "/empty", file.getPath(), false));
        // With the server stopped the connection fails, which is reported as an I/O failure rather
        // than a status error.
        server.stop(0);
        assertEquals(HttpCommunication.REASON_io_failed,
                HttpCommunication.SyncDownloadFile(base + "/f", file.getPath(), false));
    }
}
