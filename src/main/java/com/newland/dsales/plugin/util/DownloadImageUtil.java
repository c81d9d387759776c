/*
 * Fetches an image over HTTP on the calling thread and decodes it into a Bitmap, turning any
 * failure into a logged null.
 */
package com.newland.dsales.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络图片
 */
public class DownloadImageUtil {

	private static final String TAG = DownloadImageUtil.class.getName();

	/**
	 * @return 图片, 下载或解码失败时为null
	 */
	public static Bitmap getHttpBitmap(String url) {
		InputStream in = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Only connecting is bounded, to 6000 ms.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			in = conn.getInputStream();
			// decodeStream also gives null when the bytes are not an image.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(TAG, url, e);
			return null;
		} finally {
			// The stream is closed on every path; a failure to close is logged and leaves the
			// result unchanged.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				Log.e(TAG, url, e);
			}
		}
	}
}
