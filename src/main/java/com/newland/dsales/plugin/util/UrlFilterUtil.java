/*
 * Decides whether a URL should open in an external browser using white and black lists from
 * resources. The lists are loaded on the first call into static arrays that later calls share.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;

import com.newland.dsales.R;

public class UrlFilterUtil {
	
	public static String[] BLACK_NAME = null;
	
	public static String[] WHITE_NAME = null;

	
	/**
	 * 判断是否需要浏览器打开
	 * @param urlString
	 * @return
	 */
	public static boolean needBrowserAccess(Context context, String urlString) {
		
		if(BLACK_NAME == null){
			String[]  blackList = context.getResources().getStringArray(R.array.url_filter_black_list);
			BLACK_NAME = new String[blackList.length];
			for (int i = 0; i < blackList.length; i++) {
				// Turns each "*" into \S* so it matches any run of non-whitespace; other regex
				// characters keep their regex meaning, for example "." matches any character.
				BLACK_NAME[ i ] = blackList[ i ].replace("*", "\\S*");
			}
			WHITE_NAME = context.getResources().getStringArray(R.array.url_filter_white_list);
		}
		
		// Whitelist entries need exact equality and take precedence over any blacklist match.
		for (String string : WHITE_NAME) {
			if(string.equals(urlString)){
				return false;
			}
		}
		for (String string : BLACK_NAME) {
			// matches requires the whole URL to fit the pattern; a null URL is never blacklisted.
			if(urlString != null&&urlString.matches(string)){
				return true;
			}
		}
		return false;
	}
}
