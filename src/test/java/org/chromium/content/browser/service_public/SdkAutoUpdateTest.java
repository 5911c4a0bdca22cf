/*
 * These tests check SdkAutoUpdate, which replaces the client dex at
 * dataDir/dex/seldanix_sdk_core_client.dex with one served by UpdateServerStub. A download that is
 * not installed is left beside the old dex with an "_new" suffix. setUp writes "old dex" to the
 * target, deletes any "_new" leftover and writes "new dex" to a temp file for the stub to serve.
 * The static singleton mSdkAutoUpdate is cleared by reflection before each test and each check,
 * and its HandlerThread is quit first so no earlier checker keeps running. check() waits in order
 * for the checker's handler, then any "HttpDownload" thread, then the handler again, before it
 * looks at the files.
 */
package org.chromium.content.browser.service_public;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.seldanix.service_server_core.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

@RunWith(SdkAutoUpdateTest.Runner.class)
public class SdkAutoUpdateTest {
    /**
     * Takes org.apache.http from the class path, not from android-all, whose few old classes of it
     * (SSLSocketFactory among them) break HTTPS. Robolectric tells sandboxes apart by the classes
     * they leave, not the packages, so naming that class gives these tests a sandbox of their own.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test_class) throws InitializationError {
            super(test_class);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The package prefix ends in a dot so it matches only packages under org.apache.http.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    private File dex;
    private File newDex;

    @Before
    public void setUp() throws Exception {
        reset();
        dex = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "dex/seldanix_sdk_core_client.dex");
        dex.getParentFile().mkdirs();
        Files.write(dex.toPath(), "old dex".getBytes());
        // A leftover "_new" from an earlier test is removed so the absence checks reflect only
        // this run.
        new File(dex + "_new").delete();
        newDex = File.createTempFile("core", ".dex");
        Files.write(newDex.toPath(), "new dex".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        reset();
        UpdateServerStub.stop();
    }

    @Test
    public void sdkSelfUpdate() throws Exception {
        // The stub offers version 507 with a correct file, which the update should install over
        // the old dex.
        UpdateServerStub.start(newDex, 507, false);
        TestHost.start();
        // This advances the main looper's clock by 15 s, so anything TestHost.start posted with a
        // delay up to then gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(TestHost.waitFor(() -> "new dex".equals(read(dex)), 10000));
        // Once installed, the "_new" file is gone.
        assertFalse(new File(dex + "_new").exists());
    }

    @Test
    public void sameOrOlderVersionBadMd5OrDisabledKeepOldDex() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateServerStub.start(newDex, 507, false);
        new SeldaNixTvBridge(activity, TestHost.CONTENT_PAIR_ID, new SeldaNixTvBridge.ControlPageSetting())
                .disableSdkAutoUpdate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(field(SdkAutoUpdate.class, null, "mSdkAutoUpdate"));

        // For versions 506 and 505 nothing is downloaded at all.
        for (int vercode : new int[] {506, 505}) {
            UpdateServerStub.start(newDex, vercode, false);
            check(activity);
            assertFalse(new File(dex + "_new").exists());
        }
        // With the stub's last argument true, the file is downloaded to "_new" but is not
        // installed.
        UpdateServerStub.start(newDex, 507, true);
        check(activity);
        assertEquals("new dex", read(new File(dex + "_new")));
    }

    /** Runs one check to its end (and that of the download it starts) and expects the old dex. */
    private void check(Activity activity) throws Exception {
        // Reset first so startChecking builds a fresh instance with its own handler thread.
        reset();
        SdkAutoUpdate.startChecking(activity);
        Handler handler = (Handler) field(SdkAutoUpdate.class,
                field(SdkAutoUpdate.class, null, "mSdkAutoUpdate"), "mCheckUpdateThreadHandler");
        flush(handler);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each download thread gets up to 10 s; the second flush then runs whatever the
            // finished download posted back to the handler.
            if (t.getName().equals("HttpDownload")) t.join(10000);
        }
        flush(handler);
        assertEquals("old dex", read(dex));
    }

    /** Waits until what was posted to handler before has run. */
    private static void flush(Handler handler) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so the latch opens only after everything posted earlier
        // has run.
        handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void reset() throws Exception {
        Object update = field(SdkAutoUpdate.class, null, "mSdkAutoUpdate");
        if (update != null) {
            ((HandlerThread) field(SdkAutoUpdate.class, update, "mCheckUpdateThread")).quit();
        }
        Field f = SdkAutoUpdate.class.getDeclaredField("mSdkAutoUpdate");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String read(File f) throws Exception {
        // Returns null for a missing file, so comparing with "old dex" or "new dex" fails rather
        // than throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }
}
