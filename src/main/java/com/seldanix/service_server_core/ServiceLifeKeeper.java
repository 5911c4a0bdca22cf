/*
 * Schedules and cancels a repeating alarm that starts LinkService every five minutes. Both methods
 * build an equal PendingIntent, so stopKeeper cancels the alarm that runKeeper set.
 */
package com.seldanix.service_server_core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * A repeating alarm that starts LinkService again, so the host comes back after being killed.
 */
public class ServiceLifeKeeper {

    private static final String TAG = ServiceLifeKeeper.class.getSimpleName();
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long KEEPER_INTERVAL_MS = 5 * 60 * 1000;

    public static void runKeeper(Context ctx) {
        Log.i(TAG, "runKeeper()");
        AlarmManager alarm_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device; the first start comes one interval
        // after the call, and calling again replaces the alarm.
        alarm_manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + KEEPER_INTERVAL_MS,
                KEEPER_INTERVAL_MS, getKeeperIntent(ctx));
    }

    public static void stopKeeper(Context ctx) {
        Log.i(TAG, "stopKeeper()");
        AlarmManager alarm_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm_manager.cancel(getKeeperIntent(ctx));
    }

    private static PendingIntent getKeeperIntent(Context ctx) {
        Intent keeper_intent = new Intent(ctx, LinkService.class);
        // The fixed request code 0 and the same intent make each call return an equal
        // PendingIntent, which cancel relies on.
        return PendingIntent.getService(ctx, 0, keeper_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
