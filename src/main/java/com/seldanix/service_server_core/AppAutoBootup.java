/*
 * At boot, walks the installed apps and keeps those whose meta-data holds both the QCodeContentId
 * and the DisplayNameInPhone strings. For each one it opens the package context, reads the
 * "app_auto_bootup" preferences there, and starts the launch activity when "bootup" is true. A
 * failure for one package is logged and the loop goes on.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

/**
 * At device boot, launches each installed content that asked for it through
 * SeldaNixTvBridge.setAppAutoBootup (prefs "app_auto_bootup" in its own package).
 */
public class AppAutoBootup {

    private static final String TAG = AppAutoBootup.class.getSimpleName();

    public static void onBootUp(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> ai_list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : ai_list) {
            Bundle meta_data = ai.metaData;
            // Both keys must be present as strings. Apps without them are skipped before any
            // package context is created.
            if ((meta_data == null) || (meta_data.getString("QCodeContentId") == null)
                    || (meta_data.getString("DisplayNameInPhone") == null)) {
                continue;
            }
            try {
                // Flags 0: the context is only used to reach the other package's preferences.
                Context content_ctx = ctx.createPackageContext(ai.packageName, 0);
                SharedPreferences prefs = content_ctx.getSharedPreferences("app_auto_bootup", Context.MODE_PRIVATE);
                // A missing preference counts as false, so a content that never opted in is not
                // started.
                if (!prefs.getBoolean("bootup", false)) {
                    continue;
                }
                Intent launch_intent = pm.getLaunchIntentForPackage(ai.packageName);
                if (launch_intent == null) {
                    Log.e(TAG, "onBootUp(): no launch intent, package=" + ai.packageName);
                    continue;
                }
                Log.i(TAG, "onBootUp(): launch package=" + ai.packageName);
                // NEW_TASK is required because ctx need not be an activity context.
                launch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(launch_intent);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "onBootUp(): NameNotFoundException package=" + ai.packageName);
            }
        }
    }
}
