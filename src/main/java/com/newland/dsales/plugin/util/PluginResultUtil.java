/*
 * Builds plugin results. getJSON wraps a string as a "result" entry in the same way as
 * JSONUtil.getJSON, and getStringResult passes its argument through.
 */
package com.newland.dsales.plugin.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具类
 * 
 * @ClassName: PluginResultUtil.java
 * 
 */
public class PluginResultUtil {

	/** 构造JSON的key值参数 **/
	public static final String RESULT = "result";

	/**
	 * 构造JSONObject对象
	 * 
	 * @param result
	 *            待转换字符串
	 * @return 转换结果
	 */
	public static JSONObject getJSON(String result) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put(RESULT, result);
		} catch (JSONException e) {
			Log.e("JSONUtil_getJSON", "JSON_ERROR", e);
		}
		return json;
	}
	
	/**
	 * Returns the argument unchanged, null included.
	 */
	public static String getStringResult(String result){
	    
	    return result;
	}

    
}
