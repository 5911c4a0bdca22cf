/*
 * Runs on the activity side: its three status calls each send a command to receiver class 62
 * through the MessengerClient, tagged with the client's pair id, and the only command it accepts
 * back, force finish, goes to the ControlledObject. Until SetMessengerClient gives it a client,
 * status calls are logged and dropped, not queued.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Receiver class 61: tells the service (class 62) the activity's ready notices and carries out
 * its force finish command.
 */
public class ActivityLifeStatusClientSite implements MessengerClient.AsyncIpcMessageReceiver {
    private static final String TAG = ActivityLifeStatusClientSite.class.getSimpleName();

    public static final int CMD_ID_ForceFinishActivity = 1;

    /**
     * Mirrors the command ids of the service-side class 62 receiver; these numbers must match the
     * ones there.
     */
    private class ActivityLifeStatusServerSite {
        // CMD id
        public static final int CMD_ID_DelayReadyStatus = 1;
        public static final int CMD_ID_ActivityReady = 2;
        public static final int CMD_ID_ActivitySwitching = 3;
    };

    public interface ControlledObject {
        void onForceFinishActivtiy();
    }

    private Context mContext;
    private MessengerClient mMessengerClient;
    private ControlledObject mControlledObject = null;

    public ActivityLifeStatusClientSite(Context ctx) {
        mContext = ctx;
    }

    public void setControlledObject(ControlledObject controlled_object) {
        mControlledObject = controlled_object;
    }

    public void DelayReadyStatus() {
        sendStatus(ActivityLifeStatusServerSite.CMD_ID_DelayReadyStatus);
    }

    public void ActivityReady() {
        sendStatus(ActivityLifeStatusServerSite.CMD_ID_ActivityReady);
    }

    public void IndicateActivitySwitching() {
        sendStatus(ActivityLifeStatusServerSite.CMD_ID_ActivitySwitching);
    }

    @Override
    public void OnAsyncIpcMessage(Bundle ipc_obj) {
        int cmd_id = ipc_obj.getInt("cmd");

        if (cmd_id == CMD_ID_ForceFinishActivity) {
            Log.i(TAG, "OnAsyncIpcMessage(): force finish activity");
            // With no controlled object set, a force finish is only logged.
            if (mControlledObject != null) {
                mControlledObject.onForceFinishActivtiy();
            }
        } else {
            Log.e(TAG, "OnAsyncIpcMessage(): unknown command=" + cmd_id);
        }
    }

    @Override
    public void SetMessengerClient(MessengerClient messenger_client) {
        mMessengerClient = messenger_client;
    }

    private void sendStatus(int cmd_id) {
        if (mMessengerClient == null) {
            Log.e(TAG, "sendStatus(): not connect to service, command=" + cmd_id);
            return;
        }

        Bundle params = new Bundle();
        // The pair id tells the service which activity the status belongs to.
        params.putString("pair_id", mMessengerClient.getIpcPairId());

        Bundle command = MessengerClient.buildIpcBundle(62, cmd_id, params);
        mMessengerClient.SendIpcMessage(0, command);
    }
}
