/*
 * Reads package information. It picks the installed package with the highest versionCode among
 * those serving the link-service action, and it reads a string from this app's own meta-data. A
 * SelfPackageInfo passed to setSelfPackageInfo replaces the package manager lookup for the
 * meta-data read. It is held in a static field, so it applies to every later call.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class SeldaNixPackageInfo {
    private static final String TAG = SeldaNixPackageInfo.class.getSimpleName();
    private static final String LINK_SERVICE_ACTION = "seldanix.service.Link_service";

    public interface SelfPackageInfo {
        PackageInfo getPackageInfo(Context context);
    }

    private static SelfPackageInfo mSelfPackageInfo = null;

    public static void setSelfPackageInfo(SelfPackageInfo self_package_info) {
        mSelfPackageInfo = self_package_info;
    }

    // the installed package serving the link service with the highest versionCode, null if none
    public static ApplicationInfo getValidSeldaNixHall(Context context) {
        PackageManager package_manager = context.getPackageManager();
        // Flags 0 asks for no extra data; each result's serviceInfo still carries its
        // applicationInfo.
        List<ResolveInfo> services = package_manager.queryIntentServices(new Intent(LINK_SERVICE_ACTION), 0);
        ApplicationInfo best_app_info = null;
        int best_vercode = Integer.MIN_VALUE;
        for (ResolveInfo resolve_info : services) {
            ApplicationInfo app_info = resolve_info.serviceInfo.applicationInfo;
            try {
                int vercode = package_manager.getPackageInfo(app_info.packageName, 0).versionCode;
                // The null check lets the first package found win whatever its versionCode. The
                // strict comparison means a tie keeps the earlier package.
                if (best_app_info == null || vercode > best_vercode) {
                    best_app_info = app_info;
                    best_vercode = vercode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that disappears between the query and this lookup is skipped, and the
                // search goes on with the rest.
                Log.e(TAG, "getValidSeldaNixHall(): package gone: " + app_info.packageName);
            }
        }
        Log.i(TAG, "getValidSeldaNixHall(): best="
                + (best_app_info == null ? "null" : best_app_info.packageName));
        return best_app_info;
    }

    public static String getSelfApplicationMetaData(Context context, String key, String default_value)
            throws PackageManager.NameNotFoundException {
        ApplicationInfo app_info;
        if (mSelfPackageInfo != null) {
            // The provider's PackageInfo must carry applicationInfo; its metaData is then read the
            // same way as in the lookup below.
            app_info = mSelfPackageInfo.getPackageInfo(context).applicationInfo;
        } else {
            // GET_META_DATA is needed here; without it metaData would be null and every key would
            // give the default.
            app_info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        }
        Bundle meta_data = app_info.metaData;
        // A package with no meta-data at all gives the default, the same as a missing key.
        if (meta_data == null) return default_value;
        return meta_data.getString(key, default_value);
    }
}
