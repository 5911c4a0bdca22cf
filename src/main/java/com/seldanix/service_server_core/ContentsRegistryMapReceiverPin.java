package com.seldanix.service_server_core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's map of the contents it knows, by content id. Filled from the installed packages
 * (putBasicContent) and from the intents contents send through ContentsRegister (addContents).
 */
public class ContentsRegistryMapReceiverPin {

    private static final String TAG = ContentsRegistryMapReceiverPin.class.getSimpleName();

    private Context mContext;
    private ActivityLifeStatusReceiverPin mActivityLifeStatusReceiverPin;
    /**
     * Keyed by content id, and a later entry with the same id replaces the earlier one. Every
     * access is synchronized on this object.
     */
    private Map<String, ContentsRegister.contentPackage> mContentsMap = new HashMap<String, ContentsRegister.contentPackage>();

    public ContentsRegistryMapReceiverPin(Context ctx, ActivityLifeStatusReceiverPin activity_life_status_pin) {
        mContext = ctx;
        mActivityLifeStatusReceiverPin = activity_life_status_pin;
    }

    // called from binder threads (RegisterClient) and the main thread alike
    public synchronized void putBasicContent(ContentsRegister.contentPackage content_package) {
        mContentsMap.put(content_package.mContentId, content_package);
    }

    public synchronized void clearWholeMap() {
        mContentsMap.clear();
    }

    /**
     * The intent of ContentsRegister.commitAndRegisterToServer: "Description" and "StartIntent"
     * lists, one entry a content in the same order.
     */
    public synchronized void addContents(Intent intent_from_register) {
        // The two lists are paired by index. An entry whose JSON lacks content_id or display_name
        // is skipped, and the rest still go in.
        ArrayList<String> desc_list = intent_from_register.getStringArrayListExtra("Description");
        ArrayList<Intent> start_intent_list = intent_from_register.getParcelableArrayListExtra("StartIntent");
        for (int i = 0; i < desc_list.size(); i++) {
            try {
                JSONObject desc = new JSONObject(desc_list.get(i));
                String content_id = desc.getString("content_id");
                // The raw description string is kept so getMapJson can return it under the id.
                mContentsMap.put(content_id, new ContentsRegister.contentPackage(start_intent_list.get(i),
                        desc.getString("display_name"), content_id, desc_list.get(i)));
            } catch (JSONException e) {
                Log.e(TAG, "addContents(): JSON error, desc=" + desc_list.get(i));
            }
        }
    }

    /** content id -> description JSON */
    public synchronized String getMapJson() {
        JSONObject map_json = new JSONObject();
        for (Map.Entry<String, ContentsRegister.contentPackage> entry : mContentsMap.entrySet()) {
            try {
                // Each value is parsed again, so a description that is not valid JSON is left out
                // instead of failing the whole map.
                map_json.put(entry.getKey(), new JSONObject(entry.getValue().mDescriptionJsonString));
            } catch (JSONException e) {
                Log.e(TAG, "getMapJson(): JSON error, content_id=" + entry.getKey());
            }
        }
        // An empty map gives "{}".
        return map_json.toString();
    }
}
