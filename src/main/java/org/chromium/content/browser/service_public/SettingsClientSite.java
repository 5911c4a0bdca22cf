/*
 * Keeps the activity's settings in a local map and mirrors every put and remove to the service's
 * class 92 receiver. While no MessengerClient is set, puts are only kept in the map; each time a
 * client is set, every kept setting is sent again, so the service holds the full set after a
 * reconnect. A remove made while disconnected just drops the key locally.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Receiver class 91: keeps the activity's settings and puts them in the service (class 92), again
 * on every new connection.
 */
public class SettingsClientSite implements MessengerClient.AsyncIpcMessageReceiver {
    private static final String TAG = SettingsClientSite.class.getSimpleName();

    /**
     * Mirrors the command ids of the service-side class 92 receiver; these numbers must match the
     * ones there.
     */
    private class SettingsServerSite {
        // CMD id
        public static final int CMD_ID_PutSetting = 1;
        public static final int CMD_ID_RemoveSetting = 2;
    };

    private Context mContext;
    private MessengerClient mMessengerClient;
    private Map<String, String> mSettings = new HashMap<String, String>();

    public SettingsClientSite(Context ctx) {
        mContext = ctx;
    }

    public void putSetting(String key, String value) {
        mSettings.put(key, value);
        sendPutSetting(key, value);
    }

    public void removeSetting(String key) {
        mSettings.remove(key);

        if (mMessengerClient != null) {
            Bundle params = new Bundle();
            params.putString("key", key);
            mMessengerClient.SendIpcMessage(0, buildIpcMessage(SettingsServerSite.CMD_ID_RemoveSetting, params));
        }
    }

    @Override
    public void OnAsyncIpcMessage(Bundle ipc_obj) {
        // Nothing is expected from the service, so every command is only logged.
        Log.i(TAG, "OnAsyncIpcMessage(): ignore command=" + ipc_obj.getInt("cmd"));
    }

    @Override
    public void SetMessengerClient(MessengerClient messenger_client) {
        mMessengerClient = messenger_client;

        if (mMessengerClient != null) {
            resendAllSettings();
        }
    }

    private void resendAllSettings() {
        // Keys are copied to an array first, so the loop walks a fixed snapshot.
        Object[] key_list = mSettings.keySet().toArray();
        for (int i = 0; i < key_list.length; i++) {
            String key = (String) key_list[i];
            sendPutSetting(key, mSettings.get(key));
        }
    }

    private void sendPutSetting(String key, String value) {
        if (mMessengerClient == null) {
            Log.i(TAG, "sendPutSetting(): not connect to service, kept key=" + key);
            return;
        }

        Bundle params = new Bundle();
        params.putString("key", key);
        params.putString("value", value);
        mMessengerClient.SendIpcMessage(0, buildIpcMessage(SettingsServerSite.CMD_ID_PutSetting, params));
    }

    private Bundle buildIpcMessage(int cmd_id, Bundle params) {
        return MessengerClient.buildIpcBundle(92, cmd_id, params);
    }
}
