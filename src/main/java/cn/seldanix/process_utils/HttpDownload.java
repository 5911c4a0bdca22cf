/*
 * At construction, starts a worker thread that creates the target's parent folder and fetches the
 * URL with HttpCommunication.SyncDownloadFile. It then posts one Runnable to the handler, so
 * onDone or onError runs on the handler's thread. onProgress is not called anywhere in this code.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.util.Log;

import java.io.File;

// Downloads one file on its own thread and reports the result on the given handler.
public class HttpDownload {
    private static final String TAG = HttpDownload.class.getSimpleName();

    public interface StatusCallback {
        void onProgress(double percent);
        void onDone();
        void onError(int error_code);
    }

    private final String mUrl;
    private final String mFileFullPath;
    private final StatusCallback mCallback;
    private final Handler mHandler;

    public HttpDownload(String url, String file_full_path, StatusCallback callback, Handler handler) {
        mUrl = url;
        mFileFullPath = file_full_path;
        mCallback = callback;
        mHandler = handler;
        // The thread is started only after all final fields are assigned, so download() sees them
        // set.
        new Thread(new Runnable() {
            public void run() {
                download();
            }
        }, TAG).start();
    }

    private void download() {
        String parent_dir = new File(mFileFullPath).getParent();
        if (parent_dir != null) {
            DiskIOUtils.createDir(parent_dir);
        }
        final int failed_reason = HttpCommunication.SyncDownloadFile(mUrl, mFileFullPath, true);
        Log.i(TAG, "download(): url=" + mUrl + " failed_reason=" + failed_reason);
        // failed_reason is final so the posted Runnable can capture it. Any value other than
        // REASON_no_error is passed to onError unchanged.
        mHandler.post(new Runnable() {
            public void run() {
                if (failed_reason == HttpCommunication.REASON_no_error) {
                    mCallback.onDone();
                } else {
                    mCallback.onError(failed_reason);
                }
            }
        });
    }
}
