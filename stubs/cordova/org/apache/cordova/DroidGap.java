/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;

/**
 * An activity that holds a CordovaWebView in root, with the properties set on it.
 */
public class DroidGap extends Activity implements CordovaInterface {

    protected LinearLayout root;

    protected CordovaWebView appView;

    private final Bundle properties = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient, CordovaChromeClient webChromeClient) {
        appView = webView;
        appView.cordova = this;
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(webChromeClient);
        root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setIntegerProperty(String name, int value) {
        properties.putInt(name, value);
    }

    public void setStringProperty(String name, String value) {
        properties.putString(name, value);
    }

    public String getStringProperty(String name, String defaultValue) {
        return properties.getString(name, defaultValue);
    }

    /**
     * Shows the loadingDialog property's text, when set, while url loads.
     */
    public void loadUrl(String url) {
        String loading = getStringProperty("loadingDialog", null);
        if (loading != null) {
            spinnerStart("", loading);
        }
        appView.loadUrl(url);
    }

    /**
     * Empty in this stub, so no dialog appears; Cordova's DroidGap shows a progress dialog with
     * this title and message.
     */
    public void spinnerStart(String title, String message) {
    }

    /**
     * Empty here; Cordova's DroidGap dismisses the progress dialog.
     */
    public void spinnerStop() {
    }

    public void clearCache() {
        appView.clearCache(true);
    }

    public void postMessage(String id, Object data) {
        appView.postMessage(id, data);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
