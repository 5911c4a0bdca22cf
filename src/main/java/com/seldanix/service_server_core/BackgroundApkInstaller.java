/*
 * Looks up a finished mission through MTDownloader, builds its file path as location + "/" + name
 * and fires an ACTION_VIEW intent for the package installer. A path whose intent fails to start is
 * stored once in mDelayedSeeds. germinateDelayedSeed retries every stored path and puts back the
 * ones that fail again. The list is guarded by its own lock, since downloads and retries can come
 * from different threads.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.mtdownloader.MTDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands finished apk downloads to the system installer; an apk the installer cannot be started for
 * is kept as a delayed seed and tried again by germinateDelayedSeed().
 */
public class BackgroundApkInstaller {

    private static final String TAG = BackgroundApkInstaller.class.getSimpleName();

    private Context mContext;
    /**
     * Also serves as the lock for every access to itself.
     */
    private List<String> mDelayedSeeds = new ArrayList<String>();

    public BackgroundApkInstaller(Context ctx) {
        mContext = ctx;
    }

    public static boolean isAppInstallPackage(String file_name) {
        // The name is lower-cased first, so "App.APK" also counts; null gives false.
        return file_name != null && file_name.toLowerCase().endsWith(".apk");
    }

    public void installDownloadApk(String token) {
        MTDownloader.Info info = MTDownloader.getInstance().stat(token);
        if (info == null) {
            Log.e(TAG, "installDownloadApk(): no mission token=" + token);
            return;
        }
        String apk_path = info.location + "/" + info.name;
        if (!startInstaller(apk_path)) {
            synchronized (mDelayedSeeds) {
                // contains keeps the same path from being stored twice when it fails again.
                if (!mDelayedSeeds.contains(apk_path)) {
                    mDelayedSeeds.add(apk_path);
                }
            }
        }
    }

    public void germinateDelayedSeed() {
        List<String> seeds;
        synchronized (mDelayedSeeds) {
            // The list is copied and cleared under the lock and the attempts run outside it, so
            // startActivity is never called while the lock is held.
            seeds = new ArrayList<String>(mDelayedSeeds);
            mDelayedSeeds.clear();
        }
        for (String apk_path : seeds) {
            if (!startInstaller(apk_path)) {
                synchronized (mDelayedSeeds) {
                    // A path that fails again is kept for the next call; this loop does not retry
                    // it a second time.
                    mDelayedSeeds.add(apk_path);
                }
            }
        }
    }

    private boolean startInstaller(String apk_path) {
        File apk_file = new File(apk_path);
        // the installer runs in another process and reads the file from our data folder
        apk_file.setReadable(true, false);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk_file), "application/vnd.android.package-archive");
        // NEW_TASK is required because mContext need not be an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Any exception from startActivity, such as ActivityNotFoundException, makes the
            // caller keep the path as a delayed seed.
            Log.e(TAG, "startInstaller(): failed, keep as delayed seed path=" + apk_path + " error=" + e);
            return false;
        }
        Log.i(TAG, "startInstaller(): path=" + apk_path);
        return true;
    }
}
