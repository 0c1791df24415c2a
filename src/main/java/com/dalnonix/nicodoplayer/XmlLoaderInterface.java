/*
 * Declares the lifecycle a loader exposes: start a load, finish it either directly or on an
 * executor, and get or replace the CookieStore it holds.
 */
package com.dalnonix.nicodoplayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public interface XmlLoaderInterface {

	/**
	 * コメントのロードを開始します。
	 */
	public void startLoad();

	/**
	 * ロードを終了します。
	 */
	public void finish();

	/**
	 * Two ways to finish on the given executor: one reports through a callback, the other takes a
	 * latch the caller can wait on.
	 */
	public void finishAsync(ExecutorService exec, CallbackMessage<Void, Void> callback);
	public void finishAsync(ExecutorService exec, CountDownLatch latch);

	public CookieStore getCookie();

	public void setCookie(CookieStore cookie);

}
