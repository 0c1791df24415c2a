package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.dalnonix.nicodoplayer.util.CommentViewArrayItem;
import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.SystemUiHider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * オーバーレイ形式のニコニコ動画ライクな動画再生とコメント表示をするActivity
 * 
 */
public class PlayerActivity extends FragmentActivity implements
		MessageView.Callback, Handler.Callback {

	private SystemUiHider mSystemUiHider;
	private BaseAdapter mAdapter;
	private ListView mCommentListView;
	private List<CommentViewArrayItem> mItems;
	private VideoView mVideoView;
	private tv.danmaku.ijk.media.widget.VideoView mVideoView_ijk = null;
	private SeekBar mSeekBar;
	private MessageView mMessageView;
	private View mTitleView;
	private View mControlsView;
	private View mAddInfoControlsView;
	private View mSpaceView;
	private TextView mTextPlayingTime;
	private TextView mTextPlayerInfo;
	private TextView mTextTimeInfo;
	private TextView mTextBatteryInfo;
	private ImageButton mButtonFromBegin;
	private ImageButton mButtonRew;
	private ImageButton mButtonPause;
	private ImageButton mButtonFf;
	private ImageButton mButtonFromEnd;
	private ImageButton mButtonMore;
	private ImageButton mButtonScreenOrientation;
	private ImageButton mButtonLockOn;
	private ImageButton mButtonLockOff;
	private MessageChatController mMessageChatController = new MessageChatController();
	private MessageLoaderInterface mMessageLoader;
	private NicoLoginLoader mNicoLoginLoader;
	private NicoInfoLoader mNicoInfoLoader;
	private MessageSenderInterface mMessageSender;
	private MessageInfoLoaderInterface mMessageInfoLoader;
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private int mSeekVpos = -1;
	private int mCommentShift = 0;
	private boolean mLocal = false;
	private boolean mPlayerResume;
	private boolean mCacheLimit;
	private boolean mPlayComplete = false;
	private boolean mPlayPrepared = false;
	private boolean mMessagePrepared = false;
	private String mFileName = "";
	private String mXmlPath = "";
	private String mCookieString = "";
	private String mUserAgent = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36";
	private ProgressDialog mWaitDialog = null;
	private AlertDialog mResumeDialog = null;
	private Dialog mDialog = null;
	private boolean menuKeyOneTimeFlag = true;
	private CommentViewArrayItem mCommentViewArrayItem;
	private long mPlayerStopDateTime = 0;
	private KeepSessionThread mKeepSessionThread = null;

	private void delayedHide(int delayMillis) {
		// Pending message 4 is dropped first, so repeated calls restart the delay instead of
		// stacking.
		mHandler.removeMessages(4);
		mHandler.sendEmptyMessageDelayed(4, delayMillis);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mMessageInfoLoader != null) {
				// The cached comment XML is named after the movie id inside the cache dir. The
				// same file is copied out by the comment-save menu action.
				File f = new File(getCacheDir() + "/" + mMessageInfoLoader.getMovieId() + ".xml");
				if(f.exists()){
					f.delete();
				}
			}
			if (mLocal) {
				try {
					String path = mXmlPath.substring(0, mXmlPath.lastIndexOf("."))
							+ ".dat";
					// The resume position is kept in a .dat file beside the comment XML, e.g.
					// "/x/movie.xml" becomes "/x/movie.dat". It is written only when resume is on
					// and playback started but did not finish; otherwise any old file is removed.
					// A path without '.' makes substring throw, and that is swallowed.
					if (mPlayerResume && mPlayPrepared && !mPlayComplete) {
						FileUtil.writeFile(path, String.valueOf(mSeekVpos));
					} else {
						File f = new File(path);
						if (f.exists()) {
							f.delete();
						}
					}
				} catch (Exception e) {
					// nop
				}
			}
			if (null != mKeepSessionThread) {
				mKeepSessionThread.cancel();
				mKeepSessionThread = null;
			}
			stopWakeLock();
			if (mMessageLoader != null) {
				mMessageLoader.clearChats();
				mMessageLoader.setEventListener(null);
				mMessageLoader = null;
			}
			if (mMessageChatController != null) {
				mMessageChatController.allClearMessageData();
				mMessageChatController = null;
			}
			if (mItems != null) {
				mItems.clear();
				mItems = null;
			}
			mHandler.release();
			mHandler = null;
			if (mSystemUiHider != null) {
				mSystemUiHider.setOnVisibilityChangeListener(null);
				mSystemUiHider = SystemUiHider.getInstance(null, null, 2);
				mSystemUiHider = null;
			}
			if (mCommentListView != null) {
				unregisterForContextMenu(mCommentListView);
				mCommentListView.setAdapter(null);
				mCommentListView = null;
			}
			if (mMessageView != null) {
				mMessageView.setCallback(null);
				mMessageView = null;
			}
			if (mMessageInfoLoader != null) {
				mMessageInfoLoader.setEventListener(null);
				mMessageInfoLoader = null;
			}
			if (mMessageSender != null) {
				mMessageSender.setEventListener(null);
				mMessageSender = null;
			}
			if (mNicoLoginLoader != null) {
				mNicoLoginLoader.setEventListener(null);
				mNicoLoginLoader = null;
			}
			if (mNicoInfoLoader != null) {
				mNicoInfoLoader.setEventListener(null);
				mNicoInfoLoader = null;
			}
			mAdapter = null;
			mTitleView = null;
			mControlsView = null;
			mAddInfoControlsView = null;
			mSpaceView = null;
			mCommentListView = null;
			mTextPlayingTime = null;
			mButtonFromBegin = null;
			mButtonRew = null;
			mButtonPause = null;
			mButtonFf = null;
			mButtonFromEnd = null;
			mButtonMore = null;
			mButtonScreenOrientation = null;
			mButtonLockOn = null;
			mButtonLockOff = null;
			mTextPlayerInfo = null;
			mTextTimeInfo = null;
			mTextBatteryInfo = null;
			mSeekBar = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(mBroadcastReceiver);
		// A finished video closes the activity when it leaves the foreground.
		if (mPlayComplete) {
			finish();
		} else {
			// 現在位置の取得
			if (mPlayPrepared && mMessagePrepared
					&& (mResumeDialog == null || !mResumeDialog.isShowing())) {
				// The saved position is moved back 5 seconds and clamped at zero, so resuming
				// replays a little context. For example, 3200 ms gives 0 and 60000 ms gives 55000.
				mSeekVpos = getCurrentPosition() - 5000;
				if (mSeekVpos < 0) {
					mSeekVpos = 0;
				}
				// Drawing is stopped and chats cleared only when no wait dialog is up and chats
				// exist. onResume reloads them under the same condition.
				if (mWaitDialog == null && getChatsCountFromLoader() > 0) {
					// コメント描画メッセージのキャンセル
					mHandler.removeMessages(2);
					// 今までのコメントを消す
					mMessageChatController.allClearMessageData();
				}
			}
			// メッセージハンドラ殺す
			mHandler.removeMessages(5);
			// プレイヤーを一時停止
			pauseVideo();
			// ボタンのアイコンを切り替え
			mButtonPause.setImageResource(android.R.drawable.ic_media_play);
			stopWakeLock();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 端末情報を受け取るインテントの設定
		IntentFilter battIntentFilter = new IntentFilter();
		battIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBroadcastReceiver, battIntentFilter);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref.getBoolean("player_stop_timer", false)) {
			// 再生停止タイマー
			mPlayerStopDateTime = pref.getLong("player_stop_datetime", 0);
			// A stop time at least 65 s in the past is stale. A daily timer is pushed forward by
			// whole days until it is in the future, e.g. 22:00 yesterday becomes 22:00 today at
			// 09:00. A one-time timer is cleared and switched off.
			if (mPlayerStopDateTime <= (System.currentTimeMillis() - 65000)) {
				SharedPreferences.Editor editor = pref.edit();
				if (pref.getBoolean("timer_set_everyday", false)) {
					// 毎日
					while (mPlayerStopDateTime <= System.currentTimeMillis()) {
						mPlayerStopDateTime = mPlayerStopDateTime + 1000 * 60 * 60 * 24;
					}
				}
				else {
					// 一回のみ
					mPlayerStopDateTime = 0;
					editor.putBoolean("player_stop_timer", false);
				}
				editor.putLong("player_stop_datetime", mPlayerStopDateTime);
				editor.commit();
			}
		} 
		
		// 再開のためのメッセージ送信
		mHandler.removeMessages(5, Long.valueOf(400));
		mHandler.sendEmptyMessageDelayed(5, 400);

		if (mSeekVpos >= 0) {
			// 再開時の処理
			// 再開ダイアログのとき何もしない
			if (mResumeDialog == null || !mResumeDialog.isShowing()) {
				// With the cache limit set, playback resumes from wherever the player is, without
				// seeking.
				if (!mCacheLimit) {
					seekToByVpos(mSeekVpos);
				}
				startVideo();
				if (mWaitDialog == null && getChatsCountFromLoader() > 0) {
					mMessageChatController
							.setMessageDataChats(getChatsFromLoader());
					mHandler.sendEmptyMessage(2);
				}
				startWakeLock();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		delayedHide(6000);
		// When comments come from source 1, saving and sending are both hidden. Otherwise saving
		// is offered when lastRes is positive or chats are loaded.
		if (mMessageLoader.getCommentGetTo() == 1) {
			menu.findItem(R.id.menu_comment_save).setVisible(false);
			menu.findItem(R.id.menu_comment_send).setVisible(false);
		} else {
			if (mMessageInfoLoader.getLastRes() <= 0) {
				if (mMessagePrepared && getChatsCountFromLoader() > 0) {
					menu.findItem(R.id.menu_comment_save).setVisible(true);
				} else {
					menu.findItem(R.id.menu_comment_save).setVisible(false);
				}
			} else {
				menu.findItem(R.id.menu_comment_save).setVisible(true);
			}
			if (mMessageLoader.getCommentType() == 0
					|| TextUtils.isEmpty(mMessageLoader.getMovieId())) {
				menu.findItem(R.id.menu_comment_send).setVisible(false);
			} else {
				menu.findItem(R.id.menu_comment_send).setVisible(true);
			}
		}
		menu.findItem(R.id.menu_comment_title).setVisible(false);
		menu.findItem(R.id.menu_comment_url).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions run only when no stop time is set or it has not passed by more than 500 ms.
		// Otherwise the selection is swallowed and true is still returned.
		if(mPlayerStopDateTime == 0 || mPlayerStopDateTime > (System.currentTimeMillis() - 500)){
			SettingDialogFragment dialogFragment = new SettingDialogFragment();
			dialogFragment.setHandler(mHandler);
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_player_stop_timer:
				setPlayerStopTimerDialog();
				return true;
			case R.id.menu_comment_shift:
				// Integer division by 100, e.g. a shift of 1550 is passed as 15.
				dialogFragment.setArg1(mCommentShift / 100);
				break;
			case R.id.menu_comment_file:
				mHandler.sendEmptyMessage(25);
				return true;
			case R.id.menu_comment_url:
				String movieId = "";
				int fileType = 0;
				if (mMessageLoader.getCommentGetTo() == 0) {
					movieId = mMessageInfoLoader.getMovieId();
					if (!TextUtils.isEmpty(movieId)) {
						fileType = mMessageLoader.getCommentType();
						// The comment type is remapped to a file type: 1→1, 2→2, 3→4, 4→6, 5→13.
						// Any other value is kept unchanged.
						switch (fileType) {
						case 1:
							fileType = 1;
							break;
						case 2:
							fileType = 2;
							break;
						case 3:
							fileType = 4;
							break;
						case 4:
							fileType = 6;
							break;
						case 5:
							fileType = 13;
							break;
						default:
							break;
						}
					}
				}
				if (TextUtils.isEmpty(movieId)) {
					fileType = FileUtil.getHdpFileType(mXmlPath);
					// For file types 0 and 8–12, the XML contents are consulted instead. The movie
					// id is pre-filled below only when the type falls outside that set.
					if (fileType == 0 || fileType == 8 || fileType == 9 || fileType == 10 || fileType == 11 || fileType == 12) {
						fileType = FileUtil.getXmlFileType(mXmlPath);
					}
					movieId = FileUtil.getMovieId(mXmlPath, fileType);
				}
				if (fileType != 0 && fileType != 8 && fileType != 9 && fileType != 10 && fileType != 11 && fileType != 12) {
					dialogFragment.setText1(movieId);
				}
				dialogFragment.setArg1(fileType);
				break;
			case R.id.menu_comment_title:
				try {
					String decodedTitle = URLDecoder.decode(mFileName, "UTF-8");
					String text1 = decodedTitle, text2 = "0";
					// A three-character extension is dropped when '.' is the fourth character from
					// the end, e.g. "Show 第3話.mp4" becomes "Show 第3話". The episode marker then
					// splits the rest into the title "Show" and the number "3". When no number is
					// found, text2 stays "0".
					if (decodedTitle.length() > 4
							&& ".".equals(decodedTitle.substring(decodedTitle
									.length() - 4, decodedTitle.length() - 3))) {
						decodedTitle = decodedTitle.substring(0,
								decodedTitle.length() - 4);
						text1 = decodedTitle;
					}
					Pattern p = Pattern
							.compile("#[0-9]|第[0-9]|♯[0-9]|＃[0-9]");
					Matcher m = p.matcher(decodedTitle);
					if (m.find()) {
						if (!TextUtils.isEmpty(m.group(0))) {
							text1 = decodedTitle.substring(0,
									decodedTitle.indexOf(m.group(0)))
									.trim();
							// The digits are searched after the one-character marker, so "#12"
							// yields "12".
							p = Pattern.compile("[0-9]++");
							m = p.matcher(decodedTitle.substring(decodedTitle
									.indexOf(m.group(0)) + 1));
							if (m.find()) {
								text2 = m.group(0);
							}
						}
					} else {
						m = Pattern.compile(" [0-9]+|%20[0-9]+").matcher(
								decodedTitle);
						if (m.find()) {
							if (!TextUtils.isEmpty(m.group(0))) {
								text1 = decodedTitle.substring(0,
										decodedTitle.indexOf(m.group(0)))
										.trim();
								if (m.group(0).startsWith(" ")) {
									text2 = m.group(0).replace(" ", "");
								} else {
									text2 = m.group(0).replace("%20", "");
								}
							}
						}
					}
					dialogFragment.setText1(text1);
					dialogFragment.setText2(text2);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case R.id.menu_comment_send:
				if (isPlaying()) {
					pauseVideo();
				}
				// The position handed to the send dialog is 200 past the current vpos.
				dialogFragment.setArg1(getVpos() + 200);
				dialogFragment.setArg2(mMessageLoader.getCommentType());
				dialogFragment.setCancelable(false);
				break;
			case R.id.menu_comment_save:
				if (mMessageLoader.getCommentGetTo() == 0) {
					try {
						FileUtil.copyFile(new File(getCacheDir()
								+ "/" + mMessageInfoLoader.getMovieId()
								+ ".xml"), new File(mXmlPath));
						Toast.makeText(this,
								R.string.message_comment_save_complete,
								Toast.LENGTH_LONG).show();
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.message_comment_save_error,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			default:
				break;
			}
			//タグ（int）の値をそのまま使う
			try {
				// The menu item id, as a string, is the fragment tag. show() only schedules the
				// transaction; executePendingTransactions runs it now so getDialog() returns the
				// created dialog.
				dialogFragment.show(getSupportFragmentManager(),
						String.valueOf(item.getItemId()));
				getSupportFragmentManager().executePendingTransactions();
				mDialog = dialogFragment.getDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!isPlaying() || mPlayComplete) { // 再生中はコンテキストメニューの表示をさせない
			// アダプタに対してコンテキストメニューの表示位置を取得する情報を取得
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// 長押しが対象だったリストを取得、また要素を取得
			ListView list = (ListView) v;
			mCommentViewArrayItem = (CommentViewArrayItem) list
					.getItemAtPosition(info.position);
			// コンテキストメニューの設定
			menu.add(0, R.string.context_menu_ng_word, 0,
					getString(R.string.context_menu_ng_word));
			if (!TextUtils.isEmpty(mCommentViewArrayItem.getUserId())) {
				menu.add(0, R.string.context_menu_ng_id, 0,
						getString(R.string.context_menu_ng_id));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		if(mPlayerStopDateTime == 0 || mPlayerStopDateTime > (System.currentTimeMillis() - 500)){
			int id = item.getItemId();	
			switch (id) {
			case R.string.context_menu_ng_id:
			case R.string.context_menu_ng_word:
				int ngSize = (id == R.string.context_menu_ng_id)
						? mMessageLoader.getNgIdRegistry().getSize()
						: mMessageLoader.getNgWordRegistry().getSize();
				// No dialog opens once the registry holds pref_max_ng entries.
				if (ngSize >= getResources()
						.getInteger(R.integer.pref_max_ng)) {
					Toast.makeText(getApplicationContext(),
							R.string.message_max_data, Toast.LENGTH_LONG)
							.show();
				} else {
					SettingDialogFragment dialogFragment = new SettingDialogFragment();
					dialogFragment.setHandler(mHandler);
					if (id == R.string.context_menu_ng_word) {
						dialogFragment.setText1(mCommentViewArrayItem.getText());
					} else if (id == R.string.context_menu_ng_id) {
						dialogFragment
								.setText1(mCommentViewArrayItem.getUserId());
					}
					dialogFragment.setArg1(id);
					// The dialog tag is "1" for an NG id and "3" for an NG word.
					dialogFragment.show(getSupportFragmentManager(),
							String.valueOf(id == R.string.context_menu_ng_id ? 1
									: 3));
					getSupportFragmentManager().executePendingTransactions();
					mDialog = dialogFragment.getDialog();
				}
				break;
			default:
				break;
			}
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// While locked, every key event is consumed and only re-hides the UI.
		if (mSystemUiHider.isLock()) {
			mSystemUiHider.hide();
			result = true;
		} else {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU: // メニューが2回呼ばれる現象への対策
					// This field is only cleared here, so in this class only the first menu key
					// press invalidates the menu.
					if (menuKeyOneTimeFlag) {
						ActivityCompat.invalidateOptionsMenu(this);
						menuKeyOneTimeFlag = false;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	protected void setVideoURI(String videoUrl) {
		try {
			// The header-taking setVideoURI(Uri, Map) overload is looked up by reflection instead
			// of called directly. Any failure there, or an empty agent and cookie, falls through
			// to the plain call below, which plays without custom headers.
			if (!TextUtils.isEmpty(mUserAgent)
					|| !TextUtils.isEmpty(mCookieString)) {
				HashMap<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("User-Agent", mUserAgent);
				if (!TextUtils.isEmpty(mCookieString)) {
					headerMap.put("Cookie", mCookieString);
				}
				Method method = mVideoView.getClass().getMethod("setVideoURI",
						Uri.class, Map.class);
				method.invoke(mVideoView, Uri.parse(videoUrl), headerMap);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mVideoView.setVideoURI(Uri.parse(videoUrl));
	}

	protected void setVideoURI_ijk(String videoUrl) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("user-agent", mUserAgent);
		Uri uri = Uri.parse(videoUrl);
		if (!TextUtils.isEmpty(mCookieString)) {
			// The ijk view gets one line per cookie, each carrying path and host. For example,
			// "a=1;b=2" with host h becomes "a=1; path=/; domain=h\nb=2; path=/; domain=h". The
			// trailing suffix covers the last cookie, which has no ';' after it.
			headerMap.put("cookies", mCookieString.replaceAll(";", "; path=/; domain=" + uri.getHost() + "\n") 
					+ "; path=/; domain=" + uri.getHost());
		}
		mVideoView_ijk.setVideoURI(Uri.parse(videoUrl), headerMap);
	}
}
