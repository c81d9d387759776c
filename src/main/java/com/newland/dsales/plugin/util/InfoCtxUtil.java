/*
 * Resolves the server base address from the stored setting, falling back to a string resource when
 * nothing is saved, and builds the version-check address from that base.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;

import com.newland.dsales.R;

public class InfoCtxUtil {

	public static final String SERVER_ADDRESS = "server_addresss";
	public static final String NEED_SHOW_INSTANMI= "need_show_instanmi";

	public static String getCtx(Context context) {
		String ctx = StoreUtil.get(context,SERVER_ADDRESS);
		// A null or empty saved value falls back to the packaged default.
		if(ctx == null || "".equals(ctx)){
			ctx = context.getResources().getString(R.string.default_server_address);
		}
		return ctx;
	}
	
	public static String getVersion(Context context) {
	    String ctx = StoreUtil.get(context,SERVER_ADDRESS);
        if(ctx == null || "".equals(ctx)){
            ctx = context.getResources().getString(R.string.default_server_address);
        } 
		// Appends the fixed version endpoint path to the same base address that getCtx returns.
		return ctx + "/info/info!apadVersion.do";
	}
	
}
