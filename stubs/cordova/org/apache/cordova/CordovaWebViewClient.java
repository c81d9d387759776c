/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

/**
 * Lets the web view load white-listed and local pages itself, stops the spinner when a page is
 * loaded, and shows the errorUrl page when a load fails.
 */
public class CordovaWebViewClient extends WebViewClient {

    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file://") || Config.isUrlWhiteListed(url)) {
            return false;
        }
        appView.showWebPage(url, true, false, null);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((DroidGap) cordova).spinnerStop();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String errorUrl = ((DroidGap) cordova).getStringProperty("errorUrl", null);
        if (errorUrl != null && !failingUrl.equals(errorUrl)) {
            appView.loadUrl(errorUrl);
        }
    }
}
