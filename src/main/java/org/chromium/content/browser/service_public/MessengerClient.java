/*
 * Client end of a Messenger-based IPC link between this process and a bound remote service.
 * RegisterServiceInternal turns a binder into the service interface and fetches the server's
 * Messenger. It then enables the server and registers this client's own Messenger under the pair
 * id, and installs four built-in receivers keyed by class id. Outgoing traffic is either async
 * through SendIpcMessage or sendReturnValue, or blocking through SyncIpcMessage. Incoming Messages
 * reach IncomingHandler, which sends internal commands to handleInternalMessage and other bundles
 * to the receiver registered for their "class". When built with an Application, lifecycle
 * callbacks follow one recorded activity, report each of its state changes, disconnect on stop and
 * reconnect on start with the last binder given to RegisterService.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerClient {

    private static final String TAG = "MessengerClient";
    protected Context mContext;
    private ActivityLifeStatusClientSite mActivityLifeStatusClientSite;
    private DownloaderClientSite mDownloaderClientSite;
    private LogClientSite mLogClientSite;
    private SettingsClientSite mSettingsClientSite;
    protected String mContentId;
    protected String mIpcPairId;
    /**
     * Null until RegisterServiceInternal succeeds and null again after UnregisterServiceInternal;
     * while null, SendIpcMessage returns false and sendReturnValue sends nothing.
     */
    protected Messenger mServerMessenger = null;
    /**
     * Handler() binds to the Looper of the constructing thread, so construction must happen on a
     * thread with a Looper; this Messenger's binder is handed to the server in RegisterClient, and
     * incoming messages are handled on that thread.
     */
    final Messenger mSelfMessenger = new Messenger(new IncomingHandler());
    /**
     * Non-null marks a live connection; IsConnected, SyncIpcMessage and GetDeviceName test it
     * before any remote call.
     */
    ICastLinkerService mService;
    MainServiceBridgeProxy mMainServiceBridgeProxy = null;
    /**
     * Kept so onActivityStarted can reconnect after the recorded activity was stopped; cleared by
     * UnregisterService.
     */
    IBinder mLastRegisterServiceBinder = null;
    /**
     * At most one receiver per class id; RegisterMessageReceiver keeps this map and each
     * receiver's back-reference in step.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers = new SparseArray<AsyncIpcMessageReceiver>();

    /**
     * Milliseconds since boot, set only by the Application constructor; the other constructor
     * leaves -1, which reportStartTimeLogStateToServer then sends as is.
     */
    private long mContentStartTimeStamp = -1;
    /**
     * Set to true only when the server sends notifyStartTimeBeLogged; it is never reset here.
     */
    private boolean mIsContentStartTimeLogged = false;
    /**
     * Stays empty until SetDeviceInfo parses a JSON string containing "uuid".
     */
    private String mUuid = "";

    // for message
    public static final int TRACK_ID_no_check = -1; // asyncMsgTrackId

    /**
     * When given as cmd_id, buildIpcBundle leaves out the "cmd" key entirely.
     */
    public static final int CMD_ID_invalid = -1;

    // for activity state check
    private Activity mClientActivity;
    /**
     * Uses the state codes listed in registerActivityLifecycleListener.
     */
    private int mClientActivityState = 1; // 1 is onCreate as default

    // internal ipc message string
    public static final String INTERNAL_MSG_C_getActivityStateResult = "getActStateResult";
    public static final String INTERNAL_MSG_C_reportActivityState = "reportActState";
    public static final String INTERNAL_MSG_C_reportStartTimeLogStatus = "reportStartTimeLogStatus";
    public static final String INTERNAL_MSG_C_setQuickShutdownFlag = "setQuickShutdown";
    public static final String INTERNAL_MSG_S_getActivityState = "getActState";
    public static final String INTERNAL_MSG_S_getStartTimeLogStatus = "getStartTimeLogStatus";
    public static final String INTERNAL_MSG_S_notifyStartTimeBeLogged = "notifyStartTimeBeLogged";
    public static final String INTERNAL_MSG_S_ping = "ping";

    /**
     * Registers lifecycle callbacks, stamps the start time, creates the four client sites and
     * publishes this instance in the static map, replacing any earlier client with the same pair
     * id.
     */
    protected MessengerClient(Application application, Context ctx,
            String content_id, String pair_id) {
        mContext = ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;

        registerActivityLifecycleListener(application);

        mContentStartTimeStamp = SystemClock.elapsedRealtime();
        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);
        mDownloaderClientSite = new DownloaderClientSite(ctx);
        mLogClientSite = new LogClientSite(ctx);
        mSettingsClientSite = new SettingsClientSite(ctx);

        mMessengerClientListInProcess.put(pair_id, this);
    }

    /**
     * No lifecycle callbacks are registered here, so mClientActivityState changes only through
     * manualNotifyActivityStateChange and the start time stays -1.
     */
    protected MessengerClient(Context ctx, String content_id, String pair_id) {
        mContext = ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;

        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);
        mDownloaderClientSite = new DownloaderClientSite(ctx);
        mLogClientSite = new LogClientSite(ctx);
        mMessengerClientListInProcess.put(pair_id, this);
    }

    /**
     * The binder is always remembered, but while the recorded activity is stopped (state 5) the
     * connection is deferred to the onActivityStarted callback, which reuses the stored binder.
     */
    public void RegisterService(IBinder service) {
        mLastRegisterServiceBinder = service;

        // 5 is the stopped state
        if (mClientActivityState != 5)
            RegisterServiceInternal(mLastRegisterServiceBinder);
    }

    /**
     * Malformed JSON or a missing "uuid" key throws inside the try, leaving mUuid unchanged; for
     * example {"uuid":"abc"} makes GetUuid return "abc".
     */
    public void SetDeviceInfo(String device_info_str) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(device_info_str);
            mUuid = jsonObject.getString("uuid");
        } catch (Exception e) {
            // no need handle exception
        }
    }

    public String GetUuid() {
        return mUuid;
    }

    /**
     * Clearing the binder after disconnecting stops a later onActivityStarted from reconnecting.
     */
    public void UnregisterService() {
        UnregisterServiceInternal();
        mLastRegisterServiceBinder = null;
    }

    public void setMainServiceBridge(Object main_service_bridge) {
        mMainServiceBridgeProxy = new MainServiceBridgeProxy(main_service_bridge);
    }

    public MainServiceBridgeProxy getMainServiceBridge() {
        return mMainServiceBridgeProxy;
    }

    /**
     * Registering the same instance twice only logs. A different receiver for an occupied id first
     * detaches the old one with SetMessengerClient(null) and removes it, then the new one is
     * attached via setMessengerClientImpl and stored; passing null just removes. Example: A then B
     * under 61 leaves B stored and A detached.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);

        if (old_one != null && old_one == message_receiver) {// has already added
            Log.i(TAG, "RegisterMessageReceiver(): already registered");
        } else {
            if (old_one != null) {
                old_one.SetMessengerClient(null);
                mMessageReceivers.remove(class_id);
            }

            if (message_receiver != null) {
                setMessengerClientImpl(message_receiver);
                mMessageReceivers.put(class_id, message_receiver);
            }
        }
    }

    public boolean IsConnected() {
        return mService != null;
    }

    public ActivityLifeStatusClientSite getActivityLifeStatusClientSite() {
        return mActivityLifeStatusClientSite;
    }

    /**
     * Async internal command with no JSON suffix; if not connected it is dropped, and the false
     * result is ignored.
     */
    public void SetQuickShutDownFlag() {
        Bundle ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_setQuickShutdownFlag);
        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    public DownloaderClientSite getDownloaderClient() {
        return mDownloaderClientSite;
    }

    // for log
    public LogClientSite getLogClientSite() {
        return mLogClientSite;
    }

    // for activity setting
    public SettingsClientSite getActivitySettingClient() {
        return mSettingsClientSite;
    }

    /**
     * The "internalMsg" flag makes OnAsyncIpcMessage route the bundle to handleInternalMessage
     * instead of any class receiver.
     */
    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);

        return ipc_obj;
    }

    // can be used by subclass
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putInt("class", target_class_id);
        if (cmd_id != CMD_ID_invalid)
            ipc_obj.putInt("cmd", cmd_id);

        if (params != null)
            ipc_obj.putBundle("params", params);

        return ipc_obj;
    }

    public String getIpcPairId() {
        return mIpcPairId;
    }

    /**
     * Filled by both constructors, keyed by pair id, so a new client with an existing pair id
     * replaces the earlier entry.
     */
    static HashMap<String, MessengerClient> mMessengerClientListInProcess = 
            new HashMap<String, MessengerClient>();

    /**
     * Compares contexts by reference, not equals, and returns the first match in HashMap iteration
     * order, or null when none matches or the map is empty.
     */
    public static MessengerClient getMessengerClientHasSameContext(Context ctx) {
        MessengerClient res = null;

        Object[] keys_list = mMessengerClientListInProcess.keySet().toArray();
        Log.i(TAG,
                "getMessengerClientHasSameContext(): check context=" + ctx + " keys_list.length="
                        + keys_list.length);
        MessengerClient tmp_client = null;

        for (int i = 0; i < keys_list.length; i++) {
            tmp_client = mMessengerClientListInProcess.get(keys_list[i]);
            if (tmp_client != null && tmp_client.mContext == ctx) {
                res = tmp_client;
                break;
            }
        }

        return res;
    }

    /**
     * Wraps ipc_obj as "cargo" next to the pair id under "id", in a Message with what 0 and the
     * track id as arg1. Returns false if not connected or send throws RemoteException; true means
     * only that the Messenger accepted the Message, not that the server handled it.
     */
    public boolean SendIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        boolean send_result = false;

        if (mServerMessenger != null) {
	    Message send_msg = new Message();
            send_msg.what = 0;
            send_msg.arg1 = async_msg_track_id;

            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ipc_obj);
            send_msg.setData(data_obj);

            try {
                mServerMessenger.send(send_msg);
                send_result = true;
            } catch (RemoteException e) {
		Log.e(TAG, "SendIpcMessage(): Server is not connected");
	    }
        }

        return send_result;
    }

    /**
     * Blocking binder call on the caller's thread; returns null when not connected or on
     * RemoteException, otherwise whatever SetMessage returns.
     */
    public Bundle SyncIpcMessage(Bundle ipc_obj) {
        Bundle ret_value = null;

        if (mService != null) {
	    try {
                ret_value = mService.SetMessage(mIpcPairId, ipc_obj);
            } catch (RemoteException e) {
		Log.e(TAG, "SyncIpcMessage(): Server is not connected");
	    }
	}

	return ret_value;
    }

    /**
     * IncomingHandler calls this for what == 1 Messages; the base version ignores the reply, and a
     * subclass can override it to match replies by track id.
     */
    public void OnIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
    }

    /**
     * Falls back to "TV-UNKNOWN" when not connected or when the remote call throws.
     */
    public String GetDeviceName() {
        String ret_value = "TV-UNKNOWN";

        if (mService == null)
            return ret_value;
        try {
            ret_value = mService.GetDeviceName();
        } catch (RemoteException e) {
            Log.e(TAG, "GetDeviceName(): Server is not connected");
        }

        return ret_value;
    }
    
    /**
     * getInt yields 0 when "class" is missing. The internal flag is checked first, so class
     * receivers never see internal commands, and a non-internal bundle whose class id has no
     * receiver is dropped without a log.
     */
    public void OnAsyncIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        int class_id = ipc_obj.getInt("class");

        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        if (is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        } else {
            if (mMessageReceivers.get(class_id) != null) {
                mMessageReceivers.get(class_id).OnAsyncIpcMessage(ipc_obj);
            }
        }
    }

    /**
     * The base version only logs and attaches nothing, so receivers learn their client only
     * through a subclass override.
     */
    protected void setMessengerClientImpl(AsyncIpcMessageReceiver message_receiver) {
        Log.e(TAG, "SetMessengerClientImpl(): need to override");
    }

    /**
     * Same envelope as SendIpcMessage but with what 1; a null ret_obj or a missing server
     * Messenger means nothing is sent, and a send failure is only logged.
     */
    protected void sendReturnValue(int async_msg_track_id, Bundle ret_obj) {
        if (ret_obj != null && mServerMessenger != null) {
            Message reply_msg = new Message();
            reply_msg.what = 1;
            reply_msg.arg1 = async_msg_track_id;

            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ret_obj);
            reply_msg.setData(data_obj);

            try {
                mServerMessenger.send(reply_msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Server is not connected");
            }
        }
    }

    /**
     * Dispatches on Message.what: 0 is a request handled by OnAsyncIpcMessage, 1 is a reply
     * handled by OnIpcMessageReply, and any other value is ignored.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) { // incoming message
                Bundle data_obj = msg.peekData();
                OnAsyncIpcMessage(msg.arg1, data_obj);
            } else if (msg.what == 1) { // reply message
                Bundle data_obj = msg.peekData();
                OnIpcMessageReply(msg.arg1, data_obj);
            }
        }
    }

    /**
     * Exact string matching, so a command with any suffix falls through to the error log. A ping
     * gets no answer; getActState and getStartTimeLogStatus each trigger one async report;
     * notifyStartTimeBeLogged flips the flag that later status reports carry.
     */
    private void handleInternalMessage(String internal_msg) {
        if (internal_msg.equals(INTERNAL_MSG_S_ping)) {
            Log.i(TAG, "handleInternalMessage got ping message");
            return;
        } else if (internal_msg.equals(INTERNAL_MSG_S_getActivityState)) {
            reportActivityStateToServer();
        } else if (internal_msg.equals(INTERNAL_MSG_S_getStartTimeLogStatus)) {
            reportStartTimeLogStateToServer();
        } else if (internal_msg.equals(INTERNAL_MSG_S_notifyStartTimeBeLogged)) {
            mIsContentStartTimeLogged = true;
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }

    /**
     * Receivers are given this client on registration and get SetMessengerClient(null) when
     * replaced or unregistered.
     */
    public static interface AsyncIpcMessageReceiver {
        public void OnAsyncIpcMessage(Bundle ipc_obj);

        public void SetMessengerClient(MessengerClient messenger_client);
    }

    /**
     * The callbacks fire for every activity of the application, but onActivityStateChange ignores
     * all except the one passed to recordClientActivity.
     */
    private void registerActivityLifecycleListener(Application application) {
        Log.d(TAG, "initialize");

        // activity states: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused activity=" + activity);
                onActivityStateChange(activity, 4);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted activity=" + activity);
                onActivityStateChange(activity, 2);
                // Reconnects only if RegisterService supplied a binder and UnregisterService has
                // not cleared it since.
                if (mClientActivity == activity && mLastRegisterServiceBinder != null) {
                    Log.i(TAG, "onActivityStateChange: RegisterServiceInternal");
                    RegisterServiceInternal(mLastRegisterServiceBinder);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped activity=" + activity);
                onActivityStateChange(activity, 5);
                // The stopped state is reported before disconnecting, while the server Messenger
                // is still set, so the report can still go out.
                if (mClientActivity == activity) {
                    Log.i(TAG, "onActivityStateChange: UnregisterServiceInternal");
                    UnregisterServiceInternal();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed activity=" + activity);
                onActivityStateChange(activity, 3);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed activity=" + activity);
                onActivityStateChange(activity, 6);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated activity=" + activity);
                onActivityStateChange(activity, 1);
            }
        });

    }

    /**
     * Until an activity is recorded, lifecycle callbacks change nothing and
     * manualNotifyActivityStateChange is always accepted.
     */
    public void recordClientActivity(Activity activity) {
        mClientActivity = activity;
    }

    /**
     * Accepted only with no recorded activity or while the state is still 1 (created), and a
     * report goes out only when the state really changes. Example: state 1 and new_state 3 send
     * reportActState with newState 3 and oldState 1; afterwards, if an activity is recorded,
     * further calls are refused.
     */
    public void manualNotifyActivityStateChange(int new_state) {
        final String FUNC_TAG = "manualNotifyActivityStateChange():";

        if (mClientActivity == null || mClientActivityState == 1) {
            int old_state = mClientActivityState;
            mClientActivityState = new_state;

            if (old_state != mClientActivityState) {
                Log.i(TAG, FUNC_TAG + "state changed old=" + old_state + " new=" + new_state);
                Bundle ipc_obj = null;
                try {
                    JSONObject activity_state_json = new JSONObject();
                    activity_state_json.put("newState", new_state);
                    activity_state_json.put("oldState", old_state);

                    ipc_obj = MessengerClient
                            .BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState
                                    + activity_state_json.toString());
                } catch (JSONException e) {
                    Log.e(TAG, FUNC_TAG + " JSON error");
                    return;
                }

                SendIpcMessage(TRACK_ID_no_check, ipc_obj);
            }
        } else {
            Log.e(TAG, FUNC_TAG + "client activity is set, and activity state"
                    + " is already ready automatic");
        }
    }

    /**
     * Unlike the manual path, a report is sent even when the state is unchanged; only the log line
     * depends on a change.
     */
    private void onActivityStateChange(Activity activity, int new_state) {

        Log.i(TAG, "mClientActivity = " + mClientActivity + " activity = " + activity);

        if (mClientActivity == null || mClientActivity != activity) { // not the recorded client activity
            Log.i(TAG, "onActivityStateChange: direct return, don't change state");
            return;
        }

        int old_state = mClientActivityState;
        mClientActivityState = new_state;

        if (old_state != mClientActivityState) {
            Log.e(TAG, "onActivityStateChange(): state changed old=" + old_state + " new="
                    + new_state);
        }

        Bundle ipc_obj = null;
        try {
            JSONObject activity_state_json = new JSONObject();
            activity_state_json.put("newState", new_state);
            activity_state_json.put("oldState", old_state);

            ipc_obj = MessengerClient
                    .BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState
                            + activity_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "onActivityStateChange(): JSON error");
            return;
        }

        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    /**
     * The JSON is appended right after the command name with no separator, for example
     * getActStateResult followed by {"curState":3}.
     */
    private void reportActivityStateToServer() {
        Bundle ipc_obj = null;
        try {
            JSONObject activity_state_json = new JSONObject();
            activity_state_json.put("curState", mClientActivityState);

            ipc_obj = MessengerClient.BuildIpcInternalBundle(INTERNAL_MSG_C_getActivityStateResult
                    + activity_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportActivityStateToServer(): JSON error");
            return;
        }

        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    /**
     * Sends the raw elapsedRealtime stamp, or -1, together with whether the server has already
     * said it was logged.
     */
    private void reportStartTimeLogStateToServer() {
        Bundle ipc_obj = null;
        try {
            JSONObject start_time_state_json = new JSONObject();
            start_time_state_json.put("startTime", mContentStartTimeStamp);
            start_time_state_json.put("isLogged", mIsContentStartTimeLogged);

            ipc_obj = MessengerClient.BuildIpcInternalBundle(INTERNAL_MSG_C_reportStartTimeLogStatus
                    + start_time_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportStartTimeLogStateToServer(): JSON error");
            return;
        }

        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    // receiver class ids: 61 activity life status, 81 downloader, 91 settings, 101 log
    private void registerInternalMessageReceiver() {
        // Runs after each successful connect; re-registering the same site instances only logs, so
        // repeated connects do not detach them.
        Log.i(TAG, "registerInternalMessageReceiver(): in");
        RegisterMessageReceiver(61, mActivityLifeStatusClientSite);
        RegisterMessageReceiver(81, mDownloaderClientSite);
        RegisterMessageReceiver(91, mSettingsClientSite);
        RegisterMessageReceiver(101, mLogClientSite);
    }

    private void unregisterInternalMessageReceiver() {
        // Passing null detaches each site through SetMessengerClient(null) and empties its slot.
        Log.i(TAG, "unregisterInternalMessageReceiver(): in");
        RegisterMessageReceiver(61, null);
        RegisterMessageReceiver(81, null);
        RegisterMessageReceiver(91, null);
        RegisterMessageReceiver(101, null);
    }


    /**
     * Looks up the main content id in the app meta-data "QCodeContentId", falling back to
     * mContentId. GetMessenger, EnableServer and RegisterClient then run in that order; a
     * RemoteException in any of them returns before the fields are set, so the client stays as it
     * was. A call while already connected replaces the fields without calling DisableServer first.
     */
    public void RegisterServiceInternal(IBinder service) {
        final ICastLinkerService castlinker_service = ICastLinkerService.Stub.asInterface(service);
        IBinder messenger_binder = null;
        String main_content_id = mContentId;
        try {
            main_content_id = SeldaNixPackageInfo.getSelfApplicationMetaData(mContext,
                    "QCodeContentId",
                    mContentId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "RegisterServiceInternal(): get main content id failed");
        }

        try {
            messenger_binder = castlinker_service.GetMessenger();
            String logic_apk_vername = CurrentAppVersion.getVerName(this.mContext);
            castlinker_service.EnableServer(mContentId, main_content_id, logic_apk_vername,
                    mIpcPairId);
            castlinker_service.RegisterClient(mIpcPairId, mSelfMessenger.getBinder());
        } catch (RemoteException e) {
            Log.i(TAG, "RegisterService(): lost connect");
            return;
        }

        // Assigned only after all three remote calls succeeded, so IsConnected turns true only for
        // a fully registered client.
        mServerMessenger = new Messenger(messenger_binder);
        mService = castlinker_service;
        registerInternalMessageReceiver();
    }

    /**
     * Callable when not connected: DisableServer is skipped, and a RemoteException is only logged,
     * so local state is always cleared. Dropping the bridge proxy means setMainServiceBridge must
     * be called again after reconnecting.
     */
    public void UnregisterServiceInternal() {
        try {
            if (mService != null) {
                mService.DisableServer(mIpcPairId);
            }
        } catch (RemoteException e) {
            Log.i(TAG, "UnregisterServiceInternal(): RemoteException");
        }

        mServerMessenger = null;
        mService = null;
        mMainServiceBridgeProxy = null;
        unregisterInternalMessageReceiver();
    }
}
