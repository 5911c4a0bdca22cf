/*
 * Exercises the MTDownloader singleton against a local HTTP server that serves a fixed 64 KB
 * random body in 1 KB chunks, starts from the Range header's offset and answers 404 for /missing.
 * Each test starts missions through the start helper and waits on Recorder events for finish or
 * error. Pause and resume, md5 and extra data, task and speed limits, and reloading saved missions
 * are checked. Because the downloader is shared, setUp initialises it again and tearDown deletes
 * every mission and removes the speed limit.
 */
package cn.seldanix.mtdownloader;

import static com.seldanix.service_server_core.TestHost.waitFor;
import static org.junit.Assert.*;

import cn.seldanix.process_utils.MathProxy;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MTDownloaderTest {
    final MTDownloader dl = MTDownloader.getInstance();
    /**
     * Vectors, because server threads and downloader callbacks append from other threads.
     */
    final List<String> ranges = new Vector<>(), events = new Vector<>();
    final byte[] body = new byte[64 * 1024];
    /**
     * volatile because the server threads read it while tests change it.
     */
    volatile int delay_ms = 0;
    File dir;
    HttpServer server;

    class Recorder implements MTDownloader.Listener {
        public void onProgressUpdate(String t, long done, long total) {}
        public void onFinish(String t) { events.add("finish " + t); }
        public void onError(String t, int err) { events.add("error " + err); }
    }

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same body in every run.
        new Random(7).nextBytes(body);
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        dl.initial(RuntimeEnvironment.getApplication(), dir.getPath(), 60000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> { // body from the Range offset, 1 KB per delay_ms; 404 for /missing
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(ex.getRequestURI().getPath() + " " + range);
            // Keeps only the digits, e.g. "bytes=4096-" gives 4096; no header serves from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            // 206 marks a partial reply; -1 sends the 404 with no body.
            ex.sendResponseHeaders(missing ? 404 : from > 0 ? 206 : 200, missing ? -1 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = from; i < body.length && !missing; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    // Each 1 KB chunk waits delay_ms, e.g. 64 chunks at 30 ms take about 2 s, so a
                    // pause lands mid-transfer.
                    Thread.sleep(delay_ms);
                }
            } catch (Exception e) { /* client paused */ }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The singleton outlives each test, so leftover missions must not leak into the next one.
        for (String id : dl.getIdList()) dl.delete(id);
        dl.setGlobalSpeedLimit(0);
        server.stop(0);
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    String start(String path, JSONObject extra) {
        // 0 is the success code; the token is looked up by url afterwards.
        assertEquals(0, dl.start(url(path), path.substring(1), 1, new Recorder(), extra));
        return dl.findTokenByUrl(url(path));
    }

    boolean finished(String token) throws Exception {
        return waitFor(() -> events.contains("finish " + token), 8000);
    }

    @Test
    public void mtDownloader() throws Exception {
        delay_ms = 30;
        String token = start("/a.bin", null);
        assertEquals(Collections.singleton(token), dl.getIdList());
        assertTrue(dl.getListener(token) instanceof Recorder);
        // Waits for more than 4 KB so the pause comes mid-transfer.
        assertTrue(waitFor(() -> dl.stat(token).downloaded > 4096, 5000));
        dl.pause(token);
        long done = dl.stat(token).downloaded;
        Thread.sleep(100);
        // No bytes arrive in 100 ms while paused.
        assertEquals(done, dl.stat(token).downloaded);
        assertTrue(done < body.length);

        delay_ms = 0;
        dl.resume(token);
        assertTrue(finished(token));
        // The resume asks only for the bytes after those already written.
        assertEquals("/a.bin bytes=" + done + "-", ranges.get(ranges.size() - 1));
        File file = new File(dir, "a.bin");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(MathProxy.getFileMd5(file.getPath()), dl.stat(token).md5);

        dl.setExtraAndSave(token, new JSONObject("{\"k\":2}"));
        assertEquals(2, dl.stat(token).extra.getInt("k"));
        dl.delete(token);
        assertTrue(dl.getIdList().isEmpty());
        assertFalse(file.exists());
        assertTrue(MTDownloader.serializeObjectToJSON(new String[] {"a", "b"}).contains("[\"a\",\"b\"]"));
    }

    @Test
    public void startResumesKnownMissionAndRestartsFailedOne() throws Exception {
        assertEquals(MTDownloader.RETCODE_UrlMalform, dl.start("no url", "x", 1, null, null));
        String failed = start("/missing", null);
        assertTrue(waitFor(() -> events.contains("error " + MTDownloader.RETCODE_ServerUnsupported), 5000));
        // A failed mission is not resumed: starting the same url again gives a new token.
        assertNotEquals(failed, start("/missing", null));

        String token = start("/b.bin", null);
        assertTrue(finished(token));
        events.clear();
        int requests = ranges.size();
        // A finished mission with its md5 is only reported again, with no new HTTP request.
        dl.start(token, new Recorder()); // finished with its md5: only told again
        assertTrue(finished(token));
        assertEquals(requests, ranges.size());
    }

    @Test
    public void globalTaskAndSpeedLimits() throws Exception {
        delay_ms = 20;
        dl.setGlobalTaskLimit(1);
        dl.setGlobalSpeedLimit(32);
        String a = start("/a", null), b = start("/b", null);
        assertTrue(dl.stat(a).running);
        // With a task limit of 1, the second mission waits until a slot frees.
        assertTrue(dl.stat(b).pending && !dl.stat(b).running);
        dl.limitSpeed(b, true);
        delay_ms = 0;
        long begin = System.nanoTime();
        dl.pause(a);
        // Pausing the running mission frees its slot, so the pending one starts.
        assertTrue(dl.stat(b).running);
        assertTrue(finished(b));
        assertTrue(System.nanoTime() - begin > 1200000000L); // 64 KB at 32 KB/s, the first read free
    }

    @Test
    public void savedMissionsReloadedAndExpiredDropped() throws Exception {
        String token = start("/c.bin", new JSONObject("{\"k\":3}"));
        assertTrue(finished(token));
        // Initialising again reloads saved missions with the same token, md5 and extra data.
        dl.initial(RuntimeEnvironment.getApplication(), dir.getPath(), 60000);
        assertEquals(token, dl.findTokenByUrl(url("/c.bin")));
        assertEquals(MathProxy.getFileMd5(dir + "/c.bin"), dl.stat(token).md5);
        assertEquals(3, dl.stat(token).extra.getInt("k"));

        Thread.sleep(20);
        // An age limit of 1 after sleeping 20 drops the mission and deletes its file.
        dl.initial(RuntimeEnvironment.getApplication(), dir.getPath(), 1);
        assertTrue(dl.getIdList().isEmpty());
        assertFalse(new File(dir, "c.bin").exists());
    }
}
