/*
 * Caches a few density-scaled pixel sizes and one color in static fields that initParam fills.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;

import com.newland.dsales.R;

/**
 * 按屏幕密度换算的像素尺寸及常用颜色
 */
public class ResourceUtil {

	/**
	 * These all read 0 until initParam has run.
	 */
	public static int DP_6;
	public static int DP_45;
	public static int DP_55;
	public static int DP_75;
	public static int DP_165;
	public static int DP_190;

	public static int gray_4;

	public static void initParam(Context context) {
		DP_6 = dpToPx(context, 6);
		DP_45 = dpToPx(context, 45);
		DP_55 = dpToPx(context, 55);
		DP_75 = dpToPx(context, 75);
		DP_165 = dpToPx(context, 165);
		DP_190 = dpToPx(context, 190);
		gray_4 = context.getResources().getColor(R.color.gray_4);
	}

	private static int dpToPx(Context context, int dp) {
		// Adding 0.5 rounds to nearest: 45 dp at density 1.5 gives 67.5 + 0.5, so 68 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
