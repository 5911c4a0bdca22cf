/*
 * Collects content entries, each a start intent plus a JSON description, keyed by content id, and
 * sends them all to a service in one intent. addContent builds a contentPackage either from
 * separate fields or from a ContentDescription; in the second case display_name and content_id are
 * read back from its JSON. An entry with a repeated id replaces the earlier one.
 * commitAndRegisterToServer must be called after the adds. It packs parallel lists of descriptions
 * and start intents into extras and starts the service, targeting the package returned by
 * SeldaNixPackageInfo when one is found.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsRegister {
	public static final String TAG = "ContentsRegister";
	/**
	 * A HashMap, so commit order is not insertion order; both lists are filled in the same loop,
	 * so index i in each refers to the same entry.
	 */
	private Map<String, contentPackage> mContentsMap;
	private Context mContext;

	public ContentsRegister(Context ctx){
		mContentsMap = new HashMap<String, contentPackage>();
		mContext = ctx;
	}
	
	/**
	 * Unlike the other overload, this one does not check start_intent for null.
	 */
	public void addContent(Intent start_intent, String package_name,String content_display_name, String content_id){
		Log.i(TAG, "addContent(): content_id=" + content_id);
		ContentDescription desc = new ContentDescription(package_name, content_display_name, content_id);
		contentPackage content_package = new contentPackage(start_intent, content_display_name, content_id, desc.getString());
		mContentsMap.put(content_id, content_package);
	}
	
	public void addContent (Intent start_intent, ContentDescription desc) {
		String content_display_name;
		String content_id;
		if(start_intent == null) {
			Log.e(TAG, "addContent(): start_intent is null");
			return;
		}
	
		if(desc == null || desc.toString() == null) {
			Log.e(TAG, "addContent(): desc error");
			return;
		}
		Log.i(TAG, "addContent(): description_json_str =" + desc.toString());
		
		try {
			// getString throws when either key is missing, so such a description is logged and
			// rejected.
			content_display_name = desc.description_.getString("display_name");
			content_id = desc.description_.getString("content_id");
		} catch (JSONException e) {
			Log.e(TAG, "addContent: JSON error");
			return;
		}
	
		contentPackage content_package = new contentPackage(start_intent, content_display_name, content_id, desc.getString());
		mContentsMap.put(content_id, content_package);
	}

	public void commitAndRegisterToServer(){
		Intent intent_to_service = new Intent();
		ArrayList<String> desc_list = new ArrayList<String>();
		ArrayList<Intent> start_intent_list = new ArrayList<Intent>();
		contentPackage content_package;
		// With an empty map nothing is sent and no service is started.
		if(mContentsMap.size() == 0){
			Log.e(TAG, "commitAndRegisterToServer(): no content in the list");
			return;
		}
		
		// Descriptions and start intents go out as two separate lists, so the receiver must pair
		// them by position.
		Object []contents_list= mContentsMap.values().toArray();
		
		for(int i = 0; i < contents_list.length; i ++){
			 content_package= (contentPackage)contents_list[i];
			 desc_list.add(content_package.mDescriptionJsonString);
			 start_intent_list.add(content_package.mStartIntent);
		}
		
		intent_to_service.setAction("seldanix.service.Link_service");
		intent_to_service.putExtra("MessageType", "ContentsReigster");
		intent_to_service.putStringArrayListExtra("Description", desc_list);
		intent_to_service.putParcelableArrayListExtra("StartIntent", start_intent_list);

        ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
		// If no package is found the intent is left implicit and is resolved by its action alone.
		if(best_service_container!=null)
			intent_to_service.setPackage(best_service_container.packageName);
		
		mContext.startService(intent_to_service);
		
	}
	

	
	public static class contentPackage{
		public String mContentId;
		public Intent mStartIntent;
		public String mContentDisplayName;
		public String mDescriptionJsonString;
		
		public contentPackage(Intent start_intent, String content_display_name, String content_id, String desc_json_str){
			mStartIntent = start_intent;
			mContentDisplayName = content_display_name;
			mContentId = content_id;
			mDescriptionJsonString = desc_json_str;
			if(desc_json_str != null)
				Log.d(TAG, "contentPackage(): new instance, content_id=" + content_id + " desc=" +desc_json_str);
			else
				Log.d(TAG, "contentPackage(): new instance, content_id=" + content_id);
			
		}
		
		
		/**
		 * Parses the stored description on every call; returns null if the text does not parse or
		 * the key is missing or not convertible to a string.
		 */
		public String getStringValue(String name){
			JSONObject desc_json;
			String stringvalue = null;
			  try {
				desc_json= new JSONObject(mDescriptionJsonString);
				stringvalue = desc_json.getString(name);
				} catch (JSONException e) {
					Log.e(TAG, "getStringValue(): JSON error");
				}
			  return stringvalue;
		}
	}
	
	/**
	 * description_ starts with package_name, display_name and content_id, and putDescription adds
	 * to it. base_desc_json_str_ keeps the text as it was at construction, while getString
	 * serializes the current state.
	 */
	public static class ContentDescription {
		public JSONObject description_ = null;
		
		String base_desc_json_str_ = null;
		
		public ContentDescription(String package_name, String content_display_name, String content_id) {
			try {
				description_ = new JSONObject();
				description_.put("package_name", package_name);
				description_.put("display_name", content_display_name);
				description_.put("content_id", content_id);
				base_desc_json_str_ = description_.toString();
			} catch (JSONException e) {
				Log.e(TAG, "ContentDescription:contentDescription(): JSON error");
			}
		}
		
		/**
		 * A repeated name overwrites the earlier value, so putting "content_id" changes the key
		 * that addContent(Intent, ContentDescription) will use.
		 */
		public void putDescription(String name, String value) {
			try {
				description_.put(name, value);
			} catch (JSONException e) {		
				Log.e(TAG, "ContentDescription:putDescription(): JSON error");
			}
		}
		public String getString(){
			return description_.toString();
		}
	}
}
