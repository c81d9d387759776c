/*
 * Cordova plugin for two actions that return a string encoded by PasswordUtil. ENCRYPT_STR encodes
 * the given arguments directly, using apin for two arguments and epin for three.
 * ENCRYPTSTR_WITH_VIEW opens a PasswordDialog and replaces any label passed as the text null with
 * a resource default. It returns the encoded input when confirm passes the length check. Cancel
 * and the close-plugin message close the dialog without answering the callback.
 */
package com.newland.dsales.plugin;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.newland.dsales.R;
import com.newland.dsales.main.PluginActivity;
import com.newland.dsales.plugin.util.PasswordUtil;
import com.newland.dsales.plugin.util.PluginResultUtil;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PasswordPlugin extends CordovaPlugin {
	/**
	 * Loaded from string resources on the first execute and shared by all instances; a caller
	 * sends the literal text null to get them.
	 */
	public static String DEFAULT_TITLE;
	
	public static String DEFAULT_BT1;
	
	public static String DEFAULT_BT2;
	
	private  PasswordDialog dialog;
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if(DEFAULT_TITLE == null){
			DEFAULT_TITLE = this.webView.getResources().getString(R.string.pwd_default_title);
			DEFAULT_BT1 = this.webView.getResources().getString(R.string.pwd_default_bt1);
			DEFAULT_BT2 = this.webView.getResources().getString(R.string.pwd_default_bt2);
		}
		
		if(Action.ENCRYPT_STR.equals(action)){
			// A count outside the expected range gives an error result, but true is returned
			// because the action was recognised.
			if(data.length()<2 || data.length()>3){
				callbackContext.error("传入参数个数错误");
				return true;
			}
			if(data.length()==2){
				callbackContext.success(PluginResultUtil.getStringResult(PasswordUtil.apin(data.getString(0), data.getString(1))));
			}else{
				callbackContext.success(PluginResultUtil.getStringResult(PasswordUtil.epin(data.getString(0), data.getString(1), data.getString(2))));
			}
			result = true;
		}else if(Action.ENCRYPTSTR_WITH_VIEW.equals(action)){
			if(data.length()<4 || data.length()>5){
				callbackContext.error("传入参数个数错误");
				return true;
			}
			// Four arguments are key, title, cancel label and confirm label. A fifth shifts the
			// labels right and puts customId at index 2, which is passed as given.
			if(data.length()==4){
				this.showPasswordDialog(data.getString(0),
						data.getString(1).equals("null")?DEFAULT_TITLE:data.getString(1),
						data.getString(2).equals("null")?DEFAULT_BT1:data.getString(2),
						data.getString(3).equals("null")?DEFAULT_BT2:data.getString(3),
						callbackContext);
			}else{
				this.showPasswordDialog(data.getString(0),
						data.getString(1).equals("null")?DEFAULT_TITLE:data.getString(1),
						data.getString(2),
						data.getString(3).equals("null")?DEFAULT_BT1:data.getString(3),
						data.getString(4).equals("null")?DEFAULT_BT2:data.getString(4),
						callbackContext);
			}
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Without a customId, the confirm handler uses the two-argument encode.
	 */
	private void showPasswordDialog(final String pk,final String title,final String btnName1,final String btnName2,final CallbackContext callbackContext){
		this.showPasswordDialog(pk, title, null, btnName1, btnName2, callbackContext);
	}
	private void showPasswordDialog(final String pk,final String title,final String customId,final String btnName1,final String btnName2,final CallbackContext callbackContext){
		// Only one dialog is shown at a time; a request while one is open does nothing.
		if(this.dialog == null){
			this.dialog = new PasswordDialog(this.webView.getContext());
			this.dialog.setTitle(title);
			this.dialog.setCancelText(btnName1);
			this.dialog.setSureText(btnName2);
			// Cancel posts a soft-input hide to the web view's handler and then dismisses; the
			// callback gets no result.
			this.dialog.setCancelListener(new OnClickListener() {
				
				public void onClick(View v) {
					PasswordPlugin.this.webView.getHandler().post(new Runnable() {
						
						public void run() {
							((Activity)(PasswordPlugin.this.webView.getContext())).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
					PasswordPlugin.this.dialog.dismiss();
					PasswordPlugin.this.dialog = null;
				}
			});
			this.dialog.setSureListener(new OnClickListener() {
				
				public void onClick(View v) {
					// validate shows its own alert when the input is too short, leaving the dialog
					// open for more input.
					if(dialog.validate()){
						String password ;
						if(customId == null){
							password = PasswordUtil.encode(pk, dialog.getInputString());
						}else{
							password = PasswordUtil.encode(pk, customId, dialog.getInputString());
						}
						callbackContext.success(PluginResultUtil.getStringResult(password));
						// PasswordDialog.dismiss nulls the dialog's views, so the field is cleared
						// as well and the next request builds a fresh dialog.
						dialog.dismiss();
						dialog = null;
					}
					
				}
			});
			this.dialog.show();
		}
		
		
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Closing the plugin drops an open dialog without answering the pending callback.
		if(PluginActivity.CLOSE_PLUGIN_MESSAGE_ID.equals(id)){
			if(this.dialog !=null){
				this.dialog.dismiss();
				this.dialog = null;
			}
		}
		return super.onMessage(id, data);
	}
	
}
