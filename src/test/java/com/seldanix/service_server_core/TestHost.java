package com.seldanix.service_server_core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.chromium.content.browser.service_public.SeldaNixTvBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Does the host's part for the tests: LinkService started, its binder handed to a bridge on an activity. */
public class TestHost {
    /**
     * Pair id of the host's bridge; the service side of this pair is this value plus "_service".
     */
    public static final String CONTENT_PAIR_ID = "test_content";

    public ServiceController<LinkService> service;
    public IBinder binder;
    public ActivityController<Activity> activity;
    public SeldaNixTvBridge bridge;

    /**
     * The service is created and bound before the bridge is built, because startBridge takes the
     * binder; the final idle runs the connection work that startBridge queues on the main looper.
     */
    public static TestHost start() {
        TestHost host = new TestHost();
        host.service = Robolectric.buildService(LinkService.class).create();
        host.binder = host.service.get().onBind(new Intent("seldanix.service.Link_service"));
        host.activity = Robolectric.buildActivity(Activity.class).setup();
        host.bridge = new SeldaNixTvBridge(host.activity.get().getApplication(), host.activity.get(),
                CONTENT_PAIR_ID, new SeldaNixTvBridge.ControlPageSetting());
        host.bridge.startBridge(host.binder);
        idle();
        return host;
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most timeout_ms of real time. */
    public static boolean waitFor(Callable<Boolean> condition, long timeout_ms) throws Exception {
        // Uses the wall clock because the paused main looper does not move by itself; the
        // condition is checked once more after the deadline, so a state reached during the last
        // sleep still counts.
        long end = System.currentTimeMillis() + timeout_ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return true;
            SystemClock.sleep(0);
            // Gives the real threads (downloads, HTTP handlers) time to run between polls.
            Thread.sleep(20);
        }
        idle();
        return condition.call();
    }

    /** A local HTTP server on 127.0.0.1 that serves body at every path; stop it with stop(0). */
    public static HttpServer serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 would make HttpServer send a chunked reply, so an empty body is not
            // served with a Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
