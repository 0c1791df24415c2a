/*
 * Shows the movie list of one user, identified by the user_id argument, as HTML produced by
 * NicoUserListLoader inside a WebView, with refresh and sort actions. onCreate builds the loader
 * from stored settings and arguments and attaches a listener that only posts message IDs to
 * mHandler. onCreateView configures the WebView and starts the first load behind a wait dialog.
 * handleMessage then closes that dialog and shows the loader's body or an error. mWaitDialog,
 * mSortKind and the loader are shared by these steps, and onCreate has to run before onCreateView
 * because the loader is created there.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonix.nicodoplayer.util.Util;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserMovieListFragment extends Fragment implements Handler.Callback {
	/**
	 * Wraps this fragment as the Handler.Callback. The loader listener, the sort dialog and the
	 * WebView's link lookup all send their results as messages that reach handleMessage.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	// UI
	private WebView mWebView;
	private View mRoot;
	
	// ニコニコ動画 ユーザー動画リスト取得用クラス
	private NicoUserListLoader mNicoUserListLoader;

	// ダイアログ
	private ProgressDialog mWaitDialog = null;

	// リクエストパラメータ
	private String mUserId = "";
	
	// ソート種別
	private int mSortKind = 0;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED: {
			// Both outcomes close the wait dialog first. Dismiss failures are ignored and the
			// field is cleared anyway, so setWait can create a fresh dialog on the next load.
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {

				} finally {
					mWaitDialog = null;
				}
			}
			// The page is drawn only here, after the finished message, so getBody is read once the
			// loader has reported completion.
			mWebView.loadData(mNicoUserListLoader.getBody(), "text/html; charset=utf-8", "utf-8");
			break;
		}
		case HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR: {
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {

				} finally {
					mWaitDialog = null;
				}
			}
			// ダイアログ表示
			Util.showErrorDialog(getActivity(), getString(R.string.message_fail_movie_list), false);
		}
		break;
		case HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF: {
			String url = msg.getData().getString("url");
			// An empty address means the pressed image had no link target, so the refresh and sort
			// context menu is offered instead.
			if (TextUtils.isEmpty(url)) {
				mWebView.showContextMenu();
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			break;
		}
		case HandlerWrapper.MSG_ID_ACTION_SORT: {
			// ソート種別を保持
			if (mSortKind != msg.arg1) {
				mSortKind = msg.arg1;
			
				// 設定保存
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Saved as a string because onCreate reads it back with getString and parseInt.
				// For example, sort 2 is stored as "2" and restored as 2.
				editor.putString("user_movie_list_sort_kind", String.valueOf(mSortKind));
				editor.commit();
				// 再リクエスト
				mWebView.loadData("", "", "");
				mNicoUserListLoader.finish();
				mNicoUserListLoader.setSortKind(mSortKind);
				mNicoUserListLoader.startLoad();
				// 待機状態に追加
				setWait(getString(R.string.message_download_movie_list), false);
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 設定取得
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean thumbnailEnable = sharedPreferences.getBoolean("thumbnail_enable", true);
		// ソート種別
		mSortKind = Integer.parseInt(sharedPreferences.getString("user_movie_list_sort_kind", "0"));

		Bundle extras = getArguments();
		if (extras != null) {
			// If the arguments lack user_id, getString returns null and that null is what the
			// loader receives.
			mUserId = extras.getString("user_id");
		}
		
		// ニコ動リスト
		mNicoUserListLoader = new NicoUserListLoader();
		mNicoUserListLoader.setSortKind(mSortKind);
		mNicoUserListLoader.setUserId(mUserId);
		mNicoUserListLoader.setTabId(0);
		mNicoUserListLoader.setThumbnailEnable(thumbnailEnable);
		mNicoUserListLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
		mNicoUserListLoader.setEventListener(new NicoUserListLoader.EventListener() {
			@Override
			public void onFinished(NicoUserListLoader nicoUserListLoader) {
				// mHandler becomes null in onDestroy, so a callback arriving after that posts
				// nothing.
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED);
				}
			}
			@Override
			public void onOccurredError(NicoUserListLoader nicoUserListLoader, String errorMessage) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR);
				}
			}

		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRoot = inflater.inflate(R.layout.activity_user_list, container, false);

		// ウェブ表示設定
		mWebView = (WebView) mRoot.findViewById(R.id.webView);
		mWebView.setVisibility(View.VISIBLE);

		registerForContextMenu(mWebView);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBlockNetworkImage(false);
		try {
			Field zoomControlsField = mWebView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			zoomControlsField.setAccessible(true);
			zoomControlsField.set(mWebView.getSettings(), false);
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.getSettings().setDisplayZoomControls(false);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			mWebView.getSettings().setLoadWithOverviewMode(true);
		}
		mWebView.getSettings().setUseWideViewPort(true);

		mWebView.setInitialScale(1);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Every navigation inside the list page is sent to other apps through ACTION_VIEW instead
		// of loading in this WebView.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});

		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WebView webView = (WebView) v;
				WebView.HitTestResult hr = webView.getHitTestResult();
				if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					webView.requestFocusNodeHref(mHandler
							.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
				} else {
					String url = hr.getExtra();
					if (TextUtils.isEmpty(url)) {
						mWebView.showContextMenu();
					} else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// A plain link long-press goes through a chooser, while a link resolved
						// via handleMessage opens directly with ACTION_VIEW.
						startActivity(Intent.createChooser(intent, ""));
					}
				}
				return true;
			}
		});

		// The view can be created again while the fragment lives on. Each creation therefore calls
		// finish on the loader and starts a new load with its own wait dialog.
		mNicoUserListLoader.finish();
		mNicoUserListLoader.startLoad();
		// 待機状態に追加
		setWait(getString(R.string.message_download_movie_list), false);	

		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.menu_refresh:
			// 再リクエスト
			mWebView.loadData("", "", "");
			mNicoUserListLoader.finish();
			mNicoUserListLoader.startLoad();
			// 待機状態に追加
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		case R.id.menu_sort: {
			SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
			settingDialogFragment.setHandler(mHandler);
			settingDialogFragment.setArg1(mSortKind);
			settingDialogFragment.setArg2(R.layout.user_movie_list_sort_dialog);
			// handleMessage expects the chosen kind back in arg1 of a MSG_ID_ACTION_SORT message,
			// and arg1 here passes the current kind in.
			settingDialogFragment.show(getFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		menu.add(0, R.id.menu_refresh, 0, getString(R.string.menu_refresh));
		menu.add(0, R.id.menu_sort, 0, getString(R.string.menu_sort));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu picks reuse the options handling, so refresh and sort act the same from
		// both menus.
		onOptionsItemSelected(item);
		return super.onContextItemSelected(item);
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// The wait dialog is closed first, so it does not outlive the activity's window and
			// cannot be cancelled after the loader is dropped.
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {

				} finally {
					mWaitDialog = null;
				}
			}
			if (mNicoUserListLoader != null) {
				// The listener is detached so that late results post nothing. The loader reference
				// is dropped too.
				mNicoUserListLoader.setEventListener(null);
				mNicoUserListLoader = null;
			}
					
			DestroyWebView(mWebView);
			
			// Any exception in this cleanup is printed and swallowed, so a failing step skips the
			// remaining ones without stopping destruction.
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// WebViewの破棄
	private void DestroyWebView(WebView webView) {
		if (webView != null) {
			try {
				unregisterForContextMenu(webView);
				// リソース移行
				webView.loadUrl("about:blank");
				// キャッシュのクリア
				webView.clearCache(false);
				// WebViewの履歴をクリア
				webView.clearHistory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	// 待機
	private void setWait(String message, boolean cancelable) {
		// While a wait dialog is already shown, further calls do nothing, so its message is not
		// replaced.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(getActivity());
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// When cancelable is true, no cancel listener is set. When false, Back still cancels
			// the dialog, but an outside touch does not, and cancelling stops the load and ends
			// the activity.
			if (cancelable) {
				mWaitDialog.setCancelable(cancelable);
			} else {
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				// キャンセル時に読み込みを非同期で終了させる
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// 読み込み終了処理実行
						ExecutorService executorService = Executors.newCachedThreadPool();
						CountDownLatch latch = new CountDownLatch(1);
						{
							mNicoUserListLoader.finishAsync(executorService, latch);
							boolean isEndLoop = false;
							do {
								try {
									latch.await();
									isEndLoop = true;
								} catch (InterruptedException e) {
									// 再度待機
								}
							} while (!isEndLoop);
							// The pool is shut down only after the wait. Then the dialog is
							// cleared and the hosting activity finished.
							executorService.shutdown();
						}
						// 終了
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						getActivity().finish();
					}
				});
			}
			mWaitDialog.show();
		}
	}


}
