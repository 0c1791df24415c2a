package com.dalnonix.nicodoplayer;

/**
 * 非同期処理の結果を受け取るコールバック
 *
 * @param <A> 成功時に渡す値の型
 * @param <B> 失敗時に渡す値の型
 */
public interface CallbackMessage<A, B> {
	/**
	 * 処理が成功した時に、処理したスレッドから呼ばれる
	 */
	void sendMessageSuccess(A result);
}
