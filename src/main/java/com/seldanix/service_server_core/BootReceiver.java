/*
 * On BOOT_COMPLETED, starts LinkService with an explicit intent that carries the same action on to
 * the service. Any other broadcast is ignored.
 */
package com.seldanix.service_server_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared first, so a null action cannot throw.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG, "onReceive(): boot completed, start LinkService");
            Intent service_intent = new Intent(context, LinkService.class);
            service_intent.setAction(Intent.ACTION_BOOT_COMPLETED);
            context.startService(service_intent);
        }
    }
}
