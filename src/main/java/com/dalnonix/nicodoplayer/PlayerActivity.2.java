package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.dalnonix.nicodoplayer.util.FileListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.SystemUiHider;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Player screen. Loader, sender and UI events all arrive as numbered messages on mHandler and are
 * dispatched in handleMessage.
 */
public class PlayerActivity extends FragmentActivity implements
		MessageView.Callback,
		Handler.Callback {

	private MessageView mMessageView;
	private TextView mTextTimeInfo;
	private TextView mTextPlayingTime;
	private TextView mTextPlayerInfo;
	private SeekBar mSeekBar;
	private View mAddInfoControlsView;

	private SystemUiHider mSystemUiHider;

	private MessageLoaderInterface mMessageLoader;
	private MessageSenderInterface mMessageSender;
	private MessageInfoLoaderInterface mMessageInfoLoader;
	private MessageChatController mMessageChatController = new MessageChatController();
	private NicoInfoLoader mNicoInfoLoader;
	private NicoLoginLoader mNicoLoginLoader;

	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/**
	 * Target position for a resume seek; -1 means none. A value read from the .dat file is used
	 * only when it is 5 or more.
	 */
	private int mSeekVpos = -1;
	private int mDuration = -1;
	private int mIntervalNextPlay;
	private int mCommentShift = 0;
	private boolean mLocal = false;
	private boolean mPlayComplete = false;
	private boolean mPlayPrepared = false;
	private boolean mMessagePrepared = false;
	private boolean mMessageGet = false;
	private boolean mErrMessageEnable = false;
	private boolean mSeeking = false;
	private boolean mPlayerResume;
	private boolean mMessageDisable = false;
	private String mFileName = "";
	private String mDefaultPath = "";
	private String mXmlPath = "";
	private String mMovieLength = "";
	private boolean mContinuousPlay = false;
	private boolean mAutoLogin = false;
	private String mUserName = "";
	private String mPassword = "";

	private ProgressDialog mWaitDialog = null;
	/**
	 * Dialogs are kept here so the stop timer in message 5 can close them before the activity
	 * ends.
	 */
	private AlertDialog mResumeDialog = null;
	private Dialog mDialog = null;

	/**
	 * Null when a single file is played. Otherwise it is the playlist, and mMovieListIndex is the
	 * current entry.
	 */
	private ArrayList<String> mMovieList = null;
	private int mMovieListIndex = 0;

	private int mBaseVpos = 0;

	/**
	 * A false flag means that comment-search fallback has not been tried yet. Message 0 sets both
	 * to true, so each fallback runs at most once.
	 */
	private boolean mMessageSearchFileName = true;
	private boolean mMessageSearchMovieId = false;

	// Player停止時刻
	private long mPlayerStopDateTime = 0;

	private KeepSessionThread mKeepSessionThread = null;

	/**
	 * Runs every numbered event. Several cases reschedule themselves (2, 5, 30, 35, 48) and act as
	 * timers until removed or until their condition fails. Always returns true.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
			// Comments loaded. An empty result first retries the title search, then the movie id
			// from the .hdp file, before accepting zero comments.
			case 0:
				// コメント取得成功時
				if ((getChatsCountFromLoader() == 0)
						&& ((!mMessageSearchFileName) || (!mMessageSearchMovieId))) {
					if (!mMessageSearchFileName) {
						// ファイル名検索を済みにして作品情報を再取得する。
						mMessageSearchFileName = true;
						mMessageInfoLoader.finish();
						mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
						mMessageInfoLoader.setMovieId("");
						mMessageInfoLoader.startLoad();
						// The restarted loader reports through message 0 or 1 again, so startup
						// steps are skipped here.
						break;
					} else {
						// hdpファイルから作品IDを取得して再度コメント取得する
						mMessageSearchMovieId = true;
						// Swaps the last three characters of the path, e.g. "a/b.xml" becomes
						// "a/b.hdp".
						File file = new File(mXmlPath.substring(0, mXmlPath.length() - 3) + "hdp");
						if (file.exists()) {
							int type = FileUtil.getHdpFileType(file.getAbsolutePath());
							if (type != 0) {
								String movid_id = FileUtil.getMovieId(mXmlPath, type);
								if (!TextUtils.isEmpty(movid_id)) {
									// Falls through to the "done" path only when no request could
									// be started.
									if (getCommentByUrl(type, movid_id))
										break;
								}
							}
						}
					}
				}
				mMessageSearchFileName = true;
				mMessageSearchMovieId = true;
				mMessagePrepared = true;
				mMessageGet = true;
				// If the video is not prepared yet, only the flags above are recorded.
				if (mPlayPrepared) {
					if (mMovieList != null) {
						try {
							// Example: index 1 of 5 with file name "ep%201" gives "[2/5] ep 1".
							String title = "[" + (mMovieListIndex + 1) + "/"
									+ mMovieList.size() + "] "
									+ URLDecoder.decode(mFileName, "UTF-8");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								setTitle(title);
							} else {
								TextView textTitle = (TextView) findViewById(R.id.label_title);
								textTitle.setText(title);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					String subtitle = getString(R.string.comment) + ":"
							+ getChatsCountFromLoader()
							+ getString(R.string.count);
					// A value of 1 means comments came from a local file (message 25); message 19
					// sets 0 for a network load.
					if (mMessageLoader.getCommentGetTo() == 1) {
						subtitle += "（" + getString(R.string.local_file) + "）";
					} else if ((mMessageLoader.getCommentType() == 0)
							|| (mMessageLoader.getCommentType() == 1)) {
						int total = mMessageInfoLoader.getGroupInfosEnableSize();
						subtitle += "（" + total + "/" + mMessageInfoLoader.getGroupInfosSize()
								+ "）";
						if (mMessageInfoLoader.getCommentType() == 1) {
							subtitle += "[" + getString(R.string.dalnonix_url)
									+ mMessageInfoLoader.getMovieId() + "]";
						}
					} else if (mMessageLoader.getCommentType() == 2) {
						subtitle += "[http://www.nosub.tv/watch/"
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == 3) {
						subtitle += "[http://say-move.org/comeplay.php?comeid="
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == 4) {
						subtitle += "[http://momovideo.net/mediaview/playback/"
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == 5) {
						subtitle += "[https://www.nicovideo.jp/watch/"
								+ mMessageInfoLoader.getMovieId() + "]";
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().setSubtitle(subtitle);
					} else {
						TextView textSubTitle = (TextView) findViewById(R.id.label_subtitle);
						textSubTitle.setText(subtitle);
					}
					// The wait dialog doubles as a one-shot guard. The startup steps below run
					// only while it exists, and it is nulled here so later loads (URL change, NG
					// edits) do not restart playback.
					if (mWaitDialog != null) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						if (getChatsCountFromLoader() > 0) {
							// Starts the 20 ms redraw loop of message 2.
							mHandler.sendEmptyMessage(2);
						} else {
							// In a playlist, only the first entry warns, so continuous play does
							// not repeat the toast.
							if (mMovieList == null) {
								Toast.makeText(this,
										R.string.message_not_found_comment_data,
										Toast.LENGTH_LONG).show();
							} else if (mMovieListIndex == 0) {
								Toast.makeText(this,
										R.string.message_not_found_comment_data,
										Toast.LENGTH_LONG).show();
							}
						}
						// A "<name>.dat" file next to the comment XML holds a saved position. It
						// is deleted after one read, even when parsing fails. A position of 5 or
						// more hands start-up to resumePlay() and skips the normal start below.
						if (mPlayerResume) {
							if (mLocal) {
								String path = mXmlPath.substring(0, mXmlPath.lastIndexOf(".")) + ".dat";
								File file = new File(path);
								if (file.exists()) {
									try {
										mSeekVpos = Integer.parseInt(FileUtil.readFile(path));
										if (mSeekVpos >= 5) {
											resumePlay();
										}
									} catch (Exception e) {
									}
									file.delete();
									if (mSeekVpos >= 5) {
										break;
									}
								}
							}
						}
						setEnabledPlayerControler(true);
						if (!mPlayComplete) {
							startVideo();
						}
						mHandler.removeMessages(5, 400L);
						// Starts the 400 ms progress and stop-timer tick of message 5.
						mHandler.sendEmptyMessageDelayed(5, 400L);
						startWakeLock();
						delayedHide(10);
					}
				}
				break;
			// Comment load failed; playback still starts without comments.
			case 1:
				mMessagePrepared = true;
				mMessageGet = false;
				if (mPlayPrepared) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().setSubtitle(R.string.message_no_comment);
					} else {
						TextView textSubTitle = (TextView) findViewById(R.id.label_subtitle);
						textSubTitle.setText(R.string.message_no_comment);
					}
					if (mWaitDialog != null) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						// The first failure is silent; only later failures show a toast.
						if (mErrMessageEnable) {
							Toast.makeText(this,
									R.string.message_fail_comment_server_connect,
									Toast.LENGTH_LONG).show();
						} else {
							mErrMessageEnable = true;
						}
						if (mPlayerResume) {
							if (mLocal) {
								String path = mXmlPath.substring(0, mXmlPath.lastIndexOf(".")) + ".dat";
								File file = new File(path);
								if (file.exists()) {
									try {
										mSeekVpos = Integer.parseInt(FileUtil.readFile(path));
										if (mSeekVpos >= 5) {
											resumePlay();
										}
									} catch (Exception e) {
									}
									file.delete();
									if (mSeekVpos >= 5) {
										break;
									}
								}
							}
						}
						setEnabledPlayerControler(true);
						if (!mPlayComplete) {
							startVideo();
						}
						mHandler.removeMessages(5, 400L);
						mHandler.sendEmptyMessageDelayed(5, 400L);
						startWakeLock();
						delayedHide(10);
					}
				}
				break;
			// Redraws even while paused. During a seek the redraw is skipped but the loop keeps
			// running; only removeMessages(2) stops it.
			case 2:
				if (!mSeeking) {
					mMessageView.invalidate();
				}
				mHandler.sendEmptyMessageDelayed(2, 20);
				break;
			case 3:
				startVideo();
				break;
			case 4:
				// Hides system UI unless the screen is in portrait and not locked.
				if (mSystemUiHider.isLock()
						|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT))
						|| ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))) {
					mSystemUiHider.hide();
				}
				break;
			case 5:
				// Once playback is complete, the bar is pinned to max and the time shows mDuration
				// plus the mBaseVpos offset.
				if (mSystemUiHider.isVisible() && !mSeeking) {
					if (mPlayComplete) {
						mSeekBar.setProgress(mSeekBar.getMax());
						mTextPlayingTime.setText(getPlayTime(mDuration + mBaseVpos));
					} else {
						mSeekBar.setProgress(getCurrentPosition());
						mTextPlayingTime.setText(getPlayTime(getCurrentPosition() + mBaseVpos));
					}
				}
				if ((!mSeeking) && (mPlayerStopDateTime != 0)
						&& (mPlayerStopDateTime <= System.currentTimeMillis())) {
					// While a wait dialog is showing, the stop is postponed; the check repeats on
					// the next 400 ms tick.
					if ((mWaitDialog == null) || (!mWaitDialog.isShowing())) {
						if (mResumeDialog != null) {
							if (mResumeDialog.isShowing()) {
								try {
									mResumeDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								mResumeDialog = null;
							}
						}
						if (mDialog != null) {
							if (mDialog.isShowing()) {
								try {
									mDialog.hide();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								mDialog = null;
							}
						}

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = sp.edit();
						if (sp.getBoolean("timer_set_everyday", false)) {
							// Moves the deadline past now in whole days, e.g. yesterday 23:00
							// checked today at 09:00 becomes today 23:00. A one-time timer is
							// cleared and switched off instead.
							while (mPlayerStopDateTime <= System.currentTimeMillis()) {
								mPlayerStopDateTime += DateUtils.DAY_IN_MILLIS;
							}
						} else {
							mPlayerStopDateTime = 0;
							editor.putBoolean("player_stop_timer", false);
						}
						editor.putLong("player_stop_datetime", mPlayerStopDateTime);
						editor.commit();
						setPlayerStopTimerWait();
					}
				}
				mHandler.sendEmptyMessageDelayed(5, 400L);
				break;
			// Playback error. The session thread and wake lock stop, and the error dialog is kept
			// in mDialog so the stop timer can hide it.
			case 7:
				if (mWaitDialog != null) {
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					} finally {
						mWaitDialog = null;
					}
				}
				if (mKeepSessionThread != null) {
					mKeepSessionThread.cancel();
				}
				stopWakeLock();
				if (mLocal) {
					mDialog = Util.showErrorDialog(this,
							getString(R.string.message_fail_play_local), true);
				} else {
					mDialog = Util.showErrorDialog(this,
							getString(R.string.message_fail_play_streaming), true);
				}
				break;
			case 8:
				Toast.makeText(this, R.string.message_video_track_lagging,
						Toast.LENGTH_LONG).show();
				break;
			case 9:
				Toast.makeText(this, R.string.message_bad_interleaving, Toast.LENGTH_LONG).show();
				break;
			case 10:
				// arg1 is scaled by 100, e.g. arg1 3 gives a shift of 300. The controller is
				// rebuilt from the loader chats so the shift applies to all comments.
				mCommentShift = (msg.arg1 * 100);
				mMessageChatController.allClearMessageData();
				mMessageChatController.setMessageDataChats(getChatsFromLoader());
				break;
			case 11 : {
				// arg1 carries the comment source type. An empty id reopens the input dialog.
				Bundle bundle = msg.peekData();
				String text = bundle.getString("movie_id");
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(this, R.string.message_no_input_url, Toast.LENGTH_LONG).show();
					final SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					settingDialogFragment.setText1("");
					settingDialogFragment.setArg1(msg.arg1);
					settingDialogFragment.show(getSupportFragmentManager(),
							String.valueOf(R.id.menu_comment_url));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs the pending show transaction now so getDialog() already returns
							// the created dialog.
							PlayerActivity.this.getSupportFragmentManager().executePendingTransactions();
							mDialog = settingDialogFragment.getDialog();
						}
					});
				} else {
					// Types 13 and 14 need a login cookie. Without one, saved credentials trigger
					// a login, with the movie id parked in mNicoInfoLoader; otherwise the user is
					// asked again.
					if (((msg.arg1 != 13) && (msg.arg1 != 14))
							|| (ComApplication.getNicoLoginContext().getCookie() != null)) {
						pauseVideo();
						mHandler.removeMessages(2);
						mMessageChatController.allClearMessageData();
						mMessageView.invalidate();
						setWait(getString(R.string.message_preparing_comment));
						getCommentByUrl(msg.arg1, text);
					} else {
						if (mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
							mNicoInfoLoader.setMovieId(text);
							mNicoLoginLoader.finish();
							mNicoLoginLoader.setName(mUserName);
							mNicoLoginLoader.setPassword(mPassword);
							mNicoLoginLoader.startLoad();
							setWait(getString(R.string.message_preparing_comment));
						} else {
							Toast.makeText(this, R.string.message_not_login,
									Toast.LENGTH_LONG).show();
							final SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
							settingDialogFragment.setHandler(mHandler);
							settingDialogFragment.setText1(text);
							settingDialogFragment.setArg1(msg.arg1);
							settingDialogFragment.show(getSupportFragmentManager(),
									String.valueOf(R.id.menu_comment_url));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PlayerActivity.this.getSupportFragmentManager().executePendingTransactions();
									mDialog = settingDialogFragment.getDialog();
								}
							});
						}
					}
				}
				break;
			}
			case 12: {
				Bundle bundle = msg.peekData();
				if (bundle != null) {
					String str_mail = bundle.getString("chat_mail");
					String str_comment = bundle.getString("chat_body");
					int int_vpos = bundle.getInt("chat_vpos", 0);
					boolean chat_184 = bundle.getBoolean("chat_184", false);
					if (chat_184) {
						// trim() keeps an empty mail from leaving a trailing space: "" becomes
						// "184".
						str_mail = ("184 " + str_mail).trim();
					}
					// With a local comment file, nothing is sent; the comment is added to both the
					// view and the loader list directly.
					if (mMessageLoader.getCommentGetTo() == 1) {
						String strUser = "my_self";
						mMessageChatController.addMessage(str_mail, str_comment, int_vpos, strUser);
						Vector<MessageChat> chats = mMessageLoader.getChats();
						mMessageChatController.addMessage(chats, str_mail, str_comment, int_vpos, strUser);
						startVideo();
					} else {
						// The sender is started lazily on the first post. Types without a case
						// here send nothing.
						if (!mMessageSender.isStarted()) {
							mMessageSender.startLoad();
						}
						switch (mMessageLoader.getCommentType()) {
							case 1:
								mMessageSender.setUrl("http://dalnonix.in/");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), String.valueOf(mMessageInfoLoader.getGroupId()));
								break;
							case 2:
								mMessageSender.setUrl("https://www.nosub.tv/wp-admin/admin-ajax.php");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), mMessageInfoLoader.getSourceId());
								break;
							case 3:
								mMessageSender.setUrl("http://say-move.org/xmlkaki.php");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), "");
								break;
							case 4:
								mMessageSender.setUrl("http://comment.momovideo.net/COMMENT/");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), "");
								break;
							case 5:
								mMessageSender.setUrl(mNicoInfoLoader.getMs());
								mMessageSender.setCookie(mNicoInfoLoader.getCookie());
								mMessageSender.sendNico(str_mail, str_comment, int_vpos, mNicoInfoLoader.getMovieId(), mNicoInfoLoader.getThreadId(), mMessageLoader.getTicket(), mNicoInfoLoader.getUserId(), mMessageLoader.getLastCommentNo(), ComApplication.getNicoLoginContext().isPremium());
								break;
							default:
								break;
						}
					}
				}
				break;
			}
			case 13:
				switch (msg.arg1) {
					case (R.string.context_menu_ng_word):
						NgWordRegistry ngWordRegistry = mMessageLoader.getNgWordRegistry();
						// The NG word matches as a substring of the chat text. The iterator allows
						// removing chats while walking the list.
						if (ngWordRegistry.checkDuplicateData(msg.obj.toString())) {
							Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
						} else {
							ngWordRegistry.addData(msg.obj.toString());
							ngWordRegistry.save();
							boolean updated = false;
							Vector<MessageChat> mMessageChats = mMessageLoader.getChats();
							if (mMessageChats != null) {
								Iterator<MessageChat> iterator = mMessageChats.iterator();
								while (iterator.hasNext()) {
									MessageChat chat = iterator.next();
									if (chat.getText().contains(msg.obj.toString())) {
										iterator.remove();
										updated = true;
									}
								}
								if (updated) {
									mMessageLoader.setChats(mMessageChats);
									mMessageChatController.allClearMessageData();
									mMessageChatController.setMessageDataChats(getChatsFromLoader());
									mMessageView.invalidate();
									// Message 38 refreshes the comment list after the removal.
									mHandler.sendEmptyMessage(38);
								}
							}
						}
						break;
					case (R.string.context_menu_ng_id):
						NgIdRegistry ngIdRegistry = mMessageLoader.getNgIdRegistry();
						if (ngIdRegistry.checkDuplicateData(msg.obj.toString())) {
							Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
						} else {
							ngIdRegistry.addData(msg.obj.toString());
							ngIdRegistry.save();
							boolean updated = false;
							Vector<MessageChat> mMessageChats = mMessageLoader.getChats();
							if (mMessageChats != null) {
								Iterator<MessageChat> iterator = mMessageChats.iterator();
								while (iterator.hasNext()) {
									MessageChat chat = iterator.next();
									// The NG id must match the user id exactly.
									if (chat.getUserId().equals(msg.obj.toString())) {
										iterator.remove();
										updated = true;
									}
								}
								if (updated) {
									mMessageLoader.setChats(mMessageChats);
									mMessageChatController.allClearMessageData();
									mMessageChatController.setMessageDataChats(getChatsFromLoader());
									mMessageView.invalidate();
									mHandler.sendEmptyMessage(38);
								}
							}
						}
						break;
				}
				break;
			case 16:
				Bundle bundle = msg.peekData();
				if (bundle != null) {
					try {
						String str_mail = bundle.getString("chat_mail");
						String str_comment = URLDecoder.decode(bundle.getString("chat_body"), "UTF-8");
						int int_vpos = bundle.getInt("chat_vpos");
						String strUser = "my_self";
						// After the first successful say-move post, the same comment is re-sent to
						// the second host. It is added locally only when that second post
						// succeeds, because the URL no longer matches. The break also skips
						// startVideo().
						if ((mMessageLoader.getCommentType() == 3)
								&& (mMessageSender.getUrl().startsWith("http://say-move.org/"))) {
							mMessageSender.setUrl("http://comment.saymove.org/xmlkaki.php");
							mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), "");
							break;
						} else {
							mMessageChatController.addMessage(str_mail, str_comment, int_vpos, strUser);
							Vector<MessageChat> chats = mMessageLoader.getChats();
							mMessageChatController.addMessage(chats, str_mail, str_comment, int_vpos, strUser);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!mPlayComplete) {
						startVideo();
					}
				}
				break;
			case 17:
				Util.showErrorToast(this, R.string.message_comment_send_error);
				if (!mPlayComplete) {
					startVideo();
				}
				break;
			// Title search. Both fields are required; a missing one reopens the dialog with the
			// entered text.
			case 18: {
				Bundle bundle2 = msg.peekData();
				if (bundle2 != null) {
					String title = bundle2.getString("comment_title");
					String episode = bundle2.getString("comment_episode");
					if (TextUtils.isEmpty(title) || TextUtils.isEmpty(episode)) {
						if (TextUtils.isEmpty(title)) {
							Toast.makeText(this, R.string.message_no_input_title, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this, R.string.message_no_input_episode, Toast.LENGTH_LONG).show();
						}
						final SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
						settingDialogFragment.setHandler(mHandler);
						settingDialogFragment.setText1(title);
						settingDialogFragment.setText2(episode);
						settingDialogFragment.show(getSupportFragmentManager(),
								String.valueOf(R.id.menu_comment_title));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PlayerActivity.this.getSupportFragmentManager().executePendingTransactions();
								mDialog = settingDialogFragment.getDialog();
							}
						});
					} else {
						try {
							pauseVideo();
							mHandler.removeMessages(2);
							mMessageChatController.allClearMessageData();
							mMessageView.invalidate();
							setWait(getString(R.string.message_preparing_comment));
							mMessageInfoLoader.finish();
							mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
							mMessageInfoLoader.setMovieId("");
							// URLEncoder turns spaces into "+", so they are rewritten as "%20": "A
							// B" and "3" give "A%20B%20%233".
							mMessageInfoLoader.setFileName(URLEncoder.encode(title + " #" + episode, "UTF-8").replace("+", "%20"));
							mMessageInfoLoader.startLoad();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			// Nicoコメント取得処理の実行
			case 19: {
				String postData = "<?xml version='1.0' encoding='UTF-8'?><packet>";
				if (TextUtils.isEmpty(mMovieLength)) {
					postData += "<thread thread=\"" + mNicoInfoLoader.getThreadId()
							+ "\" version=\"20061206\" res_from=\"-1000\" ";
					postData += "user_id=\"" + mNicoInfoLoader.getUserId() + "\"";
					postData += " scores=\"1\" fork=\"1\"";
					if (mNicoInfoLoader.isNeedsKey()) {
						postData += " threadkey=\"" + mNicoInfoLoader.getThreadKey() + "\"";
						postData += " force_184=\"" + mNicoInfoLoader.getForce_184() + "\"";
					}
					postData += "/>";
					postData += "<thread thread=\"" + mNicoInfoLoader.getThreadId()
							+ "\" version=\"20061206\" res_from=\"-1000\" ";
					postData += "user_id=\"" + mNicoInfoLoader.getUserId() + "\"";
					postData += " scores=\"1\"";
					if (mNicoInfoLoader.isNeedsKey()) {
						postData += " threadkey=\"" + mNicoInfoLoader.getThreadKey() + "\"";
						postData += " force_184=\"" + mNicoInfoLoader.getForce_184() + "\"";
					}
					postData += "/>";
				} else {
					// Example: mMovieLength "25" gives "0-25:100,1000".
					String leaveParams = "0-" + mMovieLength + ":100,1000";
					if (mNicoInfoLoader.isNeedsKey()) {
						postData += "<thread thread=\"" + mNicoInfoLoader.getThreadId()
								+ "\" version=\"20090904\" " + "user_id=\""
								+ mNicoInfoLoader.getUserId() + "\" " + "threadkey=\""
								+ mNicoInfoLoader.getThreadKey() + "\" "
								+ "force_184=\"" + mNicoInfoLoader.getForce_184()
								+ "\" " + "scores=\"1\"/>"
								+ "<thread_leaves thread=\""
								+ mNicoInfoLoader.getThreadId() + "\" "
								+ "user_id=\"" + mNicoInfoLoader.getUserId() + "\" "
								+ "threadkey=\"" + mNicoInfoLoader.getThreadKey() + "\" "
								+ "force_184=\"" + mNicoInfoLoader.getForce_184()
								+ "\" " + "scores=\"1\">" + leaveParams + "</thread_leaves>";
					} else {
						postData += "<thread thread=\"" + mNicoInfoLoader.getThreadId()
								+ "\" version=\"20090904\" "
								+ "user_id=\"" + mNicoInfoLoader.getUserId() + "\" "
								+ "scores=\"1\"/>"
								+ "<thread thread=\"" + mNicoInfoLoader.getThreadId()
								+ "\" version=\"20061206\" res_from=\"-1000\" fork=\"1\"/>"
								+ "<thread_leaves thread=\""
								+ mNicoInfoLoader.getThreadId() + "\" "
								+ "user_id=\"" + mNicoInfoLoader.getUserId() + "\" "
								+ "scores=\"1\">" + leaveParams + "</thread_leaves>";
					}
				}
				postData += "</packet>";
				mMessageLoader.finish();
				mMessageLoader.setUrl(mNicoInfoLoader.getMs());
				mMessageLoader.setMovieId(mNicoInfoLoader.getMovieId());
				mMessageLoader.setLastRes(0);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setPostaData(postData);
				// Cached as "<cache dir>/<movie id>.xml". getCommentGetTo is set to 0 to mark a
				// network source.
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + mNicoInfoLoader.getMovieId()
								+ ".xml");
				mMessageLoader.setCommentGetTo(0);
				mMessageLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				mMessageLoader.startLoad();
				break;
			}
			case 25:
				FileListDialog fileListDlg = new FileListDialog(this);
				fileListDlg.show(mDefaultPath, mDefaultPath);
				fileListDlg.setOnFileListDialogListener(new FileListDialog.onFileListDialogListener() {
					@Override
					public void onClickFileList(File file) {
						if (file != null) {
							pauseVideo();
							mHandler.removeMessages(2);
							mMessageChatController.allClearMessageData();
							mMessageView.invalidate();
							setWait(getString(R.string.message_preparing_comment));
							mMessageLoader.finish();
							mMessageLoader.setUrl(file.getAbsolutePath());
							mMessageLoader.setMovieId("");
							mMessageLoader.setLastRes(0);
							mMessageLoader.setGroupInfos(null);
							// 1 marks the comments as read from a local file, so later posts stay
							// local (message 12).
							mMessageLoader.setCommentGetTo(1);
							mMessageLoader.startLoad();
						}
					}
				});
				break;
			case 29:
				mTextPlayerInfo.setText("");
				break;
			// Countdown before the next playlist item. Each 1 s tick shows 5 minus the count, e.g.
			// count 2 shows "3". The loop stops if the dialog is closed. At 5, continuous play
			// finishes with RESULT_OK.
			case 30:
				if ((mWaitDialog != null) && (mWaitDialog.isShowing())) {
					mIntervalNextPlay++;
					if (mIntervalNextPlay == 5) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						if (mContinuousPlay) {
							setResult(Activity.RESULT_OK);
							finish();
						}
					} else {
						String strMessage = (5 - mIntervalNextPlay)
							+ getString(R.string.after_seconds) + "：";
						if (mContinuousPlay) {
							strMessage += getString(R.string.message_confirm_continuous_play);
						}
						mWaitDialog.setMessage(strMessage);
						mHandler.sendEmptyMessageDelayed(30, 1000L);
					}
				}
				break;
			case 38:
				setCommentList();
				break;
			case 35:
				// The clock and the portrait comment list update every 500 ms. The loop ends once
				// the info controls are hidden or have no height.
				if ((mAddInfoControlsView.getHeight() > 0)
						&& (mAddInfoControlsView.getVisibility() == View.VISIBLE)) {
					Time time = new Time("Asia/Tokyo");
					time.setToNow();
					// The hour is not padded and the time is in Tokyo time, e.g. "9:05:07".
					String strTime = time.hour + ":"
							+ String.format(Locale.getDefault(), "%1$02d", time.minute) + ":"
							+ String.format(Locale.getDefault(), "%1$02d", time.second);
					mTextTimeInfo.setText(strTime);
					if ((!mMessageDisable) && (mSystemUiHider.isVisible())
							&& (isPlaying() || mPlayComplete)) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
							if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
								setCommentList();
							}
						} else {
							if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
								setCommentList();
							}
						}
					}
					mHandler.sendEmptyMessageDelayed(35, 500L);
				}
				break;
			case 36:
				// Re-fetches video info with the current login cookie and caching enabled.
				mNicoInfoLoader.finish();
				mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/"
						+ mNicoInfoLoader.getMovieId());
				mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				mNicoInfoLoader.setCache(true);
				mNicoInfoLoader.startLoad();
				break;
			// Stop-timer countdown: the same 5 s, 1 s tick pattern as message 30, ending the
			// activity at 5.
			case 48:
				if ((mWaitDialog != null) && (mWaitDialog.isShowing())) {
					mIntervalNextPlay++;
					if (mIntervalNextPlay == 5) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						finish();
					} else {
						String strMessage = getString(R.string.setting_player_stop_timer,
								(5 - mIntervalNextPlay) + getString(R.string.after_seconds));
						mWaitDialog.setMessage(strMessage);
						mHandler.sendEmptyMessageDelayed(48, 1000L);
					}
				}
				break;
		}
		return true;
	}

}
