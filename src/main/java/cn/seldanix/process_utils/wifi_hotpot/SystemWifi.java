/*
 * Builds JSON text that describes the device's network state for a caller-supplied device name. It
 * records whether the hotspot is on and whether any network is connected. For a Wi-Fi connection
 * it adds the IP address, the SSID and a key management type taken from the matching saved
 * configuration. collectLocalWifiInfo drives the work and uses isWifiApEnabled and
 * getSavedWifiConfiguration. All three share the WifiManager and ConnectivityManager fetched once
 * in the constructor, and every flag is written as the string "1" or "0" rather than a JSON
 * boolean.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

   public class SystemWifi {	
	private final static String TAG="SystemWifi";
	private WifiManager mWifiManager;
	private ConnectivityManager mConnManager;
		private Context mContext;
	public SystemWifi(Context ctx) {
		mContext = ctx;
        mWifiManager=(WifiManager)(mContext.getSystemService(Context.WIFI_SERVICE));
		mConnManager = (ConnectivityManager)(mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
    /**
     * Returns the serialized object, or "{}" if a JSONException occurs while filling it; a null
     * name is stored as "unknown".
     */
    public String collectLocalWifiInfo(String replace_dev_name){
	try{
	    JSONObject wifi_json_obj = new JSONObject();
	    if(replace_dev_name!=null)
		wifi_json_obj.put("dev_name", replace_dev_name);
	    else
		wifi_json_obj.put("dev_name", "unknown");
	    // In hotspot mode only dev_name and AP_mode are written; connectivity is not examined at
	    // all.
	    if(this.isWifiApEnabled()){
		wifi_json_obj.put("AP_mode", "1");
	    }else{
		wifi_json_obj.put("AP_mode", "0");
		NetworkInfo wifi_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo eth_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		if((eth_conn!=null&&eth_conn.getState() == NetworkInfo.State.CONNECTED) ||
			(wifi_conn!=null && wifi_conn.getState() == NetworkInfo.State.CONNECTED)){
		    wifi_json_obj.put("hasNet", "1");
			// Ethernet takes priority: when both links are connected the result has isWifi "0" and
			// carries no IP, SSID or KeyMgmt.
			if(eth_conn!=null &&eth_conn.getState() == NetworkInfo.State.CONNECTED){
				wifi_json_obj.put("isWifi", "0");
			}else{
				wifi_json_obj.put("isWifi", "1");
				wifi_json_obj.put("IP", SystemInfo.getIPAddress(true));
  		        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
  		        String ssid_str = wifiInfo.getSSID();
  		        // getSSID may return the name wrapped in double quotes, so "\"home\"" becomes home
  		        // here; getSavedWifiConfiguration adds the quotes back before comparing.
  		        ssid_str = ssid_str.replaceAll("\"", "");
  		        WifiConfiguration saved_conf = getSavedWifiConfiguration(ssid_str);
		        // With no saved entry the early return still holds dev_name, AP_mode, hasNet,
		        // isWifi and IP, but no SSID or KeyMgmt.
		        if(saved_conf==null){
                	Log.e(TAG, "getLocalWifiInfo() saved_conf is null");
				return wifi_json_obj.toString();	
			}
  		        wifi_json_obj.put("SSID", ssid_str);
  		        // The type is chosen in order: a WEP key at the transmit index gives WEP, else a
  		        // pre-shared key gives WPA-PSK, else NONE.
  		        if(saved_conf.wepKeys[saved_conf.wepTxKeyIndex]!=null)
                    wifi_json_obj.put("KeyMgmt", "WEP");
  		        else if(saved_conf.preSharedKey!=null)
                    wifi_json_obj.put("KeyMgmt", "WPA-PSK");
                else
                    wifi_json_obj.put("KeyMgmt", "NONE");
			}
		}
		else{
		    wifi_json_obj.put("hasNet", "0");
		}
	    }
	    Log.i(TAG, "getLocalWifiInfo wifiInfo=" + wifi_json_obj.toString());
        return wifi_json_obj.toString();
	}catch(JSONException e){
	    Log.e(TAG, "getLocalWifiInfo JSON error");
	}
	return "{}";
    }
	
	/**
	 * The check is made by reflection on the WifiManager class, and any failure to find or invoke
	 * the method is printed and treated as hotspot off.
	 */
	private boolean isWifiApEnabled() {	
       try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(mWifiManager);
        }
       catch (NoSuchMethodException e) {
            e.printStackTrace();
       }
       catch (Exception e) {
            e.printStackTrace();
       }
       return false;
	 }	
	/**
	 * Compares each configured SSID with the quoted name, ignoring case, and returns the first
	 * match; returns null when the list is null or nothing matches.
	 */
	private WifiConfiguration getSavedWifiConfiguration(String SSID){
		Log.i(TAG,"getSavedWifiConfiguration SSID=" + SSID);
	    String destStr = "\"" + SSID + "\"";
	    List<WifiConfiguration> existing_configs;
		existing_configs = mWifiManager.getConfiguredNetworks();
	    if(existing_configs!=null){
	    	for(WifiConfiguration configuration: existing_configs)
		    if(configuration.SSID.equalsIgnoreCase(destStr)){
			  return configuration;
		    }
	     }
		return null;
	}	
}
