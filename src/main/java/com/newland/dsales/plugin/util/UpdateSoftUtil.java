/*
 * Checks for app updates over HTTP and fetches them. initParam must run first to set the version
 * URL and the local APK path. getSoftVersionInfo downloads and parses the server's version JSON,
 * and getLocalSoftVersionInfo reads the installed version and the stored ignore value. The three
 * decision methods compare the two objects to choose a forced update, a forced notice or an
 * optional notice, and getInputStream opens the APK download.
 */
package com.newland.dsales.plugin.util;

import android.content.Context;
import android.os.Environment;

import com.newland.dsales.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSoftUtil {
	/**
	 * Shared static state, null until initParam sets it.
	 */
	public static String JSON_URL;
	public static File   APK_STORE;

	/**
	 * Timeout in milliseconds, used for both connecting and reading.
	 */
	public static int OVER_TIME = 30000;
	
	public static void initParam(Context context){
		// Only the first call resolves the address, so a server address saved later is not used in
		// this process.
		if(JSON_URL==null){
			JSON_URL = InfoCtxUtil.getVersion(context);
			APK_STORE=new File(Environment.getExternalStorageDirectory(),context.getString(R.string.apk_file_name));
		}
	}
	
	public static SoftVersionInfo getSoftVersionInfo() throws Exception {
		SoftVersionInfo softVersionInfo = new SoftVersionInfo();
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
        /*
         * 设置请求的超时时间
         */
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, OVER_TIME);
        HttpConnectionParams.setSoTimeout(httpParams, OVER_TIME);
		// A random query string makes each request URL differ, for example "?0.4821", so a cached
		// answer is not reused.
		HttpGet httpGet = new HttpGet(JSON_URL + "?" + Math.random());//跳过缓存
		HttpResponse httpResponse = httpClient.execute(httpGet);
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					httpEntity.getContent(), "UTF-8"), 8 * 1024);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
		}
		//处理返回的带有不是JSON格式性质的字符串为JSON格式。
		JSONObject json = new JSONObject(sb.substring(sb.indexOf("{")));
		softVersionInfo.putVersion(json.getString(SoftVersionInfo.SOFT_VERSION));
		
		//处理黑名单
		JSONArray blacks = json.getJSONArray(SoftVersionInfo.BLACK);
		for (int i = 0; i < blacks.length(); i++) {
			// Blank entries are skipped because Version.setVersion would throw parsing an empty
			// number.
			if(blacks.getString(i)!=null&&!"".equals(blacks.getString(i).trim())){
				softVersionInfo.addBlackVersion(blacks.getString(i));			
			}
		}
		
		softVersionInfo.putMinVersion(json
				.getString(SoftVersionInfo.MIN_VERSION));
		softVersionInfo.content = json.getString(SoftVersionInfo.CONTENT);
		softVersionInfo.publishTime = json
				.getString(SoftVersionInfo.PUBLISH_TIME);
		softVersionInfo.url = json.getString(SoftVersionInfo.URL);
		return softVersionInfo;
	}
	
	public static StreamModel getInputStream(String apkUrl)throws Exception{
		HttpClient httpClient = new DefaultHttpClient();
        /*
         * 设置请求的超时时间
         */
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, OVER_TIME);
        HttpConnectionParams.setSoTimeout(httpParams, OVER_TIME);
		final HttpGet httpGet = new HttpGet(apkUrl);
		final HttpResponse httpResponse = httpClient.execute(httpGet);
		HttpEntity httpEntity = httpResponse.getEntity();
		StreamModel streamModel = new StreamModel();
		// The caller must read and close this stream.
		streamModel.in = httpEntity.getContent();
		final Header[] headers = httpResponse.getAllHeaders();
		for (Header header : headers) {
			// With no such header the length stays 0; with several headers the last one wins, and
			// a value beyond int range makes parseInt throw.
			if ("Content-Length".equalsIgnoreCase(header.getName())) {
				streamModel.length = Integer.parseInt(header.getValue());
			}
		}
		return streamModel;
	}
	
	
	/**
	 * 获取本地软件版本
	 * 
	 * @param context
	 * @return
	 */
	public static SoftVersionInfo getLocalSoftVersionInfo(Context context){
		SoftVersionInfo softVer = new SoftVersionInfo();
		softVer.putVersion(ConfigManage.getVerName(context));
		// The ignore value is the string stored under the IGNORE_VERSION key.
		softVer.ignoreVersion=StoreUtil.get(context,
				SoftVersionInfo.IGNORE_VERSION);
		return softVer;
	}
	
	/***
	 * 强制更新
	 * @return boolean
	 */
	public static boolean forceUpdate(SoftVersionInfo newestVersion,
			SoftVersionInfo localVersion) {
		// Forced when the server's major number is higher or the installed version is below
		// minVersion. For example, newest 1.5.0 with minimum 1.3.0 against local 1.2.7 forces,
		// since 1.3.0 is greater than 1.2.7.
		if (newestVersion.version.major > localVersion.version.major
				|| newestVersion.minVersion.compareTo(localVersion.version) >0) {
			return true;
		}
		// Otherwise an update is forced only when the installed version equals a blacklisted one
		// exactly.
		for(Version blackVersion:newestVersion.blackList){
			if(blackVersion.equals(localVersion.version)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean forceNotify(SoftVersionInfo newestVersion,
			SoftVersionInfo localVersion) {
		// Compares minor numbers alone, ignoring major: newest 2.1.0 against local 1.3.0 gives
		// false here, while forceUpdate returns true for it.
		if ( newestVersion.version.minor>localVersion.version.minor) {
			return true;
		}
		return false;
	}
	
	public static boolean needNotify(SoftVersionInfo newestVersion,
			SoftVersionInfo localVersion) {
		// True only when the server's patch number is higher and its version string differs from
		// the stored ignore value. For example, newest 1.2.5 against local 1.2.3 with ignore
		// "1.2.5" gives false.
		if (newestVersion.version.patch>localVersion.version.patch&&!newestVersion.getVersion().equals(localVersion.ignoreVersion)) {
			return true;
		}
		return false;
	}
	
}
