/*
 * Connects a host app's activity or plain context to a remote service through a MessengerClient
 * subclass. Each constructor derives pin and service pair ids from the content pair id, builds the
 * messenger client and then runs initial(). initial() registers the force-close handler and
 * schedules the SDK update check 15 seconds later on the main looper. Most public methods forward
 * to client sites taken from the messenger client: activity life status, downloader, log and
 * settings. Callbacks are held as reflective Method plus owner-object pairs, and the control page
 * lives in a ControlPageSetting that changeControlPage or enableMultiPlayers can replace or
 * rewrite.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixTvBridge {
	private static final String TAG = "SeldaNixTvBridge";

	public static final String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";

	/**
	 * Holds a control page URL plus a JSON store of string settings; the no-argument constructor
	 * sets the NO_CONTROL_PAGE sentinel URL and leaves the store empty.
	 */
	public static class ControlPageSetting {
		String control_page_url_;
		JSONObject setting_storage_ = new JSONObject();
		public ControlPageSetting() {
			control_page_url_ = NO_CONTROL_PAGE;
		}
		public ControlPageSetting(String control_page_url, 
								  String version_name) {
			setUrl(control_page_url, version_name);
		}
		/**
		 * Besides the URL, the version name is written under "VersionName"; JSONObject.put
		 * overwrites an existing key, so only the latest version name is kept.
		 */
		public void setUrl(String control_page_url, 
						   String version_name) {		
			control_page_url_ = control_page_url;
			addSettingValue("VersionName", version_name);
		}
		public String getUrl() {
			return control_page_url_;
		}
		/**
		 * A failing put is only logged, and the store is left as it was.
		 */
		public void addSettingValue(String key_name, String value) {
			try {
				setting_storage_.put(key_name, value);
			} catch (JSONException e) {
				Log.e(TAG, "SetValue(): JSON error, key_name=" + key_name + " value=" + value);
			}
		}
		/**
		 * Returns the stored object itself, so a caller that mutates it changes this setting's
		 * contents.
		 */
		public JSONObject getConfig() {
			return setting_storage_;
		}
		/**
		 * The URL is always replaced, but the store is replaced only if the JSON parses. Example:
		 * overrideSetting("u", "{") sets the URL to "u" and keeps the previous settings.
		 */
		public void overrideSetting(String control_page_url, String setting_in_json) {
			control_page_url_ = control_page_url;
			try {
				setting_storage_ = new JSONObject(setting_in_json);
			} catch (JSONException e) {
				Log.e(TAG, "overrideSetting(): JSON error setting json=" + setting_in_json);
			}
		}
	}

	/**
	 * Used by the typed downloadFile overload, which looks up these three methods by name and
	 * parameter types, so renaming or changing their signatures breaks that lookup.
	 */
	public interface DownloadStatusListener {
		void onFinished(String file_path);
        void onProgressUpdate(String file_path, double progress);
        void onFailed(String file_path, int error_code);
    }

	/**
	 * A null override_package_info leaves the real package information in use.
	 */
	public SeldaNixTvBridge(Application application, Activity activity, String content_pair_id, Object control_page_setting) {
		initialForActivity(application, activity, content_pair_id, control_page_setting, null);
	}

	public SeldaNixTvBridge(Application application, 
						 Activity activity, 
						 String content_pair_id, 
						 Object control_page_setting, 
						 PackageInfo override_package_info) {
		initialForActivity(application, activity, content_pair_id, control_page_setting, override_package_info);
	}

	/**
	 * With only a Context, mActivity stays null. createWebView then needs a host activity, the
	 * phone-introduce methods refuse to run, and a force-close request does not close anything. No
	 * package override is installed and no client activity is recorded.
	 */
	public SeldaNixTvBridge(Context ctx, String content_pair_id, Object control_page_setting) {
		mContentPairId = content_pair_id;
		mPinPairIds = IdsGenerator.getPinPairIds(content_pair_id);
		mServicePairId = IdsGenerator.getServicePairId(content_pair_id);
		mContext = ctx;
		// control_page_setting must be a ControlPageSetting or null, or this cast throws
		// ClassCastException; createControlPageSetting returns a suitable object.
		mControlPageSetting = (ControlPageSetting)control_page_setting;
		mMessengerClientImpl = new MessengerClientImpl(ctx, mContentPairId, mServicePairId);
		initial();
	}

	public void setDeviceInfo(String device_info) {
		mMessengerClientImpl.SetDeviceInfo(device_info);
	}

	/**
	 * Bad JSON leaves the new setting with an empty store but still sets the given URL.
	 */
	public static Object createControlPageSetting(String control_page_url, String setting_in_json) {
		ControlPageSetting page_setting = new ControlPageSetting();
		page_setting.overrideSetting(control_page_url, setting_in_json);
		return page_setting;
	}


	/**
	 * The binder passed here is registered with the messenger client; endBridge unregisters it.
	 */
	public void startBridge(IBinder service) {
		mMessengerClientImpl.RegisterService(service);
	}

	public void endBridge() {
		mMessengerClientImpl.UnregisterService();
	}

	public void setMainServiceBridge(Object bridge) {
		mMessengerClientImpl.setMainServiceBridge(bridge);
	}

	public void setKeyboardEventFlag(boolean enable) {
		mEnableKeyboardEvent = enable;
	}

	public void setTouchEventFlag(boolean enable) {
		mEnableTouchEvent = enable;
	}

	public void notifyActivityStateChange(int new_state) {
		mMessengerClientImpl.manualNotifyActivityStateChange(new_state);
	}

	// using this function if the main activity start a new 
	// activity and will not start another until the new
	// activity exit, eg like menu; which will affect the
	// switch time from menu to main game(both are activity)
	public void setActivityReadyStatusDelayed() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.DelayReadyStatus();
	}

	public void notifyActivityReady() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.ActivityReady();
	}

	// using this function if the main activity destroyed
	// without force process exit(no crash) and reuse
	// the original native process
	public void indicateActivitySwitching() {
		ActivityLifeStatusClientSite activity_life_status = mMessengerClientImpl.getActivityLifeStatusClientSite();
		activity_life_status.IndicateActivitySwitching();
	}

	// using this function when main activity will exit
	// without force process exit(no crash) 
	public void indicateActivityShutDownWithoutCrash() {
		mMessengerClientImpl.SetQuickShutDownFlag();
	}

	public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener) {
		mForceCloseActivityEventListener = listener;
	}

	public void changeControlPage(Object control_page_setting) {
		mControlPageSetting = (ControlPageSetting)control_page_setting;		
	}

	/**
	 * A non-null host_activity wins over the stored activity; with neither, null is returned after
	 * logging.
	 */
	public Object createWebView(Activity host_activity) {
		WebViewController controller = null;

		if( mActivity == null && host_activity == null ) {
			Log.e(TAG, "showWebView can not create webview without activity");
		} else {
			Activity activity = host_activity == null ? mActivity : host_activity ;
			controller = new WebViewController(activity, true);
		}
		return controller;
	}

	public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
		JSONObject cmd_json = new JSONObject();
		try {
			cmd_json.put("event", "switch_from_launcher_to_maingame");
			cmd_json.put("DelayMs", time_ms_to_keep_launcher_control_url);
		} catch (JSONException e) {
			Log.e(TAG, "indicateSwitchingToMainGame(): JSON error");
		}		
	}

	/**
	 * Any introduce already shown is closed first, so at most one is tracked at a time.
	 */
	public void showPhoneIntroduce() {
		if( mActivity == null ) {
			Log.e(TAG, "showPhoneIntroduce(): only support activity");
			return ;
		} 
		if( mPhoneIntroduce != null ) {
			hidePhoneIntroduce();
		}
		mPhoneIntroduce = new PhoneIntroduce(mActivity);
		mPhoneIntroduce.showIntroduce();
	}

	public void hidePhoneIntroduce() {
		if( mActivity == null ) {
			Log.e(TAG, "hidePhoneIntroduce(): only support activity");
			return ;
		} 
		if( mPhoneIntroduce != null ) {
			mPhoneIntroduce.closeIntroduce();
			mPhoneIntroduce = null;
		}
	}

	public void downloadFile(String settings_str, boolean renew,
					  Object listener_obj,
					  Method listener_on_finished,
					  Method listener_on_progress_update,
					  Method listener_on_failed) {
		DownloaderClientSite.TaskStatusListener listener = null;
		// With a null listener_obj no status listener is built, and the download runs without
		// callbacks.
		if( listener_obj != null ) {
			listener = new DownloaderClientSite.TaskStatusListener(listener_on_finished,
			                                   						 listener_on_progress_update,
			                                   						 listener_on_failed,
			                                   						 listener_obj);
		}
		DownloaderClientSite downloader_client = mMessengerClientImpl.getDownloaderClient();
    	downloader_client.downloadFile(settings_str, listener, renew);
	}

	/**
	 * Returns a JSON string. "start" adds the session id as "sid" and "checkIdle" adds "hasIdle";
	 * "end", "log" and unknown commands return "{}". Example: checkIdle reporting true gives
	 * {"hasIdle":true}.
	 */
	public String logAction(String cmd, String details) {
		JSONObject obj = new JSONObject();
		LogClientSite log_client = mMessengerClientImpl.getLogClientSite();

		switch( cmd ) {
			case "start":
				String sid = log_client.SendStartLog(details);
				try {
					obj.put("sid", sid);
				} catch(Exception e) {
				}
				break;
			case "end":
				log_client.SendEndLog(details);
				break;
			case "log":
				log_client.SendActionLog(details);
				break;
			case "checkIdle": {
				 boolean has_idle = log_client.SendCheckIdleLog(details);
				try {
					obj.put("hasIdle", has_idle);
				} catch(Exception e) {
				}
				break;
			}
			default:
				break;
		}
		return obj.toString();
	}
	
	/**
	 * Packs the arguments into a settings JSON and resolves the DownloadStatusListener methods, so
	 * the reflective overload can call them on the given listener.
	 */
	public void downloadFile(String download_url,
		 					String suggest_file_name,
		 					String move_to_folder,
		 					DownloadStatusListener listener,
		 					int speed_limit_kbs,
		 					int thread_max,
		 					boolean renew) {
	 	String setting_str;
	 	try {
	 		JSONObject setting_json = new JSONObject();
			setting_json.put("download_url", download_url);
			setting_json.put("suggest_file_name", suggest_file_name);
			setting_json.put("speed_limit_kbs", speed_limit_kbs);
			setting_json.put("thread_max", thread_max);
			// A null folder is encoded as "NO_MOVE".
			if( move_to_folder != null )
				setting_json.put("move_to_folder", move_to_folder);
			else
				setting_json.put("move_to_folder", "NO_MOVE");
			setting_str = setting_json.toString();
		} catch(JSONException e) {
			Log.e(TAG, "downloadFile(): JSON error");
			return;
		}

		Method on_finished_func, on_progress_update_func, on_failed_func;
		try {
			// Primitive parameter classes must match exactly (double.class, int.class), or
			// NoSuchMethodException ends the call before any download starts.
			on_finished_func = DownloadStatusListener.class.getDeclaredMethod("onFinished", String.class);
			on_progress_update_func = DownloadStatusListener.class.getDeclaredMethod("onProgressUpdate", String.class, double.class);
			on_failed_func = DownloadStatusListener.class.getDeclaredMethod("onFailed", String.class, int.class);
		} catch(NoSuchMethodException e) {
			Log.e(TAG, "downloadFile(): NoSuchMethodException");
			return ;		
		}
		{
            on_finished_func.setAccessible(true);
	    	on_progress_update_func.setAccessible(true);
	        on_failed_func.setAccessible(true);
        }
	    downloadFile(setting_str,
	 				 renew,
	 				 listener,
	 				 on_finished_func,
	 				 on_progress_update_func,
	 				 on_failed_func);
	}
	public String downloadControl(String control_id, String param) {
		DownloaderClientSite downloader_client = mMessengerClientImpl.getDownloaderClient();
    	return downloader_client.downloadControl(control_id, param);
	}
	public void installWebFile(String settings_str, boolean renew) {
		DownloaderClientSite downloader_client = mMessengerClientImpl.getDownloaderClient();
    	downloader_client.installWebFile(settings_str, renew);
	}

	/**
	 * The game name is URL-encoded, and an encoding failure stores "NONAME". mControlPageSetting
	 * must be non-null here, since its URL is rewritten to client_url with version "0.0.0" and the
	 * params are added to its store.
	 */
	public void enableMultiPlayers(String game_name, String client_url, String json_params) {
		SettingsClientSite setting_client = mMessengerClientImpl.getActivitySettingClient();
		try {
			setting_client.putSetting("multiPlayerGameName", URLEncoder.encode(game_name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			setting_client.putSetting("multiPlayerGameName", "NONAME");
			Log.e(TAG, "enableMultiPlayers(): URLEncoder error");
		}
		setting_client.putSetting("multiPlayerServerUrl", client_url);
		setting_client.putSetting("multiPlayerParams", json_params);
		mControlPageSetting.setUrl(client_url, "0.0.0");
		mControlPageSetting.addSettingValue("multi_player_params", json_params);
	}

	/**
	 * Only the three settings are removed; the control page URL and params set by
	 * enableMultiPlayers stay in mControlPageSetting.
	 */
	public void disableMultiPlayers() {
		SettingsClientSite setting_client = mMessengerClientImpl.getActivitySettingClient();
		setting_client.removeSetting("multiPlayerGameName");
		setting_client.removeSetting("multiPlayerServerUrl");
		setting_client.removeSetting("multiPlayerParams");
	}

	/**
	 * This has an effect only within the 15-second delay set in initial(); once the runnable has
	 * run, the check has already started.
	 */
	public void disableSdkAutoUpdate() {
		mMainThreadHandler.removeCallbacks(mSdkAutoUpdateFunc);
	}

	public void setAppAutoBootup(boolean auto_bootup) {
		SharedPreferences prefs;
		try {
			prefs = mContext.getApplicationContext()
					.getSharedPreferences("app_auto_bootup", Context.MODE_WORLD_READABLE);
		} catch (SecurityException e) {
			// a content that targets N or later may keep its prefs private only
			prefs = mContext.getApplicationContext()
					.getSharedPreferences("app_auto_bootup", Context.MODE_PRIVATE);
		}
		// The value is stored under key "bootup" in the "app_auto_bootup" file; apply() commits
		// the write to disk asynchronously.
		prefs.edit().putBoolean("bootup", auto_bootup).apply();
	}

	private void initialForActivity(final Application application, 
									final Activity activity, 
									String content_pair_id, 
									Object control_page_setting,
									final PackageInfo override_package_info) {
		Log.i(TAG, "Service sdk version=" + ServiceSdkGlobal.SERVICE_VERCODE);
		Log.i(TAG, "content_pair_id=" + content_pair_id);
		
		// check if need override package information
		if( override_package_info != null ) {
			// The override is installed through a static setter before the messenger client is
			// built, so the returned PackageInfo replaces the real one for whatever reads it
			// through that setter.
			SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
				public PackageInfo getPackageInfo(Context context) {
					Log.i(TAG, "initialForActivity(): get replaced_package_info..., vername=" 
						  + override_package_info.versionName);
					return override_package_info;
				}
			});
		}

		mContentPairId = content_pair_id;
		mPinPairIds = IdsGenerator.getPinPairIds(content_pair_id);
		mServicePairId = IdsGenerator.getServicePairId(content_pair_id);
		mActivity = activity;
		// The activity doubles as the context, so SdkAutoUpdate later receives the activity.
		mContext = activity;
		mControlPageSetting = (ControlPageSetting)control_page_setting;
		mMessengerClientImpl = new MessengerClientImpl(application, activity, mContentPairId, mServicePairId);
		mMessengerClientImpl.recordClientActivity(activity);
		initial();
	}

	/**
	 * Registers the force-close handler with the life-status site and delays the update check by
	 * 15000 ms on the main looper.
	 */
	private void initial() {
		mMessengerClientImpl.getActivityLifeStatusClientSite().setControlledObject(mControlledObject);
		mMainThreadHandler.postDelayed(mSdkAutoUpdateFunc, 15000);
	}

	private class MessengerClientImpl extends MessengerClient {
		public MessengerClientImpl(Application application, Context ctx, String content_id, String pair_id) {
			super(application, ctx, content_id, pair_id);
		}

		public MessengerClientImpl(Context ctx, String content_id, String pair_id) {
			super(ctx, content_id, pair_id);
		}

		@Override
		protected void setMessengerClientImpl(MessengerClient.AsyncIpcMessageReceiver message_receiver) {
			message_receiver.SetMessengerClient(this);
		}
	}

	/**
	 * These holder classes pair a reflective Method with the object to invoke it on; being inner
	 * classes, each instance needs an enclosing bridge.
	 */
	public class PhoneConnectListener {
		public Method mConnectCallback;
		public Method mDisconnectCallback;
		public Object mCallBackOwnerObject;

		public PhoneConnectListener(Method connect_callback, Method disconnect_callback, Object owner) {
			mConnectCallback = connect_callback;
			mDisconnectCallback = disconnect_callback;
			mCallBackOwnerObject = owner;
		}
	}

	public class ForceCloseActivityEventListener {
		public Method mCallBack;
		public Object mCallBackOwnerObject;

		public ForceCloseActivityEventListener(Method callback, Object owner) {
			mCallBack = callback;
			mCallBackOwnerObject = owner;
		}
	}

	public class StringListener {
		public Method mCallBack;
		public Object mCallBackOwnerObject;

		public StringListener(Method callback, Object owner) {
			mCallBack = callback;
			mCallBackOwnerObject = owner;
		}
	}

	public class SensorListener {
		public Method mCallBack;
		public Object mCallBackOwnerObject;

		public SensorListener(Method callback, Object owner) {
			mCallBack = callback;
			mCallBackOwnerObject = owner;
		}
	}

	private MessengerClientImpl mMessengerClientImpl;
    private Activity mActivity = null;
    private String mContentPairId;
    private Bundle mPinPairIds;
    private String mServicePairId;
	private Context mContext;

    private ControlPageSetting mControlPageSetting = null;

    private Map<String, StringListener> mStringListeners = new HashMap<String, StringListener>();
    private SensorListener mSensorListener = null;
	
	private ForceCloseActivityEventListener mForceCloseActivityEventListener = null;
    private List<PhoneConnectListener> mPhoneConnectListener = new ArrayList<PhoneConnectListener>();
	
	private PhoneIntroduce mPhoneIntroduce = null;
    /**
     * Bound to the main looper at construction, so mSdkAutoUpdateFunc runs on the main thread, and
     * SdkAutoUpdate then moves the work to its own thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mActivityIsPaused = false;
    private String mUuid = "";
 	private boolean mEnableKeyboardEvent = true;
 	private boolean mEnableTouchEvent = true;

	ActivityLifeStatusClientSite.ControlledObject mControlledObject = new ActivityLifeStatusClientSite.ControlledObject() {
		public void onForceFinishActivtiy() {
			// the user listener may veto the close by returning false,
			// otherwise the activity is finished and the process killed
			Log.i(TAG, "ControlledObject() force to close activity");
			// The callback is invoked with no arguments and must return a Boolean. Only a false
			// result stops the close; an exception, or a null result whose unboxing throws, is
			// logged and the close goes on.
			if( mForceCloseActivityEventListener != null ) {
				try {
					Boolean continue_finish_activity = 
						(Boolean)mForceCloseActivityEventListener.mCallBack.invoke(mForceCloseActivityEventListener.mCallBackOwnerObject);
					if( !continue_finish_activity ) {
						return ;
					}
				} catch(Exception e) {
					Log.e(TAG, "ControlledObject() invoke error");
				}
			}

			// Without an activity nothing is closed. Otherwise the quick-shutdown flag is set
			// before the activity is finished and the process is terminated.
			if( mActivity != null ) {
				Log.i(TAG, "ControlledObject() auto do the close");
				mMessengerClientImpl.SetQuickShutDownFlag();
				mActivity.finish();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	// 	operation on main thread, starts the sdk update check
	private Runnable mSdkAutoUpdateFunc = new Runnable() {
		public void run() {
			SdkAutoUpdate.startChecking(mContext);
		}
	};
}
