/*
 * Hosts one ICastLinkerServiceImpl for the service's life: onCreate makes it, onBind hands the
 * same binder to every client, start commands pass content registration or boot notices to it, and
 * onDestroy tears it down.
 */
package com.seldanix.service_server_core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The Android service contents bind to; it hosts one ICastLinkerServiceImpl.
 */
public class LinkService extends Service {

    private static final String TAG = LinkService.class.getSimpleName();

    private ICastLinkerServiceImpl mICastLinkerServiceImpl = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        // Made in onCreate because Android runs onCreate before any onBind or onStartCommand, so
        // the field is set for both.
        mICastLinkerServiceImpl = new ICastLinkerServiceImpl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mICastLinkerServiceImpl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // a sticky restart hands in a null intent
        if (intent != null) {
            // MessageType is checked first, so an intent carrying it is never treated as a boot
            // notice.
            if ("ContentsReigster".equals(intent.getStringExtra("MessageType"))) {
                mICastLinkerServiceImpl.RegisterContents(intent);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                mICastLinkerServiceImpl.OnDeviceBootup();
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which is when
        // the intent above arrives as null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        mICastLinkerServiceImpl.OnTearDown();
        super.onDestroy();
    }
}
