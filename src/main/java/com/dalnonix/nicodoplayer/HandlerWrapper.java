/*
 * Forwards each message it receives to a Handler.Callback that it holds only through a weak
 * reference, so a queued message or a long-lived handler does not keep the callback reachable. The
 * integer constants are the message codes carried in Message.what between the program's
 * components. The callback gets messages until it is garbage-collected or release is called, and
 * after that messages are dropped with no error. Exceptions thrown by the callback are caught and
 * printed rather than passed to the Looper.
 */
package com.dalnonix.nicodoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handlerメモリーリークを避けるため
 */
public class HandlerWrapper extends Handler {
	
	/** 終了 */
	public static final int MSG_ID_MESSAGE_FINISHED = 0;
	/** エラー */
	public static final int MSG_ID_MESSAGE_OCCURRED_ERROR = 1;
	/** メッセージ描画 */
	public static final int MSG_ID_MESSAGE_DRAW_MESSAGE = 2;
	/** 再生開始 */
	public static final int MSG_ID_PLAY_START = 3;
	/** コントロール非表示 */
	public static final int MSG_ID_CONTROL_HIDE = 4;
	/** 動画通知プログレス */
	public static final int MSG_ID_VIDEO_NOTIFY_PROGRESS = 5;
	/** 通知の時間更新 */
	public static final int MSG_ID_NOTIFICATION_TIME_UPDATE = 6;
	/** 動画再生エラー */
	public static final int MSG_ID_PLAY_ERROR = 7;
	/** 動画トラックの遅延 */
	public static final int MSG_ID_VIDEO_TRACK_LAGGING = 8;
	/** インターリーブ不良 */
	public static final int MSG_ID_BAD_INTERLEAVING = 9;
	/** コメントのシフト */
	public static final int MSG_ID_ACTION_COMMENT_SHIFT = 10;
	/** コメントのURL */
	public static final int MSG_ID_ACTION_COMMENT_URL = 11;
	/** コメント送信 */
	public static final int MSG_ID_ACTION_COMMENT_SEND = 12;
	/** NG追加 */
	public static final int MSG_ID_ACTION_NG_ADD = 13;
	/** NG変更 */
	public static final int MSG_ID_ACTION_NG_CHANGE = 14;
	/** NG削除 */
	public static final int MSG_ID_ACTION_NG_DELETE = 15;
	/** メッセージ送信完了 */
	public static final int MSG_ID_MESSAGE_SEND_FINISHED = 16;
	/** メッセージ送信エラー */
	public static final int MSG_ID_MESSAGE_SEND_OCCURRED_ERROR = 17;
	/** コメントのタイトル */
	public static final int MSG_ID_ACTION_COMMENT_TITLE = 18;
	/** 動画情報読み込み完了 */
	public static final int MSG_ID_MOVIE_INFO_FINISHED = 19;
	/** 動画情報読み込みエラー */
	public static final int MSG_ID_MOVIE_INFO_OCCURRED_ERROR = 20;
	/** 動画情報読み込み404 */
	public static final int MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404 = 21;
	/** 項目をクリック */
	public static final int MSG_ID_ACTION_ITEM_CLICK = 22;
	/** キャッシュ開始 */
	public static final int MSG_ID_CACHE_START = 23;
	/** キャッシュエラー */
	public static final int MSG_ID_CACHE_ERROR = 24;
	/** コメントファイルを再生 */
	public static final int MSG_ID_ACTION_PLAY_COMMENT_FILE = 25;
	/** 動画リスト完了 */
	public static final int MSG_ID_MOVIE_LIST_FINISHED = 26;
	/** 動画リストエラー */
	public static final int MSG_ID_MOVIE_LIST_OCCURRED_ERROR = 27;
	/** フォーカスノードのhrefをリクエスト */
	public static final int MSG_ID_REQUEST_FOUCUS_NODE_HREF = 28;
	/** 再生情報を非表示 */
	public static final int MSG_ID_PLAY_INFO_HIDE = 29;
	/** 次の動画を再生 */
	public static final int MSG_ID_NEXT_PLAY_START = 30;
	/** ソート */
	public static final int MSG_ID_ACTION_SORT = 31;
	/** コメント検索 */
	public static final int MSG_ID_ACTION_SEARCH_COMMENT = 32;
	/** IDを探す */
	public static final int MSG_ID_ACTION_SEARCH_ID = 33;
	/** 移動 */
	public static final int MSG_ID_ACTION_MOVE = 34;
	/** 時間情報更新 */
	public static final int MSG_ID_TIME_INFO_UPDATE = 35;
	/** ログイン完了 */
	public static final int MSG_ID_LOGIN_FINISHED = 36;
	/** ログインエラー */
	public static final int MSG_ID_LOGIN_ERROR = 37;
	/** コメントリストを設定 */
	public static final int MSG_ID_ACTION_SET_COMMNET_LIST = 38;
	/** ADビューを表示 */
	public static final int MSG_ID_ADVIEW_SHOW = 39;
	/** フィルター */
	public static final int MSG_ID_ACTION_FILTER = 40;
	/** タグ作成 */
	public static final int MSG_ID_ACTION_TAG_CREATE = 41;
	/** タグ名変更 */
	public static final int MSG_ID_ACTION_TAG_NAME_CHANGE = 42;
	/** 取得開始 */
	public static final int MSG_ID_MESSAGE_GET_START = 43;
	/** 選択 */
	public static final int MSG_ID_ACTION_SELECT = 44;
	/** エントリー */
	public static final int MSG_ID_ACTION_ENTRY = 45;
	/** エントリーエラー */
	public static final int MSG_ID_ACTION_ENTRY_ERROR = 46;
	/** ドロップダウンリストを表示 */
	public static final int MSG_ID_ACTION_SHOW_DROP_DOWW = 47;
	/** 再生タイマーを停止 */
	public static final int MSG_ID_PLAYER_STOP_TIMER = 48;
	
	/**
	 * Weak, so this handler never extends the callback's lifetime; it is read again for each
	 * message because it may become empty at any time between messages.
	 */
	private WeakReference<Callback> mCallback;
	
	/**
	 * Uses the Handler no-argument constructor, so the handler is bound to the Looper of the
	 * constructing thread, and construction fails on a thread that has none.
	 */
	public HandlerWrapper(Callback callback) {
		mCallback = new WeakReference<>(callback);
	}
	
	/**
	 * Binds to the given Looper instead, so handleMessage, and with it the callback, runs on that
	 * Looper's thread.
	 */
	public HandlerWrapper(Callback callback, Looper looper) {
		super(looper);
		mCallback = new WeakReference<>(callback);
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// Get returns null once the callback has been collected or after release, and the
			// message is then dropped; the boolean the callback returns is ignored.
			Callback callback = mCallback.get();
			if (callback != null) {
				callback.handleMessage(msg);
			}
		} catch (Exception e) {
			// Catching here keeps an exception from the callback from leaving handleMessage and
			// ending the Looper's dispatch loop on its thread.
			e.printStackTrace();
		}
	}
	
	/**
	 * 参照を解除する
	 */
	public void release() {
		// Swaps in an empty reference instead of keeping the old one, so each later handleMessage
		// sees null and skips the message. If the callback was already collected the reference is
		// already empty and nothing changes. No method attaches a callback again.
		Callback callback = mCallback.get();
		if (callback != null) {
			mCallback = new WeakReference<>(null);
		}
	}
}
