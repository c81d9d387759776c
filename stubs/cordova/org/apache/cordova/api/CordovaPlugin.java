/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native service that the page reaches by name through the bridge.
 */
public abstract class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * @return false when the action is unknown to this plugin
     */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException;

    /**
     * Receives what the activity posts to every plugin.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }
}
