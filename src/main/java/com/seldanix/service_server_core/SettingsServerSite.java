/*
 * Stores settings that arrive over async IPC in the shared preferences file ActivitySettings,
 * scoping each key by the pair id of the MessengerServer it is attached to. SetMessengerServer has
 * to be called before any control message, because every key is built from that server. Each
 * command, known or not, is answered with an empty bundle.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Async IPC receiver (class 92) keeping a content's settings in "ActivitySettings", keyed by
 * pair id + "||" + key.
 */
public class SettingsServerSite implements MessengerServer.AsyncIpcMessageReceiver {

    private static final String TAG = SettingsServerSite.class.getSimpleName();

    public static final int CMD_ID_PutSetting = 1;
    public static final int CMD_ID_RemoveSetting = 2;

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private MessengerServer mMessengerServer = null;

    public SettingsServerSite(Context ctx) {
        mContext = ctx;
        mSharedPreferences = mContext.getSharedPreferences("ActivitySettings", Context.MODE_PRIVATE);
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        int cmd_id = ipc_obj.getInt("cmd");
        Bundle params = ipc_obj.getBundle("params");
        String key = params.getString("key");
        // E.g. pair id "abc" and key "volume" give "abc||volume", so contents never overwrite each
        // other's settings.
        String pref_key = mMessengerServer.getIpcPairId() + "||" + key;

        switch (cmd_id) {
            case CMD_ID_PutSetting:
                String value = params.getString("value");
                Log.i(TAG, "PutSetting: key=" + pref_key + " value=" + value);
                // commit writes to disk before returning, on the calling thread.
                mSharedPreferences.edit().putString(pref_key, value).commit();
                break;

            case CMD_ID_RemoveSetting:
                Log.i(TAG, "RemoveSetting: key=" + pref_key);
                mSharedPreferences.edit().remove(pref_key).commit();
                break;

            default:
                Log.e(TAG, "OnControlMessage(): unknown cmd_id=" + cmd_id);
                break;
        }
        return new Bundle();
    }

    @Override
    public void SetMessengerServer(MessengerServer messenger_server) {
        mMessengerServer = messenger_server;
    }

    @Override
    public void OnLinkedActivityStatusChange(int old_status, int new_status) {
    }
}
