package com.newland.dsales.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 下载网络图片
 */
public class DownloadImageUtil {

	private static final String TAG = DownloadImageUtil.class.getName();

	/**
	 * 在另一线程下载(主线程不能访问网络)并等待其完成
	 * @return 图片, 下载或解码失败时为null
	 */
	public static Bitmap getHttpBitmap(final String url) {
		FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			public Bitmap call() throws Exception {
				InputStream in = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(6000);
					conn.setDoInput(true);
					in = conn.getInputStream();
					return BitmapFactory.decodeStream(in);
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		});
		new Thread(task).start();
		try {
			return task.get();
		} catch (Exception e) {
			Log.e(TAG, url, e);
			return null;
		}
	}
}
