/*
 * On Honeycomb and later, serves mapped requests straight from the app's bundled assets instead of
 * the network. shouldInterceptRequest cuts each URL at its /p_resources or /pcibhall segment,
 * looks that path up in the map built by the parent constructor, and returns the asset stream with
 * a MIME type guessed from the URL; anything unmapped or unreadable goes to the base class.
 * Navigation, page events and the pre-Honeycomb cache copying are inherited from
 * PluginWebViewClient.
 */
package com.newland.dsales.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

/**
 * 用于版本大于11(Honeycomb)的webViewClient,版本小于11的继承父类
 * 
 * 
 */
public class PluginWebViewClientFor11 extends PluginWebViewClient {
	private static final String TAG = PluginWebViewClientFor11.class.getName();

	public PluginWebViewClientFor11(CordovaInterface cordova,
			CordovaWebView view) {
		super(cordova, view);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView webView,
			String url) {
		Context context = webView.getContext();
		String mtype = "";
		// Uses contains rather than endsWith, so "a.js?v=2" still gets application/javascript; the
		// first match in this order wins and an unknown type stays empty.
		if (url.contains(".js")) {
			mtype = "application/javascript";
		} else if (url.contains(".css")) {
			mtype = "text/css";
		} else if (url.contains(".png")) {
			mtype = "image/png";
		} else if (url.contains(".gif")) {
			mtype = "image/gif";
		} else if (url.contains(".jpg")) {
			mtype = "image/jpeg";
		} else if (url.contains(".jpeg")) {
			mtype = "image/jpeg";
		}
		if (url.contains("/p_resources") || url.contains("/pcibhall")) {
			String strFile = null;
			if (url.contains("/p_resources")) {
				strFile = url.substring(url.indexOf("/p_resources"));
			} else {
				strFile = url.substring(url.indexOf("/pcibhall"));
			}
			String assetUrl = filterUrlMap.get(strFile.trim());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && assetUrl != null) {
				Log.d("shouldInterceptRequest", url
						+ System.currentTimeMillis());
				try {
					AssetManager assetManager = context.getAssets();
					InputStream stream = assetManager.open(assetUrl);
					// The asset is served as UTF-8 with the guessed type; a missing asset is
					// logged and falls through to a normal load by the base class.
					return new WebResourceResponse(mtype, "UTF-8", stream);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return super.shouldInterceptRequest(webView, url);
	}

	private InputStream download(String url, String fileName, WebView webView) {
		InputStream input = null;
		OutputStream output = null;
		String strFile = Environment.getExternalStorageDirectory()
				+ "";

		File file = new File(strFile + "/webCache/" + fileName);
		String webCacheDir = strFile + "/webCache";
		new File(webCacheDir).mkdirs();
		try {

			if (!file.exists()) {
				file.createNewFile();
				URL urlEntity = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) urlEntity
						.openConnection();
				urlConnection.setConnectTimeout(6000);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(true);
				input = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						input, "UTF-8"));
				output = new FileOutputStream(file);
				String contentLine = null;
				while ((contentLine = reader.readLine()) != null) {
					contentLine = contentLine + "\t\n";
					output.write(contentLine.getBytes("UTF-8"));
					output.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (file.exists())
				file.delete();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				return getInputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	private InputStream getInputStream(File file) {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}
}
