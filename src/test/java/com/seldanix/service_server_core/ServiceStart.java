/*
 * Runs the service end to end under Robolectric as a sample session and prints what happened
 * rather than checking much. It starts a TestHost, serves a small file from a local HttpServer,
 * downloads it through the bridge and records listener callbacks in events. It then opens, logs
 * into and ends one session through logAction. The only assertion comes last, after all output is
 * printed.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.service_public.SeldaNixTvBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (LinkService started, its binder handed to a bridge on an
 * activity), downloads one file through the service and writes a session log.
 * Run: mvn -q test -Dtest=ServiceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
    @Test
    public void run() throws Exception {
        TestHost host = TestHost.start();
        // A local HTTP server holding this text; it is stopped once the download has settled.
        HttpServer server = TestHost.serve("a file served on this machine\n".getBytes("UTF-8"));
        final List<String> events = new ArrayList<String>();
        String folder = host.activity.get().getFilesDir().getPath();
        host.bridge.downloadFile(TestHost.url(server, "/example.txt"), "example.txt", folder,
                new SeldaNixTvBridge.DownloadStatusListener() {
                    public void onFinished(String token) { events.add("finished download, token=" + token); }
                    public void onProgressUpdate(String token, double percent) { events.add("progress " + percent + "%"); }
                    public void onFailed(String token, int error_code) { events.add("failed, error=" + error_code); }
                }, 0, 1, false);
        // Waits up to 15000 ms for either outcome, so a failure ends the wait as well as a
        // success.
        TestHost.waitFor(() -> events.toString().contains("finished") || events.toString().contains("failed"), 15000);
        server.stop(0);
        // Printed before any assertion, so the events are shown even when the download fails.
        for (String event : events) System.out.println("download: " + event);
        System.out.println("file: " + folder + "/example.txt");

        // The reply to "start" is JSON whose sid the later "log" and "end" calls must carry.
        String start = host.bridge.logAction("start", "{\"type\":\"example\"}");
        System.out.println("session start: " + start);
        String sid = new org.json.JSONObject(start).getString("sid");
        host.bridge.logAction("log", "{\"sid\":\"" + sid + "\",\"step\":1}");
        host.bridge.logAction("end", "{\"sid\":\"" + sid + "\"}");
        // Runs queued main-looper work so the logged steps are processed before the test returns.
        TestHost.idle();
        System.out.println("session id: " + sid);
        assertTrue(events.toString().contains("finished"));
    }
}
