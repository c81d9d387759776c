/*
 * Reads the page's window.topMenu through evaluateJavascript and hands it to a handler as an
 * UPDATE_MENU message whose object is the raw JSON text.
 */
package com.newland.dsales.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.ValueCallback;

import org.apache.cordova.CordovaWebView;

/**
 * 取当前页面的顶部菜单文档(window.topMenu), 交给handler更新菜单
 */
public class NIWebView extends CordovaWebView {

	public NIWebView(Context context) {
		super(context);
	}

	/**
	 * 页面没有菜单文档时不发送消息
	 */
	public void updateMenu(final Handler handler) {
		evaluateJavascript("window.topMenu", new ValueCallback<String>() {
			public void onReceiveValue(String value) {
				// The result arrives as JSON text, so an undefined value comes as "null" and only
				// an object starts with "{".
				if (value != null && value.startsWith("{")) {
					Message message = handler.obtainMessage(PluginActivity.UPDATE_MENU, value);
					handler.sendMessage(message);
				}
			}
		});
	}
}
