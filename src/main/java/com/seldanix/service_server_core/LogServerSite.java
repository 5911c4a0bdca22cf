/*
 * Handles log-control commands sent over async IPC, where each Bundle carries an integer "cmd" and
 * a "params" Bundle. Depending on the command, it starts, appends to or ends a log session in
 * LogSessionManager, checks for idleness over a time range, or replaces the stored device uuid.
 * The constructor reads the uuid from the DeviceInfoForServer preferences before building
 * SystemInAppLog and LogSessionManager, so both begin with the persisted value. Construction
 * errors are logged with their stack trace and leave the remaining fields null.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.seldanix.service_server_core.LogSession.LogSessionManager;
import com.seldanix.service_server_core.LogSession.SystemInAppLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogServerSite implements MessengerServer.AsyncIpcMessageReceiver {

    private static final String TAG = LogServerSite.class.getSimpleName();

    /**
     * These codes are matched against "cmd" in OnControlMessage; any other value falls through and
     * returns an empty Bundle.
     */
    public static final int CMD_ID_Start = 1;
    public static final int CMD_ID_Log = 2;
    public static final int CMD_ID_End = 3;
    public static final int CMD_ID_CheckIdle = 4;
    public static final int CMD_ID_DeviceInfo = 5;

    private Context mContext = null;

    private MessengerServer mMessengerServer = null;
    private LogSessionManager mLogSessionManager = null;
    private SystemInAppLog mSystemInAppLog = null;

    private SharedPreferences mSharedPreferences = null;

    /**
     * Empty means no uuid is known; it is loaded at construction and replaced by
     * CMD_ID_DeviceInfo.
     */
    private String mUuid = "";

    public LogServerSite(Context cxt) {
        mContext = cxt;
        try {
            mSharedPreferences = mContext.getSharedPreferences("DeviceInfoForServer", Context.MODE_PRIVATE);
            initDeviceInfo();
            mSystemInAppLog = new SystemInAppLog(mContext, mUuid);
            mLogSessionManager = new LogSessionManager(mContext, mSystemInAppLog, mUuid);
        } catch (Exception e) {
            Log.e(TAG, "=====new LogServerSite error=====");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            String stack_trace = sw.toString();
            Log.e(TAG, "==========");
            Log.e(TAG, stack_trace);
            Log.e(TAG, "++++++++++");
        }
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        // The returned Bundle stays empty for every command except CMD_ID_CheckIdle, which puts
        // "hasIdle".
        int cmd_id = ipc_obj.getInt("cmd");
        Bundle params = ipc_obj.getBundle("params");
        Bundle return_val = new Bundle();

        switch(cmd_id) {
            case CMD_ID_Start:
                String sid = params.getString("sid");
                String type = params.getString("type");
                String details = params.getString("details");
                Log.i(TAG, "log start: type = " + type + ", sid = " + sid + ", uuid = "+mUuid+", details = " + details);
                mLogSessionManager.start(sid, type, details);
                break;

            case CMD_ID_Log:
                sid = params.getString("sid");
                details = params.getString("details");
                Log.i(TAG, "log log: sid = " + sid + ", details = " + details);
                mLogSessionManager.log(sid, details);
                break;

            case CMD_ID_End:
                sid = params.getString("sid");
                details = params.getString("details");
                Log.i(TAG, "log end: sid = " + sid + ", details = " + details);
                // The "details" value is only logged here and is not passed to end.
                mLogSessionManager.end(sid);
                break;

            case CMD_ID_CheckIdle:
                long start_time = params.getLong("start");
                long end_time = params.getLong("end");
                boolean has_idle = mLogSessionManager.checkIdle(start_time, end_time);
                return_val.putBoolean("hasIdle", has_idle);
                Log.i(TAG, "logServerSite checkidle result " + has_idle);
                break;

            case CMD_ID_DeviceInfo:
                String uuid = params.getString("uuid");
                // An empty uuid or one equal to the current value is ignored. For example, with
                // "a" stored, "b" updates the manager and is saved, while "" changes nothing.
                // commit writes the preferences synchronously.
                if (!uuid.equals("") && !mUuid.equals(uuid)) {
                    mUuid = uuid;
                    mLogSessionManager.updateUuid(uuid);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("uuid", mUuid);
                    editor.commit();
                }
                break;
        }
        return return_val;
    }

    @Override
    public void SetMessengerServer(MessengerServer messenger_server) {
        mMessengerServer = messenger_server;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_status, int new_status) {
    }

    private void initDeviceInfo() {
        // Defaults to an empty string when no uuid was ever saved.
        mUuid = mSharedPreferences.getString("uuid", "");
    }
}
