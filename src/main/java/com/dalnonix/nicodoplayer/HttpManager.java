/*
 * Runs an HTTP request and turns a missing response or a missing status line into an IOException
 * subclass, so callers can read the status without null checks.
 */
package com.dalnonix.nicodoplayer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HttpClient の実行をまとめる
 */
public class HttpManager {

	/**
	 * HttpClient の実行に失敗した (応答がない、ステータスがない、期待外のステータス)
	 */
	public static class HttpClientExecuteException extends IOException {
		private static final long serialVersionUID = 1L;

		public HttpClientExecuteException(String message) {
			super(message);
		}
	}

	/**
	 * No instances are made; only the static helper is used.
	 */
	private HttpManager() {
	}

	/**
	 * リクエストを実行し、応答とステータス行があることを確かめて返す。
	 * ステータスコードの判定は呼び出し側で行う。
	 */
	public static HttpResponse executeWrapper(DefaultHttpClient httpClient, HttpUriRequest request) throws IOException {
		HttpResponse response = httpClient.execute(request);
		// Both null cases throw the same type, which callers can catch as a plain IOException.
		if (response == null) {
			throw new HttpClientExecuteException("HttpClient execute failed");
		}
		if (response.getStatusLine() == null) {
			throw new HttpClientExecuteException("HttpReponse has no status");
		}
		return response;
	}
}
