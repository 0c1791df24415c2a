/*
 * Shows nicovideo lists as HTML inside WebViews, either as six tabs (ranking, new arrivals,
 * recently watched, history, mylist, notifications) or as a single view for a keyword or tag
 * search or an incoming mylist URL. One MovieListLoader_nico serves every tab and the search view:
 * each navigation calls finish, setUrl and startLoad on it and opens a spinner through setWait,
 * and its listener posts to mHandler so that handleMessage places the loaded body into the WebView
 * that mSelectTabId and the loader's keyword and list id point to. When the app-wide login context
 * has no cookie, a login runs first and its success hands the cookie to the list loader before the
 * first load. Deleting a mylist entry chains the token loader into the mylist delete loader, while
 * history deletes go straight to their own loader; both end in message 45 or 46. mWaitDialog is
 * shared state: setWait creates it only when it is null, and every loader callback dismisses it
 * and sets it back to null.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;

/**
 * ニコニコ動画一覧Activity
 * 
 */
public class MovieListActivity_nico extends AdViewTabActivity implements Handler.Callback{
	// ハンドラ
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	// ロード処理
	private NicoLoginLoader mNicoLoginLoader;
	/**
	 * The one list loader for every tab, the search results and a mylist URL. Its getUrl is also
	 * parsed for "page=" to learn the current page, and its keyword and list id decide whether the
	 * tab views or mWebView receive results.
	 */
	private MovieListLoaderInterface mMovieListLoader;
	private NicoMyListGroupLoader mNicoMyListGroupLoader;
	/**
	 * Fetches the API token needed only for mylist deletes; its callback starts
	 * mNicoMyListDeleteLoader.
	 */
	private NicoApiTokenLoader mNicoApiTokenLoader;
	/**
	 * Receives group id and movie id from a WebView client before the confirm dialog, and the
	 * token and cookie from the token loader's callback just before it starts.
	 */
	private NicoMyListDeleteLoader mNicoMyListDeleteLoader;
	private NicoHistoryDeleteLoader mNicoHistoryDeleteLoader;
	/**
	 * Null whenever no spinner is up. setWait shows a new one only from null, so each dismiss must
	 * also null it or later waits would never appear.
	 */
	private ProgressDialog mWaitDialog = null;// 待機用ダイアログ
	// コンテキストメニュー選択時動画ID
	private Uri mSelectedUri;
	/**
	 * Lets onKeyDown invalidate the options menu on the first menu key press only.
	 */
	private boolean mMenuKeyOneTimeFlag = true;// メニュー１回実行用
	/**
	 * Used by the popup play items to send the chosen video and the play flags.
	 */
	private MovieInfoSendReceiver mMovieInfoSendReceiver;// 動画起動
	/**
	 * Null in search or mylist mode. In tab mode it holds the tab id in lower case and is tested
	 * with contains against TAB_ID entries.
	 */
	private String mSelectTabId;// 選択したタブのID
	// UI
	private WebView mWebView;
	/**
	 * This and the other five tab views are set only in tab mode; mWebView is set only in search
	 * or mylist mode, so the unused ones stay null.
	 */
	private WebView mWebViewTab1;// ランキング
	private WebView mWebViewTab2;// 新着動画
	private WebView mWebViewTab3;// 最近見た
	private WebView mWebViewTab4;// 視聴履歴
	private WebView mWebViewTab5;// マイリスト
	private WebView mWebViewTab6;// 通知
	/**
	 * Names shown by the mylist group dialog; index 0 is the default list and index i above 0 is
	 * the i-th key of the group map, so the picked index maps back to a name.
	 */
	private String[] mGroupItem;
	// 状態
	private int mSearchType = 0;// 検索タイプ
	/**
	 * 0 for keyword search, 1 for tag search; it picks the "search/" or "tag/" path when URLs are
	 * built.
	 */
	private int mSearchTarget = 0;// 検索対象
	/**
	 * Page of the list now shown, parsed from the loader URL just before the page dialog opens;
	 * the dialog skips the reload when the chosen page equals it.
	 */
	private int mPage = 1;// ページ
	/**
	 * Continuous and random play exclude each other: turning one on from the menu turns the other
	 * off.
	 */
	private boolean mContinuousPlay = false;// 連続再生チェック
	private boolean mRandomPlay = false;// ランダム再生チェック
	/**
	 * One-shot flag set just before showContextMenu for a video tap; onCreateContextMenu then
	 * builds the play choices instead of the normal menu and clears it.
	 */
	private boolean mContinuousMenu = false;// 連続再生用メニュー
	/**
	 * Read once in onCreate; when true the action bar starts hidden and swipes in
	 * onWebViewTouchEvent show or hide it.
	 */
	private boolean mTitlebarHide;// タイトルバーを隠すか
	/**
	 * Finger Y at ACTION_DOWN, compared with the Y at ACTION_UP to tell a downward swipe from an
	 * upward one.
	 */
	private float mStartTouchY;// スクロール開始Y軸
	/**
	 * Gates both reading the stored password in onCreate and saving the encrypted password after a
	 * successful login.
	 */
	private boolean mAutoLogin = true;
	/**
	 * Held in memory as typed; the password is written to preferences in encrypted form only in
	 * the login success callback.
	 */
	private String mUserName = "";
	private String mPassword = "";
	/**
	 * WebView scroll offset at touch start, updated during the move once the page leaves the top.
	 */
	private int mScrollY = 0;// スクロールY軸
	
	/**
	 * Runs on the handler's thread for every message posted by the loader callbacks, dialogs and
	 * long-click listeners, and returns true for each id, including ones no case handles.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
		// The list body is ready; it goes either into one tab view or into the search view.
		case HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED:// 一覧読込終了
			// ダイアログを閉じる
			if(mWaitDialog!=null){
				// dismiss can throw if the dialog's window is gone; the finally still nulls the
				// field so the next setWait can show a new spinner.
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				}finally{
					mWaitDialog = null;
				}
			}
			// 選択中タブに合わせて表示
			if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
				// Both keyword and list id empty means tab mode, the only mode in which
				// mSelectTabId is non-null, so the contains calls below do not meet a null.
				if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
					// ランキング
					mWebViewTab1.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
					// 新着動画
					mWebViewTab2.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
					// 最近見た
					mWebViewTab3.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
					// 視聴履歴
					mWebViewTab4.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
					// マイリスト
					mWebViewTab5.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
					// 通知
					if(!mMovieListLoader.getUrl().contains("cursor=")){
						// Notifications tab: a URL without "cursor=" is the first page and
						// replaces the whole view.
						mWebViewTab6.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
					}else{
						// 続きを追記
						String js = "javascript:";
						// A cursor page is appended to the page already shown instead of replacing
						// it. With an empty body the script is just "javascript:", which leaves
						// the page as it is.
						if(!TextUtils.isEmpty(mMovieListLoader.getBody())){
							// Drops the old next-page link first, so only the link inside the
							// newly appended body remains.
							js += "$('.next-page').remove();";
							// The body is placed in a double-quoted JavaScript string, so
							// escapeJavaScriptString must escape quotes and line breaks; for
							// example a body of <a href="x"> becomes <a href=\"x\">.
							js += "$('.articleBody').append(\"" + escapeJavaScriptString(mMovieListLoader.getBody()) + "\");";
							// Starts the page's lazyload on all images again so the appended
							// thumbnails load too.
							js += "$('img').lazyload();";
						}
						mWebViewTab6.loadUrl(js);
					}
				}
			}else{
				// 検索結果
				mWebView.loadData(mMovieListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
			}
			break;
		// Used for both list load errors and group list errors; it closes the spinner and shows
		// the shared error dialog.
		case HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR:// エラー
			// ダイアログを閉じる
			if(mWaitDialog!=null){
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				}finally{
					mWaitDialog = null;
				}
			}
			Util.showErrorDialog(this, getString(R.string.message_fail_movie_list), false);
			break;
		// Comes from requestFocusNodeHref after a long press on an image link, with the href under
		// "url", or from the long-click listeners that post a plain nicovideo link themselves.
		case HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF:// アイテム長押し
			// HREF URL取得
			String urlHref = msg.getData().getString("url");
			// Entered when the message carries an href. With no href, the last branch only opens
			// the context menu of the selected tab, or of the list in search or list mode.
			if(!TextUtils.isEmpty(urlHref)){
				if(urlHref.contains("www.nicovideo.jp") || urlHref.contains("sp.nicovideo.jp")){
					// ニコニコ動画リンク
					if(urlHref.contains("nicovideo.jp/search/") || urlHref.contains("nicovideo.jp/tag/") || urlHref.contains("nicovideo.jp/newarrival")
							|| urlHref.contains("nicovideo.jp/recent") || urlHref.contains("nicovideo.jp/my/history")
							|| urlHref.contains("nicovideo.jp/api/mylist/list") || urlHref.contains("nicovideo.jp/api/deflist/list")){
						// ニコニコ動画リストはページ
						// ページ数取得
						mPage = 1;
						// Two pages are read: mPage from the URL now loaded and page from the
						// pressed link. For "...?page=3" the match is "page=3" and substring(5)
						// gives "3", so 3; with no match the value stays 1.
						Pattern p = Pattern.compile("page=[0-9]+");
						Matcher m = p.matcher(mMovieListLoader.getUrl());
						if(m.find()){
							try {
								mPage = Integer.parseInt(m.group().substring(5));
							} catch (Exception e) {
							}
						}
						int page = 1;
						p = Pattern.compile("page=[0-9]+");
						m = p.matcher(urlHref);
						if(m.find()){
							try {
								page = Integer.parseInt(m.group().substring(5));
							} catch (Exception e) {
							}
						}
						// The dialog is prefilled with the link's page, and its OK compares the
						// result against mPage.
						pageDialog(page);
					}else if(urlHref.contains("/mylistcomment")){
						// マイリストコメントは何もしない
						
					}else{
						// ニコニコ動画リストはページ以外
						Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
						Matcher m = p.matcher(urlHref);
						if(m.find()){
							// 動画IDを取得
							String id = m.group();
							id = id.replace("/watch/", "");
							id = id.replace("?", "");
							id = id.replace("/", "");
							// In a mylist context (a list id is set, or the mylist tab is current)
							// a tap can feed continuous or random play; elsewhere it always opens
							// the watch URL.
							if(!TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId()) || (mSelectTabId != null && mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4]))){
								// ニコニコ動画マイリスト
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								if(mContinuousPlay || mRandomPlay){
									if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId()) && !mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}else{
										// The URI and the flag are set before showContextMenu
										// because onCreateContextMenu reads the flag to add the
										// play items, and those items start playback with this
										// URI.
										mSelectedUri = uri;
										mContinuousMenu = true;
										if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
											if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
												mWebViewTab5.showContextMenu();
											}
										}else{
											mWebView.showContextMenu();
										}
									}
								}else{
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// 起動アクティビティ変更
									startActivity(intent);
								}
							}else{
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// 起動アクティビティ変更
								startActivity(intent);
							}
						}else if(urlHref.contains("cursor=")){
							// 選択中タブをリセットしてURLを読込
							if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
								// A link with "cursor=" goes through the loader: the current view
								// is blanked and the loader is pointed at the link.
								if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
									mWebViewTab1.loadData("", "", "");
								}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
									mWebViewTab2.loadData("", "", "");
								}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
									mWebViewTab3.loadData("", "", "");
								}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
									mWebViewTab4.loadData("", "", "");
								}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
									mWebViewTab5.loadData("", "", "");
								}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
									mWebViewTab6.loadData("", "", "");
								}
							}else{
								mWebView.loadData("", "", "");
							}
							// The same order is used for every reload in this class: finish the
							// loader, set the URL, start it, then show the spinner that the list
							// callbacks close.
							mMovieListLoader.finish();
							mMovieListLoader.setUrl(urlHref);
							mMovieListLoader.startLoad();
							setWait(getString(R.string.message_download_movie_list), false);
						}else{
							// OSのブラウザで起動
							Uri uri = Uri.parse(urlHref);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// 起動アクティビティ変更
							startActivity(intent);
						}
					}
				}else{
					// OSのブラウザで起動
					Uri uri = Uri.parse(urlHref);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// 起動アクティビティ変更
					startActivity(intent);
				}
			}else{
				// 選択中タブに合わせて表示
				if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
					if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
						// ランキング
						mWebViewTab1.showContextMenu();
					}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
						// 新着動画
						mWebViewTab2.showContextMenu();
					}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
						// 最近見た
						mWebViewTab3.showContextMenu();
					}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
						// 視聴履歴
						mWebViewTab4.showContextMenu();
					}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
						// マイリスト
						mWebViewTab5.showContextMenu();
					}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
						// 通知
						mWebViewTab6.showContextMenu();
					}
				}else{
					mWebView.showContextMenu();
				}
			}
			break;
		// The login success callback has already given the loader its cookie, so the load reruns
		// the URL chosen in onCreate.
		case HandlerWrapper.MSG_ID_LOGIN_FINISHED:// ログイン後に一覧読込
			// リスト再読込
			mMovieListLoader.finish();
			mMovieListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		case HandlerWrapper.MSG_ID_LOGIN_ERROR:// ログイン失敗
			// メッセージ
			Toast.makeText(this, R.string.message_fail_login, Toast.LENGTH_LONG).show();
			// The login dialog cannot be cancelled by back or outside touch, so after a failure
			// the user either logs in or leaves with its cancel button.
			loginDialog();// ログインダイアログを開く
			break;
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW:// 広告表示
			showAdView();
			break;
		// Posted by FilterCategoryDialog through the handler passed to it in
		// onOptionsItemSelected.
		case HandlerWrapper.MSG_ID_ACTION_FILTER:// フィルター設定OK
			// The keys are the dialog's KEY_* constants. A missing int reads as 0 and a missing
			// boolean as false.
			Bundle bundle = msg.peekData();
			int category = bundle.getInt(FilterCategoryDialog.KEY_CATEGORY);
			int term = bundle.getInt(FilterCategoryDialog.KEY_TERM);
			int target = bundle.getInt(FilterCategoryDialog.KEY_TARGET);
			boolean save = bundle.getBoolean(FilterCategoryDialog.KEY_SAVE);
			// 設定保存
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			// Without save, the defaults 0, 1 and 0 are written, the same fallbacks onCreate uses,
			// so the next start opens the unfiltered ranking while the current session still uses
			// the chosen filter.
			if(save){
				// 保存が有効な場合
				editor.putInt("filter_category", category);
				editor.putInt("filter_term", term);
				editor.putInt("filter_target", target);
			}else{
				// 保存が無効な場合
				editor.putInt("filter_category", 0);
				editor.putInt("filter_term", 1);
				editor.putInt("filter_target", 0);
			}
			// The save flag is stored and passed to the loader even when no value changed and no
			// reload follows.
			editor.putBoolean("filter_save", save);
			//変更を反映
			editor.commit();
			
			// フラグ作成
			((MovieListLoader_nico)mMovieListLoader).setFilterSave(save);
			// URLが変わった場合
			if(category != ((MovieListLoader_nico)mMovieListLoader).getCategory() || term != ((MovieListLoader_nico)mMovieListLoader).getTerm()
				|| target != ((MovieListLoader_nico)mMovieListLoader).getTarget()){
				// フィルタ結果反映
				((MovieListLoader_nico)mMovieListLoader).setCategory(category);
				((MovieListLoader_nico)mMovieListLoader).setTerm(term);
				((MovieListLoader_nico)mMovieListLoader).setTarget(target);
				// URLを作成
				String url = getString(R.string.nico_url) + "ranking/genre";
				// Ranking URL: nico_url + "ranking/genre/" + the category string, then term joined
				// with "&" if the category string already brought "?tag=", otherwise with "?".
				// Category "X" and term "Y" give ".../ranking/genre/X?term=Y"; "X?tag=T" gives
				// "...X?tag=T&term=Y".
				url += "/" + ((MovieListLoader_nico)mMovieListLoader).getCategoryString();
				if(url.contains("?tag=")){
					url += "&term=";
				}else{
					url += "?term=";
				}
				url += ((MovieListLoader_nico)mMovieListLoader).getTermString();
				// 選択中タブに合わせて表示
				if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
					// ランキング
					mWebViewTab1.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
					// 新着動画
					mWebViewTab2.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
					// 最近見た
					mWebViewTab3.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
					// 視聴履歴
					mWebViewTab4.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
					// マイリスト
					mWebViewTab5.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
					// 通知
					mWebViewTab6.loadData("", "", "");
				}
				// The ranking URL is loaded even if another tab is current; only the current tab's
				// view was blanked above.
				mMovieListLoader.finish();
				mMovieListLoader.setUrl(url);
				mMovieListLoader.startLoad();
				setWait(getString(R.string.message_download_movie_list), false);
			}
			break;
		// Posted by the group loader's success callback; the dialog reads the group map from that
		// loader.
		case HandlerWrapper.MSG_ID_ACTION_SELECT:// マイリストグループ取得完了
			setSelectMyListGroupDialog();
			break;
		// Posted after a history or mylist delete answers "ok": the current view is blanked and
		// the same loader URL is fetched again so the removed entry disappears.
		case 45:// 削除成功
			// 削除完了メッセージ
			Toast.makeText(this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
			// 選択中タブに合わせて更新
			if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
				if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
					// ランキング
					mWebViewTab1.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
					// 新着動画
					mWebViewTab2.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
					// 最近見た
					mWebViewTab3.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
					// 視聴履歴
					mWebViewTab4.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
					// マイリスト
					mWebViewTab5.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
					// 通知
					mWebViewTab6.loadData("", "", "");
				}
			}else{
				mWebView.loadData("", "", "");
			}
			mMovieListLoader.finish();
			mMovieListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		// Posted for every failed delete step: empty token, token error, a non-"ok" status or a
		// delete loader error.
		case 46:// 削除失敗
			// 削除失敗メッセージ
			Toast.makeText(this, R.string.message_fail_delete, Toast.LENGTH_LONG).show();
			break;
		}
	    // Returning true marks every message as handled, whatever its id.
	    return true;
	}
	
	/**
	 * Reads preferences, builds a search URL from the intent extras, picks tab mode or single-view
	 * mode, wires each WebView, creates the loaders with their listeners, and finally either logs
	 * in or loads the list. The listeners are set before any startLoad, and the WebView clients
	 * may use the delete loaders because they only run on user taps after onCreate has returned.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 動画起動開始
		mMovieInfoSendReceiver = new MovieInfoSendReceiver(this);
		// 各種設定を取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The default comes from a boolean resource when the preference was never written.
		mTitlebarHide = sp.getBoolean("titlebar_hide", getResources().getBoolean(R.bool.pref_default_titlebar_hide));
		boolean isShowThumbnail = sp.getBoolean("thumbnail_enable", true);// サムネイル表示
		mUserName = sp.getString("nico_login_username", "");
		if(mAutoLogin){
			// 自動ログイン有効な場合
			String encPassword = sp.getString("nico_login_password", "");
			// Only this stored, encrypted password is used for auto-login; the login dialog writes
			// an empty string here until a login succeeds.
			mPassword = Util.decrypt(encPassword, "ENCRYPTION_KEY_PLACEHOLDER");
		}
		// Ranking filter defaults are category 0, term 1 and target 0; the filter handler writes
		// the same values when saving is off.
		int filterCategory = sp.getInt("filter_category", 0);
		int filterTerm = sp.getInt("filter_term", 1);
		int filterTarget = sp.getInt("filter_target", 0);
		boolean filterSave = sp.getBoolean("filter_save", false);
		// The sort kind is kept as a string preference and parsed here; the sort dialog writes it
		// back with String.valueOf.
		int sortKind = Integer.parseInt(sp.getString("movie_list_mylist_sort_kind", "0"));
				
		// URLを作成
		String url = "";
		// A non-empty keyword selects search mode below even when the URL stays empty.
		String keyword = "";
		// Extras are read only when present, so a plain launch keeps search type 0 and target 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("search_type")){
				// 検索タイプ取得
				mSearchType = bundle.getInt("search_type");
			}
			if(bundle.containsKey("search_target")){
				// 検索対象取得
				mSearchTarget = bundle.getInt("search_target");
			}
			if(bundle.containsKey("search_keyword")){
				// 検索キーワードが存在する場合
				try {
					keyword = bundle.getString("search_keyword");
					
					// Sort letter and order by search type: 0 f, 1 n, 2 v, 3 r, 4 m, 5 l with
					// order d; 6 to 11 repeat the same letters with order a; 12 is h with order d.
					// For example, type 7 with target 1 and keyword "cat music" gives nico_url +
					// "tag/cat+music?sort=n&order=a", because URLEncoder turns the space into "+".
					switch(mSearchType){
					case 0:// 人気順(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=f&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=f&order=d";
							break;
						}
						break;
					case 1:// 新着順(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=n&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=n&order=d";
							break;
						}
						break;
					case 2:// 再生数(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=v&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=v&order=d";
							break;
						}
						break;
					case 3:// コメント数(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=r&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=r&order=d";
							break;
						}
						break;
					case 4:// マイリスト数(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=m&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=m&order=d";
							break;
						}
						break;
					case 5:// 長さ(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=l&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=l&order=d";
							break;
						}
						break;
					case 6:// 人気順(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=f&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=f&order=a";
							break;
						}
						break;
					case 7:// 新着順(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=n&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=n&order=a";
							break;
						}
						break;
					case 8:// 再生数(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=v&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=v&order=a";
							break;
						}
						break;
					case 9:// コメント数(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=r&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=r&order=a";
							break;
						}
						break;
					case 10:// マイリスト数(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=m&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=m&order=a";
							break;
						}
						break;
					case 11:// 長さ(昇順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=l&order=a";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=l&order=a";
							break;
						}
						break;
					case 12:// 関連順(降順)
						// URLを作成
						switch(mSearchTarget){
						case 0:// キーワード検索
							url = getString(R.string.nico_url) + "search/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=h&order=d";
							break;
						case 1:// タグ検索
							url = getString(R.string.nico_url) + "tag/" + URLEncoder.encode(keyword, "UTF-8") + "?sort=h&order=d";
							break;
						}
						break;
					// An unknown type, or a target other than 0 or 1, leaves url empty while
					// keyword is still set, so search mode is chosen with an empty URL.
					default:
						break;
					}
					
				} catch (Exception e) {
					// URLEncoder with "UTF-8" is the only checked throw here; on a catch the url
					// keeps whatever was built before it.
					e.printStackTrace();
				}
			}
		}
		
		// レイアウトを設定
		setContentView(R.layout.activity_movie_list_nico);
		// アクションバー対応
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Home-as-up is handled as finish() in onOptionsItemSelected.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.nico);
			if(mTitlebarHide){
				getActionBar().hide();
			}
		}else{
			setTitle(R.string.nico);
		}

		// A mylist URL in the intent data opens single-view mode; any other data URI is dropped
		// and the activity falls back to tabs.
		String mylistUrl = getIntent().getDataString();
		if(!TextUtils.isEmpty(mylistUrl)){
			if(mylistUrl.contains("nicovideo.jp/mylist/")){
				mylistUrl = mylistUrl.replace("http://sp", "http://www");
				// クエリ情報を削除
				Pattern p = Pattern.compile("\\?.*?$");
				// "\\?.*?$" matches from the first "?" to the end of the string, so
				// "…/mylist/123?ref=a" becomes "…/mylist/123".
				Matcher m = p.matcher(mylistUrl);
				if(m.find()){
					mylistUrl = mylistUrl.replace(m.group(), "");
				}
			}else{
				mylistUrl = "";
			}
		}
		
		// Tab mode only when there is neither a keyword nor a mylist URL; the same test, through
		// the loader's keyword and list id, later tells handlers which view to use.
		if(TextUtils.isEmpty(keyword) && TextUtils.isEmpty(mylistUrl)){
			// タブ表示
			TabHost tabhost = getTabHost();
			// Tabs and the single mWebView are both in the layout; only the one that is made
			// visible here is used.
			tabhost.setVisibility(View.VISIBLE);// タブ表示
	
			// タブ1(ランキング)
			TabHost.TabSpec tab1 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[0]);
			tab1.setIndicator(getResources().getString(R.string.tab1_nico));
			tab1.setContent(R.id.tab1);
			tabhost.addTab(tab1);
			
			// Each tab view gets the same setup: context menu registration, zoom without on-screen
			// buttons, fit-to-width viewing, JavaScript on, a client that routes taps, and
			// long-click and touch listeners.
			mWebViewTab1 = (WebView)findViewById(R.id.webView1);
			registerForContextMenu(mWebViewTab1);
			mWebViewTab1.getSettings().setBuiltInZoomControls(true);
			mWebViewTab1.getSettings().setSupportZoom(true);
			// Setting the private field by reflection hides the zoom buttons where that field
			// exists; if the lookup or set throws, API 11 and later use
			// setDisplayZoomControls(false) instead.
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab1.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab1.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab1.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab1.getSettings().setLoadWithOverviewMode(true);
			}
			// Wide viewport with initial scale 1 and overview mode shows the page zoomed out to
			// fit the screen width.
			mWebViewTab1.getSettings().setUseWideViewPort(true);
			mWebViewTab1.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab1.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab1.setWebViewClient(new WebViewClient(){
				// Returns true for every URL, so the WebView itself never navigates. Watch links
				// open the watch URL with ACTION_VIEW, other nicovideo links reload the list
				// through the loader, and other hosts open in the system viewer.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
							Matcher m = p.matcher(url);
							if(m.find()){
								// 動画IDを取得
								String id = m.group();
								id = id.replace("/watch/", "");
								id = id.replace("?", "");
								id = id.replace("/", "");
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// 起動アクティビティ変更
								startActivity(intent);
							}else{
								// URLを読込
								mWebViewTab1.loadData("", "", "");
								// This tab's view is blanked first, so old content is gone while
								// the new URL loads.
								mMovieListLoader.finish();
								mMovieListLoader.setUrl(url);
								mMovieListLoader.startLoad();
								setWait(getString(R.string.message_download_movie_list), false);
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab1.setOnLongClickListener(
					new View.OnLongClickListener() {
						// Returns true so the default long-press behaviour is not started on top
						// of this handling.
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							// For an image wrapped in a link the hit test gives only the image, so
							// the href is requested from the WebView; it comes back asynchronously
							// as MSG_ID_REQUEST_FOUCUS_NODE_HREF with "url" in its data.
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								// A long press away from any link opens this tab's context menu,
								// which shows the options menu items.
								if (TextUtils.isEmpty(url)) {
									mWebViewTab1.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												// On long press the watch URL goes through a chooser
												// with an empty title, so the user picks the app,
												// where a plain tap starts ACTION_VIEW directly.
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// 起動アクティビティ変更
												startActivity(Intent.createChooser(intent, ""));
											}else{
												// URLを読込
												mWebViewTab1.loadData("", "", "");
												mMovieListLoader.finish();
												mMovieListLoader.setUrl(url);
												mMovieListLoader.startLoad();
												setWait(getString(R.string.message_download_movie_list), false);
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab1);
					// Returning false lets the WebView still scroll and click; the listener only
					// watches the gesture.
					return false;
				}
			});

			// タブ2(新着動画)
			TabHost.TabSpec tab2 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[1]);
			tab2.setIndicator(getResources().getString(R.string.tab2_nico));
			tab2.setContent(R.id.tab2);
			tabhost.addTab(tab2);
			
			mWebViewTab2 = (WebView)findViewById(R.id.webView2);
			registerForContextMenu(mWebViewTab2);
			mWebViewTab2.getSettings().setBuiltInZoomControls(true);
			mWebViewTab2.getSettings().setSupportZoom(true);
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab2.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab2.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab2.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab2.getSettings().setLoadWithOverviewMode(true);
			}
			mWebViewTab2.getSettings().setUseWideViewPort(true);
			mWebViewTab2.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab2.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab2.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
							Matcher m = p.matcher(url);
							if(m.find()){
								// 動画IDを取得
								String id = m.group();
								id = id.replace("/watch/", "");
								id = id.replace("?", "");
								id = id.replace("/", "");
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// 起動アクティビティ変更
								startActivity(intent);
							}else{
								// URLを読込
								mWebViewTab2.loadData("", "", "");
								mMovieListLoader.finish();
								mMovieListLoader.setUrl(url);
								mMovieListLoader.startLoad();
								setWait(getString(R.string.message_download_movie_list), false);
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab2.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebViewTab2.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										// A long press on a new-arrivals link opens the page
										// dialog with that link's page instead of following it.
										if(url.contains("nicovideo.jp/newarrival")){
											// 新着動画
											// ページ数取得
											mPage = 1;
											Pattern p = Pattern.compile("page=[0-9]+");
											Matcher m = p.matcher(mMovieListLoader.getUrl());
											if(m.find()){
												try {
													mPage = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											int page = 1;
											p = Pattern.compile("page=[0-9]+");
											m = p.matcher(url);
											if(m.find()){
												try {
													page = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											pageDialog(page);
										}else if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// 起動アクティビティ変更
												startActivity(Intent.createChooser(intent, ""));
											}else{
												// URLをハンドラに渡す
												Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF);
												// Other nicovideo links are posted to the handler as
												// if they came from an href request, so
												// handleMessage's routing (list pages, cursor links,
												// external viewer) applies.
												Bundle data = new Bundle(1);
												data.putString("url", url);
												msg.setData(data);
												msg.sendToTarget();
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab2);
					return false;
				}
			});
			
			// タブ3(最近見た)
			TabHost.TabSpec tab3 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[2]);
			tab3.setIndicator(getResources().getString(R.string.tab3_nico));
			tab3.setContent(R.id.tab3);
			tabhost.addTab(tab3);
			
			mWebViewTab3 = (WebView)findViewById(R.id.webView3);
			registerForContextMenu(mWebViewTab3);
			mWebViewTab3.getSettings().setBuiltInZoomControls(true);
			mWebViewTab3.getSettings().setSupportZoom(true);
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab3.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab3.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab3.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab3.getSettings().setLoadWithOverviewMode(true);
			}
			mWebViewTab3.getSettings().setUseWideViewPort(true);
			mWebViewTab3.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab3.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab3.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
							Matcher m = p.matcher(url);
							if(m.find()){
								// 動画IDを取得
								String id = m.group();
								id = id.replace("/watch/", "");
								id = id.replace("?", "");
								id = id.replace("/", "");
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// 起動アクティビティ変更
								startActivity(intent);
							}else{
								// URLを読込
								mWebViewTab3.loadData("", "", "");
								mMovieListLoader.finish();
								mMovieListLoader.setUrl(url);
								mMovieListLoader.startLoad();
								setWait(getString(R.string.message_download_movie_list), false);
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab3.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebViewTab3.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										if(url.contains("nicovideo.jp/recent")){
											// 最近見た
											// ページ数取得
											mPage = 1;
											Pattern p = Pattern.compile("page=[0-9]+");
											Matcher m = p.matcher(mMovieListLoader.getUrl());
											if(m.find()){
												try {
													mPage = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											int page = 1;
											p = Pattern.compile("page=[0-9]+");
											m = p.matcher(url);
											if(m.find()){
												try {
													page = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											pageDialog(page);
										}else if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// 起動アクティビティ変更
												startActivity(Intent.createChooser(intent, ""));
											}else{
												// URLをハンドラに渡す
												Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF);
												Bundle data = new Bundle(1);
												data.putString("url", url);
												msg.setData(data);
												msg.sendToTarget();
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab3.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab3);
					return false;
				}
			});
			
			// タブ4(視聴履歴)
			TabHost.TabSpec tab4 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[3]);
			tab4.setIndicator(getResources().getString(R.string.tab4_nico));
			tab4.setContent(R.id.tab4);
			tabhost.addTab(tab4);
			
			mWebViewTab4 = (WebView)findViewById(R.id.webView4);
			registerForContextMenu(mWebViewTab4);
			mWebViewTab4.getSettings().setBuiltInZoomControls(true);
			mWebViewTab4.getSettings().setSupportZoom(true);
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab4.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab4.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab4.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab4.getSettings().setLoadWithOverviewMode(true);
			}
			mWebViewTab4.getSettings().setUseWideViewPort(true);
			mWebViewTab4.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab4.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab4.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							// In the history tab a link with "/delete/" is a delete request; the
							// movie id is what remains after removing the fixed https www delete
							// prefix, and the delete starts only after the confirm dialog.
							if(url.contains("/delete/")){
								String movieId = url.replace("https://www.nicovideo.jp/delete/", "");
								// The history delete loader is created later in onCreate, but this
								// client only runs on a tap after onCreate has finished.
								mNicoHistoryDeleteLoader.setMovieId(movieId);
								// 削除確認ダイアログ準備
								setConfirmHistoryDelete();
							}else{
								Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
								Matcher m = p.matcher(url);
								if(m.find()){
									// 動画IDを取得
									String id = m.group();
									id = id.replace("/watch/", "");
									id = id.replace("?", "");
									id = id.replace("/", "");
									Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// 起動アクティビティ変更
									startActivity(intent);
								}else{
									// URLを読込
									mWebViewTab4.loadData("", "", "");
									mMovieListLoader.finish();
									mMovieListLoader.setUrl(url);
									mMovieListLoader.startLoad();
									setWait(getString(R.string.message_download_movie_list), false);
								}
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab4.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebViewTab4.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// 起動アクティビティ変更
												startActivity(Intent.createChooser(intent, ""));
											}else{
												// URLを読込
												mWebViewTab4.loadData("", "", "");
												mMovieListLoader.finish();
												mMovieListLoader.setUrl(url);
												mMovieListLoader.startLoad();
												setWait(getString(R.string.message_download_movie_list), false);
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab4.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab4);
					return false;
				}
			});
			
			// タブ5(マイリスト)
			TabHost.TabSpec tab5 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[4]);
			tab5.setIndicator(getResources().getString(R.string.tab5_nico));
			tab5.setContent(R.id.tab5);
			tabhost.addTab(tab5);
			
			mWebViewTab5 = (WebView)findViewById(R.id.webView5);
			registerForContextMenu(mWebViewTab5);
			mWebViewTab5.getSettings().setBuiltInZoomControls(true);
			mWebViewTab5.getSettings().setSupportZoom(true);
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab5.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab5.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab5.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab5.getSettings().setLoadWithOverviewMode(true);
			}
			mWebViewTab5.getSettings().setUseWideViewPort(true);
			mWebViewTab5.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab5.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab5.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							// A mylist delete needs the group id of the list being shown plus the
							// movie id; both are stored on the delete loader before the confirm
							// dialog starts the token loader.
							if(url.contains("/delete/")){
								String movieId = url.replace("https://www.nicovideo.jp/delete/", "");
								mNicoMyListDeleteLoader.setGroupId(((MovieListLoader_nico)mMovieListLoader).getGroupId());
								mNicoMyListDeleteLoader.setMovieId(movieId);
								// 削除確認ダイアログ準備
								setConfirmMyListDelete();
							}else{
								Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
								Matcher m = p.matcher(url);
								if(m.find()){
									// 動画IDを取得
									String id = m.group();
									id = id.replace("/watch/", "");
									id = id.replace("?", "");
									id = id.replace("/", "");
									Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
									if(mContinuousPlay || mRandomPlay){
										// 連続再生、ランダム再生の場合
										mSelectedUri = uri;
										// With a play mode on, a tap asks how to play instead of
										// opening the watch URL; see the flag on mContinuousMenu.
										mContinuousMenu = true;
										mWebViewTab5.showContextMenu();
									}else{
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}else{
									// URLを読込
									mWebViewTab5.loadData("", "", "");
									mMovieListLoader.finish();
									mMovieListLoader.setUrl(url);
									mMovieListLoader.startLoad();
									setWait(getString(R.string.message_download_movie_list), false);
								}
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab5.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebViewTab5.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												if(mContinuousPlay || mRandomPlay){
													// 連続再生、ランダム再生の場合
													mSelectedUri = uri;
													mContinuousMenu = true;
													mWebViewTab5.showContextMenu();
												}else{
													Intent intent = new Intent(Intent.ACTION_VIEW, uri);
													// 起動アクティビティ変更
													startActivity(Intent.createChooser(intent, ""));
												}
											}else{
												// URLを読込
												mWebViewTab5.loadData("", "", "");
												mMovieListLoader.finish();
												mMovieListLoader.setUrl(url);
												mMovieListLoader.startLoad();
												setWait(getString(R.string.message_download_movie_list), false);
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab5.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab5);
					return false;
				}
			});
			
			// タブ6(通知)
			TabHost.TabSpec tab6 = tabhost.newTabSpec(MovieListLoaderInterface.TAB_ID[5]);
			tab6.setIndicator(getResources().getString(R.string.tab6_nico));
			tab6.setContent(R.id.tab6);
			tabhost.addTab(tab6);
			
			mWebViewTab6 = (WebView)findViewById(R.id.webView6);
			registerForContextMenu(mWebViewTab6);
			mWebViewTab6.getSettings().setBuiltInZoomControls(true);
			mWebViewTab6.getSettings().setSupportZoom(true);
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebViewTab6.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebViewTab6.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebViewTab6.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebViewTab6.getSettings().setLoadWithOverviewMode(true);
			}
			mWebViewTab6.getSettings().setUseWideViewPort(true);
			mWebViewTab6.setInitialScale(1);
			// Javascriptを許可
			mWebViewTab6.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebViewTab6.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							// The notifications tab's client also handles "/delete/" links as
							// mylist deletes, with the group id taken from the list loader.
							if(url.contains("/delete/")){
								String movieId = url.replace("https://www.nicovideo.jp/delete/", "");
								mNicoMyListDeleteLoader.setGroupId(((MovieListLoader_nico)mMovieListLoader).getGroupId());
								mNicoMyListDeleteLoader.setMovieId(movieId);
								// 削除確認ダイアログ準備
								setConfirmMyListDelete();
							}else{
								Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
								Matcher m = p.matcher(url);
								if(m.find()){
									// 動画IDを取得
									String id = m.group();
									id = id.replace("/watch/", "");
									id = id.replace("?", "");
									id = id.replace("/", "");
									Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// 起動アクティビティ変更
									startActivity(intent);
								}else{
									if(url.contains("cursor=")){
										// URLを読込
										mMovieListLoader.finish();
										// Cursor pages are loaded without blanking the view,
										// because handleMessage appends a cursor result to the
										// page already shown.
										mMovieListLoader.setUrl(url);
										mMovieListLoader.startLoad();
										setWait(getString(R.string.message_download_movie_list), false);
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebViewTab6.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebViewTab6.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// 起動アクティビティ変更
												startActivity(Intent.createChooser(intent, ""));
											}else{
												if(url.contains("cursor=")){
													// URLを読込
													mMovieListLoader.finish();
													mMovieListLoader.setUrl(url);
													mMovieListLoader.startLoad();
													setWait(getString(R.string.message_download_movie_list), false);
												}else{
													// OSのブラウザで起動
													Uri uri = Uri.parse(url);
													Intent intent = new Intent(Intent.ACTION_VIEW, uri);
													// 起動アクティビティ変更
													startActivity(intent);
												}
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebViewTab6.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebViewTab6);
					return false;
				}
			});
	
			// The listener is attached after this call, so the first tab's URL comes from the
			// loader set-up below, not from onTabChanged, and mSelectTabId is set here by hand.
			tabhost.setCurrentTab(0);
			mSelectTabId = MovieListLoaderInterface.TAB_ID[0];
			// タブ切替リスナ
			tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
				@Override
				public void onTabChanged(String tabId) {
					// Stores the id in lower case for the contains tests, while the loader gets
					// the id as received.
					if(!TextUtils.isEmpty(tabId)){
						// Locale.getDefault() is used for the lower-casing, so the ids in TAB_ID
						// must match the result for the contains tests to hit.
						mSelectTabId = tabId.toLowerCase(Locale.getDefault());
						mMovieListLoader.setTabId(tabId);
						// Every branch blanks the views of the other tabs, so only the current tab
						// keeps content.
						if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
							// 選択中タブ以外をリセット
							mWebViewTab2.loadData("", "", "");
							mWebViewTab3.loadData("", "", "");
							mWebViewTab4.loadData("", "", "");
							mWebViewTab5.loadData("", "", "");
							mWebViewTab6.loadData("", "", "");
							// ランキング
							// URL作成
							String url = getString(R.string.nico_url) + "ranking/genre";
							// Same ranking URL rule as in the filter handler, built from the
							// category and term now held by the loader.
							url += "/" + ((MovieListLoader_nico)mMovieListLoader).getCategoryString();
							if(url.contains("?tag=")){
								url += "&term=";
							}else{
								url += "?term=";
							}
							url += ((MovieListLoader_nico)mMovieListLoader).getTermString();
							// リスト再読込
							mMovieListLoader.finish();
							mMovieListLoader.setUrl(url);
							mMovieListLoader.startLoad();
							setWait(getString(R.string.message_download_movie_list), false);
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
							// 選択中タブ以外をリセット
							mWebViewTab1.loadData("", "", "");
							mWebViewTab3.loadData("", "", "");
							mWebViewTab4.loadData("", "", "");
							mWebViewTab5.loadData("", "", "");
							mWebViewTab6.loadData("", "", "");
							// 新着動画
							// リスト再読込
							mMovieListLoader.finish();
							// New arrivals and recently watched always restart at their first page
							// when their tab is picked.
							mMovieListLoader.setUrl(getString(R.string.nico_url) + "newarrival");
							mMovieListLoader.startLoad();
							setWait(getString(R.string.message_download_movie_list), false);
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
							// 選択中タブ以外をリセット
							mWebViewTab1.loadData("", "", "");
							mWebViewTab2.loadData("", "", "");
							mWebViewTab4.loadData("", "", "");
							mWebViewTab5.loadData("", "", "");
							mWebViewTab6.loadData("", "", "");
							// 最近見た
							// リスト再読込
							mMovieListLoader.finish();
							mMovieListLoader.setUrl(getString(R.string.nico_url) + "recent");
							mMovieListLoader.startLoad();
							setWait(getString(R.string.message_download_movie_list), false);
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
							// 選択中タブ以外をリセット
							mWebViewTab1.loadData("", "", "");
							// For history, mylist and notifications no list is loaded on a tab
							// change; a mobile page opens through ACTION_VIEW instead, and this
							// tab's view keeps whatever it showed.
							mWebViewTab2.loadData("", "", "");
							mWebViewTab3.loadData("", "", "");
							mWebViewTab5.loadData("", "", "");
							mWebViewTab6.loadData("", "", "");
							// 視聴履歴
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sp.nicovideo.jp/my/history/video"));
							// 起動アクティビティ変更
							startActivity(intent);
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
							// 選択中タブ以外をリセット
							mWebViewTab1.loadData("", "", "");
							mWebViewTab2.loadData("", "", "");
							mWebViewTab3.loadData("", "", "");
							mWebViewTab4.loadData("", "", "");
							mWebViewTab6.loadData("", "", "");
							// マイリスト
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sp.nicovideo.jp/my/mylist"));
							// 起動アクティビティ変更
							startActivity(intent);
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
							// 選択中タブ以外をリセット
							mWebViewTab1.loadData("", "", "");
							mWebViewTab2.loadData("", "", "");
							mWebViewTab3.loadData("", "", "");
							mWebViewTab4.loadData("", "", "");
							mWebViewTab5.loadData("", "", "");
							// 通知
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sp.nicovideo.jp/my/nicorepo/all"));
							// 起動アクティビティ変更
							startActivity(intent);
						}
					}
				}
			});
			
			// 選択中タブの長押しでコンテキストメニュー表示
			int numberOfTabs = tabhost.getTabWidget().getChildCount();
			// Each indicator is tagged with the TAB_ID of the same index, matching the order the
			// tabs were added above.
			for (int t = 0; t < numberOfTabs; t++) {
				View view = tabhost.getTabWidget().getChildAt(t);
				view.setTag(MovieListLoaderInterface.TAB_ID[t]);
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						String currentTag = (String)view.getTag();
						// A long press on the current tab opens that tab's context menu; on any
						// other tab performClick switches tabs as a normal tap would.
						if(mSelectTabId.contains(currentTag)){
							if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
								// ランキング
								mWebViewTab1.showContextMenu();
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
								// 新着動画
								mWebViewTab2.showContextMenu();
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
								// 最近見た
								mWebViewTab3.showContextMenu();
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
								// 視聴履歴
								mWebViewTab4.showContextMenu();
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
								// マイリスト
								mWebViewTab5.showContextMenu();
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
								// 通知
								mWebViewTab6.showContextMenu();
							}
						}else{
							// 通常の動作をさせる
							view.performClick();
						}
						// Returning true in both cases keeps the long press from also running the
						// default handling.
						return true;
					}
				});
			}
			
		}else{
			// Single view for search results or a mylist URL; it alone honours the thumbnail
			// preference through setBlockNetworkImage.
			mWebView = (WebView)findViewById(R.id.webView);
			mWebView.setVisibility(View.VISIBLE);// ノーマル表示
			registerForContextMenu(mWebView);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBlockNetworkImage(!isShowThumbnail);// サムネイル非表示
			try{
				// ZoomButton非表示
				Field mBuiltInZoomControls = mWebView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				mBuiltInZoomControls.setAccessible(true);
				mBuiltInZoomControls.set(mWebView.getSettings(), false);
			}catch(Exception e){
				// SDK11以上
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mWebView.getSettings().setDisplayZoomControls(false);
				}
			}
			// ダブルタップで閲覧ができるようにする。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
				mWebView.getSettings().setLoadWithOverviewMode(true);
			}
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.setInitialScale(1);
			// Javascriptを許可
			mWebView.getSettings().setJavaScriptEnabled(true);
			// クリックしてもWebViewは使わずOSのブラウザを開く
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
						if(url.contains("/mylistcomment")){
							// マイリストコメントは何もしない
							
						}else{
							Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
							Matcher m = p.matcher(url);
							if(m.find()){
								// 動画IDを取得
								String id = m.group();
								id = id.replace("/watch/", "");
								id = id.replace("?", "");
								id = id.replace("/", "");
								Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
								// Same play-mode check as the mylist tab, so continuous or random
								// play also works for a mylist opened by URL.
								if(mContinuousPlay || mRandomPlay){
									// 連続再生、ランダム再生の場合
									mSelectedUri = uri;
									mContinuousMenu = true;
									mWebView.showContextMenu();
								}else{
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// 起動アクティビティ変更
									startActivity(intent);
								}
							}else{
								mWebView.loadData("", "", "");
								mMovieListLoader.finish();
								mMovieListLoader.setUrl(url);
								mMovieListLoader.startLoad();
								setWait(getString(R.string.message_download_movie_list), false);
							}
						}
					}else{
						// OSのブラウザで起動
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// 起動アクティビティ変更
						startActivity(intent);
					}
					// 常にtrue
					return true;
				}
			});
			// 長押しでコンテキストメニュー表示
			mWebView.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// リンク部分だけ処理する
							WebView webView = (WebView) view;
							WebView.HitTestResult hr = webView.getHitTestResult();
							if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								// スレッドハンドラにメッセージを送信
								webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
							} else {
								String url = hr.getExtra();
								if (TextUtils.isEmpty(url)) {
									mWebView.showContextMenu();
								} else {
									if(url.contains("www.nicovideo.jp") || url.contains("sp.nicovideo.jp")){
										// Long press on a search, tag or related-tag link opens
										// the page dialog seeded with that link's page.
										if(url.contains("nicovideo.jp/search/") || url.contains("nicovideo.jp/tag/") || url.contains("nicovideo.jp/related_tag/")){
											// キーワード検索
											// ページ数取得
											mPage = 1;
											Pattern p = Pattern.compile("page=[0-9]+");
											Matcher m = p.matcher(mMovieListLoader.getUrl());
											if(m.find()){
												try {
													mPage = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											int page = 1;
											p = Pattern.compile("page=[0-9]+");
											m = p.matcher(url);
											if(m.find()){
												try {
													page = Integer.parseInt(m.group().substring(5));
												} catch (Exception e) {
												}
											}
											// ダイアログ表示
											pageDialog(page);
										}else if(url.contains("/mylistcomment")){
											// マイリストコメントは何もしない
											
										}else{
											Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
											Matcher m = p.matcher(url);
											if(m.find()){
												// 動画IDを取得
												String id = m.group();
												id = id.replace("/watch/", "");
												id = id.replace("?", "");
												id = id.replace("/", "");
												Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + id);
												if(mContinuousPlay || mRandomPlay){
													// 連続再生、ランダム再生の場合
													mSelectedUri = uri;
													mContinuousMenu = true;
													mWebView.showContextMenu();
												}else{
													Intent intent = new Intent(Intent.ACTION_VIEW, uri);
													// 起動アクティビティ変更
													startActivity(Intent.createChooser(intent, ""));
												}
											}else{
												// URLをハンドラに渡す
												Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF);
												Bundle data = new Bundle(1);
												data.putString("url", url);
												msg.setData(data);
												msg.sendToTarget();
											}
										}
									}else{
										// OSのブラウザで起動
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										// 起動アクティビティ変更
										startActivity(intent);
									}
								}
							}
							return true;
						}
					});
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onWebViewTouchEvent(event, mWebView);
					return false;
				}
			});
		}
		
		// 動画リストロード
		mMovieListLoader = new MovieListLoader_nico();
		// The thumbnail and sort kind settings are given to the loader before its URL and
		// listener.
		mMovieListLoader.setThumbnailEnable(isShowThumbnail);
		((MovieListLoader_nico)mMovieListLoader).setSortKind(sortKind);
		// The loader is set up for exactly one of three sources: the search URL with its keyword,
		// the mylist URL as both list id and URL, or the ranking built from the stored filter.
		if(!TextUtils.isEmpty(keyword)){
			mMovieListLoader.setKeyword(keyword);
			mMovieListLoader.setUrl(url);
		}else if(!TextUtils.isEmpty(mylistUrl)){
			((MovieListLoader_nico)mMovieListLoader).setListId(mylistUrl);
			// The same mylist URL serves as list id and load URL; the favorite dialog later writes
			// this list id into its .hdp file.
			mMovieListLoader.setUrl(mylistUrl);
		}else{
			((MovieListLoader_nico)mMovieListLoader).setCategory(filterCategory);
			((MovieListLoader_nico)mMovieListLoader).setTerm(filterTerm);
			((MovieListLoader_nico)mMovieListLoader).setTarget(filterTarget);
			((MovieListLoader_nico)mMovieListLoader).setFilterSave(filterSave);
			// URL作成
			url = getString(R.string.nico_url) + "ranking/genre";
			// Same ranking rule as elsewhere: "&term=" follows a category string that brought
			// "?tag=", "?term=" follows any other.
			url += "/" + ((MovieListLoader_nico)mMovieListLoader).getCategoryString();
			if(url.contains("?tag=")){
				url += "&term=";
			}else{
				url += "?term=";
			}
			url += ((MovieListLoader_nico)mMovieListLoader).getTermString();
			mMovieListLoader.setUrl(url);
		}
		// Both callbacks only post a message and do no view work; the null check stops them after
		// onDestroy has released the handler.
		mMovieListLoader.setEventListener(new MovieListLoaderInterface.EventListener() {
			public void onFinished(MovieListLoaderInterface obj) {
				// mHandler is nulled in onDestroy, so a late callback is dropped here.
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED);
				}
			}
			public void onOccurredError(MovieListLoaderInterface obj, String error) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR);
				}
			}
		});
		// ログインロード
		mNicoLoginLoader = new NicoLoginLoader();
		// Login callbacks close the spinner themselves and report through MSG_ID_LOGIN_FINISHED or
		// MSG_ID_LOGIN_ERROR.
		mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener() {
			public void onFinished(NicoLoginLoader obj) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				// 通知
				if (mHandler != null) {
					// A finished load can still mean a failed login, so isLogin is checked before
					// the cookie is used.
					if(!mNicoLoginLoader.isLogin()){
						// ログイン失敗
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
					}else{
						// ログイン成功
						// ログイン情報保持
						ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
						// Cookie and premium flag go into the app-wide login context, where
						// onCreate and the other loaders look for them; the list loader gets the
						// cookie before MSG_ID_LOGIN_FINISHED starts its load.
						ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
						// コンテンツリストロード設定
						mMovieListLoader.setCookie(mNicoLoginLoader.getCookie());
						// 設定保存
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						// The username and encrypted password are saved only here, after the
						// server accepted them; the login dialog had written an empty stored
						// password.
						if(mAutoLogin){
							// 自動ログイン有効な場合
							editor.putString("nico_login_username", mUserName);
							String encrypt = Util.encrypt(mPassword, "ENCRYPTION_KEY_PLACEHOLDER");
							editor.putString("nico_login_password", encrypt);
						}
						//変更を反映
						editor.commit();
						// 一覧読込
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
					}
				}
			}
			public void onOccurredError(NicoLoginLoader obj, String error) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				// ログイン失敗
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
				}
			}
		});
		// マイリストグループリストロード
		mNicoMyListGroupLoader= new NicoMyListGroupLoader();
		// Group list loader; its success opens the group selection dialog through
		// MSG_ID_ACTION_SELECT.
		mNicoMyListGroupLoader.setEventListener(new NicoMyListGroupLoader.EventListener() {
			public void onFinished(NicoMyListGroupLoader obj) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SELECT);
				}
			}
			public void onOccurredError(NicoMyListGroupLoader obj, String error) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				if (mHandler != null) {
					// A failed group fetch is shown with the same dialog as a failed list load.
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR);// 一覧取得失敗として表示
				}
			}
		});
		
		// APIトークン取得ロード
		mNicoApiTokenLoader= new NicoApiTokenLoader();
		mNicoApiTokenLoader.setEventListener(new NicoApiTokenLoader.EventListener() {
			public void onFinished(NicoApiTokenLoader obj) {
				// A mylist delete is a chain. The token loader runs first; with a non-empty token
				// it starts the delete loader with that token and the shared cookie. The wait
				// dialog stays open across both steps and is closed by the delete loader's
				// callback, or here when the token is empty.
				if (mHandler != null) {
					if(TextUtils.isEmpty(mNicoApiTokenLoader.getToken())){
						// ダイアログを閉じる
						if(mWaitDialog!=null){
							try {
								mWaitDialog.dismiss();
							} catch (Exception e) {
							}finally{
								mWaitDialog = null;
							}
						}
						// 失敗
						mHandler.sendEmptyMessage(46);
					}else{
						// マイリスト削除
						mNicoMyListDeleteLoader.finish();
						// The delete loader is stopped before the token and the cookie from the
						// login context are set on it and it is started.
						mNicoMyListDeleteLoader.setToken(mNicoApiTokenLoader.getToken());
						mNicoMyListDeleteLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
						mNicoMyListDeleteLoader.startLoad();
					}
				}
			}
			public void onOccurredError(NicoApiTokenLoader obj, String error) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				// 失敗
				if (mHandler != null) {
					mHandler.sendEmptyMessage(46);
				}
			}
		});
		// マイリスト削除ロード
		mNicoMyListDeleteLoader= new NicoMyListDeleteLoader();
		// A finished delete counts as a success only when getStatus equals "ok", ignoring case;
		// any other status is shown as a failure.
		mNicoMyListDeleteLoader.setEventListener(new NicoMyListDeleteLoader.EventListener() {
			public void onFinished(NicoMyListDeleteLoader obj) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				if (mHandler != null) {
					if(mNicoMyListDeleteLoader.getStatus().equalsIgnoreCase("ok")){
						// 削除完了
						mHandler.sendEmptyMessage(45);
					}else{
						// 削除失敗
						mHandler.sendEmptyMessage(46);
					}
				}
			}
			public void onOccurredError(NicoMyListDeleteLoader obj, String error) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				// 失敗
				if (mHandler != null) {
					mHandler.sendEmptyMessage(46);
				}
			}
		});
		// 履歴削除ロード
		mNicoHistoryDeleteLoader= new NicoHistoryDeleteLoader();
		// Same outcome rule as the mylist delete loader, also posting 45 or 46.
		mNicoHistoryDeleteLoader.setEventListener(new NicoHistoryDeleteLoader.EventListener() {
			public void onFinished(NicoHistoryDeleteLoader obj) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				if (mHandler != null) {
					if(mNicoHistoryDeleteLoader.getStatus().equalsIgnoreCase("ok")){
						// 削除完了
						mHandler.sendEmptyMessage(45);
					}else{
						// 削除失敗
						mHandler.sendEmptyMessage(46);
					}
				}
			}
			public void onOccurredError(NicoHistoryDeleteLoader obj, String error) {
				// ダイアログを閉じる
				if(mWaitDialog!=null){
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					}finally{
						mWaitDialog = null;
					}
				}
				// 失敗
				if (mHandler != null) {
					mHandler.sendEmptyMessage(46);
				}
			}
		});
		
		// ログイン情報を保持しているか
		CookieStore cookie = ComApplication.getNicoLoginContext().getCookie();
		// No cookie means no login yet in this app run. Auto-login needs a stored username and a
		// non-empty decrypted password; otherwise the login dialog opens. Either way the list
		// loads only after a successful login.
		if(cookie == null){
			if(mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)){
				// 自動ログインの場合
				// ログイン開始
				mNicoLoginLoader.finish();
				// The login loader is stopped first so a restart begins clean, then given the
				// credentials and started.
				mNicoLoginLoader.setName(mUserName);
				mNicoLoginLoader.setPassword(mPassword);
				mNicoLoginLoader.startLoad();
				setWait(getString(R.string.message_login), false);
			}else{
				// ログイン画面を表示
				loginDialog();
			}
		}else{
			// ログイン済みの場合
			mMovieListLoader.finish();
			// Already logged in: the stored cookie is given to the list loader and the first list
			// loads at once.
			mMovieListLoader.setCookie(cookie);
			mMovieListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
		}
		// 広告無効化用キーを設定
		setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName());
	}
	
	// JavaScript文字列リテラル用エスケープ
	private static String escapeJavaScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '%': sb.append("\\u0025"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				// The 16 extra chars reserved above are only an initial capacity; StringBuilder
				// grows as escapes are added.
				if (c < 0x20) {
					sb.append(String.format(Locale.US, "\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Shows or hides the action bar from vertical swipes on a list, only when the title bar is set
	 * to hide and on API 11 and later.
	 */
	private void onWebViewTouchEvent(MotionEvent event, WebView webView) {
		if(!mTitlebarHide || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			return ;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// タッチ開始
			// 座標を保持
			mStartTouchY = event.getY();
			// Whether the page was at the top when the finger went down decides which rule the
			// release uses.
			mScrollY = webView.getScrollY();
			break;
		case MotionEvent.ACTION_UP:
			// タッチ終了
			float nowTouchedY = event.getY();
			// At the top, a drag down of more than 50 px shows the bar and a drag up of more than
			// 1 px hides it. For example, down at 100 and up at 200 gives 100 < 150, so the bar
			// shows; down at 200 and up at 100 gives 200 > 101, so it hides.
			if (mScrollY == 0) {
				if (mStartTouchY < nowTouchedY - 50) {
					// 一番上で下にスワイプした場合、アクションバー表示
					getActionBar().show();
				} else if (mStartTouchY > nowTouchedY + 1) {
					getActionBar().hide();
				}
			} else {
				// Away from the top only hiding is possible, so a downward drag scrolls the page
				// without showing the bar.
				if (mStartTouchY > nowTouchedY + 1) {
					getActionBar().hide();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 操作中
			if (mScrollY == 0 && webView.getScrollY() != 0) {
				// If the gesture started at the top but the page has scrolled, the stored offset
				// changes so the release is judged by the not-at-top rule.
				mScrollY = webView.getScrollY();
			}
			break;
		default:
			break;
		}
	}
	
	// オプションメニューの作成時に呼ばれる
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// メニューインフレータを取得
		MenuInflater mi = getMenuInflater();
		// レイアウトの指定
		mi.inflate(R.menu.menu_list, menu);

		return true;
	}

	// オプションメニュー表示前に呼び出される(メニューに表示を変更したい場合はここにコードを書くと便利)
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Also called from onCreateContextMenu, so the context menu shows the same items as the
		// options menu. Visibility depends on the mode: search shows paging, a mylist URL shows
		// sort, play modes and favorite, and in tab mode the current tab decides.
		menu.findItem(R.id.menu_search_keyword).setVisible(false);// 検索キーワード(表示しない)
		// キーワード検索結果の場合
		if(!TextUtils.isEmpty(mMovieListLoader.getKeyword())){
			// Search results: paging only; filter, sort and group selection are hidden.
			menu.findItem(R.id.menu_page).setVisible(true);// ページ
			menu.findItem(R.id.menu_filter_category).setVisible(false);// ランキングフィルタ(表示しない)
			menu.findItem(R.id.menu_sort).setVisible(false);// 並び替え(表示しない)
			menu.findItem(R.id.menu_list_select).setVisible(false);// リスト選択(表示しない)
		}else if(!TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
			// A mylist opened by URL has no pages or filter, but can be sorted, played in order or
			// at random, and saved as a favorite.
			menu.findItem(R.id.menu_page).setVisible(false);// ページ(表示しない)
			menu.findItem(R.id.menu_filter_category).setVisible(false);// ランキングフィルタ(表示しない)
			menu.findItem(R.id.menu_sort).setVisible(true);// 並び替え
			menu.findItem(R.id.menu_list_select).setVisible(false);// リスト選択(表示しない)
			menu.findItem(R.id.menu_continuous_play).setVisible(true).setChecked(mContinuousPlay);// 連続再生
			menu.findItem(R.id.menu_random_play).setVisible(true).setChecked(mRandomPlay);// ランダム再生
			menu.findItem(R.id.menu_favorite).setVisible(true);// お気に入り
		}else if(mSelectTabId == null){
			// タブ未選択のためそのまま
			return true;
		}else{
			// Ranking shows only the filter; history, mylist and notifications show neither page
			// nor filter; new arrivals and recently watched show paging.
			if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
				// ランキング
				menu.findItem(R.id.menu_page).setVisible(false);// ページ(表示しない)
				menu.findItem(R.id.menu_filter_category).setVisible(true);// ランキングフィルタ
			}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])
			|| mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])
			|| mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
				// 視聴履歴、マイリスト、通知
				menu.findItem(R.id.menu_page).setVisible(false);// ページ(表示しない)
				menu.findItem(R.id.menu_filter_category).setVisible(false);// ランキングフィルタ(表示しない)
			}else{
				// 新着動画、最近見た
				menu.findItem(R.id.menu_page).setVisible(true);// ページ
				menu.findItem(R.id.menu_filter_category).setVisible(false);// ランキングフィルタ(表示しない)
			}
			// Group selection, sort and the two play modes belong to the mylist tab only; the play
			// items show the current checked state of the two flags.
			if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
				// マイリストの場合、並び替え、連続再生、ランダム再生を表示
				menu.findItem(R.id.menu_list_select).setVisible(true);// リスト選択
				menu.findItem(R.id.menu_sort).setVisible(true);// 並び替え
				menu.findItem(R.id.menu_continuous_play).setVisible(true).setChecked(mContinuousPlay);// 連続再生
				menu.findItem(R.id.menu_random_play).setVisible(true).setChecked(mRandomPlay);// ランダム再生
			}else{
				// マイリスト以外の場合、並び替え、連続再生、ランダム再生非表示
				menu.findItem(R.id.menu_list_select).setVisible(false);// リスト選択(表示しない)
				menu.findItem(R.id.menu_sort).setVisible(false);// 並び替え(表示しない)
				menu.findItem(R.id.menu_continuous_play).setVisible(false);// 連続再生(表示しない)
				menu.findItem(R.id.menu_random_play).setVisible(false);// ランダム再生(表示しない)
			}
		}
		// Login and logout are hidden in every mode that reaches this point; the early return
		// above leaves them as inflated.
		menu.findItem(R.id.menu_login).setVisible(false);// ログイン(表示しない)
		menu.findItem(R.id.menu_logout).setVisible(false);// ログアウト(表示しない)
		
		return true;
	}

	// オプションメニュー選択時に呼び出される
	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Serves both the options menu and the context menu, because onContextItemSelected
		// forwards here; the play items use string resource ids as item ids, as added in
		// onCreateContextMenu.
		switch (item.getItemId())
		{
		case android.R.id.home:
			// アクションバーのホームボタン選択
			finish();
			break;
        case R.string.menu_continuous_play:
			// Starts the player for a result with "continuous_play" set, so onActivityResult can
			// pick the next video when it returns.
			Intent intent = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
			intent.setData(mSelectedUri);
			intent.putExtra("continuous_play", true);
			startActivityForResult(intent, 0);
        	break;
        // The popup player is started through MovieInfoSendReceiver with the current play flags;
        // no result returns to this activity on this path.
        case R.string.menu_continuous_popup_play:
        	intent = new Intent();
        	intent.setData(mSelectedUri);
        	intent.setAction("com.dalnonix.popupplayer.START_PLAYER_ACTION");
        	mMovieInfoSendReceiver.setContinuousPlay(mContinuousPlay);
        	mMovieInfoSendReceiver.setRandomPlay(mRandomPlay);
        	mMovieInfoSendReceiver.start(intent);
        	break;
        // Uses the same extra as continuous play; whether the next video is sequential or random
        // is decided in onActivityResult from the two flags.
        case R.string.menu_random_play:
        	intent = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
			intent.setData(mSelectedUri);
			intent.putExtra("continuous_play", true);
			startActivityForResult(intent, 0);
        	break;
        case R.string.menu_random_popup_play:
        	intent = new Intent();
        	intent.setData(mSelectedUri);
        	intent.setAction("com.dalnonix.popupplayer.START_PLAYER_ACTION");
        	mMovieInfoSendReceiver.setContinuousPlay(mContinuousPlay);
        	mMovieInfoSendReceiver.setRandomPlay(mRandomPlay);
        	mMovieInfoSendReceiver.start(intent);
        	break;
		case R.id.menu_refresh:
			// 選択中タブに合わせて更新
			if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
				// Refresh blanks the current view and reruns the loader's URL; in search or mylist
				// mode it blanks mWebView.
				if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
					// ランキング
					mWebViewTab1.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
					// 新着動画
					mWebViewTab2.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
					// 最近見た
					mWebViewTab3.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
					// 視聴履歴
					mWebViewTab4.loadData("", "", "");
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
					// マイリスト
					if(mNicoMyListGroupLoader.getSelectIndex() == -1){
						// マイリストグループ取得
						mNicoMyListGroupLoader.finish();
						// On the mylist tab with no group picked yet (index -1), the group list is
						// fetched instead and the break skips the reload; the list loads after a
						// group is chosen in the dialog.
						mNicoMyListGroupLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
						mNicoMyListGroupLoader.startLoad();
						setWait(getString(R.string.message_download_movie_list), false);
						// This break leaves the switch, so the shared reload steps after it do not
						// run.
						break;
					}else{
						mWebViewTab5.loadData("", "", "");
					}
				}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
					// 通知
					mWebViewTab6.loadData("", "", "");
					// ロード先初期化
					mMovieListLoader.setUrl(getString(R.string.nico_url) + "api/nicorepo/timeline/my/all?client_app=pc_myrepo");
				}
			}else{
				mWebView.loadData("", "", "");
			}
			// リスト再読込
			mMovieListLoader.finish();
			mMovieListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		// Sort dialog with a kind spinner and an order spinner; the pair maps to sortKind = kind *
		// 2 + order, so kind 2 with order 1 gives 5.
		case R.id.menu_sort:
			// マイリスト並び替え
			LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.mylist_sort_dialog, null);
			final Spinner kindSpinner = (Spinner)view.findViewById(R.id.spinner_sort_kind);
			final Spinner orderSpinner = (Spinner)view.findViewById(R.id.spinner_sort_order);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_sort);
			builder.setView(view);
			// PositiveButton
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 種類と順序から並び順を決定
					int sortKind = 0;
					// A kind position outside 0 to 5 leaves sortKind at 0.
					switch(kindSpinner.getSelectedItemPosition()){
					case 0:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 0;
						}else{
							sortKind = 1;
						}
						break;
					case 1:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 2;
						}else{
							sortKind = 3;
						}
						break;
					case 2:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 4;
						}else{
							sortKind = 5;
						}
						break;
					case 3:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 6;
						}else{
							sortKind = 7;
						}
						break;
					case 4:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 8;
						}else{
							sortKind = 9;
						}
						break;
					case 5:
						if(orderSpinner.getSelectedItemPosition() == 0){
							sortKind = 10;
						}else{
							sortKind = 11;
						}
						break;
					}
					// Nothing reloads when the kind equals the current one. Otherwise the view is
					// blanked, the choice is saved as a string preference, and the loader is
					// stopped, given the new sort kind and started again with its current URL.
					if(((MovieListLoader_nico)mMovieListLoader).getSortKind() != sortKind){
						// 並び順が違う場合
						if(TextUtils.isEmpty(mMovieListLoader.getKeyword()) && TextUtils.isEmpty(((MovieListLoader_nico)mMovieListLoader).getListId())){
							// 選択中タブに合わせて更新
							if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
								// ランキング
								mWebViewTab1.loadData("", "", "");
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
								// 新着動画
								mWebViewTab2.loadData("", "", "");
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
								// 最近見た
								mWebViewTab3.loadData("", "", "");
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
								// 視聴履歴
								mWebViewTab4.loadData("", "", "");
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
								// マイリスト
								mWebViewTab5.loadData("", "", "");
							}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
								// 通知
								mWebViewTab6.loadData("", "", "");
							}
						}else{
							mWebView.loadData("", "", "");
						}
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("movie_list_mylist_sort_kind", String.valueOf(sortKind));
						//変更を反映
						editor.commit();
						// リスト更新
						mMovieListLoader.finish();
						// フラグ作成
						((MovieListLoader_nico)mMovieListLoader).setSortKind(sortKind);
						// リスト再読込
						mMovieListLoader.startLoad();
						setWait(getString(R.string.message_download_movie_list), false);
					}
				}
			});
			// NegativeButton
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			// The selections below are set after show; the spinners live in the inflated view, so
			// setting them still takes effect.
			builder.create().show();
			// 現在の並び順を選択
			switch(((MovieListLoader_nico)mMovieListLoader).getSortKind()){
			// Reverses the mapping: kind = sortKind / 2 and order = sortKind % 2, so 7 selects
			// kind 3 with order 1.
			case 0:
				kindSpinner.setSelection(0);
				orderSpinner.setSelection(0);
				break;
			case 1:
				kindSpinner.setSelection(0);
				orderSpinner.setSelection(1);
				break;
			case 2:
				kindSpinner.setSelection(1);
				orderSpinner.setSelection(0);
				break;
			case 3:
				kindSpinner.setSelection(1);
				orderSpinner.setSelection(1);
				break;
			case 4:
				kindSpinner.setSelection(2);
				orderSpinner.setSelection(0);
				break;
			case 5:
				kindSpinner.setSelection(2);
				orderSpinner.setSelection(1);
				break;
			case 6:
				kindSpinner.setSelection(3);
				orderSpinner.setSelection(0);
				break;
			case 7:
				kindSpinner.setSelection(3);
				orderSpinner.setSelection(1);
				break;
			case 8:
				kindSpinner.setSelection(4);
				orderSpinner.setSelection(0);
				break;
			case 9:
				kindSpinner.setSelection(4);
				orderSpinner.setSelection(1);
				break;
			case 10:
				kindSpinner.setSelection(5);
				orderSpinner.setSelection(0);
				break;
			case 11:
				kindSpinner.setSelection(5);
				orderSpinner.setSelection(1);
				break;
			}
			break;
		case R.id.menu_continuous_play:
			// 連続再生のチェックを切り替え
			item.setChecked(!item.isChecked());
			// The field follows the item's new checked state; turning continuous on clears random,
			// and the random item's check mark follows the field the next time the menu is
			// prepared.
			mContinuousPlay = item.isChecked();
			if(mContinuousPlay){
				// ランダム再生を無効化
				mRandomPlay = false;
			}
			break;
		case R.id.menu_random_play:
			// ランダム再生のチェックを切り替え
			item.setChecked(!item.isChecked());
			// Mirror of the continuous toggle: turning random on clears continuous.
			mRandomPlay = item.isChecked();
			if(mRandomPlay){
				// 連続再生を無効化
				mContinuousPlay = false;
			}
			break;
		case R.id.menu_back_to_main_menu:
			// 先頭画面へ遷移
			Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and drops what is above it; finish
			// also closes this screen.
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentMain);
			finish();
			break;
		case R.id.menu_page:
			// ページ数取得
			mPage = 1;
			// The dialog starts from the page of the loaded URL, or 1 when it has no "page=", as
			// on a first page.
			Pattern p = Pattern.compile("page=[0-9]+");
			Matcher m = p.matcher(mMovieListLoader.getUrl());
			if(m.find()){
				try {
					mPage = Integer.parseInt(m.group().substring(5));
				} catch (Exception e) {
				}
			}
			// ダイアログ表示
			pageDialog(mPage);
			break;
		// The dialog gets the handler so its OK comes back as MSG_ID_ACTION_FILTER, and is seeded
		// with the loader's current filter values.
		case R.id.menu_filter_category:
			// ランキングフィルタ設定ダイアログ表示
			FilterCategoryDialog dlg = new FilterCategoryDialog(this);
			// ハンドラの設定
			dlg.setHandler(mHandler);
			// カテゴリを渡す
			dlg.setCategory(((MovieListLoader_nico)mMovieListLoader).getCategory());
			// 期間を渡す
			dlg.setTerm(((MovieListLoader_nico)mMovieListLoader).getTerm());
			// ランキング表示対象
			dlg.setTarget(((MovieListLoader_nico)mMovieListLoader).getTarget());
			// フィルタ保存フラグ
			dlg.setSave(((MovieListLoader_nico)mMovieListLoader).getFilterSave());
			// 表示
			dlg.show();
			break;
        case R.id.menu_list_select:
    		// マイリストグループ取得
			mNicoMyListGroupLoader.finish();
			// Needs the login cookie; the result opens the group dialog through the handler.
			mNicoMyListGroupLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
			mNicoMyListGroupLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
        	break;
        // Saves the mylist now shown as a favorite file under a tag folder.
        case R.id.menu_favorite:
        	// お気に入り登録
        	setConfirmFavoriteMyList();
        	
        	break;
        case R.id.menu_logout:
        	setConfirmLogoutDialog();
        	break;
		}
		
		// Returns true for every item, handled or not.
		return true;
	}
	
	// 動画一覧ローダ取得
	public MovieListLoaderInterface getMovieListLoader(){
		// Null after onDestroy.
		return mMovieListLoader;
	}

	/**
	 * Drives continuous and random play: each returning player reports its movie id, and the next
	 * id from the loader starts another player for a result, so the chain goes on until the list
	 * ends or both modes are off.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// うまくいった場合のみ処理する
		if(resultCode == RESULT_OK && (mContinuousPlay || mRandomPlay)){
			// Without a "movie_id" extra the chain stops quietly.
			if(data.hasExtra("movie_id")){
				// 次の動画へ
				String currentMovieId = data.getStringExtra("movie_id");
				String nextMovieId = "";
				// Continuous asks the loader for the id after the current one, random for a random
				// id given the current one; an empty answer ends the chain.
				if(mContinuousPlay){
					nextMovieId = ((MovieListLoader_nico)mMovieListLoader).getNextMyListMovieId(currentMovieId);
				}else if(mRandomPlay){
					nextMovieId = ((MovieListLoader_nico)mMovieListLoader).getRandomMyListMovieId(currentMovieId);
				}
				if(!TextUtils.isEmpty(nextMovieId)){
					Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + nextMovieId);
					// インテントを作成
					Intent intent = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
					intent.setData(uri);
					intent.putExtra("continuous_play", true);
					startActivityForResult(intent, 0);
				}else{
					// 再生終了のメッセージ
					// ダイアログを作成する
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(R.string.confirm);
					alertDialogBuilder.setMessage(R.string.message_next_play_complete);
					// OKボタンの処理を追加する
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK restarts the chain from the loader's first mylist entry.
							String movieId = ((MovieListLoader_nico)mMovieListLoader).getFirstMyListMovieId();
							Uri uri = Uri.parse(getString(R.string.nico_url) + "watch/" + movieId);
							// インテントを作成
							Intent intent = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
							intent.setData(uri);
							intent.putExtra("continuous_play", true);
							startActivityForResult(intent, 0);
						}
					});
					// Cancelボタンの処理を追加する
					alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// ダイアログをキャンセルできるかどうかを設定する。
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					// ダイアログの表示
					alertDialog.show();
				}
			}
		}
	}
	
	// コンテキストメニュー表示時に呼ばれる
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Normal mode inflates the options menu as the context menu and runs the same visibility
		// rules; play mode adds two entries, in-app or popup play, for continuous or for random.
		super.onCreateContextMenu(menu, v, menuInfo);
		if(!mContinuousMenu){
			// タイトルの設定
			menu.setHeaderTitle(getString(R.string.context_menu_title));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_list, menu);
			// メニュー準備完了処理
			onPrepareOptionsMenu(menu);
		}else{
			// Continuous wins when it is set; otherwise the random items are added, since this
			// mode is entered only with one of the two flags on.
			if(mContinuousPlay){
				menu.add(0, R.string.menu_continuous_play, 0, getString(R.string.menu_continuous_play));
				menu.add(0, R.string.menu_continuous_popup_play, 0, getString(R.string.menu_continuous_popup_play));
			}else{
				menu.add(0, R.string.menu_random_play, 0, getString(R.string.menu_random_play));
				menu.add(0, R.string.menu_random_popup_play, 0, getString(R.string.menu_random_popup_play));
			}
			// Reset right away so the next long press without a video tap shows the normal menu
			// again.
			mContinuousMenu = false;
		}
	}
	
	// コンテキストメニュー選択時に呼び出される(選択後に呼ばれる）
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items share the options menu ids, so one switch handles both.
		return onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The first menu key press invalidates the menu so it is built again with the current
		// mode's visibility; later presses go straight to the default handling.
		if(mMenuKeyOneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU){
			// メニュー作成
			ActivityCompat.invalidateOptionsMenu(this);
			mMenuKeyOneTimeFlag = false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onDestroy(){
		// Detaches every loader listener so late results do not reach this finished activity,
		// blanks the WebViews and releases the handler; a throw is only printed.
		super.onDestroy();
		// ローダとハンドラをリリース
		try{
			// Each loader is checked first because a field may already be null.
			if(mMovieListLoader != null){
				mMovieListLoader.setEventListener(null);
				mMovieListLoader = null;
			}
			if(mNicoLoginLoader != null){
				mNicoLoginLoader.setEventListener(null);
				mNicoLoginLoader = null;
			}
			if(mNicoMyListGroupLoader != null){
				mNicoMyListGroupLoader.setEventListener(null);
				mNicoMyListGroupLoader = null;
			}
			if(mNicoApiTokenLoader != null){
				mNicoApiTokenLoader.setEventListener(null);
				mNicoApiTokenLoader = null;
			}
			if(mNicoMyListDeleteLoader != null){
				mNicoMyListDeleteLoader.setEventListener(null);
				mNicoMyListDeleteLoader = null;
			}
			if(mNicoHistoryDeleteLoader != null){
				mNicoHistoryDeleteLoader.setEventListener(null);
				mNicoHistoryDeleteLoader = null;
			}
			// ウエブビュー破棄
			DestroyWebView(mWebViewTab1);
			// Each call is null-checked inside, so views not used in the current mode are skipped.
			DestroyWebView(mWebViewTab2);
			DestroyWebView(mWebViewTab3);
			DestroyWebView(mWebViewTab4);
			DestroyWebView(mWebViewTab5);
			DestroyWebView(mWebViewTab6);
			DestroyWebView(mWebView);
			
			// After release the field is null, which the loader callbacks check before posting.
			mHandler.release();
			mHandler = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// UI破棄
	private void DestroyWebView(WebView webView) {
		// Unregisters the view from context menus, shows a blank page and clears its cache and
		// back history; any throw is printed and ignored.
		if(webView!=null){
			try {
			    unregisterForContextMenu(webView);
				// Loading about:blank replaces the list page before the cache and history are
				// cleared.
				webView.loadUrl("about:blank");// 表示中クリア
				webView.clearCache(false);// キャッシュ破棄
				webView.clearHistory();// 履歴破棄
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// プログレスダイアログ表示
	private void setWait(String msg, boolean cancelable){
		// Shows the spinner only when none is up; a later call while one shows neither changes its
		// message nor opens a second one.
		if(mWaitDialog == null){
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(msg);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Every call in this class passes false, so the else path sets the spinner up.
			if(cancelable){
				mWaitDialog.setCancelable(cancelable);
			}else{
				// Back still cancels the spinner while outside touches do not; a cancel stops
				// every loader and closes this activity.
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// 処理をキャンセル
						ExecutorService executorService = Executors.newCachedThreadPool();
						// The latch count matches the six finishAsync calls; await blocks this
						// thread until the latch reaches zero.
						CountDownLatch latch = new CountDownLatch(6);
						mNicoLoginLoader.finishAsync(executorService, latch);
						mMovieListLoader.finishAsync(executorService, latch);
						mNicoMyListGroupLoader.finishAsync(executorService, latch);
						mNicoApiTokenLoader.finishAsync(executorService, latch);
						mNicoMyListDeleteLoader.finishAsync(executorService, latch);
						mNicoHistoryDeleteLoader.finishAsync(executorService, latch);
						// An interrupt only retries the wait, so the loop ends only once the latch
						// is released.
						while(true){// 終了まで待つ
							try {
								latch.await();// 全ローダの終了を待つ
								break;
							} catch (InterruptedException e) {
							} // 待ち合わせ
						}
						// スレッド終了
						executorService.shutdown();
						// ダイアログを閉じる
						if(mWaitDialog!=null){
							try {
								mWaitDialog.dismiss();
							} catch (Exception e) {
							}finally{
								mWaitDialog = null;
							}
						}
						// After the wait the spinner is closed and the activity finishes.
						finish();
					}
				});
			}
			mWaitDialog.show();
		}
	}
	
	// ページ設定ダイアログ
	@SuppressLint("InflateParams") 
	private void pageDialog(int page) {
		//ダイアログの生成
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Page dialog: a number field prefilled with the given page plus + and - buttons; OK
		// builds the list URL for that page in the current mode and reloads.
		LayoutInflater layoutInflater = getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.page_dialog, null, false);
		final EditText editText = (EditText)dialogView.findViewById(R.id.text_page);
		// selectAll with focus cleared lets typing replace the whole number.
		editText.setText(String.valueOf(page));
		editText.selectAll();
		editText.clearFocus();// selectを優先させるため
		//ダイアログ画面の設定
		//タイトルの設定
		alertDialog.setTitle(getString(R.string.menu_page));
		//ダイアログの設定
		alertDialog.setView(dialogView);
		//OKボタン
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// キーボードを隠す
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Every URL is built on nico_url except the mylist tab, which uses a fixed
				// default-list endpoint whatever group is selected.
				String url = getString(R.string.nico_url);
				// A number below 1, or a field that holds no number, becomes page 1. A page equal to
				// mPage does nothing.
				int page = 1;
				try {
					page = Integer.parseInt(editText.getText().toString());
				} catch (Exception e) {
				}
				if(page < 1){
					page = 1;
				}
				if(page == mPage){
					// 何もなし
					
				}else{
					// Tab mode picks the base path from the current tab; search mode uses
					// "search/" or "tag/" plus the encoded keyword.
					if(TextUtils.isEmpty(mMovieListLoader.getKeyword())){
						if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
							// ランキング
							url += "ranking/genre";
							url += "/" + ((MovieListLoader_nico)mMovieListLoader).getCategoryString();
							if(url.contains("?tag=")){
								url += "&term=";
							}else{
								url += "?term=";
							}
							url += ((MovieListLoader_nico)mMovieListLoader).getTermString();
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
							// 新着動画
							url += "newarrival";
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
							// 最近見た
							url += "recent";
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
							// 視聴履歴
							url += "my/history";
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
							// マイリスト
							url = "https://nicovideo.jp/api/deflist/list";
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
							// 通知
							url += "api/nicorepo/timeline/my/all?client_app=pc_myrepo";
						}
					}else{
						try {
							switch(mSearchTarget){
							case 0:// キーワード検索
								url += "search/" + URLEncoder.encode(mMovieListLoader.getKeyword(), "UTF-8");
								break;
							case 1:// タグ検索
								url += "tag/" + URLEncoder.encode(mMovieListLoader.getKeyword(), "UTF-8");
								break;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// Tab URLs get "?page=N" only for pages above 1, so nico_url + "newarrival" at
					// page 3 becomes "...newarrival?page=3", and page 1 loads the bare URL.
					if(TextUtils.isEmpty(mMovieListLoader.getKeyword())){
						if(page > 1){
							url += "?page=" + String.valueOf(page);
						}
						// 選択中タブをリセットしてリスト再読込
						if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[0])){
							// ランキング
							mWebViewTab1.loadData("", "", "");
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[1])){
							// 新着動画
							mWebViewTab2.loadData("", "", "");
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[2])){
							// 最近見た
							mWebViewTab3.loadData("", "", "");
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[3])){
							// 視聴履歴
							mWebViewTab4.loadData("", "", "");
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
							// マイリスト
							mWebViewTab5.loadData("", "", "");
						}else if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[5])){
							// 通知
							mWebViewTab6.loadData("", "", "");
						}
					}else{// キーワード検索
						// クエリを作成
						switch(mSearchType){
						case 0:// 人気順(降順)
							url += "?sort=f&order=d";
							break;
						case 1:// 新着順(降順)
							url += "?sort=n&order=d";
							break;
						case 2:// 再生数(降順)
							url += "?sort=v&order=d";
							break;
						case 3:// コメント数(降順)
							url += "?sort=r&order=d";
							break;
						case 4:// マイリスト数(降順)
							url += "?sort=m&order=d";
							break;
						case 5:// 長さ(降順)
							url += "?sort=l&order=d";
							break;
						case 6:// 人気順(昇順)
							url += "?sort=f&order=a";
							break;
						case 7:// 新着順(昇順)
							url += "?sort=n&order=a";
							break;
						case 8:// 再生数(昇順)
							url += "?sort=v&order=a";
							break;
						case 9:// コメント数(昇順)
							url += "?sort=r&order=a";
							break;
						case 10:// マイリスト数(昇順)
							url += "?sort=m&order=a";
							break;
						case 11:// 長さ(昇順)
							url += "?sort=l&order=a";
							break;
						case 12:// 関連順(降順)
							url += "?sort=h&order=d";
							break;
						}
						// Search URLs always carry the sort query, so the page joins with "&":
						// keyword "cat music", type 0, page 2 gives
						// "search/cat+music?sort=f&order=d&page=2".
						if(page > 1){
							url += "&page=" + String.valueOf(page);
						}
						// リセットしてリスト再読込
						mWebView.loadData("", "", "");
					}
					// リスト再読込
					mMovieListLoader.finish();
					// Same reload order as elsewhere; the spinner closes when the list callback
					// arrives.
					mMovieListLoader.setUrl(url);
					mMovieListLoader.startLoad();
					setWait(getString(R.string.message_download_movie_list), false);
				}
			}
		});
		//キャンセルボタン
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// ＋（プラス）ボタン処理
		ImageButton plus = (ImageButton)dialogView.findViewById(R.id.button_plus);
		// イベントを登録
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The + button stops at 30 for tab lists and at 50 for search results, and the -
				// button stops at 1. A page typed by hand is used as entered if it is 1 or more. A
				// field that holds no number steps to 1.
				int page = 1;
				try {
					page = Integer.parseInt(editText.getText().toString()) + 1;
				} catch (Exception e) {
				}
				// Search results allow up to page 50, tab lists up to 30.
				if(TextUtils.isEmpty(mMovieListLoader.getKeyword())){
					if(page > 30){
						page = 30;
					}
				}else{
					if(page > 50){
						page = 50;
					}
				}
				editText.setText(String.valueOf(page));
				editText.selectAll();
			}
		});
		// －（マイナス）ボタン処理
		ImageButton minus = (ImageButton)dialogView.findViewById(R.id.button_minus);
		// イベントを登録
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A field that holds no number steps to 1, and any result below 1 is raised to 1.
				int page = 1;
				try {
					page = Integer.parseInt(editText.getText().toString()) - 1;
				} catch (Exception e) {
				}
				if(page < 1){
					page = 1;
				}
				editText.setText(String.valueOf(page));
				editText.selectAll();
			}
		});
		// The input mode is set after show so the keyboard opens with the dialog.
		AlertDialog dialog = alertDialog.create();
		dialog.show();// 表示
		// キーボード表示
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	// ログインダイアログ
	@SuppressLint("InflateParams") 
	private void loginDialog() {
		//ダイアログの生成
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Login dialog prefilled with the values held in memory; it cannot be dismissed by back or
		// outside touch, and an empty name or password reopens it with a message.
		LayoutInflater layoutInflater = getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.login_mail_address_dialog, null, false);
		final EditText editTextName = (EditText)dialogView.findViewById(R.id.text_name);
		editTextName.setText(mUserName);
		final EditText editTextPassword = (EditText)dialogView.findViewById(R.id.text_password);
		editTextPassword.setText(mPassword);
		// With a known username but no password, focus starts in the password field.
		if(!TextUtils.isEmpty(mUserName) && TextUtils.isEmpty(mPassword)){
			// パスワードが未設定の場合パスワードにフォーカスを当てる
			editTextPassword.requestFocus();
		}
		//ダイアログ画面の設定
		//タイトルの設定
		alertDialog.setTitle(getString(R.string.menu_login));
		//ダイアログの設定
		alertDialog.setView(dialogView);
		alertDialog.setCancelable(false);// キャンセル不可
		//OKボタン
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// キーボードを隠す
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// ユーザID、パスワード確定
				mUserName = editTextName.getText().toString().trim();
				if(TextUtils.isEmpty(mUserName)){
					// エラーメッセージ
					Toast.makeText(MovieListActivity_nico.this, R.string.description_login_id, Toast.LENGTH_LONG).show();
					loginDialog();
				}else{
					mPassword = editTextPassword.getText().toString();
					// mUserName is already updated at this point, so the reopened dialog shows the
					// new name with an empty password.
					if(TextUtils.isEmpty(mPassword)){
						// エラーメッセージ
						Toast.makeText(MovieListActivity_nico.this, R.string.description_login_password, Toast.LENGTH_LONG).show();
						loginDialog();
					}else{
						// Clears any old cookie before a new login, so a failed attempt does not
						// leave the earlier session in use.
						ComApplication.getNicoLoginContext().setCookie(null);
						// 設定保存
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("nico_auto_login", mAutoLogin);
						editor.putString("nico_login_username", mUserName);
						// The stored password is blanked until the server accepts the new one; the
						// success callback then saves it encrypted.
						editor.putString("nico_login_password", "");
						//変更を反映
						editor.commit();
						// ログイン開始
						mNicoLoginLoader.finish();
						mNicoLoginLoader.setName(mUserName);
						mNicoLoginLoader.setPassword(mPassword);
						mNicoLoginLoader.startLoad();
						setWait(getString(R.string.message_login), false);
					}
				}
			}
		});
		//キャンセルボタン
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel forgets the password in memory and in storage, then closes this screen,
				// since lists need a login.
				mPassword = "";
				// 設定保存
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("nico_login_password", "");
				//変更を反映
				editor.commit();
				// The username stays stored, so the next dialog is prefilled with it.
				finish();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.show();// 表示
	}
	
	//ログアウト確認ダイアログ
	private void setConfirmLogoutDialog(){
		// ダイアログを作成する
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Logout clears the cookie, the in-memory password and the stored password, keeps the
		// username, shows a message and closes this screen.
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_logout);
		// OKボタンの処理を追加する
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ComApplication.getNicoLoginContext().setCookie(null);
				mPassword = "";
				// 設定保存
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("nico_login_password", "");
				//変更を反映
				editor.commit();
				// ログアウトしたことを知らせる
				Toast.makeText(MovieListActivity_nico.this, R.string.message_logout_complete, Toast.LENGTH_LONG).show();
				finish();
			}
		});
		// Cancelボタンの処理を追加する
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// ダイアログをキャンセルできるかどうかを設定する。
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログの表示
		alertDialog.show();
	}
	
	//履歴削除確認ダイアログ
	private void setConfirmHistoryDelete(){
		// ダイアログを作成する
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// History delete confirm; the movie id was set on the loader by the history tab's client
		// before this dialog opened.
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		// OKボタンの処理を追加する
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 削除処理
				setWait(getString(R.string.message_deleting), false);
				mNicoHistoryDeleteLoader.finish();
				mNicoHistoryDeleteLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				// History deletes use the token the list loader holds, so no token loader runs for
				// them.
				mNicoHistoryDeleteLoader.setToken(((MovieListLoader_nico)mMovieListLoader).getToken());
				mNicoHistoryDeleteLoader.startLoad();
			}
		});
		// Cancelボタンの処理を追加する
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// ダイアログをキャンセルできるかどうかを設定する。
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログの表示
		alertDialog.show();
	}
	
	// マイリスト選択ダイアログ
	private void setSelectMyListGroupDialog(){
		// Builds the item array: entry 0 is the fixed default list and entries 1 to n are the
		// group map's keys in the map's iteration order, so a map of 3 groups gives 4 items.
		int cnt = 1;
		Map<String, String> groupList = mNicoMyListGroupLoader.getGroupList();
		if(groupList == null){
			mGroupItem = new String[1];
		}else{
			// A null map leaves only the default entry.
			mGroupItem = new String[groupList.size() + 1];
		}
		mGroupItem[0] = "とりあえずマイリスト";
		if(groupList != null){
			for (Map.Entry<String, String> groupInfo : groupList.entrySet()) {
				mGroupItem[cnt] = groupInfo.getKey();
				cnt++;
			}
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.menu_list_select)
			.setItems(mGroupItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Picking the group already selected does nothing; the index stored on the
					// group loader also lets refresh know a group was chosen.
					if(mNicoMyListGroupLoader.getSelectIndex() != which){
						// 選択中のマイリストが違う場合のみ再読込
						mNicoMyListGroupLoader.setSelectIndex(which);
						// 選択中タブをリセットしてリスト再読込
						if(mSelectTabId.contains(MovieListLoaderInterface.TAB_ID[4])){
							// マイリスト
							mWebViewTab5.loadData("", "", "");
						}
						// URLを作成
						String url = "https://nicovideo.jp/api/deflist/list";
						// The default list keeps an empty group id; a named group switches to the
						// mylist endpoint with its id from the map.
						String groupId = "";
						Map<String, String> groupList = mNicoMyListGroupLoader.getGroupList();
						if(groupList != null && groupList.containsKey(mGroupItem[which])){
							groupId = groupList.get(mGroupItem[which]);
							url = "https://nicovideo.jp/api/mylist/list?group_id=" + groupId;
						}
						// ロード先を更新
						mMovieListLoader.finish();
						// The name and group id stored on the loader are used later as the
						// favorite file name and by mylist deletes.
						mMovieListLoader.setUrl(url);
						((MovieListLoader_nico)mMovieListLoader).setMyListName(mGroupItem[which]);
						((MovieListLoader_nico)mMovieListLoader).setGroupId(groupId);
						// リスト再読込
						mMovieListLoader.startLoad();
						setWait(getString(R.string.message_download_movie_list), false);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
	
	// マイリスト削除確認ダイアログ
	private void setConfirmMyListDelete(){
		// ダイアログを作成する
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Mylist delete confirm; OK starts only the token loader, and its callback starts the
		// delete with the token it found.
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete_mylist);
		// OKボタンの処理を追加する
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 削除処理
				setWait(getString(R.string.message_deleting), false);
				mNicoApiTokenLoader.finish();
				mNicoApiTokenLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				// The token is read from the logged-in mylist page, so the app's cookie is
				// attached first.
				mNicoApiTokenLoader.setUrl("https://www.nicovideo.jp/my/mylist");
				mNicoApiTokenLoader.startLoad();
			}
		});
		// Cancelボタンの処理を追加する
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// ダイアログをキャンセルできるかどうかを設定する。
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// ダイアログの表示
		alertDialog.show();
	}
	
	// お気に入りマイリスト追加ダイアログ
	private void setConfirmFavoriteMyList(){
		// お気に入りディレクトリ存在チェック
		File fd = new File(getFilesDir().getAbsolutePath() + "/favorite_mylist");
		// The favorites root is created on first use; tags are its subfolders, and each favorite
		// is a file inside one of them.
		if(!fd.exists()){
			// ディレクトリ作成
			fd.mkdir();
		}
		TagListDialog tagListDlg = new TagListDialog(this);
		tagListDlg.show(fd.getAbsolutePath(), getString(R.string.context_menu_tag_select), true);
		// The tag dialog reports a chosen folder, or null when the user asks for a new tag.
		tagListDlg.setOnFileListDialogListener(new TagListDialog.onFileListDialogListener() {
			public void onClickFileList(File file) {
				if(file == null){
					// タグ生成
					final EditText editView = new EditText(MovieListActivity_nico.this);
					editView.setHint(R.string.description_tag_name);
					// ダイアログ生成
					new AlertDialog.Builder(MovieListActivity_nico.this)
					.setTitle(R.string.context_menu_tag_create)
					.setView(editView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog ,int whichButton){
							// ディレクトリ存在チェック
							File fi = new File(getFilesDir().getAbsolutePath() + "/favorite_mylist", FileUtil.fileNameEncode(editView.getText().toString().trim()));
							// A tag name that maps to an existing folder is refused with a
							// message; otherwise the folder is created and the favorite written
							// into it.
							if(fi.exists()){
								// メッセージ
								Toast.makeText(getApplicationContext(), R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
							}else{
								// ディレクトリ作成
								fi.mkdir();
								// お気に入りファイル作成
								try {
									// The file is the encoded mylist name plus ".hdp", holding the
									// list id; writing the same name again goes to the same path.
									String filePath = fi.getAbsolutePath() + "/" + FileUtil.fileNameEncode(((MovieListLoader_nico)mMovieListLoader).getMyListName()) + ".hdp";
									FileUtil.writeFile(filePath, ((MovieListLoader_nico)mMovieListLoader).getListId());
									// メッセージ
									Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.tag) + "：" + fi.getName() + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
						}
					})
					.show();
				}else{
					try {
						String filePath = file.getAbsolutePath() + "/" + FileUtil.fileNameEncode(((MovieListLoader_nico)mMovieListLoader).getMyListName()) + ".hdp";
						FileUtil.writeFile(filePath, ((MovieListLoader_nico)mMovieListLoader).getListId());
						// メッセージ
						if(file.getAbsolutePath().equalsIgnoreCase(getFilesDir().getAbsolutePath() + "/favorite_mylist")){
							Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.no_tag) + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.tag) + "：" + file.getName() + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
