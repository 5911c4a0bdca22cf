/*
 * Serves one content, mContentId, over async IPC. OnControlMessage reads "cmd" and "params" and
 * passes download, install, remove and control requests to BackgroundDownloadManager together with
 * the content id. Its reply holds "retval" only for DownloadControl. Progress, finish and error
 * events for downloads started by DownloadFile reach mDownloadListener, are looked up by token
 * through MTDownloader.stat and go back as class-81 IPC messages. They are sent through the
 * MessengerServer given to SetMessengerServer; events that arrive before that call are logged and
 * dropped.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.seldanix.mtdownloader.MTDownloader;

import java.io.File;

/**
 * Async IPC receiver (class 82) for a content's download commands; download events go back to the
 * content's DownloaderClientSite (class 81).
 */
public class DownloaderServerSite implements MessengerServer.AsyncIpcMessageReceiver {

    private static final String TAG = DownloaderServerSite.class.getSimpleName();

    /**
     * Command ids the client puts in "cmd". Each case below reads its own keys from "params", so
     * every known command needs a params bundle.
     */
    public static final int CMD_ID_DownloadFile = 1;
    public static final int CMD_ID_InstallWebApk = 2;
    public static final int CMD_ID_RemoveDownloader = 3;
    public static final int CMD_ID_RemoveDownloaderLocalFile = 4;
    public static final int CMD_ID_DownloadControl = 5;

    /**
     * Class id of the content-side receiver that events are addressed to.
     */
    private static final int CLIENT_CLASS_ID = 81;

    /**
     * Holds only the command ids of the events sent to the client; it is never instantiated.
     */
    private class DownloaderClientSite {
        public static final int CMD_ID_OnFinished = 1;
        public static final int CMD_ID_OnProgressUpdate = 2;
        public static final int CMD_ID_OnFailed = 3;
    }

    private Context mContext;
    private String mContentId;
    private BackgroundDownloadManager mDownloadManager;
    private MessengerServer mMessengerServer = null;

    /**
     * A single listener per site, shared by every download this content starts with DownloadFile.
     */
    private MTDownloader.Listener mDownloadListener = new MTDownloader.Listener() {
        @Override
        public void onProgressUpdate(String token, long done, long total) {
            // An event is dropped when its mission is no longer known to MTDownloader by the time
            // it arrives.
            MTDownloader.Info info = MTDownloader.getInstance().stat(token);
            if (info == null) {
                return;
            }
            Bundle params = buildEventParams(info);
            // Percent from 0 to 100: done 512 of total 2048 gives 25.0. A total of zero or less
            // gives 0.0 instead of a division by zero.
            params.putDouble("percent", (total > 0) ? (done * 100.0 / total) : 0.0);
            sendToClient(DownloaderClientSite.CMD_ID_OnProgressUpdate, params);
        }

        @Override
        public void onFinish(String token) {
            MTDownloader.Info info = MTDownloader.getInstance().stat(token);
            if (info == null) {
                return;
            }
            Bundle params = buildEventParams(info);
            // The client gets the finished file's path, built the same way as in removeLocalFile,
            // and the mission's md5 under these keys.
            params.putString("copy_from_path", info.location + "/" + info.name);
            params.putString("md5_in_server", info.md5);
            sendToClient(DownloaderClientSite.CMD_ID_OnFinished, params);
        }

        @Override
        public void onError(String token, int errCode) {
            MTDownloader.Info info = MTDownloader.getInstance().stat(token);
            if (info == null) {
                return;
            }
            Bundle params = buildEventParams(info);
            // errCode is passed on unchanged as failed_reason.
            params.putInt("failed_reason", errCode);
            sendToClient(DownloaderClientSite.CMD_ID_OnFailed, params);
        }
    };

    public DownloaderServerSite(Context ctx, String content_id, BackgroundDownloadManager download_manager) {
        mContext = ctx;
        mContentId = content_id;
        mDownloadManager = download_manager;
    }

    @Override
    public Bundle OnControlMessage(Bundle ipc_obj) {
        int cmd_id = ipc_obj.getInt("cmd");
        Bundle params = ipc_obj.getBundle("params");
        Bundle return_val = new Bundle();

        switch (cmd_id) {
            case CMD_ID_DownloadFile:
                // Only this command passes the site's listener. Downloads started by InstallWebApk
                // therefore send no events to this content.
                mDownloadManager.downloadFile(params.getString("settings"), mDownloadListener,
                        params.getBoolean("renew"), mContentId);
                break;

            case CMD_ID_InstallWebApk:
                mDownloadManager.downloadAndInstallFile(params.getString("settings"),
                        params.getBoolean("renew"), mContentId);
                break;

            case CMD_ID_RemoveDownloader:
                mDownloadManager.removeDownloader(params.getString("url"));
                break;

            case CMD_ID_RemoveDownloaderLocalFile:
                removeLocalFile(params.getString("url"));
                break;

            case CMD_ID_DownloadControl:
                // The only command that fills the reply; every other command returns an empty
                // Bundle.
                String retval = mDownloadManager.downloadControl(params.getString("control_id"),
                        params.getString("param"), mContentId);
                return_val.putString("retval", retval);
                break;

            default:
                Log.e(TAG, "OnControlMessage(): unknown cmd_id=" + cmd_id);
                break;
        }
        return return_val;
    }

    @Override
    public void SetMessengerServer(MessengerServer messenger_server) {
        mMessengerServer = messenger_server;
    }

    /**
     * Status changes of the linked activity are not used by this site.
     */
    @Override
    public void OnLinkedActivityStatusChange(int old_status, int new_status) {
    }

    // only the downloaded file goes; the mission stays
    private void removeLocalFile(String download_url) {
        MTDownloader downloader = MTDownloader.getInstance();
        // The mission is found by its URL. An unknown URL is only logged, and the file is left in
        // place.
        String token = downloader.findTokenByUrl(download_url);
        if (token == null) {
            Log.e(TAG, "removeLocalFile(): no mission for url=" + download_url);
            return;
        }
        MTDownloader.Info info = downloader.stat(token);
        // The result of delete is only written to the log, so the caller is not told whether the
        // file is gone.
        File local_file = new File(info.location + "/" + info.name);
        Log.i(TAG, "removeLocalFile(): path=" + local_file.getPath() + " deleted=" + local_file.delete());
    }

    private Bundle buildEventParams(MTDownloader.Info info) {
        Bundle params = new Bundle();
        params.putString("download_url", info.url);
        params.putString("token", info.token);
        return params;
    }

    private void sendToClient(int cmd_id, Bundle params) {
        // The field is read once into a local, so a concurrent SetMessengerServer cannot change it
        // between the null check and the send.
        MessengerServer messenger_server = mMessengerServer;
        if (messenger_server == null) {
            Log.e(TAG, "sendToClient(): no messenger server, cmd_id=" + cmd_id);
            return;
        }
        messenger_server.SendIpcMessage(MessengerServer.buildIpcBundle(CLIENT_CLASS_ID, cmd_id, params));
    }
}
