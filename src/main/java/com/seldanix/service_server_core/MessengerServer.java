/*
 * Tracks one client activity linked over IPC and logs its start, end and crash events. The hub
 * delivers bundles to onIpcMessage. Internal ones pass through handleInternalMessage into
 * checkActivityStatusChange, and all others go to the receiver registered for their "class" id.
 * After onClientConnected, a monitor thread pings the client every second, and a failed send is
 * treated as status 7. State changes run on the main thread, notify receivers and keep start and
 * living-time records in SharedPreferences, so reportAllNoEndedLog can later report sessions that
 * never logged an end.
 */
package com.seldanix.service_server_core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the hub under the IPC pair id as soon as it is constructed, so the hub
 * routes replies and messages for that pair here.
 */
public class MessengerServer implements MessengerServerHub.MessageListener{

    private static final String TAG = "MessengerServer";
    public static final int CMD_ID_invalid = -1;

    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;


    /**
     * Receivers are kept per class id. OnControlMessage's result becomes the reply of
     * onIpcMessage, and SetMessengerServer(null) is called on a receiver when it is replaced.
     */
    public static interface AsyncIpcMessageReceiver {
        void OnLinkedActivityStatusChange(int old_status, int current_status);
        void SetMessengerServer(MessengerServer messenger_server);
        Bundle OnControlMessage(Bundle ipc_obj);
    }

    private Context mContext;
    private MessengerServerHub mMessengerServerHub;
    private String mIpcPairId;
    private String mApkVersionName = "0.0.0.0";

    /**
     * Incremented before each send, so the first message carries track id 1.
     */
    private int mTrackId = 0;
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers;
    private DownloaderServerSite mDownloaderServerSite;
    private SettingsServerSite mSettingsServerSite;
    private LogServerSite mLogServerSite;
    private Handler mMainThreadHandler;

    /**
     * Generation counter for the monitor thread. Each start or stop increments it, and a thread
     * keeps looping only while its captured copy still matches, so any increment ends older
     * threads within about one sleep.
     */
    private volatile int mActivityMonitorToken;
    private String mContentId;
    private String mMainContentId;

    private static int CONST_NO_LOG_VERSION = 4903;
    private static int CONST_NO_LOG_LIVETV_VERSION = 9999;

    private static String PREFS_FILE = "seldanix_service_sdk_start_log";
    /**
     * The tags below plus the APK version name form the keys of this file; the start key holds the
     * start time and the living-time key the last elapsed milliseconds at pause.
     */
    private SharedPreferences mSaveLogPrefs;
    private String mLogStartTag;
    private String mLogLastPausedTag;

    public boolean mIsClientActivityCrashed;
    public boolean mUnderQuickShutdown;

    /**
     * Raw status as last reported; 6 falls in the destroyed group, which matches the initial rough
     * state.
     */
    public int mClientActivityState;
    public int mClientActivityRoughState;

    private long mContentStartTimeStamp;
    /**
     * History of raw statuses as letters plus source marks, used in crash debug logs and wrapped
     * with a reset count on every destroy.
     */
    private String mCrashPrevStates;

    private int mContentResetTimes;

    private long mDurationWhenCrash;
    /**
     * Counts crashes seen while no start record exists; from the third such crash on, crash
     * reports are suppressed until a start record is stored.
     */
    private long mShortRepeatCrashTime;

    public MessengerServer(Context ctx, MessengerServerHub ms_hub, String content_id, String main_content_id, String ipc_pair_id) {
        mMessageReceivers = new SparseArray<>();
        mDownloaderServerSite = null;
        mSettingsServerSite = null;
        mLogServerSite = null;
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mActivityMonitorToken = 0;

        mIsClientActivityCrashed = false;
        mUnderQuickShutdown = false;
        mClientActivityState = 6;
        mClientActivityRoughState = ACTIVITY_destroyed;
        mContentStartTimeStamp = -1;
        mCrashPrevStates = "";

        mContentResetTimes = 0;
        mDurationWhenCrash = 0;
        mShortRepeatCrashTime = 0;

        Log.i(TAG, "MessengerServer(): content_id=" + content_id + " ipc_pair_id=" + ipc_pair_id);

        mContext = ctx;
        mMessengerServerHub = ms_hub;
        mIpcPairId = ipc_pair_id;

        mContentId = content_id;
        mMainContentId = main_content_id;

        mMessengerServerHub.RegisterListener(mIpcPairId, this);


        mSaveLogPrefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (mSaveLogPrefs == null) {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                    "{\"ERROR\":\"SaveLogPerfs is null\"}", true);
            Log.e(TAG, "MessengerServer(): load prefs file failed");
        }
        // Both tags end with "||", so appending the version gives e.g. "Start||m1||c1||1.2", which
        // reportAllNoEndedLog later splits back into four parts.
        mLogStartTag = "Start" + "||" + mMainContentId + "||" + mContentId + "||";
        mLogLastPausedTag = "LastAlived" + "||" + mMainContentId + "||" + mContentId + "||";

        mDownloaderServerSite = new DownloaderServerSite(ctx, content_id, ms_hub.GetBackgroundDownloadManager());
        mSettingsServerSite = new SettingsServerSite(ctx);
        mLogServerSite = new LogServerSite(ctx);
        // Each site answers bundles whose "class" int equals the id it is registered under.
        RegisterMessageReceiver(82, mDownloaderServerSite);
        RegisterMessageReceiver(92, mSettingsServerSite);
        RegisterMessageReceiver(102, mLogServerSite);
    }

    /**
     * Only ends the ping loop; rough state, receivers and end logging are left unchanged.
     */
    public void onClientManualDisable() {
        Log.i(TAG, "onClientManualDisable(): enter");

        stopActivityMonitor();
    }


    public void setApkVersionName(String apk_ver_name) {
        mApkVersionName = apk_ver_name;
    }

    /**
     * Reports as an unexpected end every session that has both a start key and a matching
     * living-time key, using the stored milliseconds as its duration. It then clears the whole
     * file, including start keys that have no living-time key.
     */
    public static void reportAllNoEndedLog(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            Map<String, ?> records = prefs.getAll();

            Set<String> records_key_set = records.keySet();
            Iterator<String> records_key_set_iter = records_key_set.iterator();

            while (records_key_set_iter.hasNext()) {
                String records_name = records_key_set_iter.next();

                // indexOf == 0 acts as a prefix test.
                if (records_name.indexOf("Start" + "||") == 0) {
                    // Swaps the prefix, e.g. "Start||m1||c1||1.2" becomes
                    // "LastAlived||m1||c1||1.2"; this key exists only if the session was paused at
                    // least once.
                    String content_last_alive_token = "LastAlived" + "||" + records_name.substring("Start||".length());

                    if (records.containsKey(content_last_alive_token)) {
                        String[] log_name_parts = content_last_alive_token.split("\\|\\|");

                        // Exactly four parts are needed: tag, main content, content, version. An
                        // id that itself contains "||" fails this check.
                        if (log_name_parts.length == 4) {
                            String debug_info_string;
                            try {
                                JSONObject debug_info = new JSONObject();
                                debug_info.put("Action", UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
                                debug_info.put("unexpectedEnd", true);
                                debug_info.put("MainContent", log_name_parts[1]);
                                debug_info.put("Content", log_name_parts[2]);
                                debug_info.put("Ver", log_name_parts[3]);
                                debug_info.put("PID", android.os.Process.myPid());
                                debug_info_string = debug_info.toString();
                            }catch (JSONException e){
                                Log.e(TAG, "packDebugInfo(): JSON error");
                                debug_info_string = "{}";
                            }

                            Log.i(TAG, "reportAllNoEndedLog(): report mainContent=" + log_name_parts[1] + " time_elapsed(ms)=" + prefs.getLong(content_last_alive_token, 0));
                            // Duration is sent in whole seconds, e.g. a stored 125400 ms becomes
                            // 125.
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, prefs.getLong(content_last_alive_token, 0) / 1000,
                                    log_name_parts[3], log_name_parts[2], log_name_parts[1], true);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                                    debug_info_string, true);
                        } else {
                            Log.e(TAG, "reportAllNoEndedLog(): parts mismatch");
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                                    "{\"ERROR\":\"reportAllNoEndedLog(): parts mismatch\"}",true);
                        }
                    }
                }
            }

            // Clearing after the loop means each record is reported at most once.
            prefs.edit().clear().commit();

        } else {
            Log.e(TAG, "reportAllNoEndedLog(): perfs is null, and failed to created");
        }
    }

    @Override
    public Bundle onIpcMessage(Bundle ipc_obj) {
        Bundle  result = null;

        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);

        if (is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);

        } else {
            // A bundle without "class" reads as 0 and is routed only if a receiver is registered
            // under 0.
            int     class_id = ipc_obj.getInt("class");


            if (mMessageReceivers.get(class_id) != null) {
                result = mMessageReceivers.get(class_id).OnControlMessage(ipc_obj);
            }
        }

        return result;
    }

    @Override
    public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        Log.i(TAG, " Get track_id=" + async_msg_track_id + " msg=" +  ConstGlobal.SimpleUnpackString(ipc_reply_obj));
    }

    /**
     * The state query is answered later by a "getActStateResult" internal message. Monitoring
     * starts right away, without waiting for that reply.
     */
    @Override
    public void onClientConnected() {
        Bundle query_msg = BuildIpcInternalBundle("getActState");
        SendIpcMessage(query_msg);

        startActivityMonitor();
    }

    /**
     * Replacing a receiver detaches the old one first, and passing null simply unregisters the id.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);

        if (old_one != null) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(class_id);
        }

        if (message_receiver != null) {
            setMessengerServerImpl(message_receiver);
            mMessageReceivers.put(class_id, message_receiver);
        }
    }

    /**
     * Returns the hub's send result; false is what the monitor thread treats as an unreachable
     * client.
     */
    public boolean SendIpcMessage(Bundle ipc_obj) {
        mTrackId++;

        return mMessengerServerHub.SendIpcMessage(mIpcPairId, mTrackId, ipc_obj);
    }

    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);

        return ipc_obj;
    }

    /**
     * "cmd" is left out when cmd_id is CMD_ID_invalid (-1), and "params" is left out when null.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();

        ipc_obj.putInt("class", target_class_id);

        if (cmd_id != CMD_ID_invalid) {
            ipc_obj.putInt("cmd", cmd_id);
        }
        if (params != null) {
            ipc_obj.putBundle("params", params);
        }

        return ipc_obj;
    }

    public String getIpcPairId() { return mIpcPairId; }

    /**
     * Called before a receiver is stored. This version only logs and never calls
     * SetMessengerServer, so receivers get this server only through an override.
     */
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }

    /**
     * Synchronized with stopActivityMonitor so increments do not interleave; the new token is
     * captured so the thread started here ends on the next start or stop.
     */
    private synchronized void startActivityMonitor() {
        mActivityMonitorToken++;

        final int current_token_n = mActivityMonitorToken;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

                int sleep_cnt = 0;

                while (current_token_n == mActivityMonitorToken) {
                    Bundle ping_msg = BuildIpcInternalBundle("ping");

                    sleep_cnt = (sleep_cnt + 1) % 20;

                    // A failed ping stops monitoring; the token bump ends this loop after the
                    // current sleep.
                    if (!SendIpcMessage(ping_msg)) {
                        stopActivityMonitor();

                        // Captured after the stop, so the delayed report runs only if no start or
                        // stop happened in the next 500 ms.
                        final int current_token = mActivityMonitorToken;

                        // the client is unreachable: report it as destroyed unless monitoring restarted meanwhile
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (current_token == mActivityMonitorToken) {
                                    checkActivityStatusChange(7, "+");
                                }
                            }
                        }, 500);
                    }

                    // Pings are one second apart, so a stop takes effect within about a second.
                    SystemClock.sleep(1000);
                }
            }
        }
        )).start();
    }

    private synchronized void stopActivityMonitor() {
        mActivityMonitorToken++;
    }

    /**
     * All work is posted to the main thread, so status changes are applied one at a time in
     * posting order.
     */
    private void checkActivityStatusChange(final int current_status, final String mark ) {
        mMainThreadHandler.post (new Runnable() {
            @Override
            public void run() {
                int new_rough_state = ACTIVITY_destroyed;

                // Statuses 1 to 3 map to active, 4 to paused, and 5, 6, 7 and unknown values to
                // destroyed. Each appends a letter, e.g. 3 then 4 from client reports gives
                // "R#P#".
                switch (current_status) {
                    case 1:
                        mCrashPrevStates += "C";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case 2:
                        mCrashPrevStates += "S";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case 3:
                        mCrashPrevStates += "R";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case 4:
                        mCrashPrevStates += "P";
                        new_rough_state = ACTIVITY_paused;
                        break;
                    case 5:
                        mCrashPrevStates += "E";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                    case 6:
                        mCrashPrevStates += "D";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                    case 7:
                        mCrashPrevStates += "D2";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                    default:
                        mCrashPrevStates += "D-";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                }
                // The mark shows the source: "*" is the query reply, "#" a client report and "+" a
                // failed ping.
                if (mark != null) {
                    mCrashPrevStates += mark;
                }

                // A crash is only status 7 (failed ping) arriving while the previous raw status
                // was below 4, i.e. active. A 7 after a pause, or statuses 5 and 6, leave the flag
                // as it is, and any non-destroyed status clears it.
                if (new_rough_state != ACTIVITY_destroyed) {
                    mIsClientActivityCrashed = false;
                } else if ((mClientActivityState < 4) && (current_status == 7)) {
                    mIsClientActivityCrashed = true;
                    // mContentStartTimeStamp stays -1 until a start time is reported, so the
                    // duration is then uptime plus one.
                    mDurationWhenCrash = SystemClock.elapsedRealtime()- mContentStartTimeStamp;

                    if (!isStartTimeLogExisted()) {
                        mShortRepeatCrashTime++;
                    }
                }

                mClientActivityState = current_status;

                // Receivers and the start/end log react only when the rough state changes;
                // repeated statuses in the same group only extend the history.
                if (mClientActivityRoughState != new_rough_state) {
                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_state;

                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId + " change to " + mClientActivityRoughState);
                    for (int i = 0; i < mMessageReceivers.size(); i++) {
                        mMessageReceivers.valueAt(i).OnLinkedActivityStatusChange(old_rough_status, mClientActivityRoughState);
                    }

                    logActivityStatus(old_rough_status, mClientActivityRoughState);
                }

                // Returning to an active raw status cancels a pending quick-shutdown mark.
                if (mClientActivityState < 4) {
                    mUnderQuickShutdown = false;
                }

                // Any destroy stops pinging; only onClientConnected starts it again.
                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    stopActivityMonitor();
                }

                // Reported only outside quick shutdown and only if a start record exists or fewer
                // than 3 crashes were counted without one. The first two such crashes are
                // reported, and from the third the counter reaches 3 and reporting stops.
                if ((mClientActivityRoughState == ACTIVITY_destroyed) && (mIsClientActivityCrashed)) {
                    if (!mUnderQuickShutdown) {
                        Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId + " Found crash prev states=" + mCrashPrevStates);

                        if (isStartTimeLogExisted() || (mShortRepeatCrashTime < 3)) {
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH, 0,
                                    mApkVersionName, mContentId, mMainContentId,true);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", mCrashPrevStates,
                                    packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH), true);

                            mMessengerServerHub.OnClientCrashed(mIpcPairId);
                        }
                    } else {
                        // A quick-shutdown mark excuses exactly one crash and is then cleared.
                        mUnderQuickShutdown = false;  // don't calc the normal pause as quick shutdown
                    }
                }

                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    Log.i(TAG, "checkActivityStatusChange(): before destroyed states=" + mCrashPrevStates);

                    // Histories longer than 256 characters collapse to "old". The wrap below then
                    // gives e.g. "1(R#D2+):" after the first destroy.
                    if (mCrashPrevStates.length() > 256) {
                        mCrashPrevStates = "old";
                    }

                    mContentResetTimes++;
                    mCrashPrevStates = mContentResetTimes + "(" + mCrashPrevStates + "):";
                }
            }
        });
    }

    /**
     * Commands are matched by prefix, with the JSON payload directly after it, e.g.
     * reportActState{"newState":4}. Malformed JSON is logged and the message dropped.
     */
    private void handleInternalMessage(String internal_msg) {

        if (internal_msg.indexOf("getActStateResult") == 0) {
            int     current_activity_state;
            try {
                JSONObject  json = new JSONObject(internal_msg.substring("getActStateResult".length()));

                current_activity_state = json.getInt("curState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }

            checkActivityStatusChange(current_activity_state, "*");

        } else if (internal_msg.indexOf("reportActState") == 0) {
            int     current_activity_state;
            try {
                JSONObject  json = new JSONObject(internal_msg.substring("reportActState".length()));

                current_activity_state = json.getInt("newState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }

            checkActivityStatusChange(current_activity_state, "#");

        } else if (internal_msg.indexOf("setQuickShutdown") == 0) {
            // Consumed by the next crash or by a return to an active status in
            // checkActivityStatusChange.
            mUnderQuickShutdown = true;

        } else if (internal_msg.indexOf("reportStartTimeLogStatus") == 0) {
            try {
                JSONObject  json_result = new JSONObject(internal_msg.substring("reportStartTimeLogStatus".length()));
                long start_time = json_result.getLong("startTime");
                boolean is_logged = json_result.getBoolean("isLogged");

                // The start is logged once per content and version key. The client is told it was
                // logged, and the timestamp below is updated even when the key already exists.
                if (!isStartTimeLogExisted()) {
                    Log.i(TAG, "handleInternalMessage(): log START tv_version=" + mApkVersionName + " main_content_id=" + mMainContentId + " content_id=" + mContentId);

                    if (is_logged) {
                        Log.w(TAG, "WARNING: relog the start time");
                    }
                    logContentStart(start_time);

                    // send confirm message to client
                    Bundle report_start_time_logged = BuildIpcInternalBundle("notifyStartTimeBeLogged");
                    SendIpcMessage(report_start_time_logged);
                }

                // Elapsed times subtract this from SystemClock.elapsedRealtime(), so they are
                // meaningful only if the client reports on that clock.
                mContentStartTimeStamp = start_time;

            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportStartTimeLogStatus JSON error");
                return;
            }

        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }

    /**
     * Entering active asks the client for its start time, with the reply handled under
     * reportStartTimeLogStatus. Entering paused saves the living time, and entering destroyed logs
     * the end.
     */
    private void logActivityStatus(int old_rough_state, int new_rough_state) {
        long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
        if (new_rough_state == ACTIVITY_active) {
            SendIpcMessage(BuildIpcInternalBundle("getStartTimeLogStatus"));
        } else if (new_rough_state == ACTIVITY_paused) {
            updateContentLivingTime(time_elapsed);
        } else if (new_rough_state == ACTIVITY_destroyed) {
            logContentEnd(time_elapsed);
        }
    }

    /**
     * "crashDur" is added only for the crash action. On a JSON error, a fixed error object is
     * returned instead.
     */
    private String packDebugInfo(int action) {

        String  debug_info_string;
        try {
            JSONObject debug_info = new JSONObject();
            debug_info.put("Action", action);
            debug_info.put("MainContent", mMainContentId);
            debug_info.put("Content", mContentId);
            debug_info.put("Ver", mApkVersionName);
            debug_info.put("PID", android.os.Process.myPid());
            debug_info.put("stime", mContentStartTimeStamp);

            if (action == UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH) {
                debug_info.put("crashDur", mDurationWhenCrash);
            }

            debug_info_string = debug_info.toString();
        }catch (JSONException e){
            Log.e(TAG, "packDebugInfo(): JSON error");
            debug_info_string = "{\"ERROR\":true}";
        }

        return debug_info_string;
    }

    /**
     * Keyed by the current version name, so changing it via setApkVersionName makes an earlier
     * start record invisible here.
     */
    private boolean isStartTimeLogExisted() {
        return mSaveLogPrefs.contains(mLogStartTag + mApkVersionName);
    }


    /**
     * Delayed start log. Writing the start key here is what marks the session as started for
     * logContentEnd, the crash check and reportAllNoEndedLog.
     */
    private Runnable        mLogContentStartInternal = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "logContentStartInternal(): start-time=" + mActivityStartTime);

            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0,
                    mApkVersionName, mContentId, mMainContentId,true);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                    packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START), true);

            mSaveLogPrefs.edit().putLong(mLogStartTag + mApkVersionName, mActivityStartTime).commit();
        }
    };
    /**
     * Read only when the runnable runs, at least 7 s after logContentStart sets it.
     */
    private long            mActivityStartTime = 0;

    /**
     * A repeat call within 7 s restarts the delay, so only the last start time is logged.
     */
    private void logContentStart(long start_time) {
        mMainThreadHandler.removeCallbacks(mLogContentStartInternal);
        mMainThreadHandler.postDelayed(mLogContentStartInternal, 7000);

        mActivityStartTime = start_time;
    }

    /**
     * Each pause overwrites the value, so reportAllNoEndedLog sees the time of the last pause.
     */
    private void updateContentLivingTime(long time_elapsed) {
        mSaveLogPrefs.edit().putLong(mLogLastPausedTag + mApkVersionName, time_elapsed).commit();
    }
    /**
     * Cancels a pending start log, so a session that ends within 7 s of its start report logs
     * neither start nor end.
     */
    private void logContentEnd(long time_elapsed) {
        mMainThreadHandler.removeCallbacks(mLogContentStartInternal);

        if (!isStartTimeLogExisted()) {
            Log.i(TAG, "logContentEnd(): start-log has not logged");
        } else {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, time_elapsed / 1000,
                    mApkVersionName, mContentId, mMainContentId,true);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0, "EMPTY", "EMPTY",
                    packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END), true);

            // Removing both keys keeps reportAllNoEndedLog from reporting this session again.
            SharedPreferences.Editor prefs_editor = mSaveLogPrefs.edit();
            prefs_editor.remove(mLogStartTag + mApkVersionName);
            prefs_editor.remove(mLogLastPausedTag + mApkVersionName);
            prefs_editor.commit();
        }
    }

}
