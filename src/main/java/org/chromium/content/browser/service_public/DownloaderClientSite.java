/*
 * Client side of a download service reached over IPC. downloadFile sends a download request and
 * records the task in mTaskList under its URL. OnAsyncIpcMessage sends finish, progress and
 * failure events for recorded URLs to that task's TaskStatusListener, which calls back through
 * reflection. On a finish event the file is copied from the service's location into the task's
 * folder by a CopyFileFromDownloadService task, or the download is requested again if the source
 * file is gone. SetMessengerClient stores the connection and, when it is non-null, resends every
 * recorded download task, while control, install and remove requests are forwarded without being
 * recorded.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderClientSite implements MessengerClient.AsyncIpcMessageReceiver
{
	private final static String TAG = "DownloaderClientSite";
	private Context				mContext;
	/**
	 * Null until SetMessengerClient supplies a connection; most senders check it and drop the
	 * message while it is null.
	 */
	private MessengerClient		mMessengerClient;
	
	/**
	 * Ids of the events the service sends back, read from the "cmd" key in OnAsyncIpcMessage.
	 */
	public static final int CMD_ID_OnFinished = 1;
	public static final int CMD_ID_OnProgressUpdate = 2;
	public static final int CMD_ID_OnFailed = 3;
	
	/**
	 * Reasons given to TaskStatusListener.onFailed; REASON_io_issue is raised here when a copy
	 * fails, while failure events from the service pass their failed_reason number on unchanged.
	 */
	public static final int REASON_net_issue = 11; 
	public static final int REASON_not_network = 12;
	public static final int REASON_no_enough_space = 13;
	public static final int REASON_io_issue = 14;
	public static final int REASON_md5_failed = 15;
	
	/**
	 * Ids of the commands sent to the service through buildIpcMessage.
	 */
	private class DownloaderServerSite
	{
		// CMD id
		public static final int CMD_ID_DownloadFile = 1;
		public static final int CMD_ID_InstallWebApk = 2;
		public static final int CMD_ID_RemoveDownloader = 3;
		public static final int CMD_ID_RemoveDownloaderLocalFile = 4;
		public static final int CMD_ID_DownloadControl = 5;
	};

	/**
	 * Recorded tasks keyed by download URL; a second downloadFile for the same URL replaces the
	 * earlier entry, and no code here removes entries.
	 */
	private Map<String, DownloadTaskInfo> mTaskList;
	
	/**
	 * Everything needed to route events for one URL and to send its request again.
	 */
	private class DownloadTaskInfo
	{
		public String 				download_url_;
		public String                 suggest_file_name_;
		/**
		 * The value "NO_MOVE" leaves the file where the service put it; any other value is the
		 * folder the finished file is copied into, named suggest_file_name_.
		 */
		public String 				move_to_folder_;
		public TaskStatusListener 	listener_;
		public int					command_id_;
		/**
		 * True only when the first send failed and renew was asked for, so the later resend keeps
		 * the renew request; cleared once a resend succeeds.
		 */
		public boolean				need_renew_;
		
		/**
		 * The settings JSON exactly as given to downloadFile, reused whenever the download is sent
		 * again.
		 */
		public String				origin_setting_;
		
		public DownloadTaskInfo()
		{
			download_url_ = null;
			suggest_file_name_ = null;
			move_to_folder_ = null;
			listener_ = null;
			command_id_ = DownloaderServerSite.CMD_ID_DownloadFile; // default
			need_renew_ = false;
			
			origin_setting_ = null;
		}
	}
	
	/**
	 * Calls back into the owner through reflection, so each Method must accept the arguments
	 * passed: a String token, plus a double percent or an int reason.
	 */
	public static class TaskStatusListener
	{
		public Object 	owner_object_;
		public Method 	method_on_finished_;
		public Method 	method_on_progress_update_;
		public Method	method_on_failed_;
		
		/**
		 * 
		 * @param owner 用于异步回调的所有者
		 * @param on_finished_callback 下载完成时的回调，参数：任务token
		 * @param on_progress_update_callback 下载进度更新时的回调，参数：任务token，百分比进度
		 * @param on_failed_callback 下载任务失败时的回调，参数：任务token，失败原因
		 */
		public TaskStatusListener(Method on_finished_callback, Method on_progress_update_callback, Method on_failed_callback, Object owner)
		{
			method_on_finished_ = on_finished_callback;
			method_on_progress_update_ = on_progress_update_callback;
			method_on_failed_ = on_failed_callback;
			owner_object_ = owner;
		}
		
		/**
		 * Any exception from the reflective call, including one from a null method, is caught and
		 * logged, so a bad callback never stops event handling.
		 */
		public void onFinished(String token)
		{
			try
			{
				method_on_finished_.invoke(owner_object_, token);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "TaskStatusListener.onFinished(): invoke failed");
			}
		}
		
		/**
		 * percent is boxed as a Double for invoke, so the target parameter must be double or
		 * Double.
		 */
		public void onProgressUpdate(String token, double percent)
		{
			try
			{
				method_on_progress_update_.invoke(owner_object_, token, percent);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "TaskStatusListener.onProgressUpdate(): invoke failed");
			}
		}
		
		/**
		 * failed_reason is boxed as an Integer, so the target parameter must be int or Integer.
		 */
		public void onFailed(String token, int failed_reason)
		{
			try
			{
				method_on_failed_.invoke(owner_object_, token, failed_reason);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "TaskStatusListener.onFailed(): invoke failed");
			}
		}
	}
	
	public DownloaderClientSite(Context ctx)
	{
		mTaskList = new HashMap<String, DownloadTaskInfo>();
		mContext = ctx;
	}
	
	/**
	 * Connecting resends every recorded task, so downloads requested before a connection existed
	 * are sent now.
	 */
	@Override
	public void SetMessengerClient(MessengerClient messenger_client)
	{
		mMessengerClient = messenger_client;
		
		if (mMessengerClient != null)
		{
			resendAllTask();
		}
	}
	
	// ************* 下载 **************
	@Override
	public void OnAsyncIpcMessage(Bundle ipc_obj)
	{
		final int cmd_id = ipc_obj.getInt("cmd");
		
		Bundle params = ipc_obj.getBundle("params");
		String download_url = params.getString("download_url");
		// Events are matched to tasks by download URL only; the token is passed to the listener
		// unchanged.
		String token = params.getString("token");
		
		// check token and download url valid
		if (!mTaskList.containsKey(download_url))
		{
			Log.e(TAG, "OnAsyncIpcMessage(): ignore command=" + cmd_id + " of url=" + download_url);
			return;
		}
		
		DownloadTaskInfo task_info = mTaskList.get(download_url);		
		
		switch (cmd_id) {
		case CMD_ID_OnFinished:
			// A task with a target folder counts as finished only after its file is copied out of
			// the service's location.
			if (!task_info.move_to_folder_.equals("NO_MOVE"))
			{
				String copy_from_path = params.getString("copy_from_path");
				String md5_in_server = params.getString("md5_in_server", "NO_MD5"); // 当服务侧不传md5时，默认为NO_MD5
				
				Log.d(TAG, "CMD_ID_OnFinished: with copy, from path=" + copy_from_path + " to folder=" + task_info.move_to_folder_);
				
				// Destination is folder plus "/" plus suggested name, e.g. folder /sdcard/apps and
				// name a.apk give /sdcard/apps/a.apk.
				String copy_to_full_path = task_info.move_to_folder_ + "/" + task_info.suggest_file_name_;
				
				// 检查md5
				if (DiskIOUtils.isFileExist(copy_to_full_path) && md5_in_server.equals(MathProxy.getFileMd5(copy_to_full_path)))
				{
					// md5 is same, no need download again
					Log.d(TAG, "CMD_ID_OnFinished: no need copy file, for md5 is the same as server");
					
					// let caller process copy finished
					if (task_info.listener_ != null)
					{
						task_info.listener_.onFinished(token);
					}
				}
				else
				{
					// If the service's copy is gone, the original settings are sent again with
					// renew set so the service fetches the file anew; the listener hears nothing
					// in this branch.
					if (!DiskIOUtils.isFileExist(copy_from_path))
					{
						// 处理安装包不存在时通知下载服务重新安装的问题
						Bundle ipc_params = new Bundle();
						ipc_params.putString("settings", task_info.origin_setting_);
						ipc_params.putBoolean("renew", true);
						Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, ipc_params);
						mMessengerClient.SendIpcMessage(0, command);
					}
					else
					{					
						CopyFileFromDownloadService copy_task = new CopyFileFromDownloadService();
						// Copying runs off the main thread; argument order must match the paths[]
						// indexes read in doInBackground: url, destination, source, token.
						copy_task.execute(download_url, task_info.move_to_folder_ + "/" + task_info.suggest_file_name_, copy_from_path, token);
					}
				}
			}
			else
			{
				// Without a move the listener is told of the finish only if the service's file
				// still exists; otherwise the download is requested again as above.
				Log.d(TAG, "CMD_ID_OnFinished: without move");
				
				// 处理安装包不存在时通知下载服务重新安装的问题
				if (!DiskIOUtils.isFileExist(params.getString("copy_from_path")))
				{
					Bundle ipc_params = new Bundle();
					ipc_params.putString("settings", task_info.origin_setting_);
					ipc_params.putBoolean("renew", true);
					Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, ipc_params);
					mMessengerClient.SendIpcMessage(0, command);
				}
				else if (task_info.listener_ != null)
				{
					task_info.listener_.onFinished(token);
				}
			}
			
			break;
		case CMD_ID_OnProgressUpdate:
			if (task_info.listener_ != null)
			{
				// The percent is whatever double the service put in the event, passed on
				// unchanged.
				task_info.listener_.onProgressUpdate(token, params.getDouble("percent"));
			}
			
			Log.d(TAG, "CMD_ID_OnProgressUpdate: percent=" + params.getDouble("percent"));
			
			break;
		case CMD_ID_OnFailed:
			int reason = params.getInt("failed_reason");
			if (task_info.listener_ != null)
			{
				task_info.listener_.onFailed(token, reason);
			}
			
			Log.e(TAG, "CMD_ID_OnFailed: failed_reason=" + reason);
			
			break;
		}
	}
	
    /**
     * Sends the request first when connected, then records the task even if it was not sent, so
     * resendAllTask can send it on the next connection. A settings string lacking download_url,
     * move_to_folder or suggest_file_name is never recorded, so its events are later ignored.
     */
    public void downloadFile(String settings_str, TaskStatusListener listener, boolean renew)
    {
    	// A missing connection is only logged; the request is still built and recorded so
    	// resendAllTask can send it later.
    	if (mMessengerClient == null)
    	{
    		Log.e(TAG, "downloadFile(): not connect to service");
    	}
    	
    	Log.d(TAG, "downloadFile(): Enter");
		
		// send to main process
		Bundle params = new Bundle();
		params.putString("settings", settings_str);
		params.putBoolean("renew", renew);
		
		Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, params);
		// The null check keeps a missing client from being called, and an unsent request is
		// treated the same as a failed send.
		boolean recv_success = mMessengerClient != null && mMessengerClient.SendIpcMessage(0, command);
		
		// log if recv failed, and resend after connected
		boolean need_renew = false;
		// A request that reached the service is later resent without renew, so reconnecting does
		// not force a second fresh download.
		if (!recv_success)
		{
			need_renew = renew;
		}
		
		try
		{
			// Parsing happens after the send, so malformed settings are still sent but never
			// recorded; getString throws when a key is missing, which skips recording.
			JSONObject settings_json = new JSONObject(settings_str);
		
			DownloadTaskInfo task_info = new DownloadTaskInfo();
			task_info.download_url_ = settings_json.getString("download_url");
			task_info.command_id_ = DownloaderServerSite.CMD_ID_DownloadFile;
			task_info.move_to_folder_ = settings_json.getString("move_to_folder");
			task_info.listener_ = listener;
			task_info.suggest_file_name_ = settings_json.getString("suggest_file_name");
			task_info.origin_setting_ = settings_str;
			task_info.need_renew_ = need_renew;
			mTaskList.put(task_info.download_url_, task_info);
			
			Log.d(TAG, "downloadFile(): url=" + task_info.download_url_);
		}
		catch (JSONException ex)
		{
			Log.e(TAG, "downloadFile(): JSON error");
		}
    }
    
    /**
     * Synchronous round trip that returns the service's "retval" string, or null when there is no
     * connection or no reply.
     */
    public String downloadControl(String control_id, String param) {
    	String retString = null;
    	if (mMessengerClient != null)
    	{
    		// send to main process
    		Bundle params = new Bundle();
    		params.putString("control_id", control_id);
    		params.putString("param", param);
    		
    		Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadControl, params);
    		Bundle retval = mMessengerClient.SyncIpcMessage(command);
    		if (retval != null)
    		{
				retString = retval.getString("retval");
    		}
    	}
    	
    	return retString;
    }
	
	/**
	 * Not recorded in mTaskList, so without a connection the request is dropped rather than resent
	 * later.
	 */
	public void installWebFile(String settings_str, boolean renew)
	{
		// send to main process
		Bundle params = new Bundle();
		params.putString("settings", settings_str);
		params.putBoolean("renew", renew);

		Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_InstallWebApk, params);
		if (mMessengerClient != null)
		{
			mMessengerClient.SendIpcMessage(0, command);
		}
	}
	
	public void removeDownloader(String url)
	{
		removeDownloaderInternal(url);
	}
	
	/**
	 * Iterates over a copy of the keys; only download tasks are resent, each with its stored
	 * settings and renew flag.
	 */
	private void resendAllTask()
	{
		Object[] url_list = mTaskList.keySet().toArray();
		for (int i = 0; i < url_list.length; i++)
		{
			DownloadTaskInfo task_info = mTaskList.get(url_list[i]);
			
			if (task_info.command_id_ == DownloaderServerSite.CMD_ID_DownloadFile)
			{
				Bundle params = new Bundle();
				params.putString("settings", task_info.origin_setting_);
				params.putBoolean("renew", task_info.need_renew_);
				
				Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_DownloadFile, params);
				boolean send_res = mMessengerClient.SendIpcMessage(0, command);
				if (send_res)
				{
					// Clearing the flag makes later reconnects resend this task without renew.
					task_info.need_renew_ = false;
				}
			}
		}
	}
	
	/**
	 * Copies on a background thread and reports on the main thread in onPostExecute; the result
	 * Bundle carries url, token and a success flag.
	 */
	public class CopyFileFromDownloadService extends AsyncTask<String, Void, Bundle>
	{
		@Override
		protected Bundle doInBackground(String... paths)
		{
			Bundle result = new Bundle();
			
			String download_url = paths[0];
			String copy_to_full_path = paths[1];
			String copy_from_full_path = paths[2];
			String token = paths[3];
			
			result.putString("download_url", download_url);
			result.putString("token", token);
			result.putBoolean("success", false);
			
			// Without a connection nothing is copied and success stays false, which is reported as
			// REASON_io_issue.
			if (mMessengerClient != null) {
				MainServiceBridgeProxy file_transfer_server = mMessengerClient.getMainServiceBridge();
				
				// 如果是内部路径，通过主服务读取文件拷贝
				if(copy_from_full_path.indexOf("/data/data/") == 0) {
					Pattern pattern = Pattern.compile("^/data/data/[^/]+");
					Matcher matcher = pattern.matcher(copy_from_full_path);
					matcher.find(); 
					Log.d(TAG,"copy doInBackground(): prefix="+matcher.group());
					
					String copy_from_sub_path = copy_from_full_path.substring(matcher.group().length());
					
					if (file_transfer_server != null)
					{
						String remote_file_token = null;
						FileOutputStream output_stream = null;
						File file = new File(copy_to_full_path);
						
						try
						{
							remote_file_token = file_transfer_server.openRemoteFile(copy_from_sub_path);
							
							int read_bytes = 0;
							byte[] buffer = new byte[8192];
							boolean end = false;
							
							output_stream = new FileOutputStream(file);
							// Each pass fills the 8192-byte buffer until it is full or
							// readFileData returns -1, then writes what it got; if every read
							// returns all it is asked for, a 20000-byte file is written as 8192,
							// 8192, then 3616 bytes.
							while (!end)
							{
								// 读取数据
								int ret = 0;
								read_bytes = 0;
								while (read_bytes < buffer.length)
								{
									ret = file_transfer_server.readFileData(remote_file_token, buffer, read_bytes, buffer.length-read_bytes);
									if (ret == -1)
									{
										end = true;
										break;
									}
									else
									{
										read_bytes += ret;
									}
								}
								
								output_stream.write(buffer, 0, read_bytes);
							}
							
							output_stream.flush();
							
							// Set only after every chunk is written and flushed; any exception
							// leaves success false.
							result.putBoolean("success", true);
						}
						catch (IOException ioEx)
						{
							Log.e(TAG, "copy doInBackground(): IO error ");
						}
						catch (Exception ex)
						{
							Log.e(TAG, "copy doInBackground(): lang error ");
						}
						finally
						{
							// The remote handle and the local stream are released whether or not
							// the copy succeeded.
							if (remote_file_token != null)
							{
								try {
									file_transfer_server.closeRemoteFile(remote_file_token);
								} catch (RemoteException e) {
									Log.e(TAG, "copy doInBackground(): RemoteException");
								}
							}
							
							if (output_stream != null)
							{
								try {
									output_stream.close();
								} catch (IOException e) {
									Log.e(TAG, "copy doInBackground(): IO error when close output stream");
								}
							}
						}
					}
				} else {
					// Any other source path is copied directly on disk.
					if(DiskIOUtils.copy(copy_from_full_path, copy_to_full_path))
						result.putBoolean("success", true);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Bundle result)
		{
			String download_url = result.getString("download_url");
			String token = result.getString("token");
			boolean success = result.getBoolean("success");
			
			// The task is looked up again by URL, so the listener used is that of the latest
			// downloadFile for this URL.
			DownloadTaskInfo task_info = mTaskList.get(download_url);
			
			if (success)
			{
				Log.d(TAG, "copy onPostExecute(): success. token=" + token);
				
				// After a successful copy the service is asked to delete its own copy of the file
				// before the listener is told.
				removeDownloaderLocalFile(download_url);
				
				if (task_info.listener_ != null)
				{
					task_info.listener_.onFinished(token);
				}
			}
			else
			{
				if (task_info.listener_ != null)
				{
					task_info.listener_.onFailed(token, REASON_io_issue);
				}
			}
		}
	}
	
	/**
	 * Sends only a remove request; the task's entry in mTaskList stays.
	 */
	private void removeDownloaderInternal(String url)
	{
		// send to main process
		Bundle params = new Bundle();
		params.putString("url", url);
		
		Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_RemoveDownloader, params);
		if (mMessengerClient != null)
		{
			mMessengerClient.SendIpcMessage(0, command);
		}
	}
	
	private void removeDownloaderLocalFile(String url)
	{
		// send to main process
		Bundle params = new Bundle();
		params.putString("url", url);
		
		Bundle command = buildIpcMessage(DownloaderServerSite.CMD_ID_RemoveDownloaderLocalFile, params);
		if (mMessengerClient != null)
		{
			mMessengerClient.SendIpcMessage(0, command);
		}
	}
	
	/**
	 * Every command from this class passes the same fixed first argument to buildIpcBundle, along
	 * with the command id and params.
	 */
	private Bundle buildIpcMessage(int cmdId, Bundle params)
	{
		return MessengerClient.buildIpcBundle(
				82,
				cmdId,
				params);
	}
}
