/*
 * Each test drives SeldaNixTvBridge against the LinkService that TestHost starts, and downloads
 * from a local HTTP server that this class starts fresh for each test. The server sends 64 KiB of
 * zeros on every path, with three exceptions. "/missing" always answers 404, "/flaky" answers 404
 * only on its first request, and "/slow" stops after the first half until the release latch opens.
 * Callbacks arrive through Events as strings in events, and token() reads the mission token back
 * out of them. The tests then query state with control(), which wraps downloadControl and returns
 * JSON text, or null for a token that is gone.
 */
package org.chromium.content.browser.service_public;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import cn.seldanix.mtdownloader.MTDownloader;
import cn.seldanix.process_utils.SystemInfo;
import com.seldanix.service_server_core.TestHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Connection, downloads, installs, download control and removal as a content runs them: bridge -> binder/Messenger -> LinkService. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    /**
     * All zeros, 65536 bytes; the handler sends it in two halves of 32768 bytes.
     */
    static final byte[] BODY = new byte[64 * 1024];
    final CountDownLatch release = new CountDownLatch(1); // holds "/slow" after its first half
    /**
     * getAndIncrement returns 0 only for the first "/flaky" request, so only that request gets the
     * 404 and every later one gets the full body.
     */
    final AtomicInteger flaky = new AtomicInteger(); // "/flaky" answers 404 the first time
    /**
     * Entries read "kind token value", for example "progress t1 100.0" or "failed t1 <code>".
     * token() takes the second space-separated field, so it relies on tokens holding no spaces.
     */
    final List<String> events = new ArrayList<>();
    /**
     * A cached pool gives each exchange its own thread. Without an executor, HttpServer runs
     * handlers on its dispatcher thread, so a "/slow" request waiting on the latch would hold up
     * every other request.
     */
    ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    TestHost host;

    public class Events implements SeldaNixTvBridge.DownloadStatusListener {
        public void onFinished(String t) { events.add("finished " + t); }
        public void onProgressUpdate(String t, double p) { events.add("progress " + t + " " + p); }
        public void onFailed(String t, int e) { events.add("failed " + t + " " + e); }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // && binds tighter than ||, so "/missing" fails on every request while "/flaky" fails
            // only when the counter was still 0. A length of -1 sends the 404 with no body.
            if (path.equals("/missing") || path.equals("/flaky") && flaky.getAndIncrement() == 0) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // The full length is declared up front even though the body goes out in two writes.
            // The flush between them lets the client receive the first half, and report progress,
            // before "/slow" blocks.
            ex.sendResponseHeaders(200, BODY.length);
            OutputStream out = ex.getResponseBody();
            out.write(BODY, 0, BODY.length / 2);
            out.flush();
            // The wait is capped at 10 s, and an interrupt from shutdownNow is swallowed; either
            // way the second half is still written.
            if (path.equals("/slow")) try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            out.write(BODY, BODY.length / 2, BODY.length / 2);
            out.close();
        });
        server.start();
        // The host starts only after the server is listening.
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        // The latch opens before the server stops, so a "/slow" handler still waiting can write
        // its second half and end instead of sitting out its 10 s.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    String url(String path) { return TestHost.url(server, path); }

    String control(String id, String param) { return host.bridge.downloadControl(id, param); }

    /**
     * Statuses seen in these tests are "running", "idle", "finished" and "error".
     */
    String status(String token) throws Exception { return new JSONObject(control("stat", token)).getString("status"); }

    /**
     * The service's own copy of the download is at the stat's "location" folder joined with its
     * "name".
     */
    File serviceFile(String token) throws Exception {
        JSONObject stat = new JSONObject(control("stat", token));
        return new File(stat.getString("location"), stat.getString("name"));
    }

    /** The token of the last event starting with kind, null when none. */
    String token(String kind) {
        String token = null;
        // Each match overwrites the last one, so the latest event wins. For example, with events
        // ["progress t1 50.0", "finished t2"], token("progress") gives "t1" and token("finished")
        // gives "t2". The trailing space keeps one kind from matching a longer kind that starts
        // with the same letters.
        for (String e : events) if (e.startsWith(kind + " ")) token = e.split(" ")[1];
        return token;
    }

    /**
     * Gives every wait 10 s of real time and fails the test on timeout instead of returning false.
     */
    void waitFor(Callable<Boolean> cond) throws Exception { assertTrue(TestHost.waitFor(cond, 10000)); }

    static String settings(String url, String name, String folder) throws Exception {
        return new JSONObject().put("download_url", url).put("suggest_file_name", name).put("move_to_folder", folder).toString();
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        ICastLinkerService service = ICastLinkerService.Stub.asInterface(host.binder);
        // An index of 0 or more shows that the bridge's service-side pair id is registered with
        // the binder.
        assertTrue(service.GetIndex(IdsGenerator.getServicePairId(TestHost.CONTENT_PAIR_ID)) >= 0);
        MessengerClient client = MessengerClient.getMessengerClientHasSameContext(host.activity.get());
        assertTrue(client.IsConnected());
        assertEquals(SystemInfo.getSystemDeviceName(), client.GetDeviceName());
        // Stopping the activity drops the Messenger connection, and starting it again reconnects
        // through the stored binder.
        host.activity.pause().stop();
        assertFalse(client.IsConnected());
        host.activity.start();
        assertTrue(client.IsConnected());
        // After endBridge the client also stops reporting the device name and falls back to
        // "TV-UNKNOWN".
        host.bridge.endBridge();
        assertFalse(client.IsConnected());
        assertEquals("TV-UNKNOWN", client.GetDeviceName());
        host.activity.stop().start(); // endBridge forgets the binder: no reconnect
        assertFalse(client.IsConnected());
    }

    @Test
    public void downloadFile() throws Exception {
        Events listener = new Events();
        host.bridge.downloadFile(url("/a.bin"), "a.bin", null, listener, 0, 1, false);
        waitFor(() -> token("finished") != null);
        String token = token("finished");
        // A finished download also reports a progress event with exactly 100.0 percent.
        assertTrue(events.contains("progress " + token + " 100.0"));
        assertEquals(BODY.length, serviceFile(token).length()); // NO_MOVE: left in place

        events.clear();
        String folder = host.activity.get().getFilesDir().getPath();
        // This overload takes the settings as JSON and receives the callbacks as reflective Method
        // handles that it invokes on listener.
        host.bridge.downloadFile(settings(url("/b.bin"), "b.bin", folder), false, listener,
                Events.class.getMethod("onFinished", String.class),
                Events.class.getMethod("onProgressUpdate", String.class, double.class),
                Events.class.getMethod("onFailed", String.class, int.class));
        waitFor(() -> token("finished") != null);
        assertEquals(BODY.length, new File(folder, "b.bin").length());
        File service_copy = serviceFile(token("finished"));
        waitFor(() -> !service_copy.exists()); // the service's copy goes once copied

        events.clear();
        host.activity.pause().stop(); // asked for while not connected: sent once connected again
        host.bridge.downloadFile(url("/c.bin"), "c.bin", null, listener, 0, 1, false);
        host.activity.start();
        // The token is looked up by URL, because the events list is not read until this download's
        // own finished event appears.
        waitFor(() -> events.contains("finished " + MTDownloader.getInstance().findTokenByUrl(url("/c.bin"))));
    }

    @Test
    public void failedDownloadAndVanishedFile() throws Exception {
        Events listener = new Events();
        host.bridge.downloadFile(url("/missing"), "m.bin", null, listener, 0, 1, false);
        waitFor(() -> token("failed") != null);
        // A 404 shows up as a failed event carrying RETCODE_ServerUnsupported, and that event is
        // the last one recorded.
        assertEquals("failed " + token("failed") + " " + MTDownloader.RETCODE_ServerUnsupported, events.get(events.size() - 1));

        events.clear();
        String url = url("/gone.bin");
        host.bridge.downloadFile(url, "gone.bin", null, listener, 0, 1, false);
        TestHost.idle(); // the command reaches the service; its OnFinished waits on the main looper
        MTDownloader downloader = MTDownloader.getInstance();
        String first = downloader.findTokenByUrl(url);
        // This polls the downloader directly for up to 500 × 20 ms = 10 s without idling the main
        // looper. The service's OnFinished stays queued, so the file can be deleted before the
        // service handles the finish.
        for (int i = 0; i < 500 && !downloader.stat(first).finished; i++) Thread.sleep(20);
        assertTrue(serviceFile(first).delete());
        waitFor(() -> token("finished") != null);
        String second = token("finished");
        assertNotEquals(first, second); // asked again with renew: a new mission
        assertTrue(serviceFile(second).exists());
        // The first mission, whose file vanished, gives no finished event; only the renewed one
        // does.
        assertEquals(1, events.stream().filter(e -> e.startsWith("finished")).count());
    }

    @Test
    public void downloadControl() throws Exception {
        Events listener = new Events();
        // "/slow" holds back the second half, so the mission reports progress yet stays running
        // until the latch opens.
        host.bridge.downloadFile(url("/slow"), "s.bin", null, listener, 0, 1, false);
        waitFor(() -> token("progress") != null);
        String token = token("progress");
        JSONArray all = new JSONArray(control("stat_all", null));
        assertEquals(1, all.length());
        assertEquals(token, all.getJSONObject(0).getString("token"));
        assertEquals("running", all.getJSONObject(0).getString("status"));
        // Pause and resume take effect at once: the status is checked right after each call, with
        // no looper idling in between.
        control("pause", token);
        assertEquals("idle", status(token));
        control("resume", token);
        assertEquals("running", status(token));
        // Releasing the latch lets any "/slow" handler still waiting send the rest, so the mission
        // can finish.
        release.countDown();
        waitFor(() -> "finished".equals(status(token)));
        // stat_array takes a JSON array of tokens. "gone" matches nothing, yet index 0 holds the
        // real token's status, so the unknown token does not take a slot ahead of it.
        JSONArray array = new JSONArray(control("stat_array", new JSONArray().put("gone").put(token).toString()));
        assertEquals("finished", array.getJSONObject(0).getString("status"));
        control("delete", token);
        assertEquals("[]", control("stat_all", null));
        assertNull(control("stat", token)); // a token that is gone

        host.bridge.downloadFile(url("/flaky"), "f.bin", null, listener, 0, 1, false);
        TestHost.idle();
        // The earlier mission was deleted, so stat_all lists only this new one at index 0.
        String failed = new JSONArray(control("stat_all", null)).getJSONObject(0).getString("token");
        waitFor(() -> "error".equals(status(failed)));
        // The retry makes a second request to "/flaky", which now answers 200.
        control("retry", failed);
        waitFor(() -> control("stat_all", null).contains("finished"));
        // The token is read again after the retry, and the finished event is matched on that token
        // rather than on failed.
        String retried = new JSONArray(control("stat_all", null)).getJSONObject(0).getString("token");
        waitFor(() -> events.contains("finished " + retried));
    }

    @Test
    public void installWebFile() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both names must end in an ACTION_VIEW intent typed as a package archive. For "pack.qkpa"
        // the opened file's path ends in "pack.apk", so the name is changed to .apk before
        // installing.
        for (String name : new String[] {"game.apk", "pack.qkpa"}) {
            host.bridge.installWebFile(settings(url("/" + name), name, null), false);
            Intent[] started = new Intent[1];
            // The one-slot array lets the lambda hand back the intent it took off the queue.
            waitFor(() -> (started[0] = app.getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals("application/vnd.android.package-archive", started[0].getType());
            assertTrue(started[0].getData().getPath().endsWith(name.replace(".qkpa", ".apk")));
        }
        // A ".txt" name, and settings with no suggest_file_name, start no mission and open no
        // installer.
        host.bridge.installWebFile(settings(url("/notes.txt"), "notes.txt", null), false);
        host.bridge.installWebFile(new JSONObject().put("download_url", url("/nameless.apk")).toString(), false);
        TestHost.idle();
        assertNull(MTDownloader.getInstance().findTokenByUrl(url("/notes.txt")));
        assertNull(MTDownloader.getInstance().findTokenByUrl(url("/nameless.apk"))); // no suggest_file_name
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void removeDownloader() throws Exception {
        String url = url("/r.bin");
        host.bridge.downloadFile(url, "r.bin", null, new Events(), 0, 1, false);
        waitFor(() -> token("finished") != null);
        assertTrue(control("stat_all", null).contains(token("finished")));
        // Removing by URL through the activity's MessengerClient clears the mission from the
        // service, as the empty stat_all shows.
        MessengerClient.getMessengerClientHasSameContext(host.activity.get()).getDownloaderClient().removeDownloader(url);
        TestHost.idle();
        assertEquals("[]", control("stat_all", null));
    }
}
