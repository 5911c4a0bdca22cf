/*
 * Checks at most once per process whether the update server offers a newer core dex build, and
 * swaps it in if so. startChecking creates the single instance. Its constructor starts a dedicated
 * handler thread and posts the check runnable there, which sends the current version name and SDK
 * type and reads md5, url and vercode from the reply. Only a vercode strictly above the built-in
 * SERVICE_VERCODE leads to downloadAndReplaceWithNewDex. That method downloads beside the live dex
 * and hands the same handler to HttpDownload.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/* 	auto update sdk dex if new version found,
	the check runs on its own handler thread
*/
public class SdkAutoUpdate {
	private static final String TAG = "SdkAutoUpdate";

	/**
	 * Only the first call creates the instance and so starts a check; while the static field holds
	 * it, later calls just log.
	 */
	public static void startChecking(Context ctx) {
		if( mSdkAutoUpdate == null ) {
			mSdkAutoUpdate = new SdkAutoUpdate(ctx);
		} else {
			Log.i(TAG, "Already checked");
		}
	}

	private SdkAutoUpdate(Context ctx) {
		mContext = ctx;
		// The thread must be started before getLooper is called; the check is posted rather than
		// run inline, so the network work stays off the caller's thread.
		mCheckUpdateThread = new HandlerThread("sdk_auto_update");
		mCheckUpdateThread.start();
		mCheckUpdateThreadHandler = new Handler(mCheckUpdateThread.getLooper());
		mCheckUpdateThreadHandler.post(mCheckNewVersionWithServer);
	}

	private Runnable mCheckNewVersionWithServer = new Runnable() {
		public void run()  {
			// build request json data
			JSONObject request_json;
			String request_json_str;
			try {
				request_json = new JSONObject();
	            // The version name comes from ServiceCommonFunc, which returns the fixed
	            // SERVICE_VERNAME constant.
	            request_json.put("vername", ServiceCommonFunc.getServiceVerName(mContext));
	            request_json.put("sdktype", "TVService");
	            request_json_str = request_json.toString();
	        } catch(JSONException e) {
	            Log.e(TAG, "checkNewVersionWithServer(): build request failed");
	            return;
	        }

			try {
				// The JSON text is URL-encoded so its quotes and braces survive as the value of
				// the single data query parameter.
				String url = "https://update.vendor.example/v1/dex/get_dex_info.php?data=" + URLEncoder.encode(request_json_str, "UTF-8");
				Log.d(TAG, "checkNewVersionWithServer(): request url=" + url);
				String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
	        	Log.i(TAG, "checkNewVersionWithServer(): return json=" + json_str);
	        	JSONObject attr_json = new JSONObject(json_str);
	        	// All three keys must be present; otherwise the reply is ignored with no log
	        	// beyond the raw JSON above.
	        	if( attr_json.has("md5") && attr_json.has("url") && attr_json.has("vercode") ) {
					String md5 = attr_json.getString("md5");
					String download_url = attr_json.getString("url");
					// vercode is read as a string and parsed; a non-numeric value throws
					// NumberFormatException, which the catch below handles.
					int version_code = Integer.parseInt(attr_json.getString("vercode"));
					Log.i(TAG, "checkNewVersionWithServer(): parse info success");
					// Example: a reply vercode of 507 against the built-in 506 starts a download,
					// while 506 or lower does nothing.
					if( version_code > Integer.parseInt(ServiceSdkGlobal.SERVICE_VERCODE) ) {
						downloadAndReplaceWithNewDex(version_code, download_url, md5);
					}
				}
			} catch(Exception e) {
				// Any failure here (network, malformed JSON, a bad number) is logged with its
				// stack trace to stderr and to the log. No new check is scheduled.
				Log.e(TAG, "checkNewVersionWithServer(): get dex file information from service failed");
				e.printStackTrace();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw, true));
				String stack_trace = sw.toString();

				Log.e(TAG, "==========");
				Log.e(TAG, stack_trace);
				Log.e(TAG, "Class error");				
			} 
	    }
	};

	private void downloadAndReplaceWithNewDex(int new_vercode, final String file_url, final String md5) {
		final String url_with_vercode = file_url + "?vercode=" + new_vercode;
		// The live dex sits under the app data directory. The download goes to a sibling "_new"
		// file so the live file is untouched until the checksum is verified.
		final String dex_file_full_path = mContext.getApplicationInfo().dataDir + "/dex/seldanix_sdk_core_client.dex";
		final String new_dex_file_full_path = dex_file_full_path + "_new";
		
	    new HttpDownload(url_with_vercode, 
	    				 new_dex_file_full_path, 
	    				 new HttpDownload.StatusCallback() {
							@Override
							public void onProgress(double percent) {
								Log.i(TAG, "downloadNewDex(): file downloading");
							}
							@Override
							public void onDone() {
								Log.i(TAG, "downloadNewDex(): file download done");
								// The file is replaced only when the MD5 matches: the old file is
								// deleted first, then the new one is renamed into its path.
								if( MathProxy.checkMd5sum(new_dex_file_full_path, md5) ) {
									File old_lib_file = new File(dex_file_full_path);
									File new_lib_file = new File(new_dex_file_full_path);
									old_lib_file.delete();
									new_lib_file.renameTo(old_lib_file);
								}
							}
							@Override
							public void onError(int error_code) {
								Log.i(TAG, "downloadNewDex(): file download error, error_code=" + error_code);
								// On a download error the partial "_new" file is removed.
								DiskIOUtils.deleteFileOrDir(new_dex_file_full_path);
							}
						}, mCheckUpdateThreadHandler);
	}

	private Context mContext;
	private Handler mCheckUpdateThreadHandler = null;
	private HandlerThread mCheckUpdateThread;

	/**
	 * Non-null after the first startChecking and never cleared, so it gates every later call.
	 */
	private static SdkAutoUpdate mSdkAutoUpdate = null;
}
