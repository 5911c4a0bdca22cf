// Stand-in for the device's user-log module.
package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLog {
    private static final String TAG = "UserLog";
    public static final int USER_ACTION_DEBUG_INFO = 1;
    public static final int USER_ACTION_SERVICE_DOWNLOAD_REPORT = 2;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 3;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 4;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 5;

    private static File mLogFile = null;

    public static synchronized void init(Context context) {
        mLogFile = new File(context.getFilesDir(), "userlog.txt");
    }

    /** Packs one JSON line, logs it and, after init(), appends it to files/userlog.txt. */
    public static synchronized void packUserLogMessage(int action, float value, String str1, String str2,
                                                       String str3, boolean flag) {
        String line;
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", action);
            msg.put("value", (double) value);
            msg.put("str1", str1);
            msg.put("str2", str2);
            msg.put("str3", str3);
            msg.put("flag", flag);
            msg.put("time", System.currentTimeMillis());
            line = msg.toString();
        } catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): JSON error");
            return;
        }
        Log.i(TAG, line);
        if (mLogFile == null) return;
        try {
            FileOutputStream out = new FileOutputStream(mLogFile, true);
            try {
                out.write((line + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "packUserLogMessage(): can not write " + mLogFile + ": " + e);
        }
    }
}
