package org.galdarix.common.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfigUtil {
	public final static String key_web_host = "web_host";
	public final static String key_xmpp_host = "xmpp_host";
	public final static String key_xmpp_port = "xmpp_port";
	public final static String key_xmpp_service_name = "xmpp_service_name";
	public final static String key_image_url = "image_url";
	public final static String key_image_host_number = "image_host_number";
	public final static String key_image_host_start_number = "image_host_start_number";
	public final static String TAG = "SERVER_CONFIG";
	//key:server.config - json
	private static Map<String, String> serverAddressMap;

	@SuppressLint("InlinedApi")
	private static void init(Application application) {
		// The map is kept once it holds entries. Later changes to "server.config" are not seen after
		// that.
		if (serverAddressMap == null || serverAddressMap.isEmpty()) {
			SharedPreferences prefs =application.getSharedPreferences("user_info_file", Context.MODE_MULTI_PROCESS);
			// A missing key gives "", which JSONObject rejects. The catch leaves an empty map,
			// which is read again on the next lookup.
			String config = prefs.getString("server.config", "");
			Map<String, String> configs = new HashMap<String, String>();
			// 解析json
			try {
				JSONObject jo = new JSONObject(config);
				JSONArray names = jo.names();
				for (int i = 0; i < names.length(); i++) {
					String key = names.getString(i);
					// getString turns numeric values into text. For example, 5222 becomes "5222".
					configs.put(key, jo.getString(key));
				}
			} catch (Exception e) {
				Log.e(TAG, "parse server config error", e);
			}
			serverAddressMap = configs;
		}
	}
	
	public static String getConfig(Application application,String key){
		init(application);
		return serverAddressMap.get(key);
	}
	
	public static int getIntConfig(Application application,String key){
		init(application);
		// A missing key hands null to Integer.valueOf, which throws NumberFormatException.
		return Integer.valueOf(serverAddressMap.get(key));
	}
}
