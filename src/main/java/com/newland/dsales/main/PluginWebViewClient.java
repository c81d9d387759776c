/*
 * Routes every navigation and page event of a Cordova web view: links go to an external browser,
 * to bundled asset pages, to in-app commands under the lm scheme, to an error page when offline,
 * or on to the Cordova base class. Page start and finish drive the host activity's loading dialog,
 * bottom menu and menu refresh through its handler. Before Honeycomb, page start also copies each
 * asset listed in a string-array resource into the web view's cache files and records it through
 * DatabaseHelper. The static URL_CACHE and haveDbException are shared by all instances, so each
 * path is copied at most once per process and any failure stops all later copies.
 */
package com.newland.dsales.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.DatabaseHelper;
import com.newland.dsales.plugin.util.HttpHelper;
import com.newland.dsales.plugin.util.InfoCtxUtil;
import com.newland.dsales.plugin.util.SoftVersionInfo;
import com.newland.dsales.plugin.util.UpdateSoftUtil;
import com.newland.dsales.plugin.util.UrlFilterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

public class PluginWebViewClient extends CordovaWebViewClient {
	private static final String TAG = PluginWebViewClient.class.getName();
	private static final Set<String> URL_CACHE = new HashSet<String>();
	protected CordovaInterface cordova;
	protected CordovaWebView view;
	/**
	 * Set by the first failure in copyToCacheDb and never cleared, which turns off every later
	 * copy for the process.
	 */
	private static boolean haveDbException = false;
	protected Map<String, String> filterUrlMap = new HashMap<String, String>();
	PluginActivity pluginActivity = PluginActivity.getPluginActivity();

	public PluginWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
		this.cordova = cordova;
		this.view = view;
		Context context = view.getContext();
		String[] urls = context.getResources().getStringArray(
				R.array.server_resource_url);
		for (String urlStr : urls) {
			// Each entry is split at colons: the second piece is the key and the first the value,
			// so "www/a.js:/p_resources/a.js" maps "/p_resources/a.js" to "www/a.js". Pieces after
			// the second are dropped, and an entry without a colon throws on tmp[1].
			String[] tmp = urlStr.split(":");
			filterUrlMap.put(tmp[1].trim(), tmp[0].trim());
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// The network check's result is ignored here, but the whitelist still applies, so a
		// non-whitelisted http or https resource stops the whole page load.
		checkNetStateHandle(view, url);
		if (!isUrlWhite(url)) {
			view.stopLoading();
		}
	}

	/**
	 * 判断网络情况
	 */
	protected boolean checkNetStateHandle(WebView view, String url) {
		// Only URLs under the context prefix from InfoCtxUtil are checked; true tells callers the
		// error page was loaded instead and the event is handled.
		if (url.startsWith(InfoCtxUtil.getCtx(view.getContext()))) {
			if (!HttpHelper.isNetConnect(view.getContext())) {
				loadInWebview("file:///android_asset/www/error.html");
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Log.d("shouldOverrideUrlLoading", url + System.currentTimeMillis());
		// The browser filter wins over every other rule, and only a URL matching none of the first
		// four branches reaches the base class; every other branch returns true, so the web view
		// does not load the URL itself.
		if (UrlFilterUtil.needBrowserAccess(webView.getContext(), url)) {
			loadInBrowser(url);
		} else if (url != null && url.startsWith(PluginActivity.LOCAL_STR)) {
			url = url.replace(PluginActivity.LOCAL_STR, "file:///android_asset/www/");
			loadInWebview(url);
		} else if (url.startsWith("lm://")) {
			try {
				// The host part picks the command; an unknown host or a URL that fails to parse is
				// only logged and still counts as handled.
				URI uri = new URI(url);
				if (uri.getHost().equals("reloadMenu")) {
					reloadNavigation();
				} else if (uri.getHost().equals("goSetting")) {
					((PluginActivity) cordova).gotoSetCenter();
				} else if (uri.getHost().equals("exit")) {
					
				} else if (uri.getHost().equals("check")) {
					// The version lookup runs on a worker thread and reports back only through the
					// activity's handler, since UI work must happen on the main thread.
					new Thread() {
						@Override
						public void run() {
							try {
								// 获取服务器版本信息
								SoftVersionInfo info = UpdateSoftUtil
										.getSoftVersionInfo();
								((PluginActivity) cordova).getHandler()
										.sendEmptyMessage(PluginActivity.DISMISS_DIALOG);
								SoftVersionInfo local = UpdateSoftUtil
										.getLocalSoftVersionInfo(webView
												.getContext());

								// A local version equal to or above the server's counts as newest.
								// Only a lower one sends CHECK_VERSION_NOTIFY with the server info.
								if (local.compareTo(info) >= 0) {
									// 版本信息相同
									Message msg = new Message();
									msg.what = PluginActivity.ALERT_MSG;
									msg.arg1 = R.string.check_version_msg_title;
									msg.obj = webView.getContext()
											.getString(
													R.string.check_version_msg_newest);
									((PluginActivity) cordova).getHandler()
											.sendMessage(msg);
								} else {
									((PluginActivity) cordova)
											.sendVersionMessage(PluginActivity.CHECK_VERSION_NOTIFY, info);
								}

							} catch (Exception e) {
								Message msg = new Message();
								msg.what = PluginActivity.ALERT_MSG;
								msg.arg1 = R.string.check_version_msg_title;
								msg.obj = webView.getContext().getString(
										R.string.main_overtime_message);
								((PluginActivity) cordova).getHandler()
										.sendMessage(msg);
								Log.e(TAG, e.getMessage(), e);
							}
						}
					}.start();
				}
			} catch (URISyntaxException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else if (checkNetStateHandle(webView, url)) {
		} else {
			return super.shouldOverrideUrlLoading(webView, url);
		}

		return true;
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		Log.d("onPageStarted", url + System.currentTimeMillis());
		// The bottom menu is shown before the network check, so it appears even when the error
		// page replaces this load.
		pluginActivity.showBottomMenu();
		if (checkNetStateHandle(webView, url)) {
			return;
		}
		if (!isUrlWhite(url)) {
			webView.stopLoading();
		} else {
			((PluginActivity) cordova).postMessage(
					PluginActivity.CLOSE_PLUGIN_MESSAGE_ID, null);
			((PluginActivity) cordova).getHandler().sendEmptyMessage(PluginActivity.SHOW_DIALOG);
			// Pre-Honeycomb web views have no shouldInterceptRequest, so there the mapped assets
			// are copied into the web view cache instead, and only for pages under the context
			// prefix.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
					&& url.startsWith(InfoCtxUtil.getCtx(webView.getContext()))) {
				try {
					if (!haveDbException && !URL_CACHE.contains(url)) {
						loadLocalResources(webView, url);
					}
				} catch (Exception ex) {
					Log.e("loadLocalResources", url, ex);
				}
			}
			super.onPageStarted(webView, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d("onPageFinished", url + System.currentTimeMillis());
		((PluginActivity) cordova).getHandler().sendEmptyMessage(PluginActivity.DISMISS_DIALOG);
		// The dialog is dismissed before the network check, so it also closes when the offline
		// error page is loaded instead.
		if (checkNetStateHandle(view, url)) {
			return;
		}
		super.onPageFinished(view, url);
		((NIWebView) this.view)
				.updateMenu(((PluginActivity) cordova).getHandler());
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.d("onReceivedError", failingUrl + System.currentTimeMillis());
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	private void loadLocalResources(WebView webView, String url) {
		// The url argument is not used: every mapped asset is tried on each call, and
		// copyToCacheDb skips the ones already done.
		Set<String> set = filterUrlMap.keySet();
		for (String s : set) {
			copyToCacheDb(webView, filterUrlMap.get(s), s);
		}
	}

	/**
	 * 判断URL是否合法
	 */
	protected boolean isUrlWhite(String url) {
		// Only http and https URLs are checked against the Cordova whitelist; file, lm and other
		// schemes always pass.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return Config.isUrlWhiteListed(url);
		}
		return true;
	}

	/**
	 * 用浏览器打开连接
	 */
	protected void loadInBrowser(String url) {
		if (isUrlWhite(url)) {
			view.showWebPage(url, true, true, null);
		} else {
			Log.e("blacklist", url);
			view.stopLoading();
		}
	}

	/**
	 * 用webview打开页面
	 */
	protected void loadInWebview(String url) {
		if (isUrlWhite(url)) {
			view.loadUrl(url);
		} else {
			Log.e("blacklist", url);
			view.stopLoading();
		}
	}

	/**
	 * 更新菜单栏
	 */
	protected void reloadNavigation() {
		((NIWebView) this.view)
				.updateMenu(((PluginActivity) cordova).getHandler());
	}

	/**
	 * Synchronized on this instance only, while the two static fields it reads and writes are
	 * shared by every instance.
	 */
	private synchronized void copyToCacheDb(WebView webView, final String file,
			String url) {

		if (haveDbException || URL_CACHE.contains(url)) {
			return;
		}
		// The MD5 hex of the request path names the cache file and is stored with the row, linking
		// the two.
		String md5Str = getHash(url);
		InputStream assetIn = null;
		FileOutputStream fs = null;
		int byteCount = 0;

		// The MIME type comes from the asset name's extension; any other extension leaves it
		// empty.
		String mtype = "";
		if (file.endsWith(".js")) {
			mtype = "application/javascript";
		} else if (file.endsWith(".css")) {
			mtype = "text/css";
		} else if (file.endsWith(".png")) {
			mtype = "image/png";
		} else if (file.endsWith(".gif")) {
			mtype = "image/gif";
		} else if (file.endsWith(".jpg")) {
			mtype = "image/jpeg";
		} else if (file.endsWith(".jpeg")) {
			mtype = "image/jpeg";
		}
		try {
			AssetManager assetManager = webView.getContext()
					.getAssets();
			assetIn = assetManager.open(file);
			// The webviewCache folder is not created here, so if it is missing the open fails and
			// the flag is set.
			File localCacheFile = new File(webView.getContext()
					.getCacheDir() + "/webviewCache/" + md5Str);
			fs = new FileOutputStream(localCacheFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = assetIn.read(buffer)) != -1) {
				fs.write(buffer, 0, bytesRead);
				byteCount += bytesRead;
			}
		}

		catch (Exception e) {
			// A failed copy adds no database row and turns copying off for the process; the
			// finally block still closes both streams.
			haveDbException = true;
			Log.e("Exception", "Exception IN " + Build.VERSION.SDK, e);
			return;
		} finally {
			try {
				if (assetIn != null) {
					assetIn.close();
				}
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e) {
				Log.e("Exception", "Exception", e);
			}
		}

		DatabaseHelper dbHelper = new DatabaseHelper(webView.getContext());
		try {
			// Stores the path, its hash, the copied byte count and the MIME type with fixed header
			// values; Date.getYear() counts years from 1900, so adding 1901 gives next year for
			// the expiry date.
			long result = dbHelper.insert(url, md5Str,
					"Fri, 23 Nov 2012 06:18:46 GMT", "5315-7b21-4cf238e6a9fc0",
					String.valueOf(System.currentTimeMillis() + 1471228928L),
					String.valueOf(byteCount),
					"Fri, 25 Jan " + (new Date().getYear() + 1901)
							+ " 03:40:12 GMT", mtype);
			Log.d("copyFile", "copyFile==" + md5Str + "  result=" + result);
		} catch (Exception e) {
			haveDbException = true;
			Log.e("Exception", "Exception IN " + Build.VERSION.SDK, e);
			return;
		} finally {
			try {
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				Log.e("Exception", "Exception", e);
			}
		}
		// Recorded only after both the copy and the insert succeed.
		URL_CACHE.add(url);
	}

	private static String getHash(String keyStr) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(keyStr.getBytes());
			// Renders the digest bytes as a hex number; if hashing throws, the key itself is
			// returned and used as the file name.
			return new BigInteger(digest.digest()).toString(16);
		} catch (Exception e) {
			Log.e("Exception", "Exception", e);
		}
		return keyStr;
	}
}
