/*
 * Wraps the shared MTDownloader instance to start downloads, control them and report on them for
 * content owners. Finished tasks that are flagged for auto-install are passed to
 * BackgroundApkInstaller. Each task carries an extra JSON object built by DownloadSetting
 * (content_id, auto_install, background), and later lookups filter on it. The constructor prepares
 * the download directory and global limits, then restarts stored tasks marked background.
 * downloadFile and downloadAndInstallFile parse settings text and call startDownload, which wraps
 * the caller's listener in DownloadListener so finish and error events are logged and can trigger
 * installation. downloadControl dispatches pause, resume, retry, delete and status queries by
 * token.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.util.Log;

import cn.seldanix.mtdownloader.MTDownloader;
import cn.seldanix.mtdownloader.MTDownloader.Info;
import cn.seldanix.process_utils.DiskIOUtils;

import java.io.File;
import java.util.Set;

import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDownloadManager {
    private static final String TAG = BackgroundDownloadManager.class.getSimpleName();
	private Context mContext = null;
	private BackgroundApkInstaller mApkInstaller = null;
    private MTDownloader mMTDownloader = null;
	
	public BackgroundDownloadManager(Context ctx) {
        Log.i(TAG, "This is new BackgroundDownloadManager... version 7");
		mContext = ctx;
		mApkInstaller = new BackgroundApkInstaller(mContext);
        mMTDownloader = MTDownloader.getInstance();
        // Directory setup must come before the limits and the restart loop; if creating the
        // directory fails, initMTDownloader returns without calling initial.
        initMTDownloader();
        mMTDownloader.setGlobalSpeedLimit(128);
        mMTDownloader.setGlobalTaskLimit(2);

        // Restarted background tasks get a listener with no sub-listener, so their events only
        // produce logging and, when flagged, installation; tasks without the background flag are
        // not started here.
        DownloadListener download_listener = new DownloadListener(null);
        Set<String> all_list = mMTDownloader.getIdList();
        for(String token : all_list) {
            Info info = mMTDownloader.stat(token);
            if(info.extra.optBoolean("background")) {
                mMTDownloader.start(token, download_listener);
            }
        }
	}
    
    /**
     * Invalid settings JSON is logged and nothing starts; auto_install is false, and background
     * comes from the caller's own background_download key.
     */
    public void downloadFile(String settings_str, MTDownloader.Listener listener, boolean renew, String owner_content_id){
        Log.d(TAG, "downloadFile(): ENTER");
        JSONObject setting_obj;
        try {
            setting_obj = new JSONObject(settings_str);
        } catch(JSONException e) {
            Log.e(TAG, "new DownloadSetting(): JSON error");
            return;
        }
        
        DownloadSetting setting = new DownloadSetting(setting_obj, owner_content_id, false);
        startDownload(setting, listener, renew);
    }

	/**
	 * Forces background_download to true before the setting is built, so these tasks are restarted
	 * by the constructor loop and hidden from getDownloadInfos.
	 */
	public void downloadAndInstallFile(String settings_str, boolean renew, String owner_content_id){
		Log.d(TAG, "downloadAndInstallFile(): ENTER");
        JSONObject setting_obj;
		try{
            setting_obj = new JSONObject(settings_str);
            setting_obj.put("background_download", true);
        }catch(JSONException e){
			Log.e(TAG, "new DownloadSetting(): JSON error");
			return;
		}
        
        DownloadSetting setting = new DownloadSetting(setting_obj, owner_content_id, true);

		// A name ending in .qkpa is renamed, for example app.qkpa becomes app.apk, before the
		// package check below runs.
		if(setting.suggest_file_name_ != null && setting.suggest_file_name_.matches(".+\\.qkpa$")){
			setting.suggest_file_name_ = setting.suggest_file_name_.replaceFirst("\\.qkpa$", ".apk");
		}
		// If BackgroundApkInstaller.isAppInstallPackage rejects the name, nothing is downloaded.
		if(!BackgroundApkInstaller.isAppInstallPackage(setting.suggest_file_name_)){
			Log.e(TAG, "installWebFile(): is not apk file");
			return;
		}
		
        // No caller listener here, so progress is only seen through the stat commands.
        startDownload(setting, null, renew);
	}

    public void removeDownloader(String download_url) {
        // A URL with no stored task does nothing.
        String token = mMTDownloader.findTokenByUrl(download_url);
        if(token != null)
            mMTDownloader.delete(token);
    }

    public final static String CTRL_ID_PAUSE = "pause";
    public final static String CTRL_ID_RESUME = "resume";
    public final static String CTRL_ID_RETRY = "retry";
    public final static String CTRL_ID_DELETE = "delete";
    public final static String CTRL_ID_STAT = "stat";
    public final static String CTRL_ID_STAT_ARRAY = "stat_array";
    public final static String CTRL_ID_STAT_ALL = "stat_all";

    /**
     * For the single-task commands param is a token, for stat_array it is a JSON array of tokens,
     * and stat_all ignores it. JSON text is returned only by the stat commands; every other case,
     * including an unknown id, returns null.
     */
    public String downloadControl(String control_id, String param, String owner_content_id) {
        Log.d(TAG, "downloadControl(): control_id="+control_id + " param=" + param);
        if(control_id.equals(CTRL_ID_PAUSE))
            mMTDownloader.pause(param);
        else if(control_id.equals(CTRL_ID_RESUME))
            mMTDownloader.resume(param);
        else if(control_id.equals(CTRL_ID_RETRY)) {
            // Retry reuses the listener already registered for the token, so the original caller
            // keeps receiving callbacks.
            MTDownloader.Listener listener = mMTDownloader.getListener(param);
            mMTDownloader.start(param, listener);
        }
        else if(control_id.equals(CTRL_ID_DELETE))
            mMTDownloader.delete(param);
        else if(control_id.equals(CTRL_ID_STAT)) {
            Info info = mMTDownloader.stat(param);
            if(info == null) // no such download
                return null;
            JSONObject info_obj = convertInfo(info);
            return info_obj.toString();
        }
        else if(control_id.equals(CTRL_ID_STAT_ARRAY)) {
            return getDownloadInfos(param, owner_content_id);
        }
        else if(control_id.equals(CTRL_ID_STAT_ALL)) {
            return getDownloadAllInfos(owner_content_id);
        }
        else {
            Log.e(TAG, "downloadControl() unknown control id: " + control_id);
        }
        
        return null;
    }

    /*
     *  Returns a JSON array with one object per token:
     *      {"token":..., "origin_name":..., "name":...,
     *       "downloaded":..., "length":..., "chunked":...,
     *       "speed":..., "location":..., "status":"running"}
     */
    public String getDownloadInfos(String jsonarray_tokens, String owner_content_id)
    {
        // Unknown tokens, tokens owned by another content id and background tasks are skipped
        // silently. If the token text fails to parse, the error is printed and the possibly empty
        // array is still returned.
        JSONArray retval = new JSONArray();
        try {
            JSONArray token_array = new JSONArray(jsonarray_tokens);
            for(int idx=0; idx<token_array.length(); ++ idx) {
                String token = token_array.optString(idx);
                Info info = mMTDownloader.stat(token);
                // only return the non-background tokens created by the caller(content_id)
                if(info != null && info.extra.optString("content_id").equals(owner_content_id) &&
                   !info.extra.optBoolean("background")) 
                {
                    JSONObject info_obj = convertInfo(info);
                    retval.put(info_obj);
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        Log.i(TAG, "BackgroundDownloadManager.getDownloadInfos() tokens=" + jsonarray_tokens +
                " content_id=" + owner_content_id + 
                " infos=" + retval.toString());
        return retval.toString();
    }

    /**
     * Passes every stored token through getDownloadInfos, so the same owner and background
     * filtering applies; the result is null only if this path throws.
     */
    public String getDownloadAllInfos(String owner_content_id) {
        String retval = null;
        try {
            Set<String> token_set = mMTDownloader.getIdList();
            JSONArray token_array = new JSONArray(token_set);
            retval = getDownloadInfos(token_array.toString(), owner_content_id);
        } catch(Exception e) {
			e.printStackTrace();
		}
        return retval;
    }

    private JSONObject convertInfo(Info info) {
        JSONObject item = new JSONObject();
        try {
            item.put("token", info.token);
            item.put("origin_name", info.origin_name);
            item.put("name", info.name);
            item.put("downloaded", info.downloaded);
            item.put("length", info.length);
            item.put("chunked", info.chunked);
            item.put("speed", info.speed);
            item.put("location", info.location);

            // Status precedence: a nonzero error code wins, then finished, pending, running,
            // otherwise idle. For example, errCode 3 with finished true reports "error".
            String status = "idle";
            if(info.errCode != 0) {
                status = "error";
            }else if(info.finished) {
                status = "finished";
            }else if(info.pending) {
                status = "pending";
            }else if(info.running) {
                status = "running";
            }
            item.put("status", status);
        } catch (JSONException e) {
			e.printStackTrace();
		}

        return item;
    }

	public void germinateDelayedSeed() {
		mApkInstaller.germinateDelayedSeed();
	}
	
	/**
	 * With renew, an existing task for the same URL is deleted first so the download starts from
	 * scratch. Otherwise the user log records "Resume" when a task for the URL already exists and
	 * "Create" when it does not.
	 */
	private void startDownload(DownloadSetting setting, MTDownloader.Listener listener, boolean renew){
        String token = mMTDownloader.findTokenByUrl(setting.download_url_);
        if(renew && token != null) {
            mMTDownloader.delete(token);
            token = null;
        }

        UserLog.packUserLogMessage(UserLog.USER_ACTION_SERVICE_DOWNLOAD_REPORT, 0.0f, (token==null)?"Create":"Resume",
                setting.download_url_, "", true);

        DownloadListener download_listener = new DownloadListener(listener);
        int ret = mMTDownloader.start(setting.download_url_, 
            setting.suggest_file_name_, 
            setting.thread_max_, download_listener, setting.extra_);
        // A nonzero return means start failed. Only on success is the token looked up again and
        // per-task limiting turned on, and only when speed_limit_kbs is positive; the kbs value
        // itself is not passed.
        if(ret != 0) {
            Log.d(TAG, "downloadFile(): start Error");
        } else {
            token = mMTDownloader.findTokenByUrl(setting.download_url_);
            mMTDownloader.limitSpeed(token, setting.speed_limit_kbs_ > 0);
        }
    }

    private class DownloadSetting {
        /**
         * Defaults when keys are absent: speed_limit_kbs -1, meaning no per-task limit; thread_max
         * 2; URL and file name null.
         */
        private final static int DEF_DOWNLOAD_THREAD_CNT_ = 2;
        int speed_limit_kbs_;
		String download_url_;
		String suggest_file_name_;
		int thread_max_;
        JSONObject extra_;

        public DownloadSetting(JSONObject setting_obj, String owner_content_id, boolean auto_install) {
            assert(setting_obj != null);
            this.speed_limit_kbs_ = setting_obj.optInt("speed_limit_kbs", -1);
            this.download_url_ = setting_obj.optString("download_url", null);
            this.suggest_file_name_ = setting_obj.optString("suggest_file_name", null);
            this.thread_max_ = setting_obj.optInt("thread_max", DEF_DOWNLOAD_THREAD_CNT_); 

            // extra_ is handed to start with the task and read back by getDownloadInfos,
            // isAutoInstall and the constructor's restart loop; a JSONException while filling it
            // is ignored, leaving that key out.
            this.extra_ = new JSONObject();
            try {
                this.extra_.put("content_id", owner_content_id);
                this.extra_.put("auto_install", auto_install);
                this.extra_.put("background", setting_obj.optBoolean("background_download"));
            } catch(JSONException e) {
            }
        }
    }

    /**
     * Each event is forwarded to the optional sub-listener first, then logged to the user log.
     */
    private class DownloadListener implements MTDownloader.Listener {
        private MTDownloader.Listener sub_listener_;

        public DownloadListener(MTDownloader.Listener sub_listener) {
            this.sub_listener_ = sub_listener;
        }

        @Override
        public void onProgressUpdate(String token, long done, long total) {
            if(this.sub_listener_ != null)
                this.sub_listener_.onProgressUpdate(token, done, total);
        }

        @Override
        public void onFinish(String token) {
            if(this.sub_listener_ != null)
                this.sub_listener_.onFinish(token);
            Info info = mMTDownloader.stat(token);
            Log.i(TAG, "onFinish to download url:" + info.url + " filename:" + info.name);
            UserLog.packUserLogMessage(UserLog.USER_ACTION_SERVICE_DOWNLOAD_REPORT, 0.0f, "DONE",
                    info .url, "", true);
            // The auto-install check runs after the caller's listener has been notified of the
            // finish.
            if(isAutoInstall(token))
                mApkInstaller.installDownloadApk(token);
        }

        @Override
        public void onError(String token, int errCode) {
            if(this.sub_listener_ != null)
                this.sub_listener_.onError(token, errCode);
			Info info = mMTDownloader.stat(token);
			Log.i(TAG, "onError to download url:" + info.url + " errcode:" + errCode); 
            UserLog.packUserLogMessage(UserLog.USER_ACTION_SERVICE_DOWNLOAD_REPORT, 0.0f, "Failed",
                    info .url, errCode+"", true);
        }
    }

    private void initMTDownloader() {
        // The directory sits under the app's data directory; it and its parent are set to 0755 so
        // other users can read and traverse them.
        String download_dir = mContext.getApplicationInfo().dataDir+"/SeldaNixService_Download";
        try{
            DiskIOUtils.createDir(download_dir);
            DiskIOUtils.chmod(new File(download_dir), 0755);
            DiskIOUtils.chmod(new File(download_dir).getParentFile(), 0755);
        }catch(Exception e){
            Log.e(TAG, "create download dir failed: " + download_dir);
            return;
        }
        mMTDownloader.initial(mContext, download_dir, 172800000L); // 48h
    }

    /**
     * A missing extra object or a missing auto_install key counts as no auto-install.
     */
    private boolean isAutoInstall(String token) {
        Info info = mMTDownloader.stat(token);
        return info.extra != null && info.extra.optBoolean("auto_install", false);                
    }
}
