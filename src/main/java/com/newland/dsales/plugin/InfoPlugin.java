/*
 * Cordova plugin that returns, as string results, either a context value from InfoCtxUtil
 * ("getCtx") or the app version name from ConfigManage ("getVersion").
 */
package com.newland.dsales.plugin;

import com.newland.dsales.plugin.util.ConfigManage;
import com.newland.dsales.plugin.util.InfoCtxUtil;
import com.newland.dsales.plugin.util.PluginResultUtil;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InfoPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		// Computed before the action is checked, so it runs even for getVersion and for unknown
		// actions.
		String ctx = InfoCtxUtil.getCtx(webView.getContext());
		if(Action.GET_CTX.equals(action)){
			callbackContext.success(PluginResultUtil.getStringResult(ctx));
		}else if(Action.GET_VERSION.equals(action)){
			String version = ConfigManage.getVerName(webView.getContext());
			callbackContext.success(PluginResultUtil.getStringResult(version));
		}else{
			return false;	//Method Not Found
		}
		return true;
	}

}
