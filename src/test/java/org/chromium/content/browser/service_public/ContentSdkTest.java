/*
 * These tests check that SDK calls made through SeldaNixTvBridge take effect on the service side
 * or in the activity. Each test gets a LinkService and a connected bridge from TestHost. It then
 * reads the effects from files in the service's files dir, its "ActivitySettings" preferences,
 * private fields of ICastLinkerServiceImpl and MessengerServer read by reflection, and the intents
 * and views that Robolectric records. Extra bridges made with bridge() share the host's activity
 * but use their own pair id, so each one must be started with startBridge before it reaches the
 * service.
 */
package org.chromium.content.browser.service_public;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.seldanix.process_utils.SeldaNixPackageInfo;
import com.seldanix.service_server_core.ICastLinkerServiceImpl;
import com.seldanix.service_server_core.LinkService;
import com.seldanix.service_server_core.MessengerServer;
import com.seldanix.service_server_core.MessengerServerHub;
import com.seldanix.service_server_core.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content's SDK calls reaching the service, or the activity. */
@RunWith(RobolectricTestRunner.class)
public class ContentSdkTest {
    /**
     * The service-side pair id is the content's pair id plus "_service". It keys the IPC messages,
     * the port map and userlog notices, and prefixes the preference keys, for example
     * "mp_service||multiPlayerServerUrl" for pair "mp".
     */
    private static final String PAIR = TestHost.CONTENT_PAIR_ID + "_service";

    private TestHost host;

    @Before
    public void setUp() {
        host = TestHost.start();
    }

    // the service's ping threads run on until it is torn down
    @After
    public void tearDown() {
        host.service.destroy();
    }

    /**
     * Returns an empty string for a missing file, so a test fails on its assertion rather than on
     * an IO exception.
     */
    private static String read(Context ctx, String name) throws Exception {
        File f = new File(ctx.getFilesDir(), name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * Reads a private field declared on c, which may be a superclass of o's runtime class.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private SeldaNixTvBridge bridge(String pair, Object page) {
        Activity a = host.activity.get();
        return new SeldaNixTvBridge(a.getApplication(), a, pair, page);
    }

    /**
     * checkIdle takes a start and end time as JSON and answers with a "hasIdle" boolean.
     */
    private boolean hasIdle(long start, long end) throws Exception {
        return new JSONObject(host.bridge.logAction("checkIdle",
                "{\"start\":" + start + ",\"end\":" + end + "}")).getBoolean("hasIdle");
    }

    @Test
    public void sessionLogs() throws Exception {
        // The uuid set before endBridge still appears on every record after the bridge restarts
        // with the same binder.
        host.bridge.setDeviceInfo("{\"uuid\":\"dev-uuid-1\"}");
        host.bridge.endBridge();
        host.bridge.startBridge(host.binder);
        // "start" returns the session id, which the "log" and "end" calls must pass back.
        String sid = new JSONObject(host.bridge.logAction("start", "{\"type\":\"game\"}")).getString("sid");
        host.bridge.logAction("log", "{\"sid\":\"" + sid + "\",\"step\":1}");
        host.bridge.logAction("end", "{\"sid\":\"" + sid + "\"}");
        TestHost.idle();
        // The service writes one JSON record per line, in call order, so exactly three lines are
        // expected.
        String[] lines = read(host.service.get(), "system_in_app_log.txt").split("\n");
        assertEquals(3, lines.length);
        String[] events = {"start", "log", "end"};
        for (int i = 0; i < 3; i++) {
            JSONObject record = new JSONObject(lines[i]);
            assertEquals(events[i], record.getString("event"));
            assertEquals(sid, record.getString("sid"));
            assertEquals("dev-uuid-1", record.getString("uuid"));
        }
    }

    @Test
    public void checkIdleWithAndWithoutGap() throws Exception {
        host.bridge.logAction("start", "{\"type\":\"game\"}");
        TestHost.idle();
        // This uses the time the service stamped on the single "start" record.
        long t = new JSONObject(read(host.service.get(), "system_in_app_log.txt").trim()).getLong("time");
        // If that time is t = 1000, the window [1000, 1000] reports no idle time, while the window
        // [900, 950], which ends before the first record, counts as idle.
        assertFalse(hasIdle(t, t));
        assertTrue(hasIdle(t - 100, t - 50));
    }

    @Test
    public void multiPlayerSettings() throws Exception {
        SeldaNixTvBridge.ControlPageSetting page = new SeldaNixTvBridge.ControlPageSetting();
        SeldaNixTvBridge bridge = bridge("mp", page);
        bridge.startBridge(host.binder);
        bridge.enableMultiPlayers("My Game", "http://127.0.0.1:1/c", "{\"max\":4}");
        TestHost.idle();
        SharedPreferences prefs = host.service.get().getSharedPreferences("ActivitySettings", 0);
        // The game name is stored form-encoded, so the space in "My Game" becomes "+". The URL and
        // params are stored as given.
        assertEquals("My+Game", prefs.getString("mp_service||multiPlayerGameName", null));
        assertEquals("http://127.0.0.1:1/c", prefs.getString("mp_service||multiPlayerServerUrl", null));
        assertEquals("{\"max\":4}", prefs.getString("mp_service||multiPlayerParams", null));
        // enableMultiPlayers also points the page setting passed to the bridge at the server URL.
        assertEquals("http://127.0.0.1:1/c", page.getUrl());
        bridge.disableMultiPlayers();
        TestHost.idle();
        // Disabling removes every key this pair wrote, which leaves the whole preference file
        // empty here.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void settingsPutBeforeConnectionAreSent() throws Exception {
        // This bridge is never started before the call, so the setting must wait for a connection.
        SeldaNixTvBridge bridge = bridge("early", new SeldaNixTvBridge.ControlPageSetting());
        bridge.enableMultiPlayers("g", "http://127.0.0.1:1/c", "{}");
        TestHost.idle();
        SharedPreferences prefs = host.service.get().getSharedPreferences("ActivitySettings", 0);
        // Nothing is written until the bridge connects, even after the looper has run.
        assertTrue(prefs.getAll().isEmpty());
        bridge.startBridge(host.binder);
        TestHost.idle();
        assertEquals("http://127.0.0.1:1/c", prefs.getString("early_service||multiPlayerServerUrl", null));
    }

    @Test
    public void activityReadyNotices() throws Exception {
        host.bridge.setActivityReadyStatusDelayed();
        host.bridge.notifyActivityReady();
        host.bridge.indicateActivitySwitching();
        TestHost.idle();
        // The notice is stored inside the log line as escaped JSON, so the escaped quotes are
        // undone before matching.
        String log = read(host.service.get(), "userlog.txt").replace("\\\"", "\"");
        for (String n : new String[] {"DelayReadyStatus", "ActivityReady", "ActivitySwitching"}) {
            assertTrue(n, log.contains("{\"pair_id\":\"" + PAIR + "\",\"notice\":\"" + n + "\"}"));
        }
    }

    /**
     * Static because the listener method is static, and reset at the start of the test that uses
     * it.
     */
    static int asked = 0;

    public static Boolean refuseClose() {
        asked++;
        return false;
    }

    @Test
    public void forceFinishActivityUnlessListenerSaysNo() throws Exception {
        // The hub is taken from the binder's private field so the test can send an IPC message to
        // PAIR as the service side does.
        MessengerServerHub hub = (MessengerServerHub) field(host.binder, ICastLinkerServiceImpl.class, "mMessengerServerHub");
        Activity activity = host.activity.get();
        asked = 0;
        host.bridge.setForceCloseActivityEventListener(host.bridge.new ForceCloseActivityEventListener(
                ContentSdkTest.class.getMethod("refuseClose"), null));
        // The listener is called once; because it returns false, the activity is left running.
        assertTrue(hub.SendIpcMessage(PAIR, 1, MessengerServer.buildIpcBundle(61, 1, null)));
        TestHost.idle();
        assertEquals(1, asked);
        assertFalse(activity.isFinishing());

        // With no listener the bridge finishes the activity and then calls System.exit(0). This
        // SecurityManager allows every other permission but turns that exit into a
        // SecurityException, which escapes from idle() and keeps the test JVM alive.
        host.bridge.setForceCloseActivityEventListener(null);
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            hub.SendIpcMessage(PAIR, 2, MessengerServer.buildIpcBundle(61, 1, null));
            TestHost.idle();
            fail("System.exit not reached");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even when the exit was never reached.
            System.setSecurityManager(old);
        }
        // The activity is marked finishing before the exit call is made.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAtBoot() throws Exception {
        Application app = host.activity.get().getApplication();
        String pkg = app.getPackageName();
        // The boot path needs the content id and display name in the app's meta-data, plus an
        // activity with a MAIN/LAUNCHER filter that it can start.
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("QCodeContentId", "cid");
        pi.applicationInfo.metaData.putString("DisplayNameInPhone", "Game");
        ComponentName main = new ComponentName(pkg, "com.example.GameActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.getApplicationInfo().targetSdkVersion = 34; // a content on a current platform
        host.bridge.setAppAutoBootup(true);

        // The boot broadcast does not start the activity directly; it starts LinkService with
        // ACTION_BOOT_COMPLETED, and that service command launches the activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getAction());
        host.service.withIntent(start).startCommand(0, 1);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        // NEW_TASK is set because the activity is started from a service, not from another
        // activity.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second boot command delivered to the same service launches nothing more.
        host.service.withIntent(start).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void phoneIntroduce() {
        ViewGroup content = host.activity.get().findViewById(android.R.id.content);
        int before = content.getChildCount();
        host.bridge.showPhoneIntroduce();
        // The second call adds no view, so the child count rises by exactly one.
        host.bridge.showPhoneIntroduce();
        assertEquals(before + 1, content.getChildCount());
        host.bridge.hidePhoneIntroduce();
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void createWebView() {
        // The created WebView is added as the last child of the activity's content view.
        assertNotNull(host.bridge.createWebView(null));
        ViewGroup content = host.activity.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof WebView);
    }

    @Test
    public void packageInfoOverride() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("QCodeContentId", "main_cid");
        Activity a = host.activity.get();
        try {
            // This bridge takes a PackageInfo whose meta-data overrides the main content id for
            // its own pair only. The host's pair keeps CONTENT_PAIR_ID.
            new SeldaNixTvBridge(a.getApplication(), a, "over", new SeldaNixTvBridge.ControlPageSetting(), pi)
                    .startBridge(host.binder);
            Map<?, ?> ports = (Map<?, ?>) field(host.binder, ICastLinkerServiceImpl.class, "mMessengerServerPortMap");
            assertEquals("main_cid", field(ports.get("over_service"), MessengerServer.class, "mMainContentId"));
            assertEquals(TestHost.CONTENT_PAIR_ID, field(ports.get(PAIR), MessengerServer.class, "mMainContentId"));
        } finally {
            // The override is held by SeldaNixPackageInfo, so it is cleared here to keep it from
            // reaching later tests.
            SeldaNixPackageInfo.setSelfPackageInfo(null);
        }
    }
}
