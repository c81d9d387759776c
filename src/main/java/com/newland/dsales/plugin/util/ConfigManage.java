/*
 * Reads the app's own version name and code from the package manager, with getVer putting "V"
 * before the name for display.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 读取应用自身的版本信息
 */
public class ConfigManage {

	private static final String TAG = ConfigManage.class.getName();

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "读取版本信息失败", e);
			// On failure an empty PackageInfo comes back, so callers get a null name and a code of
			// 0 rather than an exception.
			return new PackageInfo();
		}
	}

	public static String getVerName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static int getVerCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	/**
	 * 设置界面显示的版本文字
	 */
	public static String getVer(Context context) {
		return "V" + getVerName(context);
	}
}
