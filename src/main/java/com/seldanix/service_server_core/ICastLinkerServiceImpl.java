/*
 * Acts as the binder object handed to clients: synchronous calls and Messenger messages are
 * forwarded to a MessengerServerHub, per-listener MessengerServerPort objects are created on
 * demand, and a registry of installed packages is built from their manifest metadata. The
 * constructor fixes the call order: it first decides whether to run or stop ServiceLifeKeeper,
 * then builds the hub, then internalInitial creates the receiver pins and the package-change
 * listener that later callbacks depend on. The registry is filled by a delayed scan after
 * construction, again on every client registration, and again whenever a package is removed or
 * replaced. OnTearDown reverses this setup.
 */
package com.seldanix.service_server_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SeldaNixPackageInfo;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content.browser.service_public.ICastLinkerService;
import org.chromium.content.browser.service_public.ServiceSdkGlobal;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder stub that the service returns to clients. It brokers sync and async IPC through
 * MessengerServerHub and keeps a content registry of installed packages that declare SeldaNix
 * metadata.
 */
public class ICastLinkerServiceImpl extends ICastLinkerService.Stub {

	private static final String TAG = "ICastLinkerServiceImpl";

	// lightweight members
	private Context mContext;
	private String mDeviceId;
	/**
	 * Filled once in internalInitial from SystemInfo and returned unchanged by GetDeviceName.
	 */
	private String mDeviceName;
	private MessengerServerHub mMessengerServerHub;
	private ActivityLifeStatusReceiverPin mActivityLifeStatusReceiverPin;
	private ContentsRegistryMapReceiverPin mContentsRegistryMapReceiverPin;
	/**
	 * Makes OnDeviceBootup run AppAutoBootup.onBootUp at most once per instance.
	 */
	private boolean mDeviceOnBootCalled = false;
	private ApkInstallStatusLogger mApkInstallStatusLogger;
	/**
	 * Keyed by server listener name and synchronized because EnableServer and DisableServer arrive
	 * as binder calls, which may run on different binder threads; within this class ports are
	 * added but never removed.
	 */
	private Map<String, MessengerServerPort> mMessengerServerPortMap = Collections.synchronizedMap(new HashMap<String, MessengerServerPort>());

	//for apk install & upgrade
	private ApkChangeReceiver mApkChangeReceiver = null;

	//for aidl callback handler
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A what of 0 is an async IPC message and a what of 1 is a reply; both read the pair
			// id from key "id", a code from arg1 and the payload Bundle under "cargo", and any
			// other what is dropped.
			if (msg.what == 0) {
				// Async IPC message
				Bundle data_obj = msg.peekData();
				mMessengerServerHub.OnAsyncIpcMessage(data_obj.getString("id"), msg.arg1, data_obj.getBundle("cargo"));
			} else if (msg.what == 1) {
				// IPC Reply
				Bundle data_obj = msg.peekData();
				mMessengerServerHub.OnIpcMessageReply(data_obj.getString("id"), msg.arg1, data_obj.getBundle("cargo"));
			}
		}
	}

	//for apk install & upgrade
	private class ApkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent) {
			Log.i(TAG, "ApkChangeReceiver(): detect apk changed action=" + intent.getAction());
			// Only removals and replacements rebuild the registry: the whole map is cleared and
			// refilled from current metadata, while a bare ACTION_PACKAGE_ADDED is ignored here.
			if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
			{
				mContentsRegistryMapReceiverPin.clearWholeMap();
				triggerContentsRegister();
			}
		}
	}

	//for async messaging to clients
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// for UI thread handling
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public ICastLinkerServiceImpl(Context ctx) {
		Log.i(TAG, "new ICastLinkerServiceImpl creating");
		Log.i(TAG, "Service sdk version=" + ServiceSdkGlobal.SERVICE_VERCODE);
		mContext = ctx;
		//maintain base life cycle when current service host is best
		ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
		// The life keeper runs only when this package is the best SeldaNix host, or when none is
		// found. Otherwise it is stopped so that only one host keeps itself alive.
		if ((best_service_container == null) || (mContext.getPackageName().equals(best_service_container.packageName) == true)) {
			ServiceLifeKeeper.runKeeper(ctx);
		} else {
			ServiceLifeKeeper.stopKeeper(ctx);
		}
		// The hub must exist before internalInitial, which asks it for the download manager and
		// the recommendation helper.
		mMessengerServerHub = new MessengerServerHub(ctx);
		internalInitial();
	    // Set only after internalInitial, because the activity pin is created there.
	    mMessengerServerHub.SetClientCrashedListener(mActivityLifeStatusReceiverPin);
	    //re-trigger
		mMainThreadHandler.postDelayed(new Runnable() {
	        public void run() {
	    		// The first registry scan is posted to the main looper with a 1500 ms delay rather
	    		// than run inside the constructor.
	    		triggerContentsRegister();
	        }
	    }, 1500);
		//report no ended log from previous service session
		MessengerServer.reportAllNoEndedLog(ctx);
	}

	@Override
	public void RegisterClient(String Package, IBinder messenger_binder)
			throws RemoteException {
		// The client binder is wrapped in a Messenger so the hub can push messages to it, and the
		// registry is then rescanned.
		Log.i(TAG, "RegisterClient(): client=" + Package);
	    // register client
	    mMessengerServerHub.RegisterClient(Package, new Messenger(messenger_binder));
	    //re-trigger
    	triggerContentsRegister();
	}

	@Override
	public IBinder GetMessenger() {
		// Clients build their own Messenger from this binder to send what 0 and what 1 messages to
		// IncomingHandler.
		return mMessenger.getBinder();
	}

	@Override
	public Bundle SetMessage(final String ipc_pair_id, final Bundle ipc_obj) {
		// Runs synchronously on the calling binder thread; the hub's Bundle goes straight back to
		// the caller.
		return mMessengerServerHub.OnSyncIpcMessage(ipc_pair_id, ipc_obj);
	}

	@Override
	public String GetDeviceName() {
        return mDeviceName;
    }

	public void OnTearDown() {
		// The package receiver is unregistered first so no rescan can start while the logger and
		// hub are being torn down.
		stopApkInstallListener();
		mApkInstallStatusLogger.onTearDown();
		mMessengerServerHub.onTearDown();
	}

	public void StopServiceKeeper() {
		ServiceLifeKeeper.stopKeeper(mContext);
	}

	public void OnDeviceBootup() {
		if (mDeviceOnBootCalled == false) {
			mDeviceOnBootCalled = true;
			AppAutoBootup.onBootUp(mContext);
		}
	}

	public void RegisterContents(final Intent intent_from_register) {
		// Contents added here sit in the same map that package rescans clear and refill.
		mContentsRegistryMapReceiverPin.addContents(intent_from_register);
	    Log.i(TAG, "RegisterContents(): current contents=" + mContentsRegistryMapReceiverPin.getMapJson());
	}

	private void triggerContentsRegister() {
		final List<ApplicationInfo> ai_list;
		// Scans every installed application with its manifest metadata; a package qualifies only
		// when both QCodeContentId and DisplayNameInPhone are present as strings.
		ai_list = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (int i=0; i<ai_list.size(); ++i) {
			Bundle ai_bundle = ai_list.get(i).metaData;
			if (ai_bundle == null) {
				continue;
			}
			if ((ai_bundle.getString("QCodeContentId") != null) && (ai_bundle.getString("DisplayNameInPhone") != null)) {
				Log.i(TAG, "triggerContentsRegister(): found SeldaNix inside in pacakge=" + ai_list.get(i).packageName);
				String package_name = ai_list.get(i).packageName;
				String content_display_name = ai_bundle.getString("DisplayNameInPhone");
				String content_id = ai_bundle.getString("QCodeContentId");
				ContentsRegister.ContentDescription desc = new ContentsRegister.ContentDescription(package_name, content_display_name, content_id);
				String origin_ver_name;
				try {
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(package_name, 0);
					origin_ver_name = pi.versionName;
				}
				catch (android.content.pm.PackageManager.NameNotFoundException ex) {
					Log.e(TAG, "triggerContentsRegister(): NameNotFoundException package_name=" + package_name);
					// A package that disappears between listing and lookup still gets registered,
					// with version name 0.0.0.
					origin_ver_name = "0.0.0";
				}
				// MarketCode defaults to -1 when absent, and any negative value leaves TvRevision
				// as the plain version name; with a MarketCode of 0 or more, CodeRevision (default
				// -1) goes to addSuffixToVerName along with it.
				int market_code = ai_bundle.getInt("MarketCode", -1);
				if (market_code >= 0) {
					int version_no = ai_bundle.getInt("CodeRevision", -1);
					desc.putDescription("TvRevision", CurrentAppVersion.addSuffixToVerName(origin_ver_name, market_code, version_no));
					Log.i(TAG, "triggerContentsRegister(): put market code");
				} else {
					desc.putDescription("TvRevision", origin_ver_name);
				}
				// The entry holds the launch intent, display name, content id and the serialized
				// description carrying TvRevision.
				ContentsRegister.contentPackage content_package = new ContentsRegister.contentPackage(mContext.getPackageManager().getLaunchIntentForPackage(package_name),
                        content_display_name,
                        content_id,
                        desc.getString());
				mContentsRegistryMapReceiverPin.putBasicContent(content_package);
			}
		}
	}

	// utility functions
	private void internalInitial() {
		// Config and user logging are set up first; the activity pin must be built before the
		// contents pin, which takes it as an argument.
		ReleaseTvConfig.setupLocalConfig(mContext);
		UserLogProxy.init(mContext);
		mDeviceName = SystemInfo.getSystemDeviceName();
		mActivityLifeStatusReceiverPin = new ActivityLifeStatusReceiverPin(mContext);
		mActivityLifeStatusReceiverPin.setDownloadManager(mMessengerServerHub.GetBackgroundDownloadManager());
		mActivityLifeStatusReceiverPin.setRecommAppHelper(mMessengerServerHub.getRecommAppHelper());
		mContentsRegistryMapReceiverPin = new ContentsRegistryMapReceiverPin(mContext, mActivityLifeStatusReceiverPin);
        // Its callbacks use mContentsRegistryMapReceiverPin, which is why it is registered only
        // after that pin exists.
        startApkInstallListener();
		// acting as an Apk Install listener
		mApkInstallStatusLogger = new ApkInstallStatusLogger(mContext);

	}

    private static final int DATA_BLOCK = 1024;
	
	private void LoadDeviceId() {
		byte[] byte_buffer = new byte[DATA_BLOCK];
		StringBuilder str_b = new StringBuilder();
		String device_id_json_str = null;
		int read_bytes;
		boolean restore_from_file = false;
		try {
			FileInputStream fis = mContext.openFileInput("DeviceId.json");
			do {
				read_bytes = fis.read(byte_buffer, 0, DATA_BLOCK);
				if (read_bytes>0) {
					String tmp_str = new String(byte_buffer, 0, read_bytes);
					str_b.append(tmp_str);
				}
			} while(read_bytes>0);
			fis.close();
			device_id_json_str = str_b.toString();
		}
		catch (IOException e) {
            Log.e(TAG, "LoadDeviceId(): IO error");
		}
		if (device_id_json_str != null) {
			try {
				JSONObject device_id_json = new JSONObject(device_id_json_str);
				if (device_id_json.getBoolean("saved_done")) {
					mDeviceId = device_id_json.getString("device_id");
					restore_from_file = true;
				}
			} catch (JSONException e) {
				Log.e(TAG, "LoadDeviceId(): JSON error");
			}
		}
		if (restore_from_file == false) {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
			mDeviceId = sdf.format(new Date());
			new Thread(new Runnable() {
				public void run() {
					StringBuilder data_to_file = new StringBuilder();
					data_to_file.append("{\"device_id\":\"");
					data_to_file.append(mDeviceId);
					data_to_file.append("\",\"saved_done\":true}");
					try {
						String ws = data_to_file.toString();
						FileOutputStream fos = mContext.openFileOutput("DeviceId.json", Context.MODE_PRIVATE);
						fos.write(ws.getBytes(), 0, ws.length());
						fos.close();
					}
					catch (IOException e) {
						Log.e(TAG, "IO error on Save()");
					}
				}
			}).start();		
		}
	}


	@Override
	public int GetIndex(String ipc_pair_id) throws RemoteException {
		// The index comes straight from the hub's listener registry.
		return mMessengerServerHub.GetRegisterListenerIndex(ipc_pair_id);
	}

	@Override
	public void EnableServer(String server_id, String family_id,
			String app_version_name, String server_listener_name)
			throws RemoteException {
		// A port is created only for a new listener name; a repeat call keeps the existing port
		// with its original server and family ids and only refreshes the app version name.
		if (mMessengerServerPortMap.containsKey(server_listener_name) == false) {
			MessengerServerPort server_port = new MessengerServerPort(mContext, server_id, family_id, server_listener_name, mMessengerServerHub);
			mMessengerServerPortMap.put(server_listener_name, server_port);
		}
		// update app version
		mMessengerServerPortMap.get(server_listener_name).setApkVersionName(app_version_name);
	}

	@Override
	public void DisableServer(String server_listener_name)
			throws RemoteException {
		// An unknown listener name is only logged; nothing is created.
		if (mMessengerServerPortMap.containsKey(server_listener_name) == false) {
			Log.e(TAG, "DisableServer(): pair not found id=" + server_listener_name);
		} else {
			mMessengerServerPortMap.get(server_listener_name).onClientManualDisable();
		}
	}

    private void startApkInstallListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // not match them.
        intentFilter.addDataScheme("package");
        mApkChangeReceiver = new ApkChangeReceiver();
        mContext.registerReceiver(mApkChangeReceiver, intentFilter);
    }

    private void stopApkInstallListener() {
        // Guards against teardown when the listener was never started.
        if (mApkChangeReceiver != null) {
            mContext.unregisterReceiver(mApkChangeReceiver);
        }
    }

	public void RegisterTestInterface(Method test_interface, Object method_own_object) {
		// Invokes the given method once on its owner with a fixed test string; reflection failures
		// are printed and swallowed.
		try {
			test_interface.invoke(method_own_object, "+++++++++++Message test time 222++++++++++++++");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
}
