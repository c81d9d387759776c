/*
 * Serves WebView resource requests straight from the APK assets rather than through the parent
 * client. URLs under the www css, images or js asset folders are opened by their path from "www/"
 * with any query removed. Other URLs are looked up, trimmed, in the inherited filterUrlMap and
 * opened by the mapped path. Unmatched requests, and any whose asset fails to open, go to the
 * parent's shouldInterceptRequest.
 */
package com.newland.yinyin.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.newland.dsales.main.PluginWebViewClient;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

/**
 * 拦截 www 下的 css/images/js 资源以及映射表中的地址，直接从 assets 读取；
 * 未处理或读取失败时交由父类处理
 */
public class PluginWebViewClientFor11 extends PluginWebViewClient {
    private static final String TAG = PluginWebViewClientFor11.class.getName();
	public PluginWebViewClientFor11(CordovaInterface cordova, CordovaWebView webView) {
		super(cordova, webView);
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url){
		String fileName;
		String mimeType="";
		Context context = view.getContext();
		// The first extension found anywhere in the URL wins, query included; ".jpeg" needs its
		// own test because it does not contain ".jpg". Other extensions keep the initial MIME
		// value.
		if(url.contains(".js")){
			mimeType="application/javascript";
		}else if(url.contains(".css")){
			mimeType="text/css";
		}else if(url.contains(".png")){
			mimeType="image/png";
		}else if(url.contains(".gif")){
			mimeType="image/gif";
		}else if(url.contains(".jpg")){
			mimeType="image/jpeg";
		}else if(url.contains(".jpeg")){
			mimeType="image/jpeg";
		}
		AssetManager asset;
		if(url.startsWith("file:///android_asset/www/css/")||url.startsWith("file:///android_asset/www/images/")||url.startsWith("file:///android_asset/www/js/")){
			fileName = url.substring(url.indexOf("www/"));
			if(fileName.contains("?")){
				fileName = fileName.substring(0,fileName.indexOf("?"));
			}
			try {
				asset = context.getAssets();
				return new WebResourceResponse(mimeType, "UTF-8", asset.open(fileName));
			}  catch (Exception e) {
				 // A missing asset or open error is only logged, so the request falls through to
				 // the parent.
				 Log.e(TAG,e.getMessage(),e);		
			}
		}else{
			String fileNameRelative = filterUrlMap.get(url.trim());
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB&&fileNameRelative!=null){
								
				Log.d("shouldInterceptRequest", url+System.currentTimeMillis());
				try {
					asset = context.getAssets();
					return new WebResourceResponse(mimeType, "UTF-8", asset.open(fileNameRelative));
				}  catch (Exception e) {
					 Log.e(TAG,e.getMessage(),e);		
				}
			}
		}
		return super.shouldInterceptRequest(view, url);
	}
	
}
