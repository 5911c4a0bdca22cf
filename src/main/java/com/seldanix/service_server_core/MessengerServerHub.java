/*
 * Keeps, per pair id, the MessageListener that handles incoming IPC and the client Messenger that
 * outgoing IPC goes to, and routes calls between them. The binder-side entry points look up the
 * listener and hand it the bundle; SendIpcMessage looks up the client and posts a Message carrying
 * the track id. A listener learns of its client through onClientConnected when RegisterClient
 * arrives for the same pair id. The hub also creates the download manager and app helper at
 * construction and holds the one crash listener that every port shares.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes IPC between the binder/messenger side and the MessengerServer registered for each pair id.
 */
public class MessengerServerHub {

    private static final String TAG = MessengerServerHub.class.getSimpleName();

    public interface MessageListener {
        Bundle onIpcMessage(Bundle ipc_obj);
        void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj);
        void onClientConnected();
    }

    private Context mContext;
    private BackgroundDownloadManager mBackgroundDownloadManager;
    private RecommAppHelper mRecommAppHelper;
    private ActivityLifeStatusReceiverPin mClientCrashedListener = null;

    // guarded by this: binder threads, the main thread and monitor threads all come in
    private Map<String, MessageListener> mListeners = new HashMap<String, MessageListener>();
    /**
     * Registration order; a pair id registered again keeps its first index, and an unknown id
     * gives -1 from indexOf.
     */
    private List<String> mListenerOrder = new ArrayList<String>();
    private Map<String, Messenger> mClients = new HashMap<String, Messenger>();

    public MessengerServerHub(Context ctx) {
        mContext = ctx;
        mBackgroundDownloadManager = new BackgroundDownloadManager(ctx);
        mRecommAppHelper = new RecommAppHelper(ctx);
    }

    public BackgroundDownloadManager GetBackgroundDownloadManager() {
        return mBackgroundDownloadManager;
    }

    public RecommAppHelper getRecommAppHelper() {
        return mRecommAppHelper;
    }

    public synchronized void RegisterListener(String pair_id, MessageListener listener) {
        Log.i(TAG, "RegisterListener(): pair_id=" + pair_id);
        // A second listener for the same pair id replaces the first.
        mListeners.put(pair_id, listener);
        if (!mListenerOrder.contains(pair_id)) {
            mListenerOrder.add(pair_id);
        }
    }

    public synchronized int GetRegisterListenerIndex(String pair_id) {
        return mListenerOrder.indexOf(pair_id);
    }

    public void RegisterClient(String pair_id, Messenger client_messenger) {
        MessageListener listener;
        // Only the map access is locked, so onClientConnected runs without the hub's lock and may
        // call back into the hub.
        synchronized (this) {
            mClients.put(pair_id, client_messenger);
            listener = mListeners.get(pair_id);
        }
        // The client stays stored even here, so SendIpcMessage can already reach it.
        if (listener == null) {
            Log.e(TAG, "RegisterClient(): no listener for pair_id=" + pair_id);
            return;
        }
        listener.onClientConnected();
    }

    public boolean SendIpcMessage(String pair_id, int track_id, Bundle ipc_obj) {
        Messenger client_messenger;
        synchronized (this) {
            client_messenger = mClients.get(pair_id);
        }
        if (client_messenger == null) {
            return false;
        }

        Message send_msg = Message.obtain();
        // The track id travels in arg1 and the bundle as the message data; what is always 0.
        send_msg.what = 0;
        send_msg.arg1 = track_id;
        send_msg.setData(ipc_obj);
        try {
            client_messenger.send(send_msg);
        } catch (RemoteException e) {
            Log.e(TAG, "SendIpcMessage(): client lost, pair_id=" + pair_id);
            return false;
        }
        return true;
    }

    public void OnAsyncIpcMessage(String pair_id, int track_id, Bundle cargo) {
        MessageListener listener = getListener(pair_id);
        if (listener == null) {
            Log.e(TAG, "OnAsyncIpcMessage(): no listener for pair_id=" + pair_id + " track_id=" + track_id);
            return;
        }
        // Unlike the sync path, the bundle onIpcMessage returns is dropped.
        listener.onIpcMessage(cargo);
    }

    public Bundle OnSyncIpcMessage(String pair_id, Bundle ipc_obj) {
        MessageListener listener = getListener(pair_id);
        if (listener == null) {
            Log.e(TAG, "OnSyncIpcMessage(): no listener for pair_id=" + pair_id);
            // Callers of the sync path get null when no listener is registered for the pair id.
            return null;
        }
        return listener.onIpcMessage(ipc_obj);
    }

    public void OnIpcMessageReply(String pair_id, int track_id, Bundle cargo) {
        MessageListener listener = getListener(pair_id);
        if (listener == null) {
            Log.e(TAG, "OnIpcMessageReply(): no listener for pair_id=" + pair_id);
            return;
        }
        listener.onIpcMessageReply(track_id, cargo);
    }

    public void SetClientCrashedListener(ActivityLifeStatusReceiverPin listener) {
        mClientCrashedListener = listener;
    }

    // the pin every MessengerServerPort registers at class 62
    public ActivityLifeStatusReceiverPin getActivityLifeStatusReceiverPin() {
        return mClientCrashedListener;
    }

    public void OnClientCrashed(String pair_id) {
        Log.i(TAG, "OnClientCrashed(): pair_id=" + pair_id);
        // Crash notices are dropped while no listener has been set.
        if (mClientCrashedListener != null) {
            mClientCrashedListener.OnClientCrashed(pair_id);
        }
    }

    public synchronized void onTearDown() {
        // Only the routing tables are cleared; the download manager, app helper and crash listener
        // stay.
        mClients.clear();
        mListeners.clear();
        mListenerOrder.clear();
    }

    private synchronized MessageListener getListener(String pair_id) {
        return mListeners.get(pair_id);
    }
}
