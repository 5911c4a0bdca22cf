package com.seldanix.service_server_core;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Off the main thread SystemClock.sleep really sleeps, as on a device, so the service's ping thread
 * neither floods the main looper nor runs the fake clock ahead (robolectric.properties names it).
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        // Sleeps on the main thread stay on the fake clock, as in Robolectric's paused mode.
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the sleeping thread's caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
