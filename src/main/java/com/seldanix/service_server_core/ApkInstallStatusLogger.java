/*
 * Registers a broadcast receiver at construction for package added, replaced and removed events.
 * Each event becomes a JSON debug record, holding the action, the package name and the replacing
 * flag, that goes to the log and to the user log. The receiver stays registered until onTearDown
 * unregisters it from the same context.
 */
package com.seldanix.service_server_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts every package added, replaced or removed on the device into the user log.
 */
public class ApkInstallStatusLogger {

    private static final String TAG = ApkInstallStatusLogger.class.getSimpleName();

    private Context mContext;
    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a package: URI whose scheme-specific part is the package
            // name. An intent without data gives an empty name instead of throwing.
            String package_name = intent.getData() == null ? "" : intent.getData().getSchemeSpecificPart();
            String debug_info_string;
            try {
                JSONObject debug_info = new JSONObject();
                debug_info.put("PackageAction", intent.getAction());
                debug_info.put("Package", package_name);
                // During an update the system sends removed and added with EXTRA_REPLACING true,
                // so this flag tells them apart from a real uninstall or first install.
                debug_info.put("Replacing", intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                debug_info_string = debug_info.toString();
            } catch (JSONException e) {
                Log.e(TAG, "onReceive(): JSON error");
                debug_info_string = "{\"ERROR\":true}";
            }
            Log.i(TAG, "onReceive(): " + debug_info_string);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY", debug_info_string, true);
        }
    };

    public ApkInstallStatusLogger(Context ctx) {
        mContext = ctx;
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intent_filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intent_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        intent_filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, intent_filter);
    }

    public void onTearDown() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must run only once.
        mContext.unregisterReceiver(mPackageReceiver);
    }
}
