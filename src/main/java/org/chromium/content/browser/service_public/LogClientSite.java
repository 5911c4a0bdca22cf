/*
 * Sends logging commands to a service over a MessengerClient. SendStartLog opens a session and
 * returns its sid, SendActionLog and SendEndLog send further records for a sid, and
 * SendCheckIdleLog asks synchronously whether the service reports idle time in a range.
 * SetMessengerClient stores the connection, fetches the uuid that start sids are derived from, and
 * sends it as device info. While no client is set, each command is built but not sent, and
 * incoming messages are never handled.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.seldanix.process_utils.MD5Util;

import org.json.JSONObject;

public class LogClientSite implements MessengerClient.AsyncIpcMessageReceiver
{
	private final static String TAG = LogClientSite.class.getSimpleName();
	
	private Context				mContext;
	private MessengerClient		mMessengerClient;
	/**
	 * Uuid from the messenger, set in SetMessengerClient and mixed into each start sid.
	 */
	private String				mUuid = "";
	
	private class LogServerSite
	{
		// CMD id
		public static final int CMD_ID_Start = 1;
		public static final int CMD_ID_Log = 2;
		public static final int CMD_ID_End = 3;
		public static final int CMD_ID_CheckIdle = 4;
		public static final int CMD_ID_DeviceInfo = 5;		
	};
	
	public LogClientSite(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns the new sid even when no client is connected to send it, and null when the JSON
	 * cannot be parsed or lacks "type".
	 */
	public String SendStartLog(String start)
	{
		String result = null;
		
		try
		{
			JSONObject json = new JSONObject(start);
			String type = json.getString("type");
			long startTime = System.currentTimeMillis();
			// sid 要和UUID绑定
			String sid = MD5Util.encodeByMD5(type + startTime + mUuid).substring(8, 24);
			result = sid;
			// Time is sent in whole seconds, e.g. 12345 ms becomes 12, and is also written into
			// the details JSON as "start".
			long startTimeInSeconds = startTime / 1000;
			json.put("start", startTimeInSeconds);
			
			Bundle params = new Bundle();
			params.putString("sid", sid);
			params.putString("type", type);
			params.putString("details", json.toString());
			params.putLong("startTime", startTimeInSeconds);
			
			Bundle command = buildIpcMessage(LogServerSite.CMD_ID_Start, params);
			Log.i(TAG, "SendStartLog send" + sid);
			if (mMessengerClient != null)
			{
				mMessengerClient.SendIpcMessage(0, command);
			}
		}
		catch (Exception ex)
		{
			Log.i(TAG, "SendStartLog error");
		}
		
		return result;
	}
		
	/**
	 * The input must hold a "sid"; the whole string is sent as details, and a parse error drops
	 * the record silently.
	 */
	public void SendEndLog(String end)
	{
		try
		{
			JSONObject json = new JSONObject(end);
			String sid = json.getString("sid");
			
			Bundle params = new Bundle();
			params.putString("sid", sid);
			params.putString("details", end);
			
			Bundle command = buildIpcMessage(LogServerSite.CMD_ID_End, params);
			
			if (mMessengerClient != null)
			{
				mMessengerClient.SendIpcMessage(0, command);
			}
		}
		catch (Exception ex)
		{

		}
	}
	

	/**
	 * Same shape as SendEndLog, but sent as a log record within an open session.
	 */
	public void SendActionLog(String action)
	{
		try
		{
			JSONObject json = new JSONObject(action);
			String sid = json.getString("sid");
			
			Bundle params = new Bundle();
			params.putString("sid", sid);
			params.putString("details", action);
			
			Bundle command = buildIpcMessage(LogServerSite.CMD_ID_Log, params);
						
			if (mMessengerClient != null)
			{
				mMessengerClient.SendIpcMessage(0, command);
			}
		}
		catch (Exception ex)
		{

		}
	}
	
	/**
	 * Returns the service's "hasIdle" answer; no connection, bad JSON or a missing reply all give
	 * false, since every exception is caught.
	 */
	public boolean SendCheckIdleLog(String checkIdleRange)
	{
		boolean res = false;
		
		try
		{
			JSONObject json = new JSONObject(checkIdleRange);
			long start = json.getLong("start");
			long end = json.getLong("end");
			
			Bundle params = new Bundle();
			params.putLong("start", start);
			params.putLong("end", end);
			
			Bundle command = buildIpcMessage(LogServerSite.CMD_ID_CheckIdle, params);
			if (mMessengerClient != null)
			{
				Bundle retval = mMessengerClient.SyncIpcMessage(command);
				res = retval.getBoolean("hasIdle");
			}
		}
		catch (Exception ex)
		{
			
		}
		
		return res;
	}
	
	@Override
	public void OnAsyncIpcMessage(Bundle ipcObj)
	{
		
	}
	
	@Override
	public void SetMessengerClient(MessengerClient messengerClient)
	{
		mMessengerClient = messengerClient;
		
		if (mMessengerClient != null)
		{
			mUuid  = mMessengerClient.GetUuid();
			
			Bundle params = new Bundle();
			params.putString("uuid", mUuid);
			
			Bundle command = buildIpcMessage(LogServerSite.CMD_ID_DeviceInfo, params);
						
			mMessengerClient.SendIpcMessage(0, command);
		}
	}

	/**
	 * All log commands pass the same fixed first argument to buildIpcBundle, along with the
	 * command id and params.
	 */
	private Bundle buildIpcMessage(int cmdId, Bundle params)
	{
		return MessengerClient.buildIpcBundle(
				102,
				cmdId,
				params);
	}	
}
