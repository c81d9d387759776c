/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one plugin call's result back to the page as a javascript: URL that names the call's
 * callback id.
 */
public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(String message) {
        send(true, JSONObject.quote(message));
    }

    public void success(JSONArray message) {
        send(true, message.toString());
    }

    public void error(String message) {
        send(false, JSONObject.quote(message));
    }

    private void send(boolean success, String message) {
        webView.loadUrl("javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + success + "," + message + ");");
    }
}
