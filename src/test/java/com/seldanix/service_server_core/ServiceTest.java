/*
 * Tests LinkService and its ICastLinkerServiceImpl through TestHost, which binds a bridge on a
 * live activity, and reads private state by reflection: the hub's client map, each pair's
 * MessengerServer port and the bridge's client. Crashes are staged by removing a client's
 * Messenger from the hub; the port then reports the activity destroyed, and the loss counts as a
 * crash only while the activity was active. Results are checked by counting lines for an action in
 * userlog.txt and by reading the start-log preferences, with the fake clock advanced to cross the
 * seven-second start threshold. Later tests cover the service's restart alarm, its package
 * receivers, the contents registry and package logging.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.chromium.content.browser.service_public.SeldaNixTvBridge;
import org.chromium.userlog.UserLog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service's watch on its clients, their start/end log, its start, registry and package log. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Pair id of TestHost's client; ids end in "_service" after the bridge name, as "manual"
     * becomes "manual_service".
     */
    static final String PAIR = "test_content_service";
    static final String LINK = "seldanix.service.Link_service";
    /**
     * Action codes whose lines lines() counts in userlog.txt.
     */
    static final int START = UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, END = UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
            CRASH = UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each impl started by host(), kept so that stopMonitors can reach its ports.
     */
    final List<ICastLinkerServiceImpl> impls = new ArrayList<>();

    @After
    public void stopMonitors() throws Exception {
        // Tells every port its client shut itself down, so no watch from one test keeps running
        // into the next.
        for (ICastLinkerServiceImpl impl : impls)
            for (Object port : ((Map<?, ?>) get(impl, "mMessengerServerPortMap")).values()) ((MessengerServer) port).onClientManualDisable();
    }

    TestHost host() {
        TestHost host = TestHost.start();
        impls.add((ICastLinkerServiceImpl) host.binder);
        return host;
    }

    /**
     * Walks up the class chain to read a private field, and rethrows NoSuchFieldException only
     * after Object has been checked.
     */
    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { if (c == Object.class) throw e; }
        }
    }

    static MessengerServerHub hub(TestHost h) throws Exception { return (MessengerServerHub) get(h.binder, "mMessengerServerHub"); }
    static MessengerServer port(TestHost h, String pair) throws Exception { return (MessengerServer) ((Map<?, ?>) get(h.binder, "mMessengerServerPortMap")).get(pair); }

    /** Takes the client's Messenger from the hub, as a dead client's would be; returns it for a later reconnect. */
    static Messenger drop(MessengerServerHub hub) throws Exception {
        // Once the entry is gone, the service treats the client as lost, and the tests below turn
        // that into a crash or a plain destroy depending on activity state.
        synchronized (hub) { return (Messenger) ((Map<?, ?>) get(hub, "mClients")).remove(PAIR); }
    }

    /**
     * Moves the fake clock forward and runs every main-looper task that falls due.
     */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper, the fake clock keeping pace with real time, until cond holds (5 s at most). */
    static void until(Callable<Boolean> cond) throws Exception {
        // 500 rounds of 10 ms give the 5 s limit, and the real sleep lets the ping thread, which
        // sleeps in real time off the main thread, keep pace.
        for (int i = 0; i < 500 && !cond.call(); i++) { advance(10); Thread.sleep(10); }
        // Fails the test if the condition never held within the limit.
        assertTrue(cond.call());
    }

    String log() throws Exception {
        File f = new File(app.getFilesDir(), "userlog.txt");
        // No file yet counts as an empty log, so every action count is 0.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /**
     * The trailing comma stops action 1 from matching "action":12, and the -1 limit keeps trailing
     * empties, so n matches give n + 1 pieces.
     */
    int lines(int action) throws Exception { return log().split("\"action\":" + action + ",", -1).length - 1; }

    SharedPreferences startLog() { return app.getSharedPreferences("seldanix_service_sdk_start_log", 0); }

    @Test
    public void activityStateAndCrashWatch() throws Exception {
        TestHost h = host();
        MessengerServer port = port(h, PAIR);
        // Activity lifecycle calls reach the port only after the looper is idled, hence the idle
        // after each one.
        assertEquals(MessengerServer.ACTIVITY_active, port.GetLinkedActivityStatus());
        h.activity.pause();
        TestHost.idle();
        assertEquals(MessengerServer.ACTIVITY_paused, port.GetLinkedActivityStatus());
        h.activity.resume();
        TestHost.idle();
        assertEquals(MessengerServer.ACTIVITY_active, port.GetLinkedActivityStatus());
        final List<String> told = new ArrayList<>();
        hub(h).SetClientCrashedListener(new ActivityLifeStatusReceiverPin(app) {
            @Override public void OnClientCrashed(String pair_id) { told.add(pair_id); }
        });
        drop(hub(h));
        // Losing the client while the activity is active writes one crash line, marks the port
        // crashed and passes the pair id to the listener.
        until(() -> lines(CRASH) == 1);
        assertTrue(port.isLinkedActivityCrashed());
        assertEquals("[" + PAIR + "]", told.toString());
    }

    @Test
    public void onlyFailedPingWhileActiveIsCrash() throws Exception {
        TestHost h = host();
        MessengerServer port = port(h, PAIR);
        h.activity.pause();
        TestHost.idle();
        Messenger client = drop(hub(h));
        until(() -> port.GetLinkedActivityStatus() == MessengerServer.ACTIVITY_destroyed);
        // Losing the client while paused ends in destroyed, with no crash.
        assertFalse(port.isLinkedActivityCrashed());
        hub(h).RegisterClient(PAIR, client);
        h.activity.resume();
        TestHost.idle();
        // Announces a shutdown in advance, so the next loss is not counted as a crash.
        h.bridge.indicateActivityShutDownWithoutCrash();
        TestHost.idle();
        drop(hub(h));
        until(() -> port.GetLinkedActivityStatus() == MessengerServer.ACTIVITY_destroyed);
        assertEquals(0, lines(CRASH));
        hub(h).RegisterClient(PAIR, client); // the quick shutdown covered one destroy only
        TestHost.idle();
        drop(hub(h));
        until(() -> lines(CRASH) == 1);
        hub(h).RegisterClient(PAIR, client);
        TestHost.idle();
        h.activity.pause().stop(); // a destroy the client reports is no crash
        TestHost.idle();
        // Gives the service time to act on the reported destroy before the state is checked.
        advance(1500);
        assertEquals(MessengerServer.ACTIVITY_destroyed, port.GetLinkedActivityStatus());
        assertFalse(port.isLinkedActivityCrashed());
        assertEquals(1, lines(CRASH));
    }

    @Test
    public void threeShortCrashesCap() throws Exception {
        TestHost h = host();
        MessengerServer port = port(h, PAIR);
        Messenger client = null;
        for (int i = 0; i < 3; i++) { // early crashes: no start log yet
            // Registers the Messenger dropped in the previous round again, so each round is a
            // fresh client that crashes.
            if (client != null) hub(h).RegisterClient(PAIR, client);
            TestHost.idle();
            client = drop(hub(h));
            until(() -> port.GetLinkedActivityStatus() == MessengerServer.ACTIVITY_destroyed);
        }
        assertEquals(2, lines(CRASH)); // the third is the first left out
    }

    @Test
    public void notifyActivityStateChangeOnContextBridge() throws Exception {
        TestHost h = host();
        // A bridge not tied to any activity, registered under "manual_service" once started with
        // the binder.
        SeldaNixTvBridge manual = new SeldaNixTvBridge(app, "manual", new SeldaNixTvBridge.ControlPageSetting());
        manual.startBridge(h.binder);
        TestHost.idle();
        MessengerServer port = port(h, "manual_service");
        assertEquals(MessengerServer.ACTIVITY_active, port.GetLinkedActivityStatus());
        // After this call the port reports paused.
        manual.notifyActivityStateChange(4);
        TestHost.idle();
        assertEquals(MessengerServer.ACTIVITY_paused, port.GetLinkedActivityStatus());
    }

    @Test
    public void contentStartEndLog() throws Exception {
        TestHost h = host();
        // The flag is already set right after start, before any start line is written.
        assertTrue((Boolean) get(get(h.bridge, "mMessengerClientImpl"), "mIsContentStartTimeLogged"));
        advance(6900);
        assertEquals(0, lines(START));
        advance(200);
        // No start line at 6900 ms and one at 7100 ms, with one pending entry in the start log
        // until the end is logged.
        assertEquals(1, lines(START));
        assertEquals(1, startLog().getAll().size());
        h.activity.pause().stop().destroy();
        TestHost.idle();
        // Destroying the activity writes one end line and clears the pending start.
        assertEquals(1, lines(END));
        assertTrue(startLog().getAll().isEmpty());
    }

    @Test
    public void endInsideSevenSecondsCancelsStart() throws Exception {
        TestHost h = host();
        advance(5000);
        h.activity.pause().stop();
        advance(5000);
        assertEquals(0, lines(START));
        assertEquals(0, lines(END));
        // An end within seven seconds leaves neither line and no "Start||" key in the start log.
        assertFalse(startLog().getAll().keySet().toString().contains("Start||"));
    }

    @Test
    public void unendedStartReportedOnceAtNextStart() throws Exception {
        TestHost h = host();
        advance(7100);
        h.activity.pause(); // the living time
        TestHost.idle();
        // Creating a new service reports the start left without an end as one end line marked
        // unexpectedEnd, and clears the start log.
        Robolectric.buildService(LinkService.class).create();
        assertEquals(1, lines(END));
        assertTrue(log().contains("unexpectedEnd"));
        assertTrue(startLog().getAll().isEmpty());
        MessengerServer.reportAllNoEndedLog(app);
        // A second report finds nothing pending, so the count stays at 1.
        assertEquals(1, lines(END));
    }

    @Test
    public void serviceStartAndStop() throws Exception {
        ServiceController<LinkService> sc = Robolectric.buildService(LinkService.class).create();
        // Binding with the LINK action yields the ICastLinkerServiceImpl.
        assertTrue(sc.get().onBind(new Intent(LINK)) instanceof ICastLinkerServiceImpl);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The service sets an alarm whose operation starts LinkService again.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(LinkService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b"));
        // Two receivers answer package-added broadcasts while the service runs, and destroy
        // unregisters both.
        assertEquals(2, shadowOf(app).getReceiversForIntent(added).size());
        sc.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(added).size());
        install("com.other.host", 100, null);
        ComponentName other = new ComponentName("com.other.host", "com.other.host.LinkService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, new IntentFilter(LINK));
        Robolectric.buildService(LinkService.class).create();
        // With another package offering a LINK service at version 100, a fresh service ends with
        // no alarm pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Installs a fake package whose versionName is the code plus ".2.3", so code 100 gives
     * "100.2.3".
     */
    void install(String pkg, int code, Bundle meta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = code;
        pi.versionName = code + ".2.3";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = meta;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Meta-data giving a content id and a display name, which the registry reads from each
     * package.
     */
    static Bundle meta(String id, String name) {
        Bundle b = new Bundle();
        b.putString("QCodeContentId", id);
        b.putString("DisplayNameInPhone", name);
        return b;
    }

    @Test
    public void contentRegistry() throws Exception {
        Bundle market = meta("c1", "One");
        market.putInt("MarketCode", 3);
        market.putInt("CodeRevision", 7);
        install("p.one", 1, market);
        install("p.two", 2, meta("c2", "Two"));
        install("p.three", 3, meta("c3", null));
        ServiceController<LinkService> sc = Robolectric.buildService(LinkService.class).create();
        // Gives the service time to scan the installed packages into its registry.
        advance(1500);
        ContentsRegistryMapReceiverPin pin = (ContentsRegistryMapReceiverPin) get(sc.get().onBind(null), "mContentsRegistryMapReceiverPin");
        JSONObject map = new JSONObject(pin.getMapJson());
        // p.one's "1.2.3" has its CodeRevision 7 appended, while p.two, with no revision, keeps
        // "2.2.3"; p.three, lacking a display name, is left out.
        assertEquals("1.2.3.7", map.getJSONObject("c1").getString("TvRevision"));
        assertEquals("2.2.3", map.getJSONObject("c2").getString("TvRevision"));
        assertFalse(map.has("c3"));
        ContentsRegister register = new ContentsRegister(app);
        register.addContent(new Intent("go"), "p.nine", "Nine", "c9");
        register.commitAndRegisterToServer();
        // commitAndRegisterToServer starts the service, and the started intent is delivered by
        // hand here.
        sc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals("Nine", new JSONObject(pin.getMapJson()).getJSONObject("c9").getString("display_name"));
        shadowOf(app.getPackageManager()).removePackage("p.two");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:p.two")));
        TestHost.idle();
        map = new JSONObject(pin.getMapJson());
        assertTrue(map.has("c1"));
        // After p.two's removal broadcast, c1 stays while c2 and c9 are both gone.
        assertFalse(map.has("c2") || map.has("c9"));
    }

    @Test
    public void packageInstallLog() throws Exception {
        Robolectric.buildService(LinkService.class).create();
        String[] actions = {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED};
        for (String a : actions) app.sendBroadcast(new Intent(a, Uri.parse("package:p.x")));
        TestHost.idle();
        List<String> logged = new ArrayList<>();
        // Each log line is a JSON object whose str3 field holds a JSON string.
        for (String line : log().split("\n")) {
            String str3 = new JSONObject(line).getString("str3");
            // Skips lines for other actions, so only package events are collected, in broadcast
            // order.
            if (!str3.contains("PackageAction")) continue;
            logged.add(new JSONObject(str3).getString("PackageAction") + " " + new JSONObject(str3).getString("Package"));
        }
        assertEquals("[" + actions[0] + " p.x, " + actions[1] + " p.x, " + actions[2] + " p.x]", logged.toString());
    }
}
