/*
 * Keeps string settings in one private preferences file, with booleans stored as their text.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储, 所有键值保存在同一个SharedPreferences文件中
 */
public class StoreUtil {

	private static final String STORE_NAME = "dsales_store";

	private static SharedPreferences getStore(Context context) {
		return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return 保存的字符串, 没有保存时为null
	 */
	public static String get(Context context, String key) {
		return getStore(context).getString(key, null);
	}

	public static void save(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk by the time save returns.
		getStore(context).edit().putString(key, value).commit();
	}

	/**
	 * 以字符串形式保存, get可读出"true"或"false"
	 */
	public static void save(Context context, String key, Boolean value) {
		// A null Boolean is stored as the text "null".
		save(context, key, String.valueOf(value));
	}
}
