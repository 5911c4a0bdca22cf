package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.seldanix.mtdownloader.MTDownloader;

public class ReleaseTvConfig {
    private static final String TAG = ReleaseTvConfig.class.getSimpleName();

    // the download library's verbose log is on only in a debuggable build
    public static void setupLocalConfig(Context context) {
        // FLAG_DEBUGGABLE reflects the manifest's android:debuggable, which debug builds set.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Log.i(TAG, "setupLocalConfig(): debuggable=" + debuggable);
        MTDownloader.printVerbose(debuggable);
    }
}
