/*
 * Cordova plugin that, for the GET_NUMBER action, shows the on-screen key pad in a full-screen
 * popup and returns the entered text to the JavaScript caller. execute normalises the type and
 * default value, and showNumberKeyBoard hides the system keyboard and inflates the layout.
 * KeyBoardListener then reports back through callBack or cancelInput. The pop field ensures only
 * one popup exists at a time, and onDismiss clears it so a later request can open a new one.
 */
package com.newland.dsales.plugin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.newland.dsales.R;
import com.newland.dsales.main.PluginActivity;
import com.newland.dsales.plugin.util.PluginResultUtil;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NumberKeyBoardPlugin extends CordovaPlugin implements KeyBoardCallBack,PopupWindow.OnDismissListener{
	
	private PopupWindow pop;
	
	/**
	 * Holds the context from the latest GET_NUMBER call. callBack answers it, and a cancelled pad
	 * sends it nothing.
	 */
	private CallbackContext callbackContext;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if(Action.GET_NUMBER.equals(action)){
			// Exactly two arguments, type and default value, are required. A wrong count is
			// reported as an error, but true is still returned because the action was recognised.
			if(data.length() != 2){
				callbackContext.error("传入参数个数错误");
				return true;
			}
			
			this.callbackContext = callbackContext;
			
			String type = data.getString(0);
			// A blank type or the literal text null falls back to the number pad. Upper-casing
			// lets the exact comparisons in KeyBoardListener match codes such as x.
			if(type == null || "".equals(type) || "null".equals(type)){
				type = KeyBoardListener.TYPE_NUMBER;
			}
			
			type = type.toUpperCase();
			
			String defaultValue = data.getString(1);
			if(defaultValue == null || defaultValue.equals("") || defaultValue.equals("null")){
				defaultValue = "";
			}
			this.showNumberKeyBoard(type, defaultValue,callbackContext);
		}else{
			result = false;
		}
		return result;
	}
	
	
	private void showNumberKeyBoard(String type,String data,CallbackContext callbackContext){
		this.closeSystemKeyBoard();
		// While a popup exists, a new request does not open another one.
		if(this.pop == null){
			View view = LayoutInflater.from(webView.getContext()).inflate(R.layout.key_board, null);
			// The listener is not stored; the click listeners it sets on the view hold it, and it
			// reports through this plugin.
			new KeyBoardListener(type, data, this, view);
			
			this.pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			this.pop.setBackgroundDrawable(new BitmapDrawable());
			this.pop.showAtLocation(this.webView, Gravity.BOTTOM, 0, 0);
			this.pop.setOnDismissListener(this);
		}
	}
	
	private void closeSystemKeyBoard(){
		InputMethodManager imm = (InputMethodManager) this.webView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	/**
	 * Sends the text as a string result, then closes the popup; the dismissal triggers onDismiss,
	 * which clears pop.
	 */
	public void callBack(String keyBoardValue) {
		this.callbackContext.success(PluginResultUtil.getStringResult(keyBoardValue));
		if(this.pop != null){
			this.pop.dismiss();
		}
	}
	
	
	public void cancelInput() {
		if(this.pop != null && this.pop.isShowing()){
			this.pop.dismiss();
		}		
	}
	
	

	@Override
	public Object onMessage(String id, Object data) {
		// A close-plugin message dismisses the pad without answering the pending callback.
		if(PluginActivity.CLOSE_PLUGIN_MESSAGE_ID.equals(id)){
			this.cancelInput();
		}
		return super.onMessage(id, data);
	}
	public void onDismiss() {
		this.pop = null;
		
	}

}
