/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;

/**
 * The web view that carries the page, and the plugins that its exec calls create.
 */
public class CordovaWebView extends WebView {

    private static final String TAG = "CordovaWebView";

    CordovaInterface cordova;

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    public CordovaWebView(Context context) {
        super(context);
    }

    /**
     * Runs the page's call: the service's plugin, created on first use, gets the action and the
     * arguments, and its answer goes back under callbackId.
     */
    public void exec(String service, String action, String callbackId, String arguments) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.error("Class not found: " + service);
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(arguments), callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (Exception e) {
            Log.e(TAG, service + "." + action, e);
            callbackContext.error(String.valueOf(e.getMessage()));
        }
    }

    private CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        String className = Config.getPluginClass(service);
        if (plugin == null && className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).newInstance();
            } catch (Exception e) {
                Log.e(TAG, className, e);
                return null;
            }
            plugin.initialize(cordova, this);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * Hands a message to every plugin created so far.
     */
    public void postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onMessage(id, data);
        }
    }

    /**
     * Opens url in another app when openExternal is set, else in this web view.
     */
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, HashMap<String, Object> params) {
        if (openExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } else {
            if (clearHistory) {
                clearHistory();
            }
            loadUrl(url);
        }
    }
}
