/*
 * Covers SystemInfo, SystemWifi, CurrentAppVersion and ModuleHelperManager under Robolectric, with
 * shadows supplying memory figures, build fields, system properties, running services and network
 * state. Each check sets a shadow value and then reads it back through the class under test, often
 * with worked numbers: memory in bytes becomes MB or KB, version names are spliced with market
 * codes and revisions, and UUIDs change when their inputs do. Screen info is filled in two steps,
 * display metrics first and then the window's measured size, with a ready callback run on the main
 * looper.
 */
package cn.seldanix.process_utils;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import cn.seldanix.process_utils.ModuleHelperManager.ModuleHelperBase;
import cn.seldanix.process_utils.wifi_hotpot.SystemWifi;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void systemInfo() throws Exception {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Figures are in bytes: 2048 MB total and 512 MB available.
        mi.totalMem = 2048L << 20;
        mi.availMem = 512L << 20;
        shadowOf(am).setMemoryInfo(mi);
        // 512 << 20 bytes divided by 2^20 gives 512.
        assertEquals(512, SystemInfo.getAvailMemory(ctx)); // MB
        SystemInfo.getMemoryInfo(ctx);
        // The first call's result is discarded and this one is checked; in KB, 2048 MB is 2097152
        // and 512 MB is 524288.
        assertEquals("MemInfo(KB): Total:2097152.0   Free:524288.0   Inc:0.0", SystemInfo.getMemoryInfo(ctx));

        FrameLayout window = new FrameLayout(ctx);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        SystemInfo.measureScreen(ctx, window); // display metrics first, then the window's measured size
        assertEquals(dm.widthPixels, SystemInfo.getScreenInfo().ScreenWidth);
        boolean[] ready = {false};
        SystemInfo.setScreenInfoReadyCallback(() -> ready[0] = true);
        // Each MeasureSpec is the size OR'ed with EXACTLY mode, so the window measures exactly at
        // those pixels.
        window.measure(dm.widthPixels | View.MeasureSpec.EXACTLY, dm.heightPixels | View.MeasureSpec.EXACTLY); // full screen
        // The ready callback is posted, so it only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0] && SystemInfo.getScreenInfo().isReady);
        // Once ready, a later measure still updates the stored size, so the height becomes 567.
        window.measure(1234 | View.MeasureSpec.EXACTLY, 567 | View.MeasureSpec.EXACTLY);
        assertEquals(567, SystemInfo.getScreenInfo().ScreenHeight);

        ShadowBuild.setModel("TV9");
        // The model is embedded between dashes in the device name.
        assertTrue(SystemInfo.getSystemDeviceName().contains("-TV9-"));
        String uuid = SystemInfo.getUUID(ctx);
        ShadowBuild.setBrand("Other");
        // The UUID depends on Build.BRAND, so changing the brand changes it.
        assertNotEquals(uuid, SystemInfo.getUUID(ctx));
        ShadowSystemProperties.override("ro.serialno", "SN1");
        assertEquals("SN1", SystemInfo.getSystemProperty("ro.serialno"));
        uuid = SystemInfo.getDeviceUUID(ctx);
        ShadowSystemProperties.override("ro.serialno", "SN2");
        // getNewUUID reflects the changed ro.serialno, so it differs from the earlier device UUID.
        assertNotEquals(uuid, SystemInfo.getNewUUID(ctx));

        // Each byte becomes two lowercase hex digits with the sign ignored: 10 → "0a", -1 → "ff",
        // 0 → "00".
        assertEquals("0aff00", SystemInfo.byte2hex(new byte[] {10, -1, 0}));
        String ip = SystemInfo.getIPAddress(true); // 0.0.0.0 without a wlan/eth interface
        // Whatever address is returned is dotted IPv4 and not loopback.
        assertTrue(ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));

        RunningServiceInfo kept = new RunningServiceInfo(), other = new RunningServiceInfo();
        kept.service = new ComponentName("com.android.settings", "S"); // white-listed
        other.service = new ComponentName("com.other", "S");
        shadowOf(am).setServices(Arrays.asList(kept, other));
        SystemInfo.doMemoryClean(ctx);
        // Only the service outside the white list is stopped, and no second stop request follows.
        assertEquals(other.service, shadowOf(ctx).getNextStoppedService().getComponent());
        assertNull(shadowOf(ctx).getNextStoppedService());
    }

    /**
     * Builds a connected, available NetworkInfo of the given type for the connectivity shadow.
     */
    static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void systemWifiDescribesLocalWifi() throws Exception {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        WifiManager wm = ctx.getSystemService(WifiManager.class);
        SystemWifi wifi = new SystemWifi(ctx);
        // With no network the report carries "unknown" for a null name, AP_mode 0 and hasNet 0,
        // with no isWifi key.
        assertEquals("{\"dev_name\":\"unknown\",\"AP_mode\":\"0\",\"hasNet\":\"0\"}", wifi.collectLocalWifiInfo(null));

        shadowOf(cm).setNetworkInfo(TYPE_WIFI, connected(TYPE_WIFI));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wm).setConnectionInfo(info);
        WifiConfiguration conf = new WifiConfiguration();
        // Configured SSIDs and keys are stored quoted; the report shows the SSID unquoted, and a
        // pre-shared key yields KeyMgmt WPA-PSK.
        conf.SSID = "\"home\"";
        conf.preSharedKey = "\"secret\"";
        wm.addNetwork(conf);
        assertTrue(wifi.collectLocalWifiInfo("tv").contains("\"isWifi\":\"1\",\"IP\":\"" + SystemInfo.getIPAddress(true) + "\",\"SSID\":\"home\",\"KeyMgmt\":\"WPA-PSK\""));

        shadowOf(cm).setNetworkInfo(TYPE_ETHERNET, connected(TYPE_ETHERNET));
        // Once Ethernet is also connected, the report has hasNet 1 and isWifi 0 and drops the
        // Wi-Fi details.
        assertEquals("{\"dev_name\":\"tv\",\"AP_mode\":\"0\",\"hasNet\":\"1\",\"isWifi\":\"0\"}", wifi.collectLocalWifiInfo("tv"));
    }

    @Test
    public void versionNamesAndModuleHub() {
        // The first two parts are kept, then the market code, then the revision: "2.0.5" with 1802
        // and 3 gives "2.0.1802.3"; with revision 0, the third part 5 takes the last place; a name
        // of fewer than three parts is returned unchanged.
        assertEquals("2.0.1802.3", CurrentAppVersion.addSuffixToVerName("2.0.5", 1802, 3));
        assertEquals("2.0.1802.5", CurrentAppVersion.addSuffixToVerName("2.0.5.9", 1802, 0));
        assertEquals("2.0", CurrentAppVersion.addSuffixToVerName("2.0", 1802, 3));
        CurrentAppVersion.setCoatVersionInfo("3.1.9", 30, 4, 1900);
        // "3.1.9" with revision 4 and market code 1900 gives "3.1.1900.4".
        assertEquals("3.1.1900.4", CurrentAppVersion.getLauncherVerName(ctx));
        CurrentAppVersion.setCoreVersionInfo("1.0.7", 10, 2);
        assertEquals("1.0.1900.2", CurrentAppVersion.getVerName(ctx)); // core name, coat market code, core revision
        CurrentAppVersion.setCoreVersionInfo("9.9.9", 10, 8);
        assertEquals("1.0.1900.2", CurrentAppVersion.getVerName(ctx)); // built once

        ModuleHelperManager helpers = new ModuleHelperManager();
        ModuleHelperBase a = new ModuleHelperBase(), b = new ModuleHelperBase();
        helpers.addHelper(a);
        helpers.addHelper("b", new ModuleHelperBase());
        helpers.addHelper("b", b);
        // A second helper under the same name replaces the first for lookup, yet size still counts
        // all three additions.
        assertSame(b, helpers.getHelper("b"));
        assertEquals(3, helpers.size());
        a.putModule(7);
        // A module put through one helper is read back through another helper of the same manager.
        assertEquals(Integer.valueOf(7), b.getModule(Integer.class));
        assertNull(b.getModule(Number.class)); // found by its own class only
        b.putModule(Number.class, 8L);
        // An explicit key class lets the value be found under Number, also through the manager's
        // moduleGetter.
        assertEquals(8L, helpers.moduleGetter().quickGet(Number.class));
    }
}
