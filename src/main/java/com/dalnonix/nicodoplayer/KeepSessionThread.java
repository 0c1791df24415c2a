/*
 * Keeps a server session alive by posting the same data to a URL about every 30 seconds on its own
 * thread, until cancel is called or a post does not get HTTP 200. The URL and data must be set
 * before start; if either is empty the thread ends at once. Each post uses a new client carrying
 * the cookies of the application's login context.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;
import android.util.Log;

import com.dalnonix.nicodoplayer.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * セッション維持スレッド
 */
public class KeepSessionThread extends Thread {
	
	private String mSessionUrl = "";
	private String mSessionData = "";
	/**
	 * Volatile so a cancel from another thread is seen by the loop, which reads it without taking
	 * a lock.
	 */
	private volatile boolean mIsCancelled = false;         // 取り消しフラグ
	
	/**
	 * セッションURLを設定します
	 */
	public void setSessionUrl(String sessionUrl) {
		mSessionUrl = sessionUrl;
	}
	
	/**
	 * セッションデータを設定します
	 */
	public void setSessionData(String sessionData) {
		mSessionData = sessionData;
	}
	
	/**
	 * キャンセルする
	 */
	public void cancel() {
		mIsCancelled = true;
	}
	
	/**
	 * キャンセルされるか失敗するまで約30秒ごとにセッションを維持する
	 */
	@Override
	public void run() {
		super.run();
		if (TextUtils.isEmpty(mSessionUrl) || TextUtils.isEmpty(mSessionData)) {
			return;
		}
		// Holding this monitor is required to call wait; cancel does not notify, so a cancel is
		// noticed at the next 500 ms check.
		synchronized (this) {
			while (!mIsCancelled) {
				try {
					if (keepSession(mSessionUrl, mSessionData)) {
						// 60 waits of 500 ms make the 30-second interval while the flag is checked
						// twice a second.
						for (int i = 0; i < 60 && !mIsCancelled; i++) {
							wait(500L);
						}
					} else {
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed: it cuts the current interval short and the
					// outer loop posts again at once unless cancelled.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * セッションを維持する
	 */
	public static boolean keepSession(String sessionUrl, String sessionData) {
		// A new client for each call, with the login context's cookie store attached so the post
		// carries the session cookies.
		DefaultHttpClient httpClient = Util.createHttpClient();
		httpClient.setCookieStore(ComApplication.getNicoLoginContext().getCookie());
		return keepSession(httpClient, sessionUrl, sessionData);
	}
	
	/**
	 * セッションを維持する
	 */
	public static boolean keepSession(DefaultHttpClient httpClient, String url, String data) {
		// Any exception, like any status other than 200, gives false, which stops the loop in run.
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
			httpPost.setHeader("Content-Type", "text/plain; charset=UTF-8");
			httpPost.addHeader("Connection", "keep-alive");
			StringEntity se = new StringEntity(data);
			httpPost.setEntity(se);
			HttpResponse response = httpClient.execute(httpPost);
			int httpStatusCode = response.getStatusLine().getStatusCode();
			if (httpStatusCode == HttpStatus.SC_OK) {
				return true;
			} else {
				Log.e("KeepSessionThread", "httpStatusCode:" + httpStatusCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
