/*
 * Shows a user's video list inside a WebView: a background loader builds the list as HTML while a
 * spinner blocks the screen, and its result is loaded as page data. The loader is configured in
 * onCreate and started in onCreateView. Its listener only posts messages, so handleMessage does
 * the UI work: it dismisses the spinner and shows the HTML, or shows an error dialog. Refresh and
 * sort, from the options or context menu, stop the loader, blank the page and start it again.
 * onDestroy detaches the listener and releases the handler so loader events stop reaching this
 * fragment.
 */
package com.dalnonix.nicodoplayer;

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

public class UserMyListFragment extends Fragment implements Handler.Callback {

	/**
	 * Receives every message this fragment handles: loader events, the sort dialog's choice and
	 * image-link lookups. It is released and set to null in onDestroy, and the listener checks for
	 * null before sending.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private View mRoot;
	/**
	 * Non-null only while a spinner is up; setWait creates one only when this is null, so repeated
	 * loads never stack dialogs, and every dismissal path resets it to null.
	 */
	private ProgressDialog mWaitDialog = null;
	private NicoUserListLoader mNicoUserListLoader;
	private WebView mWebView;
	private String mUserId = "";
	/**
	 * Kept as an int here but stored in preferences as a string under user_mylist_sort_kind; a
	 * dialog result equal to it causes no reload.
	 */
	private int mSortKind = 0;

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED:
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				} finally {
					mWaitDialog = null;
				}
			}
			// getBody is read only after the loader reports that it has finished, so the page
			// shows the completed list.
			mWebView.loadData(mNicoUserListLoader.getBody(),
					"text/html; charset=utf-8", "utf-8");
			break;
		case HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR:
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				} finally {
					mWaitDialog = null;
				}
			}
			Util.showErrorDialog(getActivity(),
					getString(R.string.message_fail_movie_list), false);
			break;
		// Reply to requestFocusNodeHref from a long-press on an image link; the bundle's url key
		// holds the link target, and an empty one falls back to the context menu.
		case HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF: {
			String url = msg.getData().getString("url");
			if (TextUtils.isEmpty(url) == true) {
				mWebView.showContextMenu();
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
			break;
		case HandlerWrapper.MSG_ID_ACTION_SORT: {
			// Example: the current kind is 0 and the dialog returns 2, so "2" is saved, the page
			// is blanked, and the loader is stopped, given kind 2 and restarted; returning 0 while
			// 0 is current does nothing.
			if (mSortKind != msg.arg1) {
				mSortKind = msg.arg1;
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("user_mylist_sort_kind",
						String.valueOf(mSortKind));
				editor.commit();

				// 再取得
				mWebView.loadData("", "", "");
				mNicoUserListLoader.finish();
				mNicoUserListLoader.setSortKind(mSortKind);
				mNicoUserListLoader.startLoad();

				setWait(getString(R.string.message_download_movie_list), false);
			}
		}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// デフォルトのShardPrefenceを取得
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		boolean thumbnailEnable = pref.getBoolean("thumbnail_enable", true);
		// Parsed back from the string form written by the sort branch of handleMessage; with no
		// stored value this is 0.
		mSortKind = Integer.parseInt(pref.getString("user_mylist_sort_kind",
				"0"));

		Bundle args = getArguments();
		if (args != null) {
			// Stays "" without arguments; with arguments but no user_id key, getString gives null.
			mUserId = args.getString("user_id");
		}
		mNicoUserListLoader = new NicoUserListLoader();
		mNicoUserListLoader.setSortKind(mSortKind);
		mNicoUserListLoader.setUserId(mUserId);
		mNicoUserListLoader.setTabId(1);
		mNicoUserListLoader.setThumbnailEnable(thumbnailEnable);
		mNicoUserListLoader.setCookie(ComApplication.getNicoLoginContext()
				.getCookie());
		// The listener does no UI work itself; it posts a message, and handleMessage does the work
		// through the handler.
		mNicoUserListLoader.setEventListener(new NicoUserListLoader.EventListener() {
			@Override
			public void onFinished(NicoUserListLoader loader) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_FINISHED);
				}
			}

			@Override
			public void onOccurredError(NicoUserListLoader loader,
					String errorMessage) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_LIST_OCCURRED_ERROR);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.activity_user_list, container, false);

		// 動画一覧取得

		mWebView = (WebView) mRoot.findViewById(R.id.webView);
		mWebView.setVisibility(View.VISIBLE);
		registerForContextMenu(mWebView);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBlockNetworkImage(false);
		// Hides the on-screen zoom buttons while keeping pinch zoom by clearing a private settings
		// field; if that field cannot be found or set, the public setDisplayZoomControls is used
		// on Honeycomb and later.
		try {
			Field zoomControlsField = mWebView.getSettings().getClass()
					.getDeclaredField("mBuiltInZoomControls");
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
		// Scale 1 with wide viewport and overview mode opens the page zoomed out to fit its width.
		mWebView.setInitialScale(1);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WebView wv = (WebView) v;
				WebView.HitTestResult hr = wv.getHitTestResult();
				// For an image link getExtra gives the image source, not the link, so the href is
				// fetched asynchronously. Other hits use getExtra directly, and an empty result,
				// such as text or blank space, opens the refresh and sort context menu.
				if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					wv.requestFocusNodeHref(mHandler
							.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
				} else {
					String url = hr.getExtra();
					if (TextUtils.isEmpty(url) == true) {
						mWebView.showContextMenu();
					} else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(Intent.createChooser(intent, ""));
					}
				}
				return true;
			}
		});

		// finish comes before startLoad so any running load is stopped before a new one starts;
		// refresh and sort keep the same order.
		mNicoUserListLoader.finish();
		mNicoUserListLoader.startLoad();

		setWait(getString(R.string.message_download_movie_list), false);

		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true even for unmatched items, so every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// 再取得
			mWebView.loadData("", "", "");
			mNicoUserListLoader.finish();
			mNicoUserListLoader.startLoad();

			setWait(getString(R.string.message_download_movie_list), false);

			break;
		case R.id.menu_sort:
			SettingDialogFragment dialog = new SettingDialogFragment();
			dialog.setHandler(mHandler);
			dialog.setArg1(mSortKind);
			dialog.setArg2(R.layout.user_mylist_sort_dialog);
			dialog.show(getFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
		case android.R.id.home:
		    getActivity().finish();
		    break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, R.id.menu_refresh, 0, getString(R.string.menu_refresh));
		menu.add(0, R.id.menu_sort, 0, getString(R.string.menu_sort));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items reuse the options handling because both menus use the same refresh and
		// sort ids.
		onOptionsItemSelected(item);

		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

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
				// Clearing the listener and the loader reference means later loader events are not
				// delivered here.
				mNicoUserListLoader.setEventListener(null);
				mNicoUserListLoader = null;
			}
			DestroyWebView(mWebView);
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void DestroyWebView(WebView webView) {
		if (webView != null) {
			try {
				unregisterForContextMenu(webView);
				// Loading about:blank replaces the list page before the cache and history are
				// cleared.
				webView.loadUrl("about:blank");
				webView.clearCache(false);
				webView.clearHistory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setWait(String message, boolean cancelable) {
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(getActivity());
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (cancelable == true) {
				mWaitDialog.setCancelable(cancelable);
			} else {
				// A back press cancels the spinner, but touches outside it do not.
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// onCancel runs on the UI thread and blocks until the loader's async
						// finish counts the latch down. Interrupts are ignored and waiting
						// resumes, so the loop ends only when the latch reaches zero.
						ExecutorService threadExecutor = Executors.newCachedThreadPool();
						CountDownLatch latch = new CountDownLatch(1);
						mNicoUserListLoader.finishAsync(threadExecutor, latch);
						for (;;) {
							try {
								latch.await();
							} catch (InterruptedException e) {
								continue;
							}
							break;
						}
						threadExecutor.shutdown();
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						// Cancelling the wait closes the whole activity instead of leaving an
						// empty list.
						getActivity().finish();
					}
				});
			}
			mWaitDialog.show();
		}
	}
}
