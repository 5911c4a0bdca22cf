/*
 * Handles async IPC messages from linked contents. Each command id is turned into a notice name,
 * logged with the pair id and packed as a JSON debug record into the user log, and the reply is
 * always an empty Bundle. A destroyed linked activity or a crashed client makes it call the
 * download manager's germinateDelayedSeed. setDownloadManager must therefore be called before
 * either can arrive, because the field starts null.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One receiver (class 62) shared by every MessengerServerPort: logs the contents' life status
 * notices and lets delayed apk installs go when a linked activity ends.
 */
public class ActivityLifeStatusReceiverPin implements MessengerServer.AsyncIpcMessageReceiver {

    private static final String TAG = ActivityLifeStatusReceiverPin.class.getSimpleName();

    /**
     * Command ids the client puts in "cmd". Each only chooses the notice text; none triggers any
     * other work.
     */
    public static final int CMD_ID_DelayReadyStatus = 1;
    public static final int CMD_ID_ActivityReady = 2;
    public static final int CMD_ID_ActivitySwitching = 3;

    private Context mContext;
    private BackgroundDownloadManager mDownloadManager = null;
    private RecommAppHelper mRecommAppHelper = null;

    public ActivityLifeStatusReceiverPin(Context ctx) {
        mContext = ctx;
    }

    public void setDownloadManager(BackgroundDownloadManager download_manager) {
        mDownloadManager = download_manager;
    }

    public void setRecommAppHelper(RecommAppHelper recomm_app_helper) {
        mRecommAppHelper = recomm_app_helper;
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        int cmd_id = ipc_obj.getInt("cmd");
        Bundle params = ipc_obj.getBundle("params");
        // A message without a params bundle is still logged, with a null pair id.
        String pair_id = (params == null) ? null : params.getString("pair_id");
        String notice;

        switch (cmd_id) {
            case CMD_ID_DelayReadyStatus:
                notice = "DelayReadyStatus";
                break;
            case CMD_ID_ActivityReady:
                notice = "ActivityReady";
                break;
            case CMD_ID_ActivitySwitching:
                notice = "ActivitySwitching";
                break;
            default:
                // An unknown id stays visible in the log; cmd 7, for example, gives the notice
                // "Unknown7".
                notice = "Unknown" + cmd_id;
                break;
        }
        Log.i(TAG, "OnControlMessage(): pair_id=" + pair_id + " notice=" + notice);

        String debug_info_string;
        try {
            JSONObject debug_info = new JSONObject();
            // JSONObject.put with a null value removes the key, so a missing pair id leaves
            // pair_id out of the record.
            debug_info.put("pair_id", pair_id);
            debug_info.put("notice", notice);
            debug_info_string = debug_info.toString();
        } catch (JSONException e) {
            Log.e(TAG, "OnControlMessage(): JSON error");
            // This fallback keeps a record in the user log even when the JSON cannot be built.
            debug_info_string = "{\"ERROR\":true}";
        }
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY", debug_info_string, true);

        // The empty reply carries no data for any command.
        return new Bundle();
    }

    // shared by all servers, so no single server is kept
    @Override
    public void SetMessengerServer(MessengerServer messenger_server) {
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_status, int new_status) {
        // Only a change to destroyed matters here; old_status is not looked at.
        if (new_status == MessengerServer.ACTIVITY_destroyed) {
            Log.i(TAG, "OnLinkedActivityStatusChange(): linked activity destroyed");
            mDownloadManager.germinateDelayedSeed();
        }
    }

    /**
     * A crashed client is treated like a destroyed activity: any apks held back get another
     * install attempt.
     */
    public void OnClientCrashed(String pair_id) {
        Log.i(TAG, "OnClientCrashed(): pair_id=" + pair_id);
        mDownloadManager.germinateDelayedSeed();
    }
}
