/*
 * Classifies the device by its configured screen size.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 判断设备类型
 */
public class DeviceJudge {

	/**
	 * 大屏或超大屏视为平板
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits; large and xlarge pass, while small, normal and
		// undefined (0) fail.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
