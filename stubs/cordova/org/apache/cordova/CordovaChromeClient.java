/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bridge from the page: its script calls prompt(argumentsJson, "gap:" + [service, action,
 * callbackId]) and the call reaches the named plugin.
 */
public class CordovaChromeClient extends WebChromeClient {

    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (defaultValue == null || !defaultValue.startsWith("gap:")) {
            return false;
        }
        try {
            JSONArray call = new JSONArray(defaultValue.substring(4));
            appView.exec(call.getString(0), call.getString(1), call.getString(2), message);
            result.confirm("");
        } catch (JSONException e) {
            result.cancel();
        }
        return true;
    }
}
