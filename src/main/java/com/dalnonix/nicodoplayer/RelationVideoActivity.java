/*
 * Shows a list of videos related to one video in a WebView, for a video ID taken from the
 * launching intent's URI. onCreate reads the ID and saved settings, sets up the WebView, then
 * either starts the list loader at once when the app-wide login context already holds a cookie, or
 * logs in first, automatically from stored credentials or through loginDialog. The loader
 * listeners dismiss the shared wait dialog and post messages to mHandler. handleMessage turns
 * those messages into page rendering, error dialogs, reloads or a new login prompt. mWaitDialog is
 * the single progress dialog shared by every step, and each dismiss path sets it back to null so
 * setWait can show the next one.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.Util;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;

public class RelationVideoActivity extends AdViewFragmentActivity implements Handler.Callback {

	/**
	 * Routes loader, dialog and long-click messages back to handleMessage. onDestroy releases and
	 * nulls it, so every listener checks it for null before sending.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/**
	 * Null means no progress dialog is showing; setWait only creates one in that state.
	 */
	private ProgressDialog mWaitDialog = null;

	private WebView mWebView;

	private NicoLoginLoader mNicoLoginLoader;
	private NicoRelationVideoListLoader mNicoRelationVideoListLoader;

	private String mVideoId = "";
	/**
	 * Sort order handed to the list loader. It is restored from and saved to the
	 * "relation_video_list_sort_kind" preference, with a default of 1.
	 */
	private int mSortKind = 1;
	private int mPageNo = 0;
	/**
	 * Never reassigned in this class. It gates reading the stored password in onCreate and is
	 * saved as "nico_auto_login" when the user logs in.
	 */
	private boolean mAutoLogin = true;
	private String mUserName = "";
	private String mPassword = "";

	/**
	 * Returns true for every message, whether or not a branch matched it.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case HandlerWrapper.MSG_ID_MESSAGE_FINISHED: {
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception ex) {
				} finally {
					mWaitDialog = null;
				}
			}

			// The loader's HTML body is rendered as data rather than loaded from a URL. Links
			// inside it then go through the WebViewClient set in onCreate.
			mWebView.loadData(mNicoRelationVideoListLoader.getBody(),
					"text/html; charset=utf-8", "utf-8");

			break;
		}
		case HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR: {
			String message = getString(R.string.message_fail_movie_list);
			Util.showErrorDialog(this, message, true);
			break;
		}
		// Reply to requestFocusNodeHref after a long press on an image link. The href arrives in
		// the message's "url" bundle entry, and when it is empty the normal context menu opens
		// instead.
		case HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF:
			String url = msg.getData().getString("url");
			if (TextUtils.isEmpty(url)) {
				mWebView.showContextMenu();
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			break;
		case HandlerWrapper.MSG_ID_ACTION_SORT:
			// Only a changed sort kind does any work. Picking kind 2 while 2 is already set does
			// nothing; otherwise the choice is saved, the page is cleared, and the loader is
			// finished, given the new kind and started again.
			if (mSortKind != msg.arg1) {
				mSortKind = msg.arg1;
				SharedPreferences sharedprefarence = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedprefarence.edit();
				editor.putInt("relation_video_list_sort_kind", mSortKind);
				editor.commit();

				mWebView.loadData("", "", "");

				mNicoRelationVideoListLoader.finish();
				mNicoRelationVideoListLoader.setSortKind(mSortKind);
				mNicoRelationVideoListLoader.startLoad();
				setWait(getString(R.string.message_download_movie_list), false);
			}

			break;
		// The listener has already stored the cookie in the login context, so the list loader is
		// finished and restarted from scratch.
		case HandlerWrapper.MSG_ID_LOGIN_FINISHED:
			mNicoRelationVideoListLoader.finish();
			mNicoRelationVideoListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		// A failed login shows a toast and reopens the credentials dialog, so the user retries
		// until they log in or cancel.
		case HandlerWrapper.MSG_ID_LOGIN_ERROR:
			Toast.makeText(RelationVideoActivity.this,
					R.string.message_fail_login, Toast.LENGTH_LONG).show();
			loginDialog();
			break;
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW:
			showAdView();
			break;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relation_video_list);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// A data URI is required. Without one, or when the regex below does not match, the
		// activity closes before any view is set up.
		Uri url = this.getIntent().getData();
		if (url == null) {
			finish();
			return;
		}

		// The lazy group followed by $ captures everything after "video=" to the end of the
		// string. For ".../api/getrelation?video=sm9" the ID is "sm9"; any later query text would
		// stay part of the ID.
		Pattern p = Pattern.compile("/api/getrelation\\?video=(.*?)$");
		Matcher m = p.matcher(url.toString());
		if (!m.find()) {
			finish();
			return;
		}

		mVideoId = m.group(1);

		SharedPreferences sharedprefarence = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mUserName = sharedprefarence.getString("nico_login_username", "");

		// The stored password is read only while auto-login is on, and it passes through
		// Util.decrypt before use.
		if (mAutoLogin) {
			mPassword = sharedprefarence.getString("nico_login_password", "");
			mPassword = Util.decrypt(mPassword, "ENCRYPTION_KEY_PLACEHOLDER");
		}

		// 画像読み込むかどうか
		boolean thumbnailEnable = sharedprefarence.getBoolean(
				"thumbnail_enable", true);

		mSortKind = sharedprefarence
				.getInt("relation_video_list_sort_kind", 1);

		mWebView = (WebView) this.findViewById(R.id.webView);
		mWebView.setVisibility(View.VISIBLE);
		// Registered so that a long press on a blank area can fall back to showContextMenu, which
		// offers refresh and sort.
		this.registerForContextMenu(mWebView);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBlockNetworkImage(false);

		// Turns off the built-in zoom controls by writing the settings object's private
		// mBuiltInZoomControls field through reflection. If the lookup or the write throws,
		// setDisplayZoomControls(false) is used instead on API 11 and above; on older versions
		// nothing changes.
		try {
			Field field = mWebView.getSettings().getClass()
					.getDeclaredField("mBuiltInZoomControls");
			field.setAccessible(true);
			field.set(mWebView.getSettings(), false);
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mWebView.getSettings().setDisplayZoomControls(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			mWebView.getSettings().setLoadWithOverviewMode(true);
		// Wide viewport, overview mode and an initial scale of 1 together make the page open
		// zoomed out to fit its width.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setInitialScale(1);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Each link navigation inside the page goes to an external ACTION_VIEW activity. Returning
		// true keeps the WebView itself on the loaded list.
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
				WebView webView = (WebView) v;
				WebView.HitTestResult hr = webView.getHitTestResult();
				
				// For an image inside a link, getExtra gives the image's URL rather than the link.
				// The link href is therefore requested asynchronously and handled in the
				// MSG_ID_REQUEST_FOUCUS_NODE_HREF branch.
				if(hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
					webView.requestFocusNodeHref(mHandler
							.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
				}else{
				// For other hits, getExtra holds the link target if there is one. A link opens
				// through a chooser; otherwise the context menu is shown, and returning true
				// consumes the long press.
				String url = hr.getExtra();
				if (TextUtils.isEmpty(url)) {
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

		mNicoLoginLoader = new NicoLoginLoader();
		// On a successful login the cookie and premium flag go into the app-wide login context,
		// which onCreate checks to skip logging in later. A login that completes but is not
		// accepted is handled the same way as an error.
		mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener() {
			@Override
			public void onFinished(NicoLoginLoader nicoLoginLoader) {
				if (mWaitDialog != null) {
					try {
						mWaitDialog.dismiss();
					} catch (Exception ex) {
					} finally {
						mWaitDialog = null;
					}
				}

				// mHandler is null after onDestroy, so callbacks that arrive late are dropped.
				if (mHandler != null) {
					if (!mNicoLoginLoader.isLogin()) {
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);

					} else {
						ComApplication.getNicoLoginContext().setCookie(
								mNicoLoginLoader.getCookie());
						ComApplication.getNicoLoginContext().setPremium(
								mNicoLoginLoader.isPremium());

						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
					}
				}
			}

			@Override
			public void onOccurredError(NicoLoginLoader nicoLoginLoader,
					String errorMessage) {
				if (mWaitDialog != null) {
					try {
						mWaitDialog.dismiss();
					} catch (Exception ex) {
					} finally {
						mWaitDialog = null;
					}
				}

				if (mHandler != null) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);

				}
			}
		});

		// The list loader is fully configured here but starts only once a cookie is available,
		// either just below or in the MSG_ID_LOGIN_FINISHED branch.
		mNicoRelationVideoListLoader = new NicoRelationVideoListLoader();
		mNicoRelationVideoListLoader.setThumbnailEnable(thumbnailEnable);
		mNicoRelationVideoListLoader.setVideoId(mVideoId);
		mNicoRelationVideoListLoader.setSortKind(mSortKind);
		mNicoRelationVideoListLoader
				.setEventListener(new NicoRelationVideoListLoader.EventListener() {
					@Override
					public void onFinished(
							NicoRelationVideoListLoader nicoRelationVideoListLoader) {
						if (mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							} catch (Exception ex) {
							} finally {
								mWaitDialog = null;
							}
						}

						if (mHandler != null) {
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
						}
					}

					@Override
					public void onOccurredError(
							NicoRelationVideoListLoader nicoRelationVideoListLoader,
							String errorMessage) {
						if (mHandler != null) {
							if (mWaitDialog != null) {
								try {
									mWaitDialog.dismiss();
								} catch (Exception ex) {
								} finally {
									mWaitDialog = null;
								}
							}

							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
						}
					}
				});

		// A cookie in the shared login context means an earlier login is reused. Otherwise
		// auto-login runs only when both the stored name and password are non-empty, and the login
		// dialog is shown in every other case.
		CookieStore cookieStore = ComApplication.getNicoLoginContext()
				.getCookie();
		if (cookieStore == null) {
			// 自動ログインかつログイン情報あり
			if (mAutoLogin && !TextUtils.isEmpty(mUserName)
					&& !TextUtils.isEmpty(mPassword)) {
				mNicoLoginLoader.finish();
				mNicoLoginLoader.setName(mUserName);
				mNicoLoginLoader.setPassword(mPassword);
				mNicoLoginLoader.startLoad();
				setWait(getString(R.string.message_login), false);
			} else {
				loginDialog();
			}
		} else {
			mNicoRelationVideoListLoader.finish();
			mNicoRelationVideoListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
		}

		// The key is built from the simple class name, giving
		// "ad_disable_time_RelationVideoActivity".
		setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Detaching both listeners and releasing the handler keeps loader callbacks from reaching
		// the destroyed activity; any exception is only logged.
		super.onDestroy();
		try {
			if (mNicoLoginLoader != null) {
				mNicoLoginLoader.setEventListener(null);
				mNicoLoginLoader = null;
			}
			if (mNicoRelationVideoListLoader != null) {
				mNicoRelationVideoListLoader.setEventListener(null);
				mNicoRelationVideoListLoader = null;
			}
			mHandler.release();
			mHandler = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_relation_video_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Refresh clears the page and restarts the load with the current video ID and sort kind.
		case R.id.menu_refresh: {
			mWebView.loadData("", "", "");

			mNicoRelationVideoListLoader.finish();
			mNicoRelationVideoListLoader.startLoad();
			setWait(getString(R.string.message_download_movie_list), false);
		}
			break;
		// The sort dialog receives the handler, the current kind as arg1 and its layout as arg2.
		// handleMessage reads the chosen kind from arg1 of MSG_ID_ACTION_SORT.
		case R.id.menu_sort: {
			SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
			settingDialogFragment.setHandler(mHandler);
			settingDialogFragment.setArg1(mSortKind);
			settingDialogFragment.setArg2(R.layout.relation_video_list_sort_dialog);
			settingDialogFragment.show(getSupportFragmentManager(),
					String.valueOf(R.id.menu_sort));
		}
			break;
		case R.id.menu_back_to_main_menu:

			Intent intentMain = new Intent(getApplicationContext(),
					MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity and removes the activities above it.
			intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentMain);
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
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
		// Context menu items reuse the options menu IDs, so selection runs through the same
		// handling.
		onOptionsItemSelected(item);
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows a spinner only when none is showing; otherwise the new message is ignored. With
	 * cancelable false the dialog can still be cancelled with Back, only outside touches are
	 * blocked, and cancelling stops both loaders and closes the activity.
	 */
	private void setWait(String message, boolean cancelable) {
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(RelationVideoActivity.this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (cancelable) {
				mWaitDialog.setCancelable(cancelable);
			} else {
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ExecutorService executorService = Executors
								.newCachedThreadPool();
						// The latch starts at 2, one count per loader passed to finishAsync. await
						// is retried after interruption, so the wait ends only when the count
						// reaches zero; then the pool is shut down.
						CountDownLatch latch = new CountDownLatch(2);

						mNicoLoginLoader.finishAsync(executorService, latch);
						mNicoRelationVideoListLoader.finishAsync(
								executorService, latch);
						for (;;) {
							try {
								latch.await();
								break;
							} catch (InterruptedException ignore) {
							}
						}
						executorService.shutdown();

						try {
							mWaitDialog.dismiss();
						} catch (Exception ex) {
						} finally {
							mWaitDialog = null;
						}
						finish();
					}
				});
			}
			mWaitDialog.show();
		}
	}

	@SuppressLint("InflateParams")
	private void loginDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.login_mail_address_dialog,
				null, false);

		final EditText editTextName = (EditText) dialogView
				.findViewById(R.id.text_name);
		editTextName.setText(mUserName);

		final EditText editTextPassword = (EditText) dialogView
				.findViewById(R.id.text_password);
		editTextPassword.setText(mPassword);

		// With a remembered name but no password, focus starts in the password field.
		if (!TextUtils.isEmpty(mUserName) && TextUtils.isEmpty(mPassword)) {
			editTextPassword.requestFocus();
		}

		alertDialog.setTitle(getString(R.string.menu_login));
		alertDialog.setView(dialogView);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								editTextName.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						imm.hideSoftInputFromWindow(
								editTextPassword.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						// The name is trimmed, but the password is taken exactly as typed.
						mUserName = editTextName.getText().toString().trim();
						if (TextUtils.isEmpty(mUserName)) {
							Toast.makeText(RelationVideoActivity.this,
									R.string.description_login_id,
									Toast.LENGTH_LONG).show();

							loginDialog();
						} else {
							mPassword = editTextPassword.getText().toString();
							if (TextUtils.isEmpty(mPassword)) {
								Toast.makeText(RelationVideoActivity.this,
										R.string.description_login_password,
										Toast.LENGTH_LONG).show();
								loginDialog();
							} else {

								ComApplication.getNicoLoginContext().setCookie(
										null);
								SharedPreferences sharedprefarence = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = sharedprefarence
										.edit();
								editor.putBoolean("nico_auto_login", mAutoLogin);
								editor.putString("nico_login_username",
										mUserName);
								editor.putString("nico_login_password", "");

								editor.commit();
								mNicoLoginLoader.finish();
								mNicoLoginLoader.setName(mUserName);
								mNicoLoginLoader.setPassword(mPassword);
								mNicoLoginLoader.startLoad();
								setWait(getString(R.string.message_login),
										false);

							}
						}

					}
				});
		alertDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel clears the password in memory and in preferences, then closes the
						// activity.
						mPassword = "";

						SharedPreferences sharedprefarence = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedprefarence
								.edit();
						editor.putString("nico_login_password", "");
						editor.commit();
						finish();
					}
				});
		alertDialog.show();
	}
}
