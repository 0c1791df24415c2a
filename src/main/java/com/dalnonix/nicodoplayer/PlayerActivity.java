/*
 * Plays a local file, a stream URL, or a list of either. It uses the platform VideoView, or the
 * ijk VideoView for some hosts and whenever the platform player fails before it is prepared, and
 * draws time-coded comments over the picture. onCreate reads preferences and intent extras, wires
 * player, touch and button listeners, then starts video preparation and the comment load side by
 * side. Playback only begins once both mPlayPrepared and mMessagePrepared are set, whichever side
 * finishes last. Player and seek-bar positions are milliseconds, while comment vpos values are
 * hundredths of a second.
 */
package com.dalnonix.nicodoplayer;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;
import com.dalnonix.nicodoplayer.util.APILevelWrapper;
import com.dalnonix.nicodoplayer.util.CommentViewArrayAdapter;
import com.dalnonix.nicodoplayer.util.CommentViewArrayItem;
import com.dalnonix.nicodoplayer.util.FileListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.SystemUiHider;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;


/**
 * Full-screen player that plays through the platform VideoView or the ijk VideoView, with comments
 * drawn by MessageView and listed beside the video. Player, loader, sender and UI events post
 * numbered messages to mHandler, which handleMessage dispatches; most callbacks stop posting once
 * mHandler is null.
 *
 * オーバーレイ形式のニコニコ動画ライクな動画再生とコメント表示をするActivity
 */
public class PlayerActivity extends FragmentActivity implements
        MessageView.Callback,
		Handler.Callback{

	/**
	 * Whether or not the system UI should be auto-hidden after
	 * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean AUTO_HIDE = true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
	 * user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 6000;

	/**
	 * Pixels a drag must travel along its dominant axis before the touch listener commits to a
	 * volume/brightness or seek gesture. ADJUST_SLIDE is the smaller travel that counts as one
	 * step once a mode is chosen.
	 */
	private static final float ADJUST_FIRST_SLIDE = 60f;
	private static final float ADJUST_SLIDE = 20f;
	/**
	 * Period of the MSG_ID_VIDEO_NOTIFY_PROGRESS tick, which reschedules itself. It refreshes the
	 * seek bar and time label and checks the stop timer.
	 */
	private static final long INTERVAL_TIME_UPDATE = 400;	// 0.4秒間隔
	/**
	 * Period of the MSG_ID_MESSAGE_DRAW_MESSAGE loop that invalidates MessageView, roughly fifty
	 * redraws per second.
	 */
	private static final long INTERVAL_DRAW_MESSAGE = 20;	// 0.02秒間隔
	/**
	 * Number of one-second ticks in the next-play and stop-timer countdown dialogs;
	 * mIntervalNextPlay counts up to it.
	 */
	private static final int INTERVAL_NEXT_PLAY = 5;

	/**
	 * Intent data string. For local files onCreate may rewrite the file-name part URL-encoded, so
	 * later readers decode it again before handing it to the ijk player.
	 */
	private String mPath = "";
	private File mFile = null;
	/**
	 * Read from the enable_hardware_accelerated preference. When true on Honeycomb or later, the
	 * window is hardware-accelerated and MessageView is forced onto a software layer.
	 */
	private boolean mEnableHardwareAccelerated = true;

	/**
	 * Stays null when the native library cannot be loaded. In that case a platform player error
	 * before prepare goes straight to MSG_ID_PLAY_ERROR instead of falling back.
	 */
	private tv.danmaku.ijk.media.widget.VideoView mVideoView_ijk = null;
	private MessageChatController mMessageChatController = new MessageChatController();
	/**
	 * Set to null in onDestroy after release(); player and loader callbacks check it before
	 * posting so nothing is dispatched after teardown.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/**
	 * Cleared in onCreate for a fixed set of stream hosts, which then start on the ijk view with
	 * the platform view disabled.
	 */
	private boolean mStanderdPlayer = true;
	/**
	 * mSeekVpos: target position for a resume seek; -1 means none. A value read from the .dat file
	 * is used only when it is 5 or more.
	 */
    private int mCurrentVpos = 0, mSeekVpos = -1;	//	1/100sec
    /**
     * Buffered position used to cap forward seeks on streams when mCacheLimit is on. The platform
     * player stores milliseconds, while the ijk listener stores the raw percent.
     */
    private int mCacheVpos = 0;
    /**
     * Duration in milliseconds of the current item, -1 until a player reports prepared; it is also
     * the seek bar maximum.
     */
    private int mDuration = -1;
    /**
     * Comment offset in hundredths of a second, set from whole seconds by
     * MSG_ID_ACTION_COMMENT_SHIFT and added to every vpos by getVpos.
     */
    private int mCommentShift = 0;
    private boolean mLocal = false;
    /**
     * Set by both completion listeners; while true, getVpos advances vpos from the wall clock so
     * comments after the end of the video keep scrolling.
     */
    private boolean mPlayComplete = false;
    /**
     * Wall-clock time of the last vpos advance after completion; getVpos moves it forward on each
     * call.
     */
    private long mPlayCompleteTime = 0;
    /**
     * Preference player_complete_acttion: 1 releases the wake lock when playback ends, 2 finishes
     * the activity, any other value does nothing.
     */
    private int mPlayerCompleteAction = 0;
    /**
     * Set by either player's onPrepared; MSG_ID_MESSAGE_FINISHED and MSG_ID_MESSAGE_OCCURRED_ERROR
     * only start playback when it is true.
     */
    private boolean mPlayPrepared = false;
    /**
     * Set once a comment load has finished or failed; onPrepared resends the matching message when
     * this is already true.
     */
    private boolean mMessagePrepared = false;
    /**
     * Distinguishes success from failure for that resend: true makes onPrepared post
     * MSG_ID_MESSAGE_FINISHED, false posts MSG_ID_MESSAGE_OCCURRED_ERROR.
     */
    private boolean mMessageGet = false;
    /**
     * When false, the first comment-server failure shows no toast and sets it true; it starts true
     * when comment_auto_get is on.
     */
    private boolean mErrMessageEnable = false;
    /**
     * True while the user drags the seek bar or the video, and while a seek is pending. It stops
     * comment redraws and seek-bar progress updates until a seek-complete listener clears it.
     */
    private boolean mSeeking = false;
    /**
     * True when the comment toggle is off; drawMessageView passes it to the controller and the
     * comment list is hidden in portrait.
     */
    private boolean mMessageDisable = false;

    private MessageLoaderInterface mMessageLoader;
	private MessageInfoLoaderInterface mMessageInfoLoader;
	/**
	 * Posts a user comment; its onFinished and onOccurredError callbacks come back as
	 * MSG_ID_MESSAGE_SEND_FINISHED and MSG_ID_MESSAGE_SEND_OCCURRED_ERROR.
	 */
	private MessageSenderInterface mMessageSender;
	private String mFileName = "";
	/**
	 * Folder from the filer_default_path preference; used for the file picker and for the comment
	 * XML path of streams.
	 */
	private String mDefaultPath = "";
	/**
	 * Path of the comment XML for this video. The resume .dat file and the .hdp file are derived
	 * from it by swapping the extension.
	 */
	private String mXmlPath = "";
	private String mCookieString = "";
	/**
	 * Sent as the User-Agent header by both setVideoURI variants; an intent extra user_agent
	 * replaces it.
	 */
	private String mUserAgent = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36";
    /**
     * From the movie_length extra. When non-empty, MSG_ID_MOVIE_INFO_FINISHED asks for comments
     * with a thread_leaves range built from it.
     */
    private String mMovieLength = "";
    private boolean mContinuousPlay = false;
    /**
     * Seconds jumped by the fast-forward button; rewind jumps one second more.
     */
    private int mSeekInterval = 10;
    /**
     * Computed once by the ijk size listener and reused by switchScreenOrientation; -1 until the
     * first video size arrives.
     */
    private int mPortraitHeight = -1;
    private int mLandScapeWidth = -1;

    /**
     * Saved login used by getCommentByUrl and MSG_ID_ACTION_COMMENT_URL when no login cookie
     * exists yet; the password is decrypted in onCreate.
     */
    private boolean mAutoLogin = false;
    private String mUserName = "";
    private String mPassword = "";
	/**
	 * The only progress dialog. setWait, setCountdownWait, setNextPlayWait and
	 * setPlayerStopTimerWait create one only while this is null, and every dismiss path sets it
	 * back to null.
	 */
	private ProgressDialog mWaitDialog = null;
    /**
     * Resume-position dialog from resumePlay; onPause and onResume skip their position handling
     * while it is showing.
     */
    private AlertDialog mResumeDialog = null;
    /**
     * Last dialog opened from a menu, the stop timer or the file picker. The stop timer hides it,
     * and cancelling the stop countdown shows it again.
     */
    private Dialog mDialog = null;

	private static final String WAKELOCK_TAG_SUFFIX = "WakeLock";
	/**
	 * Partial wake lock, not reference counted, so one release undoes any number of acquires;
	 * startWakeLock and stopWakeLock pair it with FLAG_KEEP_SCREEN_ON.
	 */
	private PowerManager.WakeLock mWakeLock;

	private View mControlsView;
	private View mTitleView;
	private View mAddInfoControlsView;
	private View mSpaceView;
	private ImageButton mButtonPause;
	private ImageButton mButtonScreenOrientation;
	private ImageButton mButtonRew;
	private ImageButton mButtonFf;
	private ImageButton mButtonLockOff;
	private ImageButton mButtonLockOn;
	private ImageButton mButtonMore;
	private ImageButton mButtonFromBegin;
	private ImageButton mButtonFromEnd;
	private TextView mTextPlayerInfo;
	private SeekBar mSeekBar;
	private TextView mTextPlayingTime;
	private TextView mTextTimeInfo;
	private TextView mTextBatteryInfo;
	private ListView mCommentListView;
	private BaseAdapter mAdapter;
	private List<CommentViewArrayItem> mItems;
    private CommentViewArrayItem mCommentViewArrayItem;
	private VideoView mVideoView;
	private SystemUiHider mSystemUiHider;

	private boolean mNavigationBarEnable = true;
	/**
	 * Touch and resume options from preferences. The three touch flags decide which drag gestures
	 * the MessageView listener accepts.
	 */
	private boolean mPlayerTouchBrightness,mPlayerTouchVolume,mPlayerTouchSeek,mPlayerResume ;
	/**
	 * mPlaying records whether playback was requested by startVideo or pauseVideo. The ijk
	 * seek-complete listener restarts the player when it is true but the player is paused.
	 */
	private boolean mPlaying,mCommentAutoGet;
	/**
	 * mControlsHeight is the cached control bar height used for slide-out animations.
	 * mIntervalNextPlay counts elapsed countdown ticks.
	 */
	private int mControlsHeight,mIntervalNextPlay;
	/**
	 * Preference player_screen_orientation. A value of 2 makes onCreate call
	 * switchScreenOrientation once, and the ijk size listener measures from display height when it
	 * is 1 and width otherwise.
	 */
	private int mScreenOrientation;
	private boolean mLoop = false;
	private NicoInfoLoader mNicoInfoLoader;
	private NicoLoginLoader mNicoLoginLoader;

	private MessageView mMessageView;
	/**
	 * Current drag gesture: MODE_IDLE until a drag passes ADJUST_FIRST_SLIDE, then MODE_UP_DOWN or
	 * MODE_RIGHT_LEFT until the finger lifts.
	 */
	private int mTouchMode = MODE_IDLE;
	private static final int MODE_IDLE = 0;
	private static final int MODE_UP_DOWN = 1;
	private static final int MODE_RIGHT_LEFT = 2;
	/**
	 * Reference point of the drag. It is moved to the current point after each applied step, so
	 * each step is measured from the last one.
	 */
	private float mStartTouchX,mStartTouchY;
	/**
	 * True when the touch began in the left fifth of the display with touch brightness enabled;
	 * vertical drags then change brightness instead of volume.
	 */
	private boolean mLeftEdge = true;
	/**
	 * When true, forward seeks on streams are capped at mCacheVpos.
	 */
	private boolean mCacheLimit;
	/**
	 * Lets the menu key invalidate the options menu only on its first press.
	 */
	private boolean menuKeyOneTimeFlag = true;

	/**
	 * Playlist from the movie_list extra; null for a single video. mMovieListIndex selects the
	 * item now playing.
	 */
	private ArrayList<String> mMovieList = null;
	private int mMovieListIndex = 0;
	/**
	 * Sum in milliseconds of the durations of earlier playlist items, e.g. after a 60000 ms first
	 * item it is 60000. The time labels and getVpos add it so times and comments run across the
	 * whole list.
	 */
	private int mBaseVpos = 0;

	/**
	 * Fallback flags for a load that returns no comments. A movie_id extra clears
	 * mMessageSearchFileName, so the first empty result retries by file name, and a later empty
	 * result tries the movie id from the .hdp file.
	 */
	private boolean mMessageSearchFileName = true;
	private boolean mMessageSearchMovieId = false;
	// Player停止時刻
	private long mPlayerStopDateTime = 0;
	/**
	 * Started in onCreate only when both session extras are non-empty; cancelled on play error and
	 * in onDestroy.
	 */
	private KeepSessionThread mKeepSessionThread = null;

	/**
	 * Only the battery-change action is handled, and only once the info panel has been found. The
	 * percent is level/scale, e.g. level 45 and scale 100 give 45%.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
				if(mAddInfoControlsView != null){
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 0);
					mTextBatteryInfo.setText("電池残量:" + (int)((float)level/scale*100) + "%");
				}
			}
		}
	};

	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
			case HandlerWrapper.MSG_ID_MESSAGE_FINISHED:
				// コメント取得成功時
				if ((getChatsCountFromLoader() == 0)
						&& ((!mMessageSearchFileName) || (!mMessageSearchMovieId))) {
					if (!mMessageSearchFileName) {
						// ファイル名検索を済みにして作品情報を再取得する。
						mMessageSearchFileName = true;
						// The info loader is stopped before its URL and id are changed, then
						// restarted. An empty movie id makes it search by the file name set in
						// onCreate.
						mMessageInfoLoader.finish();
						mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
						mMessageInfoLoader.setMovieId("");
						mMessageInfoLoader.startLoad();
						break;
					} else {
						// hdpファイルから作品IDを取得して再度コメント取得する
						mMessageSearchMovieId = true;
						// Swaps the last three characters of the comment path, e.g. "/v/a.xml"
						// becomes "/v/a.hdp".
						File file = new File(mXmlPath.substring(0, mXmlPath.length() - 3) + "hdp");
						if (file.exists()) {
							int type = FileUtil.getHdpFileType(file.getAbsolutePath());
							if (type != FileUtil.FILE_TYPE_UNKNOW) {
								String movieId = FileUtil.getMovieId(mXmlPath, type);
								if (!TextUtils.isEmpty(movieId)) {
									// getCommentByUrl returns false only when a login is needed
									// and no saved login exists. A true result leaves this message
									// to the new load's own finish.
									if (getCommentByUrl(type, movieId))
										break;
								}
							}
						}
					}
				}
				// Both flags are set so later empty results skip the fallback and go straight to
				// showing the result.
				mMessageSearchFileName = true;
				mMessageSearchMovieId = true;
				mMessagePrepared = true;
				mMessageGet = true;
				// The start-up steps wait for the player; if the video is not yet prepared,
				// onPrepared sends this message again.
				if (mPlayPrepared) {
					if (mMovieList != null) {
						try {
							// Playlist title shows position and count before the decoded name,
							// e.g. "[2/5] clip.mp4".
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
					// The subtitle is "<comment><count><count-suffix>" followed by a note of the
					// source. Local files get a local-file note, group sources get enabled/total
					// group counts, and site sources get their watch page plus movie id.
					String subtitle = getString(R.string.comment) + ":"
							+ getChatsCountFromLoader()
							+ getString(R.string.count);
					// COMMENT_GET_TO_LOCAL means comments came from a local file (message 25);
					// message 19 sets COMMENT_GET_TO_SERVER for a network load.
					if (mMessageLoader.getCommentGetTo() == MessageLoaderInterface.COMMENT_GET_TO_LOCAL) {
						subtitle += "（" + getString(R.string.local_file) + "）";
					} else if ((mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_UNKNOWN)
							|| (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_DALNONIX)) {
						int total = mMessageInfoLoader.getGroupInfosEnableSize();
						subtitle += "（" + total + "/" + mMessageInfoLoader.getGroupInfosSize()
								+ "）";
						if (mMessageInfoLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_DALNONIX) {
							subtitle += "[" + getString(R.string.dalnonix_url)
									+ mMessageInfoLoader.getMovieId() + "]";
						}
					} else if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_NOSUB) {
						subtitle += "[http://www.nosub.tv/watch/"
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_SAYMOVE) {
						subtitle += "[http://say-move.org/comeplay.php?comeid="
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_MOMOVIDEO) {
						subtitle += "[http://momovideo.net/mediaview/playback/"
								+ mMessageInfoLoader.getMovieId() + "]";
					} else if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_NICO) {
						subtitle += "[https://www.nicovideo.jp/watch/"
								+ mMessageInfoLoader.getMovieId() + "]";
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().setSubtitle(subtitle);
					} else {
						TextView textSubTitle = (TextView) findViewById(R.id.label_subtitle);
						textSubTitle.setText(subtitle);
					}
					// Start-up steps run only while the wait dialog from setWait exists, so a
					// second finished message for the same load only refreshes the subtitle.
					if (mWaitDialog != null) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						if (getChatsCountFromLoader() > 0) {
							// With comments present the redraw loop starts. With none, the
							// not-found toast shows for a single video or for the first playlist
							// item only.
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
						} else {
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
						// A local resume file holds the position saved by onDestroy. When it is 5
						// or more, the resume dialog is shown and the break leaves starting to its
						// buttons. The file is always deleted, so the offer is made once.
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
						// Enables the controls, starts the video unless it has already completed,
						// restarts the progress tick, and takes the wake lock. Controls are hidden
						// after 10 ms.
						setEnabledPlayerControler(true);
						if (!mPlayComplete) {
							startVideo();
						}
						mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
						mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS,
								INTERVAL_TIME_UPDATE);
						startWakeLock();
						delayedHide(10);
					}
				}
				break;
			// The failure path: the same start-up as a success, but with a no-comment subtitle and
			// no redraw loop.
			case HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR:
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
						// The toast is skipped the first time when comment_auto_get is off;
						// afterwards every failure shows it.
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
						mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
						mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS,
								INTERVAL_TIME_UPDATE);
						startWakeLock();
						delayedHide(10);
					}
				}
				break;
			// The redraw loop keeps rescheduling itself even while seeking and only skips the
			// invalidate. pauseVideo callers and onPause stop it with removeMessages.
			case HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE:
				if (!mSeeking) {
					mMessageView.invalidate();
				}
				mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE, INTERVAL_DRAW_MESSAGE);
				break;
			case HandlerWrapper.MSG_ID_PLAY_START:
				startVideo();
				break;
			case HandlerWrapper.MSG_ID_CONTROL_HIDE:
				// Hides the system UI when locked or when not in portrait. In unlocked portrait
				// the controls and comment list stay on screen.
				if (mSystemUiHider.isLock()
						|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT))
						|| ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))) {
					mSystemUiHider.hide();
				}
				break;
			case HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS:
				// The seek bar shows the position inside the current item, while the label adds
				// mBaseVpos for the whole-list time. After completion both show the end.
				if (mSystemUiHider.isVisible() && !mSeeking) {
					if (mPlayComplete) {
						mSeekBar.setProgress(mSeekBar.getMax());
						mTextPlayingTime.setText(getPlayTime(mDuration + mBaseVpos));
					} else {
						mSeekBar.setProgress(getCurrentPosition());
						mTextPlayingTime.setText(getPlayTime(getCurrentPosition() + mBaseVpos));
					}
				}
				// Stop-timer expiry. It waits while a wait dialog is showing and retries on the
				// next tick, then dismisses the resume dialog and hides mDialog so the countdown
				// can take over.
				if ((!mSeeking) && (mPlayerStopDateTime != 0)
						&& (mPlayerStopDateTime <= System.currentTimeMillis())) {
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
						// A daily timer moves forward in whole days until it lies in the future,
						// e.g. a 23:00 time that has just passed becomes 23:00 the next day. A
						// one-off timer is cleared along with its preference.
						if (sp.getBoolean("timer_set_everyday", false)) {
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
				mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS, INTERVAL_TIME_UPDATE);
				break;
			case HandlerWrapper.MSG_ID_PLAY_ERROR:
				// Any playback failure closes the wait dialog, stops the session keep-alive and
				// the wake lock, and shows an error dialog worded for local or streaming playback.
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
			case HandlerWrapper.MSG_ID_VIDEO_TRACK_LAGGING:
				Toast.makeText(this, R.string.message_video_track_lagging,
						Toast.LENGTH_LONG).show();
				break;
			case HandlerWrapper.MSG_ID_BAD_INTERLEAVING:
				Toast.makeText(this, R.string.message_bad_interleaving, Toast.LENGTH_LONG).show();
				break;
			case HandlerWrapper.MSG_ID_ACTION_COMMENT_SHIFT:
				// arg1 is whole seconds and the shift is hundredths, e.g. 3 becomes 300.
				// Rebuilding the controller from the loader's chats lets getVpos apply the new
				// shift to comments already queued.
				mCommentShift = (msg.arg1 * 100);
				mMessageChatController.allClearMessageData();
				mMessageChatController.setMessageDataChats(getChatsFromLoader());
				break;
			case HandlerWrapper.MSG_ID_ACTION_COMMENT_URL : {
				Bundle bundle = msg.peekData();
				String text = bundle.getString(SettingDialogFragment.KEY_MOVIE_ID);
				// Empty input reopens the same dialog with the previous type in arg1. The dialog
				// is captured after executePendingTransactions so mDialog refers to it.
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(this, R.string.message_no_input_url, Toast.LENGTH_LONG).show();
					final SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					settingDialogFragment.setText1("");
					settingDialogFragment.setArg1(msg.arg1);
					settingDialogFragment.show(getSupportFragmentManager(),
							String.valueOf(R.id.menu_comment_url));
					// Posted so the fragment's show transaction has run before getDialog is read.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PlayerActivity.this.getSupportFragmentManager().executePendingTransactions();
							mDialog = settingDialogFragment.getDialog();
						}
					});
				} else {
					// The two nico types need a login cookie. Without one, saved credentials
					// trigger a login, with the movie id parked in mNicoInfoLoader; otherwise the
					// user is asked again.
					if (((msg.arg1 != FileUtil.FILE_TYPE_NICO) && (msg.arg1 != FileUtil.FILE_TYPE_NICO_HDP))
							|| (ComApplication.getNicoLoginContext().getCookie() != null)) {
						// Playback is paused, the redraw loop stopped and current comments cleared
						// before the wait dialog and the new load. MSG_ID_MESSAGE_FINISHED later
						// restarts everything.
						pauseVideo();
						mHandler.removeMessages(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
						mMessageChatController.allClearMessageData();
						mMessageView.invalidate();
						setWait(getString(R.string.message_preparing_comment));
						getCommentByUrl(msg.arg1, text);
					} else {
						if (mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
							// The movie id is kept in mNicoInfoLoader, where MSG_ID_LOGIN_FINISHED
							// reads it after the login completes.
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
			case HandlerWrapper.MSG_ID_ACTION_COMMENT_SEND: {
				// The dialog bundle carries mail options, body, vpos and the 184 flag. Comments
				// read from a local file are only added in memory; the others are posted through
				// mMessageSender.
				Bundle bundle = msg.peekData();
				if (bundle != null) {
					String str_mail = bundle.getString(SettingDialogFragment.KEY_CHAT_MAIL);
					String str_comment = bundle.getString(SettingDialogFragment.KEY_CHAT_BODY);
					int int_vpos = bundle.getInt(SettingDialogFragment.KEY_CHAT_VPOS, 0);
					boolean chat_184 = bundle.getBoolean(SettingDialogFragment.KEY_CHAT_184, false);
					if (chat_184) {
						// The 184 flag is prepended to the mail options and trimmed, e.g. "red"
						// becomes "184 red" and an empty mail becomes "184".
						str_mail = ("184 " + str_mail).trim();
					}
					if (mMessageLoader.getCommentGetTo() == MessageLoaderInterface.COMMENT_GET_TO_LOCAL) {
						String strUser = "my_self";
						// The comment is added both to the controller for drawing and to the
						// loader's chat list, so rebuilding the controller after a seek keeps it.
						mMessageChatController.addMessage(str_mail, str_comment, int_vpos, strUser);
						Vector<MessageChat> chats = mMessageLoader.getChats();
						mMessageChatController.addMessage(chats, str_mail, str_comment, int_vpos, strUser);
						if (!mPlayComplete) {
							startVideo();
						}
					} else {
						// The sender is started on first use; each comment type then sets its
						// endpoint and passes its own id set to send or sendNico.
						if (!mMessageSender.isStarted()) {
							mMessageSender.startLoad();
						}
						switch (mMessageLoader.getCommentType()) {
							case MessageLoaderInterface.COMMENT_TYPE_DALNONIX:
								mMessageSender.setUrl("http://dalnonix.in/");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), String.valueOf(mMessageInfoLoader.getGroupId()));
								break;
							case MessageLoaderInterface.COMMENT_TYPE_NOSUB:
								mMessageSender.setUrl("https://www.nosub.tv/wp-admin/admin-ajax.php");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), mMessageInfoLoader.getSourceId());
								break;
							case MessageLoaderInterface.COMMENT_TYPE_SAYMOVE:
								mMessageSender.setUrl("http://say-move.org/xmlkaki.php");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), "");
								break;
							case MessageLoaderInterface.COMMENT_TYPE_MOMOVIDEO:
								mMessageSender.setUrl("http://comment.momovideo.net/COMMENT/");
								mMessageSender.send(str_mail, str_comment, int_vpos, mMessageInfoLoader.getMovieId(), "");
								break;
							case MessageLoaderInterface.COMMENT_TYPE_NICO:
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
			case HandlerWrapper.MSG_ID_ACTION_NG_ADD:
				// arg1 is the context-menu string id that opened the dialog and obj the text to
				// block. A duplicate only shows a toast; a new entry is saved, matching chats are
				// removed, and the drawing and list are rebuilt.
				switch (msg.arg1) {
					case (R.string.context_menu_ng_word):
						NgWordRegistry ngWordRegistry = mMessageLoader.getNgWordRegistry();
						if (ngWordRegistry.checkDuplicateData(msg.obj.toString())) {
							Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
						} else {
							ngWordRegistry.addData(msg.obj.toString());
							ngWordRegistry.save();
							boolean updated = false;
							Vector<MessageChat> chats = mMessageLoader.getChats();
							if (chats != null) {
								Iterator<MessageChat> iterator = chats.iterator();
								while (iterator.hasNext()) {
									MessageChat chat = iterator.next();
									// NG words remove any chat whose text contains the word as a
									// substring, while NG ids below require an exact user-id
									// match.
									if (chat.getText().contains(msg.obj.toString())) {
										iterator.remove();
										updated = true;
									}
								}
								// The controller and list are rebuilt only when at least one chat
								// was removed.
								if (updated) {
									mMessageLoader.setChats(chats);
									mMessageChatController.allClearMessageData();
									mMessageChatController.setMessageDataChats(getChatsFromLoader());
									mMessageView.invalidate();
									mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SET_COMMNET_LIST);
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
							Vector<MessageChat> chats = mMessageLoader.getChats();
							if (chats != null) {
								Iterator<MessageChat> iterator = chats.iterator();
								while (iterator.hasNext()) {
									MessageChat chat = iterator.next();
									if (chat.getUserId().equals(msg.obj.toString())) {
										iterator.remove();
										updated = true;
									}
								}
								if (updated) {
									mMessageLoader.setChats(chats);
									mMessageChatController.allClearMessageData();
									mMessageChatController.setMessageDataChats(getChatsFromLoader());
									mMessageView.invalidate();
									mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SET_COMMNET_LIST);
								}
							}
						}
						break;
				}
				break;
			case HandlerWrapper.MSG_ID_MESSAGE_SEND_FINISHED:
				// The finished callback echoes the sent mail, body and vpos. They are decoded back
				// to plain text before being added as the user's own comment.
				Bundle bundle = msg.peekData();
				if (bundle != null) {
					try {
						String str_mail = bundle.getString(SettingDialogFragment.KEY_CHAT_MAIL);
						String str_comment = bundle.getString(SettingDialogFragment.KEY_CHAT_BODY);
						// A site chat comes back as sendNico queued it, the body XML-escaped; the
						// other sources' chats come back URL-encoded by send.
						if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_NICO) {
							str_comment = Util.convertHtmlEscapedCharacter(str_comment);
						} else {
							str_mail = URLDecoder.decode(str_mail, "UTF-8");
							str_comment = URLDecoder.decode(str_comment, "UTF-8");
						}
						int int_vpos = bundle.getInt(SettingDialogFragment.KEY_CHAT_VPOS);
						String strUser = "my_self";
						// A first success for COMMENT_TYPE_SAYMOVE on its initial host is re-sent
						// to a second endpoint. The break skips adding the chat and restarting,
						// which happen when the second send finishes.
						if ((mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_SAYMOVE)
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
					// Playback paused by the send menu resumes unless the video has ended.
					if (!mPlayComplete) {
						startVideo();
					}
				}
				break;
			case HandlerWrapper.MSG_ID_MESSAGE_SEND_OCCURRED_ERROR:
				Util.showErrorToast(this, R.string.message_comment_send_error);
				if (!mPlayComplete) {
					startVideo();
				}
				break;
			case HandlerWrapper.MSG_ID_ACTION_COMMENT_TITLE: {
				Bundle bundle2 = msg.peekData();
				if (bundle2 != null) {
					String title = bundle2.getString(SettingDialogFragment.KEY_COMMENT_TITLE);
					String episode = bundle2.getString(SettingDialogFragment.KEY_COMMENT_EPISODE);
					// Missing title or episode shows a toast naming the first empty field and
					// reopens the dialog with what was typed.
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
							mHandler.removeMessages(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
							mMessageChatController.allClearMessageData();
							mMessageView.invalidate();
							setWait(getString(R.string.message_preparing_comment));
							mMessageInfoLoader.finish();
							mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
							mMessageInfoLoader.setMovieId("");
							// The search key is "title #episode" URL-encoded with spaces as %20,
							// e.g. "Foo" and "3" give "Foo%20%233".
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
			case HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED: {
				// Builds the XML packet posted to the comment server, whose address comes from the
				// info loader.
				String postData = "<?xml version='1.0' encoding='UTF-8'?><packet>";
				// Without a movie length, two thread elements each ask for the last 1000 comments,
				// one with fork="1" and one without. The key attributes are added when the info
				// loader says a key is needed.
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
					// With a length, a thread_leaves element asks for the range
					// "0-<length>:100,1000", e.g. length 5 gives "0-5:100,1000".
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
				// The loader is finished before reconfiguration. The cache path under the cache
				// dir is what the save menu later copies and onDestroy deletes.
				mMessageLoader.finish();
				mMessageLoader.setUrl(mNicoInfoLoader.getMs());
				mMessageLoader.setMovieId(mNicoInfoLoader.getMovieId());
				mMessageLoader.setLastRes(0);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setPostaData(postData);
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + mNicoInfoLoader.getMovieId()
								+ ".xml");
				mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
				mMessageLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				mMessageLoader.startLoad();
				break;
			}
			case HandlerWrapper.MSG_ID_ACTION_PLAY_COMMENT_FILE:
				// Opens the picker on the default folder. A chosen file replaces the current
				// comments with a local load, and a null choice does nothing.
				FileListDialog fileListDlg = new FileListDialog(this);
				fileListDlg.show(mDefaultPath, mDefaultPath);
				fileListDlg.setOnFileListDialogListener(new FileListDialog.onFileListDialogListener() {
					@Override
					public void onClickFileList(File file) {
						if (file != null) {
							pauseVideo();
							mHandler.removeMessages(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
							mMessageChatController.allClearMessageData();
							mMessageView.invalidate();
							setWait(getString(R.string.message_preparing_comment));
							mMessageLoader.finish();
							mMessageLoader.setUrl(file.getAbsolutePath());
							mMessageLoader.setMovieId("");
							mMessageLoader.setLastRes(0);
							mMessageLoader.setGroupInfos(null);
							// COMMENT_GET_TO_LOCAL marks the comments as read from a local file, so
							// later posts stay local (message 12).
							mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
							mMessageLoader.startLoad();
						}
					}
				});
				break;
			case HandlerWrapper.MSG_ID_PLAY_INFO_HIDE:
				mTextPlayerInfo.setText("");
				break;
			case HandlerWrapper.MSG_ID_NEXT_PLAY_START:
				// Runs only while the countdown dialog shows, since cancelling removes pending
				// ticks. With 5 ticks the message counts 4, 3, 2, 1 seconds; the fifth closes the
				// dialog and, in continuous play, returns RESULT_OK and finishes.
				if ((mWaitDialog != null) && (mWaitDialog.isShowing())) {
					mIntervalNextPlay++;
					if (mIntervalNextPlay == INTERVAL_NEXT_PLAY) {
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
						String strMessage = (INTERVAL_NEXT_PLAY - mIntervalNextPlay)
							+ getString(R.string.after_seconds) + "：";
						if (mContinuousPlay) {
							strMessage += getString(R.string.message_confirm_continuous_play);
						}
						mWaitDialog.setMessage(strMessage);
						mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_NEXT_PLAY_START, 1000L);
					}
				}
				break;
			case HandlerWrapper.MSG_ID_ACTION_SET_COMMNET_LIST:
				setCommentList();
				break;
			case HandlerWrapper.MSG_ID_TIME_INFO_UPDATE:
				// Runs only while the info panel is visible and measured; otherwise it stops
				// rescheduling until the visibility listener posts it again.
				if ((mAddInfoControlsView.getHeight() > 0)
						&& (mAddInfoControlsView.getVisibility() == View.VISIBLE)) {
					Time time = new Time("Asia/Tokyo");
					time.setToNow();
					// Hours are unpadded and minutes and seconds padded to two digits, e.g.
					// 9:05:07.
					String strTime = time.hour + ":"
							+ String.format(Locale.getDefault(), "%1$02d", time.minute) + ":"
							+ String.format(Locale.getDefault(), "%1$02d", time.second);
					mTextTimeInfo.setText(strTime);
					// In portrait with comments on and controls visible, the side list is
					// refreshed every tick while playing or after completion.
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
					mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_TIME_INFO_UPDATE, 500L);
				}
				break;
			case HandlerWrapper.MSG_ID_LOGIN_FINISHED:
				// After a login, the movie-info request runs with the new cookie for the movie id
				// stored before the login. Its finish posts MSG_ID_MOVIE_INFO_FINISHED.
				mNicoInfoLoader.finish();
				mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/"
						+ mNicoInfoLoader.getMovieId());
				mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				mNicoInfoLoader.setCache(true);
				mNicoInfoLoader.startLoad();
				break;
			case HandlerWrapper.MSG_ID_PLAYER_STOP_TIMER:
				// Same countdown as next-play, but the last tick always finishes the activity.
				if ((mWaitDialog != null) && (mWaitDialog.isShowing())) {
					mIntervalNextPlay++;
					if (mIntervalNextPlay == INTERVAL_NEXT_PLAY) {
						try {
							mWaitDialog.dismiss();
						} catch (Exception e) {
						} finally {
							mWaitDialog = null;
						}
						finish();
					} else {
						String strMessage = getString(R.string.setting_player_stop_timer,
								(INTERVAL_NEXT_PLAY - mIntervalNextPlay) + getString(R.string.after_seconds));
						mWaitDialog.setMessage(strMessage);
						mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_PLAYER_STOP_TIMER, 1000L);
					}
				}
				break;
		}
		return true;
	}

	@SuppressLint({ "InlinedApi", "SdCardPath" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPath = intent.getDataString();
		// Without a data URI nothing is set up and the activity finishes; every other member stays
		// at its default.
		if(mPath == null){
			finish();
		}else{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			NgIdRegistry ngIdRegistry = NgIdRegistry.getInstance(this);
			NgWordRegistry ngWordRegistry = NgWordRegistry.getInstance(this);
			NgCommandRegistry ngCommandRegistry = NgCommandRegistry.getInstance(this);
			boolean disableCommand = pref.getBoolean("disable_command", false);
			mEnableHardwareAccelerated = pref.getBoolean("enable_hardware_accelerated", false);
			mMessageChatController.setAntiAlias(pref.getBoolean("message_antialias", false));
			// The string preferences are parsed with Integer.parseInt; comment_count is the
			// largest number of past comments to request.
			int maxLastRes = Integer.parseInt(pref.getString("comment_count", "50000"));
			mMessageChatController.setMaxDispCount(Integer.parseInt(pref.getString("comment_max_disp_count", "30")));
			mCommentAutoGet = pref.getBoolean("comment_auto_get", true);
			if(mCommentAutoGet){
				mErrMessageEnable = true;
			}
			// Font sizes and comment speed are stored in ComApplication statics. Speed is saved
			// with 100 added, e.g. 300 becomes 400.
			int fontSizeBig = Integer.parseInt(pref.getString("comment_font_size_big", "32"));
			int fontSizeMedium = Integer.parseInt(pref.getString("comment_font_size_medium", "24"));
			int fontSizeSmall = Integer.parseInt(pref.getString("comment_font_size_small", "16"));
			ComApplication.setFontSizeBig(fontSizeBig);
			ComApplication.setFontSizeMedium(fontSizeMedium);
			ComApplication.setFontSizeSmall(fontSizeSmall);
			int commentSpeed = pref.getInt("comment_speed", 300);
			ComApplication.setCommentSpeed(commentSpeed + 100);
			mDefaultPath = pref.getString("filer_default_path", FileUtil.getWorkDir(this));
			int commentShare = Integer.parseInt(pref.getString("comment_share", "2"));
			boolean shareNg = pref.getBoolean("share_ng", true);
			int shareNgIdThreshold = Integer.parseInt(pref.getString("share_ng_id", "5"));
			int shareNgWordThreshold = Integer.parseInt(pref.getString("share_ng_word", "5"));
			int shareNgLevel = Integer.parseInt(pref.getString("share_ng_level", "0"));
			boolean ngIdAutoAdd = pref.getBoolean("ng_id_auto_add", false);
			ngIdRegistry.setAutoAdd(ngIdAutoAdd);
			int ngWordLength = Integer.parseInt(pref.getString("ng_word_length", "30"));
			boolean aaOptimisation = pref.getBoolean("aa_optimisation", false);
			// The AA option uses a font file from the app files dir when it exists; any failure
			// keeps the default typeface.
			if(aaOptimisation){
				try{
					final String fontPath = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
					File fontFile = new File(fontPath);
					if(fontFile.exists()){
						Typeface tf = Typeface.createFromFile(fontPath);
						if(tf != null){
							mMessageChatController.setTypeface(tf);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			boolean ngWordLengthAA = pref.getBoolean("ng_word_length_aa", true);
			mPlayerResume = pref.getBoolean("player_resume", true);
			mPlayerTouchVolume = pref.getBoolean("player_touch_volume", true);
			mPlayerTouchBrightness = pref.getBoolean("player_touch_brightness", true);
			mPlayerTouchSeek = pref.getBoolean("player_touch_seek", true);
			mPlayerCompleteAction = Integer.parseInt(pref.getString("player_complete_acttion", "1"));
			mSeekInterval = Integer.parseInt(pref.getString("player_seek_interval", "10"));
			mScreenOrientation = Integer.parseInt(pref.getString("player_screen_orientation", "1"));
			final int brightness = Integer.parseInt(pref.getString("player_brightness", "0"));
			// Brightness is a percent, and 0 leaves the system value, e.g. 70 sets the window
			// brightness to 0.7.
			if(brightness > 0){
				try{
					WindowManager.LayoutParams attr = getWindow().getAttributes();
					attr.screenBrightness = brightness / 100.0f;
					getWindow().setAttributes(attr);
				}catch(Exception e){}
			}
			final boolean lawnMowersEnable = pref.getBoolean("enable_lawn_mowers", false);
			final String lawnMowersString = pref.getString("lawn_mowers_string", "w");
			mAutoLogin = pref.getBoolean("nico_auto_login", true);
			// Credentials are read only when auto login is on, so the login paths find empty
			// strings otherwise.
			if(mAutoLogin){
				mUserName = pref.getString("nico_login_username", "");
				String encodePassword = pref.getString("nico_login_password", "");
				mPassword = Util.decrypt(encodePassword, "ENCRYPTION_KEY_PLACEHOLDER");
			}
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The layout with a navigation bar is used on Ice Cream Sandwich or later without a
			// hardware menu key. On screens under 600 dp the control bar is set to 86 dp and the
			// more button and spacer are shown.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& !ViewConfiguration.get(this).hasPermanentMenuKey()){
				setContentView(R.layout.activity_player);
			    Configuration config = getResources().getConfiguration();
			    int shortSizeDp = config.smallestScreenWidthDp;
			    if(shortSizeDp < 600)
				{
			    	LinearLayout ln = (LinearLayout)findViewById(R.id.fullscreen_content_controls);
			    	ViewGroup.LayoutParams resize_param = ln.getLayoutParams();
			    	// dp to px, e.g. density 2.0 gives 172 px.
			    	resize_param.height = (int) (86 * getResources().getDisplayMetrics().density);
				    mButtonMore = (ImageButton)findViewById(R.id.button_more);
				    mButtonMore.setVisibility(View.VISIBLE);
				    mSpaceView = findViewById(R.id.space_view);
				    mSpaceView.setVisibility(View.VISIBLE);
				}
			    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			    	FrameLayout ln = (FrameLayout)findViewById(R.id.titlebar_framelayout);
			    	ln.setVisibility(View.INVISIBLE);
			    }
			}else{
				setContentView(R.layout.activity_player_no_navigation_bar);
				mNavigationBarEnable = false;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			    	FrameLayout ln = (FrameLayout)findViewById(R.id.titlebar_framelayout);
			    	ln.setVisibility(View.GONE);
			    }
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
				// Before Gingerbread no sensor orientations exist, so a fixed landscape is
				// requested here and switchScreenOrientation toggles between fixed values.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getSimpleName() + WAKELOCK_TAG_SUFFIX);
			mWakeLock.setReferenceCounted(false);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mEnableHardwareAccelerated){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			                              WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			
			// Defaults used when the extras are absent. commentType feeds getCommentByUrl when a
			// movie_id extra is given.
			int commentType = 1;
			String movieId = "";
			String movieName = "";
			String xmlPath = "";
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				if(extras.containsKey("movie_type")){
					commentType = extras.getInt("movie_type");
				}
				if(extras.containsKey("movie_id")){
					movieId = extras.getString("movie_id");
					mMessageSearchFileName = false;
					mMessageSearchMovieId = true;
				}
				if(extras.containsKey("movie_name")){
					movieName = extras.getString("movie_name");
				}
				if(extras.containsKey("movie_length")){
					mMovieLength = extras.getString("movie_length");
				}
				if(extras.containsKey("movie_list")){
					mMovieList = extras.getStringArrayList("movie_list");
				}
				if(extras.containsKey("comment_xml")){
					xmlPath = extras.getString("comment_xml");
				}
				if(extras.containsKey("cookie")){
					mCookieString = extras.getString("cookie");
				}
				if(extras.containsKey("user_agent")){
					mUserAgent = extras.getString("user_agent");
				}
				if(extras.containsKey("continuous_play")){
					mContinuousPlay = extras.getBoolean("continuous_play");
				}
				if(extras.containsKey("session_url") && extras.containsKey("session_data")){
					final String sessionUrl = extras.getString("session_url");
					final String sessionData = extras.getString("session_data");
					if(!TextUtils.isEmpty(sessionUrl) && !TextUtils.isEmpty(sessionData)){
						mKeepSessionThread = new KeepSessionThread();
						mKeepSessionThread.setSessionUrl(sessionUrl);
						mKeepSessionThread.setSessionData(sessionData);
						mKeepSessionThread.start();
					}
				}
			}
			mVideoView = (VideoView) findViewById(R.id.video_view);
			// The player may prepare before or after the comments. If comments are already done,
			// the matching message is resent so the start-up steps run now.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if(mHandler != null){
						mPlayPrepared = true;
						mPlayComplete = false;
						mDuration = mp.getDuration();
						TextView labelPlayTime = (TextView) findViewById(R.id.label_play_time);
						labelPlayTime.setText(getPlayTime(mDuration + mBaseVpos));
						mSeekBar.setMax(mDuration);
						mSeeking = false;
						if(mLocal){
							mSeekBar.setSecondaryProgress(mSeekBar.getMax());
						}
						if(mMessagePrepared){
							if(mMessageGet){
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
							}else{
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
							}
						}
						// Buffered position keeps a 5% margin behind the reported percent, e.g.
						// duration 100000 and 40% give 35000. Below 5% it is clamped to 0.
						mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
								if(mSeekBar != null && !mLocal){
									if(percent == 0){
										mCacheVpos = 0;
										mSeekBar.setSecondaryProgress(0);
									}else if(percent == 100){
										mCacheVpos = mDuration;
										mSeekBar.setSecondaryProgress(mCacheVpos);
									}else{
										mCacheVpos = (int) (mDuration * ((percent - 5) / 100.0f));
										if(mCacheVpos < 0){
											mCacheVpos = 0;
										}
										mSeekBar.setSecondaryProgress(mCacheVpos);
									}
								}
							}
						});
						// A finished seek clears the completion and seeking state and re-enables
						// the controls. When paused, the comments and list are redrawn once for
						// the new position.
						mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								mPlayComplete = false;
								mSeeking = false;
								setEnabledPlayerControler(true);
								if(!isPlaying()){
									mMessageView.invalidate();
									mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SET_COMMNET_LIST);
								}
							}
						});
						// The listener returns false so the platform still handles the info
						// itself.
						mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								switch(what){
								case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
									mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_BAD_INTERLEAVING);
									break;
								}
								return false;
							}
						});
					}
				}
			});
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				// Before prepare, an error switches the source to the ijk view, decoding local
				// paths. Afterwards it is reported only while the platform view is still the
				// active one.
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if(mHandler != null){
						if(!mPlayPrepared){
							// Fall back to the ijk player when the standard player cannot open the video
							if(mVideoView_ijk != null){
								mVideoView_ijk.setVisibility(View.VISIBLE);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
									mVideoView_ijk.setZOrderMediaOverlay(true);
								}
								if(mLocal){
									String path = mPath;
									try {
										path = URLDecoder.decode(path, "utf-8");
									} catch (UnsupportedEncodingException e) {
									}
									mVideoView_ijk.setVideoPath(path);
								}else{
									if(mMovieList != null){
										setVideoURI_ijk(mMovieList.get(mMovieListIndex));
									}else{
										setVideoURI_ijk(mPath);
									}
								}
								// Disabling the platform view is the switch: startVideo,
								// pauseVideo, seekToByVpos and the other helpers then use
								// mVideoView_ijk.
								mVideoView.setEnabled(false);
							}else{
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
							}
						}else if(mVideoView.isEnabled()){
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
						}
					}
					return true;
				}
			});
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Marks completion and shows the play icon. While playlist items remain, the
					// next item loads with mBaseVpos advanced by the finished duration and a wait
					// dialog until it prepares.
					mPlayCompleteTime = System.currentTimeMillis();
					mPlayComplete = true;
					mPlaying = false;
					mButtonPause.setImageResource(android.R.drawable.ic_media_play);
					if(mMovieList != null){
						mMovieListIndex++;
						if(mMovieList.size() > mMovieListIndex){
							mBaseVpos += mDuration;
							// The display is detached and reattached around reset so the same
							// surface shows the next item.
							mp.setDisplay(null);
							mp.reset();
							mp.setDisplay(mVideoView.getHolder());
							if(mLocal){
								mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
							}else{
								setVideoURI(mMovieList.get(mMovieListIndex));
							}
							// The next button is hidden once the new item is the last one.
							if(mMovieList.size() <= mMovieListIndex + 1){
								mButtonFromEnd.setVisibility(View.GONE);
							}
							setWait(getString(R.string.message_preparing_play));
							return;
						}
					}
					// Looping a playlist reloads the first item. A single video, or a list still
					// at index 0, seeks back to 0 with comments rebuilt and restarts.
					if(mLoop){
						if(mMovieListIndex > 0){
							mMovieListIndex = 0;
							mBaseVpos = 0;
							mp.setDisplay(null);
							mp.reset();
							mp.setDisplay(mVideoView.getHolder());
							if(mLocal){
								mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
							}else{
								setVideoURI(mMovieList.get(mMovieListIndex));
							}
							if(mMovieList.size() > 1){
								mButtonFromEnd.setVisibility(View.VISIBLE);
							}
							setWait(getString(R.string.message_preparing_play));
						}else{
							mPlayComplete = false;
							mSeekVpos = 0;
							mMessageChatController.allClearMessageData();
							mMessageChatController.setMessageDataChats(getChatsFromLoader());
							seekToByVpos(mSeekVpos);
							startVideo();
						}
					}else if(mContinuousPlay){
						setNextPlayWait();
					}else{
						// Without loop or continuous play, the completion-action preference
						// decides what happens.
						switch(mPlayerCompleteAction){
						case 1:
							stopWakeLock();
							break;
						case 2:
							finish();
							break;
						}
					}
				}
			});
			
			boolean libraryLoaded = true;
			// Tries an absolute path in the app's lib folder first, then the normal library
			// search. If both fail the ijk view is never set up.
			try {
				System.load("/data/data/" + getPackageName() + "/lib/libstlport_shared.so");	
			} catch (UnsatisfiedLinkError e) {
				try {
					System.loadLibrary("stlport_shared");
				} catch (UnsatisfiedLinkError e2) {
					e2.printStackTrace();
					libraryLoaded = false;
				}
			}
			if(libraryLoaded){
				try {
					mVideoView_ijk = (tv.danmaku.ijk.media.widget.VideoView) findViewById(R.id.video_view_ijk);
					// The ijk player may start on its own when prepared. It is paused here so
					// playback starts only through the shared start-up path.
					mVideoView_ijk.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(IMediaPlayer mp) {
							if(mHandler != null){
								if(mVideoView_ijk.isPlaying()){
									mVideoView_ijk.pause();
								}
								mPlayPrepared = true;
								mPlayComplete = false;
								mDuration = (int) mp.getDuration();
								TextView labelPlayTime = (TextView) findViewById(R.id.label_play_time);
								labelPlayTime.setText(getPlayTime(mDuration + mBaseVpos));
								mSeekBar.setMax(mDuration);
								mSeeking = false;
								if(mLocal){
									mSeekBar.setSecondaryProgress(mSeekBar.getMax());
								}
								if(mMessagePrepared){
									if(mMessageGet){
										mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
									}else{
										mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
									}
								}
								mp.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
									@Override
									public void onBufferingUpdate(IMediaPlayer mp, int percent) {
										if(mSeekBar != null && !mLocal){
											// The ijk callback stores the raw percent as the cache
											// value and secondary progress, without scaling it by
											// the duration.
											mCacheVpos = percent;
											mSeekBar.setSecondaryProgress(mCacheVpos);
										}
									}
								});
								mp.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
									@Override
									public void onSeekComplete(IMediaPlayer mp) {
										mPlayComplete = false;
										mSeeking = false;
										setEnabledPlayerControler(true);
										if(!isPlaying()){
											mMessageView.invalidate();
											mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SET_COMMNET_LIST);
										}
										// After an ijk seek the player resumes if playback was
										// requested before the seek.
										if(mPlaying && !isPlaying()){
											startVideo();
										}
									}
								});
								mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
									@Override
									public boolean onInfo(IMediaPlayer mp, int what, int extra) {
										switch(what){
										case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
											mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_BAD_INTERLEAVING);
											break;
										}
										return false;
									}
								});
								mp.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
									@Override
									public void onVideoSizeChanged(IMediaPlayer mp, int width,
											int height, int sar_num, int sar_den) {
										// Only the first size event is used. Heights scale by
										// aspect ratio, e.g. a 640x360 video with base 1080 gives
										// portrait height 607 and landscape width 1920.
										if(mPortraitHeight == -1 || mLandScapeWidth == -1){
											WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
								            Display disp = wm.getDefaultDisplay();
								            int baseHeight = 0;
								            if(mScreenOrientation == 1){
								            	baseHeight = disp.getHeight();
								            }else{
								            	baseHeight = disp.getWidth();
								            }
								            mPortraitHeight = (int) (baseHeight * ((float)height / width));
								            mLandScapeWidth = (int) (width * ((float)baseHeight / height));
								            ViewGroup.LayoutParams param = mVideoView_ijk.getLayoutParams();
								            // In landscape the ijk view gets the landscape width
								            // and full height; otherwise both views get the
								            // portrait height.
								            if(mScreenOrientation == 1){
												param.width = mLandScapeWidth;
												param.height = baseHeight;
											}else{
												param.height = mPortraitHeight;
												param = mVideoView.getLayoutParams();
												param.height = mPortraitHeight;
											}
										}
									}
								});
							}
						}
					});
					mVideoView_ijk.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(IMediaPlayer mp, int what, int extra) {
							if(mHandler != null){
								// An ijk error has no further fallback and always shows the
								// play-error dialog.
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
							}
							return true;
						}
					});
					mVideoView_ijk.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(IMediaPlayer mp) {
							// Same completion handling as the platform player, but local list
							// paths are URL-decoded before setVideoPath because the ijk player
							// receives plain paths.
							mPlayCompleteTime = System.currentTimeMillis();
							mPlayComplete = true;
							mPlaying = false;
							mButtonPause.setImageResource(android.R.drawable.ic_media_play);
							if(mMovieList != null){
								mMovieListIndex++;
								if(mMovieList.size() > mMovieListIndex){
									mBaseVpos += mDuration;
									if(mLocal){
										String path = mMovieList.get(mMovieListIndex);
										try {
											path = URLDecoder.decode(path, "utf-8");
										} catch (UnsupportedEncodingException e) {
										}
										mVideoView_ijk.setVideoPath(path);
									}else{
										setVideoURI_ijk(mMovieList.get(mMovieListIndex));
									}
									if(mMovieList.size() <= mMovieListIndex + 1){
										mButtonFromEnd.setVisibility(View.GONE);
									}
									setWait(getString(R.string.message_preparing_play));
									return;
								}
							}
							if(mLoop){
								if(mMovieListIndex > 0){
									mMovieListIndex = 0;
									mBaseVpos = 0;
									if(mLocal){
										String path = mMovieList.get(mMovieListIndex);
										try {
											path = URLDecoder.decode(path, "utf-8");
										} catch (UnsupportedEncodingException e) {
										}
										mVideoView_ijk.setVideoPath(path);
									}else{
										setVideoURI_ijk(mMovieList.get(mMovieListIndex));
									}
									if(mMovieList.size() > 1){
										mButtonFromEnd.setVisibility(View.VISIBLE);
									}
									setWait(getString(R.string.message_preparing_play));
								}else{
									mPlayComplete = false;
									mSeekVpos = 0;
									mMessageChatController.allClearMessageData();
									mMessageChatController.setMessageDataChats(getChatsFromLoader());
									seekToByVpos(mSeekVpos);
									startVideo();
								}
							}else if(mContinuousPlay){
								setNextPlayWait();
							}else{
								switch(mPlayerCompleteAction){
								case 1:
									stopWakeLock();
									break;
								case 2:
									finish();
									break;
								}
							}
						}
					});
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}
	
			mMessageView = (MessageView)findViewById(R.id.message_view);
			// With hardware acceleration on, MessageView is drawn on a software layer through
			// APILevelWrapper.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getEnableHardwareAccelerated()){
				APILevelWrapper api = APILevelWrapper.createInstance();
				api.setLayerType(mMessageView, View.LAYER_TYPE_SOFTWARE, null);
			}
			mMessageView.setCallback(this);
			mMessageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Until the system UI hider exists, touches are consumed and ignored.
					if (mSystemUiHider == null) {
						return true;
					}
					switch(motionEvent.getAction()){
					case MotionEvent.ACTION_DOWN:
						// A new touch cancels the pending auto-hide and records the start point.
						// Mode selection waits for movement.
						mHandler.removeMessages(HandlerWrapper.MSG_ID_CONTROL_HIDE);
						mStartTouchX = motionEvent.getX();
						mStartTouchY = motionEvent.getY();
						WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			            Display disp = wm.getDefaultDisplay();
			            int width = disp.getWidth();
			            // Touches near the left edge control brightness instead of volume
			            if(mPlayerTouchBrightness){
			            	// The left fifth of the display width, e.g. x <= 216 on a
			            	// 1080-pixel-wide display.
			            	if(mStartTouchX <= width / 5){
								mLeftEdge = true;
							}else{
								mLeftEdge = false;
							}
			            }else{
							mLeftEdge = false;
						}
						mTouchMode = MODE_IDLE;
						return true;
					// This default sits above ACTION_MOVE, but case order does not affect
					// matching. MOVE reaches its own case, and every other action, UP and CANCEL
					// included, ends the gesture here. A seek drag (MODE_RIGHT_LEFT) is committed on
					// release. A gesture that never chose a mode counts as a tap and toggles the
					// system UI.
					default:
						if(mTouchMode == MODE_RIGHT_LEFT){
							seekToByVpos(mSeekVpos);
							mMessageChatController.setMessageDataChats(getChatsFromLoader());
						}
						if(mTouchMode == MODE_IDLE){
							mSystemUiHider.toggle();
						}else{
							mHandler.removeMessages(HandlerWrapper.MSG_ID_PLAY_INFO_HIDE);
							mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_PLAY_INFO_HIDE, 1000);
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
							mTouchMode = MODE_IDLE;
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						// No gestures while locked or before the video is prepared; returning
						// false lets the event pass on.
						if(mSystemUiHider.isLock() || !mPlayPrepared){
							return false;
						}
						float nowTouchedX = motionEvent.getX();
						float nowTouchedY = motionEvent.getY();
						// MODE_UP_DOWN: vertical drag (volume / brightness), MODE_RIGHT_LEFT: horizontal drag (seek)
						if(mTouchMode == MODE_IDLE){
							// With both gesture kinds on, the axis with the larger travel wins,
							// and the mode is chosen only once that axis has moved more than
							// ADJUST_FIRST_SLIDE. Choosing seek also clears the comments on
							// screen.
							if((mPlayerTouchVolume || mPlayerTouchBrightness) && mPlayerTouchSeek){
								if(mStartTouchY > nowTouchedY){
									if(mStartTouchX > nowTouchedX){
										if(mStartTouchY - nowTouchedY > mStartTouchX - nowTouchedX){
											if(mStartTouchY > nowTouchedY + ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_UP_DOWN;
											}
										}else if(mStartTouchY - nowTouchedY < mStartTouchX - nowTouchedX){
											if(mStartTouchX > nowTouchedX + ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_RIGHT_LEFT;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}else if(mStartTouchX < nowTouchedX){
										if(mStartTouchY - nowTouchedY > nowTouchedX - mStartTouchX){
											if(mStartTouchY > nowTouchedY + ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_UP_DOWN;
											}
										}else if(mStartTouchY - nowTouchedY < nowTouchedX - mStartTouchX){
											if(mStartTouchX < nowTouchedX - ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_RIGHT_LEFT;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}
								}else if(mStartTouchY < nowTouchedY){
									if(mStartTouchX > nowTouchedX){
										if(nowTouchedY - mStartTouchY > mStartTouchX - nowTouchedX){
											if(mStartTouchY < nowTouchedY - ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_UP_DOWN;
											}
										}else if(nowTouchedY - mStartTouchY < mStartTouchX - nowTouchedX){
											if(mStartTouchX > nowTouchedX + ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_RIGHT_LEFT;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}else if(mStartTouchX < nowTouchedX){
										if(nowTouchedY - mStartTouchY > nowTouchedX - mStartTouchX){
											if(mStartTouchY < nowTouchedY - ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_UP_DOWN;
											}
										}else if(nowTouchedY - mStartTouchY < nowTouchedX - mStartTouchX){
											if(mStartTouchX < nowTouchedX - ADJUST_FIRST_SLIDE){
												mTouchMode = MODE_RIGHT_LEFT;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}
								}
							}else if(mPlayerTouchVolume || mPlayerTouchBrightness){
								if(mStartTouchY > nowTouchedY){
									if(mStartTouchY > nowTouchedY + ADJUST_FIRST_SLIDE){
										mTouchMode = MODE_UP_DOWN;
									}
								}else if(mStartTouchY < nowTouchedY){
									if(mStartTouchY < nowTouchedY - ADJUST_FIRST_SLIDE){
										mTouchMode = MODE_UP_DOWN;
									}
								}
							}else if(mPlayerTouchSeek){
								if(mStartTouchX > nowTouchedX){
									if(mStartTouchX > nowTouchedX + ADJUST_FIRST_SLIDE){
										mTouchMode = MODE_RIGHT_LEFT;
										mMessageChatController.allClearMessageData();
										mMessageView.invalidate();
									}
								}else if(mStartTouchX < nowTouchedX){
									if(mStartTouchX < nowTouchedX - ADJUST_FIRST_SLIDE){
										mTouchMode = MODE_RIGHT_LEFT;
										mMessageChatController.allClearMessageData();
										mMessageView.invalidate();
									}
								}
							}
						}
						// In MODE_UP_DOWN, each 20 px of vertical travel is one step: 0.02 of window
						// brightness or one volume unit. The start point is reset after every
						// step.
						if(mTouchMode == MODE_UP_DOWN){
							if(mStartTouchY > nowTouchedY){
								if(mStartTouchY > nowTouchedY + ADJUST_SLIDE){
									if(mLeftEdge){
										WindowManager.LayoutParams lp = getWindow().getAttributes();
										// A window brightness below 0.01 means no override is set.
										// The system value on a 0-255 scale is used as the start,
										// e.g. 128 gives about 0.50 before the step.
										if(lp.screenBrightness < 0.01f){
											try {
												int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
												lp.screenBrightness = (brightness / 255.0f) + 0.02f;
											}catch(Settings.SettingNotFoundException e){
											}
										}

										// Brightness rises in steps of 0.02 up to 1.0, and volume
										// by one unit up to the stream maximum with the system
										// volume UI shown.
										if(lp.screenBrightness + 0.02f >= 1.0f){
											lp.screenBrightness = 1.0f;
										}else{
											lp.screenBrightness += 0.02f;
										}
										
										getWindow().setAttributes(lp);
										mTextPlayerInfo.setText(getString(R.string.brightness) + ":" + ((int)(lp.screenBrightness * 100)) + "%");
									}else{
										AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
										int nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
										if(nowVolume < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
											nowVolume++;
										}
										audio.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolume, AudioManager.FLAG_SHOW_UI);
									}
									mStartTouchY = nowTouchedY;
								}
							}else if(mStartTouchY < nowTouchedY){
								if(mStartTouchY < nowTouchedY - ADJUST_SLIDE){
									if(mLeftEdge){
										WindowManager.LayoutParams lp = getWindow().getAttributes();
										if(lp.screenBrightness < 0.01f){
											try {
												int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
												lp.screenBrightness = (brightness / 255.0f);
											}catch(Settings.SettingNotFoundException e){
											}
										}
										// Brightness falls in steps of 0.02 down to 0.01, and
										// volume down to 0.
										if(lp.screenBrightness - 0.02f <= 0.01f){
											lp.screenBrightness = 0.01f;
										}else{
											lp.screenBrightness -= 0.02f;
										}
										getWindow().setAttributes(lp);
										mTextPlayerInfo.setText(getString(R.string.brightness) + ":" + ((int)(lp.screenBrightness * 100)) + "%");
									}else{
										AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
										int nowVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
										if(nowVolume > 0){
											nowVolume--;
										}
										audio.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolume, AudioManager.FLAG_SHOW_UI);
									}
									mStartTouchY = nowTouchedY;
								}
							}
						}else if(mTouchMode == MODE_RIGHT_LEFT){
							// Each pixel of horizontal travel moves the target 100 ms from the
							// seek-bar position, e.g. 30 px left is 3000 ms back. Only the preview
							// changes here; the seek happens when the finger lifts.
							mSeeking = true;
							if(mStartTouchX > nowTouchedX){
								if(mStartTouchX > nowTouchedX + ADJUST_SLIDE){
									// At position 0 a backward drag only resets the start point.
									if(getCurrentPosition() > 0){
										if(canSeekBackward()){
											mSeekVpos = mSeekBar.getProgress() - 100 * (int)(mStartTouchX - nowTouchedX);
											if(mSeekVpos < 0){
												mSeekVpos = 0;
											}
											mSeekBar.setProgress(mSeekVpos);
											mTextPlayerInfo.setText(getPlayTime(mSeekVpos + mBaseVpos));
											mStartTouchX = nowTouchedX;
										}
									}else{
										mStartTouchX = nowTouchedX;
									}
								}
							}else if(mStartTouchX < nowTouchedX){
								if(mStartTouchX < nowTouchedX - ADJUST_SLIDE){
									if(canSeekForward()){
										mSeekVpos = mSeekBar.getProgress() + 100 * (int)(nowTouchedX - mStartTouchX);
										// A target beyond the duration is dropped but the start
										// point still moves. Stream targets past the buffered
										// position are ignored when the cache limit is on.
										if(mDuration < mSeekVpos){
											mStartTouchX = nowTouchedX;
										}else{
											if(mLocal || !mCacheLimit || mSeekVpos <= mCacheVpos){
												mSeekBar.setProgress(mSeekVpos);
												mTextPlayerInfo.setText(getPlayTime(mSeekVpos + mBaseVpos));
												mStartTouchX = nowTouchedX;
											}
										}
									}
								}
							}
						}
					}
					return false;
				}
				
			});
			mCommentListView = (ListView) findViewById(R.id.comment_list_view);
			mItems = new ArrayList<CommentViewArrayItem>();
			mAdapter = new CommentViewArrayAdapter(this, R.layout.comment_view, mItems);
			mCommentListView.setAdapter(mAdapter);
			// Tapping a comment opens the same context menu as a long press, offering NG word or
			// NG id entries.
			mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try{
						view.showContextMenu();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			registerForContextMenu(mCommentListView);
			
			mTextPlayingTime = (TextView) findViewById(R.id.label_playing_time);

			mButtonFromBegin = (ImageButton) findViewById(R.id.button_from_begin);
			mButtonFromBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Restarts at 0 with comments rebuilt. In a later playlist item the first item
					// is reloaded on whichever view is active, with a wait dialog.
					mPlayComplete = false;
					mSeekVpos = 0;
					mMessageChatController.allClearMessageData();
					mMessageChatController.setMessageDataChats(getChatsFromLoader());
					if(mMovieListIndex > 0){
						mBaseVpos = 0;
						mMovieListIndex = 0;
						if(mLocal){
							if(mVideoView.isEnabled()){
								mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
							}else{
								String path = mMovieList.get(mMovieListIndex);
								try {
									path = URLDecoder.decode(path, "utf-8");
								} catch (UnsupportedEncodingException e) {
								}
								mVideoView_ijk.setVideoPath(path);
							}
						}else{
							if(mVideoView.isEnabled()){
								setVideoURI(mMovieList.get(mMovieListIndex));
							}else{
								setVideoURI_ijk(mMovieList.get(mMovieListIndex));
							}
						}
						if(mMovieList.size() > 1){
							mButtonFromEnd.setVisibility(View.VISIBLE);
						}
						setWait(getString(R.string.message_preparing_play));
					}else{
						seekToByVpos(mSeekVpos);
					}
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
			mButtonRew = (ImageButton) findViewById(R.id.button_rew);
			mButtonRew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Rewind is ignored during a seek or when the player cannot seek back.
					// Otherwise it jumps one second more than the interval, e.g. interval 10 from
					// 30000 ms lands at 19000 ms, clamped to 0.
					if(mSeeking){
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}else if(!canSeekBackward()){
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}else{
						mSeekVpos = getCurrentPosition();
						mSeekVpos -= (mSeekInterval + 1) * 1000;
						if(mSeekVpos < 0){
							mSeekVpos = 0;
						}
						if(mDuration < mSeekVpos){
							mSeekVpos = mDuration;
						}
						mMessageChatController.allClearMessageData();
						mMessageChatController.setMessageDataChats(getChatsFromLoader());
						seekToByVpos(mSeekVpos);
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				}
			});
			mButtonPause = (ImageButton) findViewById(R.id.button_pause);
			mButtonPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Toggles play and pause with the wake lock. After completion, mSeekVpos is
					// reset and the comments rebuilt before starting again.
					if(isPlaying()){
						pauseVideo();
						mButtonPause.setImageResource(android.R.drawable.ic_media_play);
						stopWakeLock();
					}else{
						if(mPlayComplete){
							mPlayComplete = false;
							mSeekVpos = 0;
							mMessageChatController.allClearMessageData();
							mMessageChatController.setMessageDataChats(getChatsFromLoader());
						}
						startVideo();
						startWakeLock();
					}
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
			mButtonFf = (ImageButton) findViewById(R.id.button_ff);
			mButtonFf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if(mSeeking){
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}else if(!canSeekForward()){
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}else{
						// Fast-forward does nothing after completion or when the target reaches
						// the duration. Stream targets past the buffer are skipped when the cache
						// limit is on.
						if(!mPlayComplete){
							mSeekVpos = getCurrentPosition();
							mSeekVpos += mSeekInterval * 1000;
							if(mDuration <= mSeekVpos){
								delayedHide(AUTO_HIDE_DELAY_MILLIS);
								return;
							}
							if(mLocal || !mCacheLimit || mSeekVpos <= mCacheVpos){
								seekToByVpos(mSeekVpos);
							}
						}
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				}
			});
			mButtonFromEnd = (ImageButton) findViewById(R.id.button_from_end);
			// The next-item button is wired only for lists of two or more; it advances like
			// completion does without resetting the player first.
			if(mMovieList != null && mMovieList.size() > 1){
				mButtonFromEnd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						if(mMovieList != null){
							mMovieListIndex++;
							if(mMovieList.size() > mMovieListIndex){
								mBaseVpos += mDuration;
								if(mLocal){
									if(mVideoView.isEnabled()){
										mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
									}else{
										mVideoView_ijk.setVisibility(View.VISIBLE);
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
											mVideoView_ijk.setZOrderMediaOverlay(true);
										}
										String path = mMovieList.get(mMovieListIndex);
										try {
											path = URLDecoder.decode(path, "utf-8");
										} catch (UnsupportedEncodingException e) {
										}
										mVideoView_ijk.setVideoPath(path);
									}
								}else{
									if(mVideoView.isEnabled()){
										mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
									}else{
										setVideoURI_ijk(mMovieList.get(mMovieListIndex));
									}
								}
								if(mMovieList.size() <= mMovieListIndex + 1){
									mButtonFromEnd.setVisibility(View.GONE);
								}
								setWait(getString(R.string.message_preparing_play));
							}
						}
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				});
			}else{
				mButtonFromEnd.setVisibility(View.GONE);
			}
			ToggleButton buttonCommentOnOff = (ToggleButton) findViewById(R.id.button_comment_onoff);
			buttonCommentOnOff.setChecked(true);
			buttonCommentOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The toggle state is inverted into mMessageDisable; the side list is shown or
					// hidden only while in portrait.
					mMessageDisable = !isChecked;
					if(mMessageDisable){
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}
					}else{
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}
					}
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
			mButtonMore = (ImageButton) findViewById(R.id.button_more);
			if(mButtonMore != null){
				mButtonMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						openOptionsMenu();
					}
				});
			}
			mButtonLockOn = (ImageButton) findViewById(R.id.button_screen_lock_on);
			if(mButtonLockOn != null){
				mButtonLockOn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						// Lock changes only the hider state and re-shows it; the visibility
						// listener then shows just the unlock button.
						mSystemUiHider.setLock(true);
						mSystemUiHider.show();
					}
				});
			}
			mButtonLockOff = (ImageButton) findViewById(R.id.button_screen_lock_off);
			if(mButtonLockOff != null){
				mButtonLockOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						mSystemUiHider.setLock(false);
						mSystemUiHider.show();
					}
					
				});
			}
			mButtonScreenOrientation = (ImageButton) findViewById(R.id.button_screen_orientation);
			if(mButtonScreenOrientation != null){
				mButtonScreenOrientation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						switchScreenOrientation();
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				});
			}
			ToggleButton buttonLoop = (ToggleButton) findViewById(R.id.button_loop);
			buttonLoop.setChecked(false);
			buttonLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mLoop = isChecked;
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});
			mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Starting a drag clears drawn comments and stops auto-hide until the drag
					// ends.
					if(mMessageChatController != null){
						mSeeking = true;
						mMessageChatController.allClearMessageData();
						mMessageView.invalidate();
						mHandler.removeMessages(HandlerWrapper.MSG_ID_CONTROL_HIDE);
					}
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(mTextPlayerInfo != null && mSeeking){
						// While dragging, the info text previews the time, capped at the buffered
						// position for streams with the cache limit.
						mSeekVpos = seekBar.getProgress();
						if(!mLocal && mCacheLimit && mSeekVpos > mCacheVpos){
							mSeekVpos = mCacheVpos;
						}
						mTextPlayerInfo.setText(getPlayTime(mSeekVpos + mBaseVpos));
					}
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(mMessageChatController != null){
						mSeekVpos = seekBar.getProgress();
						// For streams the drop is applied only when the direction is allowed. A
						// forward target is capped at the buffer with the cache limit, and
						// dropping at the current position does nothing.
						if(!mLocal){
							if(mSeekVpos < getCurrentPosition()){
								if(!canSeekBackward()){
									mSeeking = false;
									delayedHide(AUTO_HIDE_DELAY_MILLIS);
									return;
								}
							}else if(mSeekVpos > getCurrentPosition()){
								if(canSeekForward()){
									if(mSeekVpos > mCacheVpos && mCacheLimit){
										mSeekVpos = mCacheVpos;
									}
								}else{
									mSeeking = false;
									delayedHide(AUTO_HIDE_DELAY_MILLIS);
									return;
								}
							}else{
								mSeeking = false;
								delayedHide(AUTO_HIDE_DELAY_MILLIS);
								return;
							}
						}
						mPlayComplete = false;
						mMessageChatController.setMessageDataChats(getChatsFromLoader());
						seekToByVpos(mSeekVpos);
						mHandler.removeMessages(HandlerWrapper.MSG_ID_PLAY_INFO_HIDE);
						mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_PLAY_INFO_HIDE, 1000);
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				}
			});
			// Controls stay disabled until the first comment finish or error handling enables
			// them.
			setEnabledPlayerControler(false);
			
			mTitleView = findViewById(R.id.fullscreen_content_titlebar);
			if(mTitleView != null){
				// From Honeycomb on the action bar shows the title, so the in-layout title bar is
				// hidden and dropped; below that it stays and delays auto-hide on tap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					mTitleView.setVisibility(View.INVISIBLE);
					mTitleView = null;
				}else{
					mTitleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
						}
					});
				}
			}
			mTextPlayerInfo = (TextView) findViewById(R.id.player_textview);
			mControlsView = findViewById(R.id.fullscreen_content_controls);
			mControlsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			});

			mAddInfoControlsView = findViewById(R.id.additional_info_controls);
			mTextTimeInfo = (TextView) findViewById(R.id.text_time_info);
			// Starts the clock/battery panel loop, which stops itself while the panel is hidden.
			mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_TIME_INFO_UPDATE, 1000);
			mTextBatteryInfo = (TextView) findViewById(R.id.text_battery_info);
			// Set up an instance of SystemUiHider to control the system UI for
			// this activity.
			mSystemUiHider = SystemUiHider.getInstance(this, mMessageView, 2);
			mSystemUiHider.setup();
			mSystemUiHider
			.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
				// Cached values.
				int mShortAnimTime;
				int mAddInfoControlsHeight;
				int mTitleHeight;
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
				public void onVisibilityChange(boolean visible) {
					// While locked, showing the UI reveals only the unlock button and keeps the
					// panels slid away or gone. Hiding hides the unlock button.
					if(mSystemUiHider.isLock()){
						if(visible){
							mButtonLockOff.setVisibility(View.VISIBLE);
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
								if(mTitleView != null){
									mTitleView.animate().translationY(mTitleHeight).setDuration(mShortAnimTime);
								}
								mControlsView.animate().translationY(mControlsHeight).setDuration(mShortAnimTime);
								mAddInfoControlsView.animate().translationY(mAddInfoControlsHeight).setDuration(mShortAnimTime);
							}else{
								if(mTitleView != null){
									mTitleView.setVisibility(View.GONE);
								}
								mControlsView.setVisibility(View.GONE);
								mAddInfoControlsView.setVisibility(View.GONE);
							}
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
								if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
									mCommentListView.setVisibility(View.INVISIBLE);
								}
							}else{
								if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
									mCommentListView.setVisibility(View.INVISIBLE);
								}
							}
							mTextPlayerInfo.setText("");
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
							return;
						}else{
							mButtonLockOff.setVisibility(View.GONE);
						}
					}else{
						if(mButtonLockOff.getVisibility() == View.VISIBLE){
							mButtonLockOff.setVisibility(View.GONE);
						}
					}
					// From API 13 up the panels slide by their own heights; earlier versions
					// switch visibility instead.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
						if (mShortAnimTime == 0) {
							mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						}
						if(mTitleView != null){
							if(mTitleHeight == 0){
								mTitleHeight = mTitleView.getHeight();
							}
							mTitleView.animate().translationY(visible ? 0 : mTitleHeight).setDuration(mShortAnimTime);
						}
						// Heights are read the first time the listener runs with them at 0 and
						// reused for later animations.
						if (mControlsHeight == 0) {
							mControlsHeight = mControlsView.getHeight();
						}
						if (mAddInfoControlsHeight == 0) {
							mAddInfoControlsHeight = mAddInfoControlsView.getHeight();
						}
						mControlsView.animate().translationY(visible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
						mAddInfoControlsView.animate().translationY(visible ? 0 : mAddInfoControlsHeight).setDuration(mShortAnimTime);
					}else{
						// Without the ViewPropertyAnimator APIs, simply show or hide
						// the in-layout UI controls.
						if(mTitleView != null){
							mTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
						}
						mControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
						mAddInfoControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					// The side comment list is visible only in portrait with the UI shown and
					// comments enabled.
					if(mMessageDisable || !visible){
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}
					}else{
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}
					}
					if(!visible){
						mTextPlayerInfo.setText("");
					}else{
						// Showing the UI restarts the clock loop.
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_TIME_INFO_UPDATE);
					}
					if(visible){
						delayedHide(AUTO_HIDE_DELAY_MILLIS);
					}
				}
			});
			// Orientation preference 2 applies one switch at start.
			if(mScreenOrientation == 2){
				switchScreenOrientation();
			}

			setWait(getString(R.string.message_preparing_play));
			// Only http and rtmp addresses count as streams; anything else is treated as a local
			// path.
			if(mPath.startsWith("http") || mPath.startsWith("rtmp")){
				mLocal = false;
				// These hosts are played with the ijk player
				if(mPath.contains("p.you.video.sina.com.cn")){
					mStanderdPlayer = false;
				}else if(mPath.contains("video.tt")){
					mStanderdPlayer = false;
				}else if(mPath.contains("mais.uol.com.br")){
					mStanderdPlayer = false;
				}else if(mPath.contains(".56.com")){
					mStanderdPlayer = false;
				}else if(mPath.contains("fc2.com/videocache")){
					mStanderdPlayer = false;
				}
				if(TextUtils.isEmpty(movieName)){
					// The name is the part after the last encoded slash, e.g. ".../a%2Fb.mp4"
					// gives "b.mp4", unless a movie_name extra supplies it.
					mFileName = mPath.substring(mPath.lastIndexOf("%2F") + 3);
				}else{
					mFileName = movieName;
				}
				if(mMovieList != null){
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
							mVideoView_ijk.setZOrderMediaOverlay(true);
						}
						setVideoURI_ijk(mMovieList.get(mMovieListIndex));
						mVideoView.setEnabled(false);
					}else{
						setVideoURI(mMovieList.get(mMovieListIndex));
					}
				}else{
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
							mVideoView_ijk.setZOrderMediaOverlay(true);
						}
						setVideoURI_ijk(mPath);
						mVideoView.setEnabled(false);
					}else{
						setVideoURI(mPath);
					}
				}
			}else{
				mLocal = true;
				if(TextUtils.isEmpty(movieName)){
					mFile = new File(mPath);
					mFileName = mFile.getName();
				}else{
					mFileName = movieName;
				}
				try {
					// Encode the file name unless it already looks URL-encoded
					Pattern p = Pattern.compile("%[0-9A-Z][0-9A-Z]%[0-9A-Z][0-9A-Z]");
					if(!p.matcher(mFileName).find()){
						// Spaces are encoded as %20 rather than +, e.g. "my movie.mp4" becomes
						// "my%20movie.mp4". The same text is replaced inside mPath.
						mPath = mPath.replace(mFileName, URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20"));
						mFileName = URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20");
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Playlist or single local file: the platform view takes the path as is, while the
				// ijk view gets it URL-decoded.
				if(mMovieList != null){
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
							mVideoView_ijk.setZOrderMediaOverlay(true);
						}
						String path = mMovieList.get(mMovieListIndex);
						try {
							path = URLDecoder.decode(path, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
						mVideoView_ijk.setVideoPath(path);
						mVideoView.setEnabled(false);
					}else{
						mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
					}
				}else{
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
							mVideoView_ijk.setZOrderMediaOverlay(true);
						}
						String path = mPath;
						try {
							path = URLDecoder.decode(path, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
						mVideoView_ijk.setVideoPath(path);
						mVideoView.setEnabled(false);
					}else{
						mVideoView.setVideoPath(mPath);
					}
				}
			}
			mVideoView.requestFocus();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					setTitle(URLDecoder.decode(mFileName, "UTF-8"));
				}else{
					TextView titleTextView = (TextView) findViewById(R.id.label_title);
					titleTextView.setText(URLDecoder.decode(mFileName, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The info loader searches by file name or movie id. Its finish configures
			// mMessageLoader and starts the actual comment load.
			mMessageInfoLoader = new MessageInfoLoader(maxLastRes, commentShare);
			mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
			mMessageInfoLoader.setFileName(mFileName);
			mMessageInfoLoader.setMovieId(movieId);
			mMessageInfoLoader.setEventListener(new MessageInfoLoaderInterface.EventListener() {
				@Override
				public void onFinished(MessageInfoLoaderInterface messageInfoLoader) {
					// Nothing runs after teardown, because mHandler is null by then.
					if(mHandler != null){
						mMessageLoader.finish();
						// Comment types 0 and 1 load from the dalnonix URL with group info. Other
						// types use the alternative endpoint with POST data built from the source
						// id and no group info.
						if(mMessageInfoLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_UNKNOWN
								|| mMessageInfoLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_DALNONIX){
							mMessageLoader.setUrl(getString(R.string.dalnonix_url));
							mMessageLoader.setMovieId(mMessageInfoLoader.getMovieId());
							mMessageLoader.setLastRes(mMessageInfoLoader.getLastRes());
							mMessageLoader.setGroupInfos(mMessageInfoLoader.getGroupInfos());
						}else{
							mMessageLoader.setUrl("https://www.nosub.tv/wp-admin/admin-ajax.php");
							mMessageLoader.setMovieId(mMessageInfoLoader.getMovieId());
							mMessageLoader.setLastRes(mMessageInfoLoader.getLastRes());
							mMessageLoader.setPostaData("playerID=" + mMessageInfoLoader.getSourceId() + "&action=mukio%5Fload");
							mMessageLoader.setGroupInfos(null);
						}
						// Server loads always cache to <cache dir>/<movie id>.xml, the file the
						// save menu copies and onDestroy deletes.
						mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
						mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + mMessageInfoLoader.getMovieId() + ".xml");
						mMessageLoader.startLoad();
					}
				}
				@Override
				public void onOccurredError(MessageInfoLoaderInterface messageInfoLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
					}
				}
			});
			// The loader applies the NG registries and filter preferences to every chat it loads.
			mMessageLoader = new MessageLoader();
			mMessageLoader.setMaxLastRes(maxLastRes);
			mMessageLoader.setNgIdRegistry(ngIdRegistry);
			mMessageLoader.setNgWordRegistry(ngWordRegistry);
			mMessageLoader.setNgCommandRegistry(ngCommandRegistry);
			mMessageLoader.setDisableCommand(disableCommand);
			mMessageLoader.setShareNg(shareNg);
			mMessageLoader.setShareNgIdThreshold(shareNgIdThreshold);
			mMessageLoader.setShareNgWordThreshold(shareNgWordThreshold);
			mMessageLoader.setShareNgLevel(shareNgLevel);
			mMessageLoader.setNgWordLength(ngWordLength);
			mMessageLoader.setNgWordLengthAA(ngWordLengthAA);
			mMessageLoader.setLawnMowersEnable(lawnMowersEnable);
			mMessageLoader.setLawnMowersString(lawnMowersString);
			mMessageLoader.setEventListener(new MessageLoaderInterface.EventListener() {
				@Override
				public void onFinished(MessageLoaderInterface messageLoader) {
					try{
						// Chats go to the controller first. The loader's movie id is copied back
						// into the info loader so later menus and the subtitle use it.
						mMessageChatController.setMessageDataChats(getChatsFromLoader());
						mMessageInfoLoader.setMovieId(mMessageLoader.getMovieId());
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
					}catch(Exception e){
					}
				}
				@Override
				public void onOccurredError(MessageLoaderInterface messageLoader, String errorMessage) {
					try{
						// On failure, with auto fetch on and comments not yet prepared, the info
						// lookup is retried against the dalnonix URL. Otherwise the handler gets 1.
						if(mCommentAutoGet && !mMessagePrepared){
							mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
							mMessageInfoLoader.startLoad();
						}else{
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
						}
					}catch(Exception e){
					}
				}
			});
			mNicoLoginLoader = new NicoLoginLoader();
			mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener() {
				@Override
				public void onFinished(NicoLoginLoader nicoLoginLoader) {
					if(mHandler != null){
						// A completed request that did not log in is treated as a comment failure.
						// On success the cookie and premium flag are stored in the shared login
						// context before the info request.
						if(!mNicoLoginLoader.isLogin()){
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
						}else{
							ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
							ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
							mNicoInfoLoader.setCookie(mNicoLoginLoader.getCookie());
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
						}
					}
				}
				@Override
				public void onOccurredError(NicoLoginLoader nicoLoginLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
					}
				}
			});
			mNicoInfoLoader = new NicoInfoLoader();
			mNicoInfoLoader.setEventListener(new NicoInfoLoader.EventListener() {
				@Override
				public void onFinished(NicoInfoLoader nicoInfoLoader) {
					if(mHandler != null){
						// An empty message-server address counts as failure, since the comment
						// request needs it.
						if(TextUtils.isEmpty(mNicoInfoLoader.getMs())){
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
						}else{
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED);
						}
					}
				}
				@Override
				public void onOccurredError(NicoInfoLoader nicoInfoLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
					}
				}
			});
			// Without a movie id, comments come from an XML file: next to a local or loopback
			// video, or in the default folder for other streams. A comment_xml extra overrides the
			// load path but not mXmlPath.
			if(TextUtils.isEmpty(movieId)){
				if(mLocal || mPath.startsWith("http://127.0.0.1")){
					if(mPath.lastIndexOf(".") > 0){
						// Extension swap, e.g. "/sdcard/v/a.mp4" becomes "/sdcard/v/a.xml".
						mXmlPath = mPath.substring(0, mPath.lastIndexOf(".")) + ".xml";
					}else{
						mXmlPath = mPath + ".xml";
					}
				}else{
					mXmlPath = mDefaultPath + "/" + mFileName + ".xml";
				}
				if(TextUtils.isEmpty(xmlPath)){
					xmlPath = mXmlPath;
				}
				mMessageLoader.setUrl(xmlPath);
				mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
				mMessageLoader.startLoad();
			}else{
				mXmlPath = mDefaultPath + "/" + mFileName + ".xml";
				// With a movie id the server load is tried first, and a false result falls back to
				// the local XML.
				if(!getCommentByUrl(commentType, movieId)){
					mMessageLoader.setUrl(xmlPath);
					mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
					mMessageLoader.startLoad();
				}
			}
			if(mXmlPath.startsWith("file://")){
				mXmlPath = mXmlPath.replace("file://", "");
				try {
					mXmlPath = URLDecoder.decode(mXmlPath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if(mXmlPath.startsWith("http://")){
				mXmlPath = mDefaultPath + "/" + mFileName;
				if(mXmlPath.lastIndexOf(".") > 0){
					mXmlPath = mXmlPath.substring(0, mXmlPath.lastIndexOf(".")) + ".xml";
				}else{
					mXmlPath = mXmlPath + ".xml";
				}
				try {
					mXmlPath = URLDecoder.decode(mXmlPath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// The sender starts with the loader's cookie; the site type sets its own cookie before
			// each send.
			mMessageSender = new MessageSender();
			mMessageSender.setCookie(mMessageLoader.getCookie());
			mMessageSender.setEventListener(new MessageSenderInterface.EventListener() {
				@Override
				public void onOccurredError(String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_SEND_OCCURRED_ERROR);
					}
				}
				@Override
				public void onFinished(String mail, String body, int vpos) {
					if(mHandler != null){
						Message msg = mHandler.obtainMessage(HandlerWrapper.MSG_ID_MESSAGE_SEND_FINISHED);
						Bundle data = new Bundle(3);
						data.putString(SettingDialogFragment.KEY_CHAT_MAIL, mail);
						data.putString(SettingDialogFragment.KEY_CHAT_BODY, body);
						data.putInt(SettingDialogFragment.KEY_CHAT_VPOS, vpos);
						msg.setData(data);
						msg.sendToTarget();
					}
				}
			});
			mSystemUiHider.hide();
		}
	}

	private void delayedHide(int delayMillis) {
		// Replaces any pending hide so only the most recent request counts.
		mHandler.removeMessages(HandlerWrapper.MSG_ID_CONTROL_HIDE);
		mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_CONTROL_HIDE, delayMillis);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mMessageInfoLoader != null) {
				File f = new File(getCacheDir() + "/" + mMessageInfoLoader.getMovieId() + ".xml");
				if(f.exists()){
					f.delete();
				}
			}
			if (mLocal) {
				try {
					String path = mXmlPath.substring(0, mXmlPath.lastIndexOf("."))
							+ ".dat";
					// The position saved by onPause is kept only for a prepared local video that
					// has not ended; otherwise any stale resume file is removed.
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
			// Pending messages are released before mHandler is nulled, and callbacks that still
			// fire then see null.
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
		unregisterReceiver(mBroadcastReceiver);
		// A finished video closes the activity on pause.
		if (mPlayComplete) {
			finish();
		} else {
			// 現在位置の取得
			if (mPlayPrepared && mMessagePrepared
					&& (mResumeDialog == null || !mResumeDialog.isShowing())) {
				// Saves a resume point 5 s back, e.g. 65000 ms becomes 60000 ms, clamped at 0.
				// Drawn comments are cleared when comments exist and no wait dialog shows.
				mSeekVpos = getCurrentPosition() - 5000;
				if (mSeekVpos < 0) {
					mSeekVpos = 0;
				}
				if (mWaitDialog == null && getChatsCountFromLoader() > 0) {
					// コメント描画メッセージのキャンセル
					mHandler.removeMessages(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
					// 今までのコメントを消す
					mMessageChatController.allClearMessageData();
				}
			}
			// メッセージハンドラ殺す
			mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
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
			// A timer more than 65 s in the past at resume is advanced by days when daily,
			// otherwise cleared and the stored preference updated.
			if (mPlayerStopDateTime <= (System.currentTimeMillis() - 65000)) {
				SharedPreferences.Editor editor = pref.edit();
				if (pref.getBoolean("timer_set_everyday", false)) {
					// 毎日
					while (mPlayerStopDateTime <= System.currentTimeMillis()) {
						mPlayerStopDateTime = mPlayerStopDateTime + DateUtils.DAY_IN_MILLIS;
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
		mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
		mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS, INTERVAL_TIME_UPDATE);

		// mSeekVpos is -1 after onCreate, so the first resume starts nothing here; later resumes
		// seek back to the onPause position and restart comments.
		if (mSeekVpos >= 0) {
			// 再開時の処理
			// 再開ダイアログのとき何もしない
			if (mResumeDialog == null || !mResumeDialog.isShowing()) {
				// With the cache limit on, playback continues from the current position instead of
				// seeking.
				if (!mCacheLimit) {
					seekToByVpos(mSeekVpos);
				}
				startVideo();
				if (mWaitDialog == null && getChatsCountFromLoader() > 0) {
					mMessageChatController
							.setMessageDataChats(getChatsFromLoader());
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_DRAW_MESSAGE);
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
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
		if (mMessageLoader.getCommentGetTo() == MessageLoaderInterface.COMMENT_GET_TO_LOCAL) {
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
			if (mMessageLoader.getCommentType() == MessageLoaderInterface.COMMENT_TYPE_UNKNOWN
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
		// Menu actions are ignored while an expired stop time is more than 500 ms old, which
		// happens while its countdown waits to start.
		if(mPlayerStopDateTime == 0 || mPlayerStopDateTime > (System.currentTimeMillis() - 500)){
			SettingDialogFragment dialogFragment = new SettingDialogFragment();
			dialogFragment.setHandler(mHandler);
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_player_stop_timer:
				setPlayerStopTimerDialog();
				return true;
			case R.id.menu_comment_shift:
				// The shift dialog starts from the current shift in whole seconds.
				dialogFragment.setArg1(mCommentShift / 100);
				break;
			case R.id.menu_comment_file:
				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_PLAY_COMMENT_FILE);
				return true;
			case R.id.menu_comment_url:
				String movieId = "";
				int fileType = 0;
				if (mMessageLoader.getCommentGetTo() == MessageLoaderInterface.COMMENT_GET_TO_SERVER) {
					movieId = mMessageInfoLoader.getMovieId();
					if (!TextUtils.isEmpty(movieId)) {
						fileType = mMessageLoader.getCommentType();
						// Maps the loader's comment type to a FileUtil file type: 1 to 1, 2 to 2,
						// 3 to 4, 4 to 6, 5 to 13; other values pass through unchanged.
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
				// Without a server movie id, the type and id are read from the .hdp or .xml file
				// next to the video.
				if (TextUtils.isEmpty(movieId)) {
					fileType = FileUtil.getHdpFileType(mXmlPath);
					// For an unknown type and the B9DM, AniTube, KissAnime, YouTube and FC2 types,
					// the XML contents are consulted instead. The movie id is pre-filled below only
					// when the type falls outside that set.
					if (fileType == FileUtil.FILE_TYPE_UNKNOW
							|| fileType == FileUtil.FILE_TYPE_B9DM_HDP
							|| fileType == FileUtil.FILE_TYPE_ANITUBE_HDP
							|| fileType == FileUtil.FILE_TYPE_KISSANIME_HDP
							|| fileType == FileUtil.FILE_TYPE_YOUTUBE_HDP
							|| fileType == FileUtil.FILE_TYPE_FC2_HDP) {
						fileType = FileUtil.getXmlFileType(mXmlPath);
					}
					movieId = FileUtil.getMovieId(mXmlPath, fileType);
				}
				if (fileType != FileUtil.FILE_TYPE_UNKNOW
						&& fileType != FileUtil.FILE_TYPE_B9DM_HDP
						&& fileType != FileUtil.FILE_TYPE_ANITUBE_HDP
						&& fileType != FileUtil.FILE_TYPE_KISSANIME_HDP
						&& fileType != FileUtil.FILE_TYPE_YOUTUBE_HDP
						&& fileType != FileUtil.FILE_TYPE_FC2_HDP) {
					dialogFragment.setText1(movieId);
				}
				dialogFragment.setArg1(fileType);
				break;
			case R.id.menu_comment_title:
				try {
					String decodedTitle = URLDecoder.decode(mFileName, "UTF-8");
					String text1 = decodedTitle, text2 = "0";
					// Guesses title and episode from the file name. A three-letter extension is
					// dropped, and the text before a "#", "第", "♯" or "＃" marker is the title,
					// with the digits after it as the episode, e.g. "Foo #12.mp4" gives "Foo" and
					// "12".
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
							p = Pattern.compile("[0-9]++");
							m = p.matcher(decodedTitle.substring(decodedTitle
									.indexOf(m.group(0)) + 1));
							if (m.find()) {
								text2 = m.group(0);
							}
						}
					} else {
						// Without a marker, a space or %20 before digits splits the name, e.g.
						// "Foo 12" gives "Foo" and "12". Otherwise the whole name is the title and
						// the episode stays "0".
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
				// Pauses and proposes a vpos 200 hundredths ahead of now, e.g. 1500 becomes 1700.
				// The dialog cannot be cancelled by touch outside.
				if (isPlaying()) {
					pauseVideo();
				}
				dialogFragment.setArg1(getVpos() + 200);
				dialogFragment.setArg2(mMessageLoader.getCommentType());
				dialogFragment.setCancelable(false);
				break;
			case R.id.menu_comment_save:
				// Saving copies the cached server XML to mXmlPath; local comments need no copy and
				// the item just returns.
				if (mMessageLoader.getCommentGetTo() == MessageLoaderInterface.COMMENT_GET_TO_SERVER) {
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
				// The dialog tag is the menu item id, which tells SettingDialogFragment what to
				// show. The transaction is executed at once so getDialog returns the shown dialog.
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
		// The menu always offers NG word; NG id is added only when the comment has a user id. The
		// selected item is kept for onContextItemSelected.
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
				// Adding is refused once the registry holds pref_max_ng entries. Otherwise a
				// dialog pre-filled with the comment text or user id posts MSG_ID_ACTION_NG_ADD
				// back.
				int ngSize = (id == R.string.context_menu_ng_id)
						? mMessageLoader.getNgIdRegistry().getSize()
						: mMessageLoader.getNgWordRegistry().getSize();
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
					// The dialog tag is TAG_NG_ID_ADD for an NG id and TAG_NG_WORD_ADD for an NG word.
					dialogFragment.show(getSupportFragmentManager(),
							String.valueOf(id == R.string.context_menu_ng_id ? SettingDialogFragment.TAG_NG_ID_ADD
									: SettingDialogFragment.TAG_NG_WORD_ADD));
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
		// While locked every key is consumed and only re-hides the system UI.
		if (mSystemUiHider.isLock()) {
			mSystemUiHider.hide();
			result = true;
		} else {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU: // メニューが2回呼ばれる現象への対策
					// Only the first menu-key press invalidates the menu, since the flag is never
					// set back.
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
			// Headers go through the setVideoURI(Uri, Map) overload found by reflection. A missing
			// method or failed call falls back to the plain URI without headers.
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
			// Each cookie gets a path and the video host as domain, joined by newlines, e.g.
			// "a=1;b=2" for host h becomes "a=1; path=/; domain=h\nb=2; path=/; domain=h".
			headerMap.put("cookies", mCookieString.replaceAll(";", "; path=/; domain=" + uri.getHost() + "\n") 
					+ "; path=/; domain=" + uri.getHost());
		}
		mVideoView_ijk.setVideoURI(Uri.parse(videoUrl), headerMap);
	}

	protected void startVideo() {
		// mPlaying records the request even before the player reacts; the pause icon is set
		// unconditionally.
		mPlaying= true;
		if (mVideoView.isEnabled()) {
		    mVideoView.start();
		}else {
		    mVideoView_ijk.start();
		}
		mButtonPause.setImageResource(android.R.drawable.ic_media_pause);
	}

	protected void pauseVideo() {
		mPlaying= false;
		if (mVideoView.isEnabled()) {
		    mVideoView.pause();
        }else {
            mVideoView_ijk.pause();
        }
    }
	
	protected int getCurrentPosition() {
		int pos;
		if (mVideoView.isEnabled()) {
			pos = mVideoView.getCurrentPosition();
        }else {
            pos = mVideoView_ijk.getCurrentPosition();
        }
		return pos;
    }
	
	protected void seekToByVpos(int vpos) {
		// Seeks the active player to a millisecond position and disables the controls until a
		// seek-complete listener re-enables them.
		mSeekVpos= vpos;
		mSeeking= true;
		if (mVideoView.isEnabled()) {
		    mVideoView.seekTo(mSeekVpos);
        }else {
            mVideoView_ijk.seekTo(mSeekVpos);
        } 
		setEnabledPlayerControler(false);
	}
	
	protected boolean isPlaying() {
		return mVideoView.isEnabled() ? mVideoView.isPlaying() : mVideoView_ijk.isPlaying();
	}
	
	protected boolean canSeekBackward() {
		// Below Eclair the platform view cannot be asked, so seeking is assumed possible.
		return mVideoView.isEnabled() ? ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
					             mVideoView.canSeekBackward() : true) 
					              : mVideoView_ijk.canSeekBackward();  
	}
	
	protected boolean canSeekForward() {
		return mVideoView.isEnabled() ? ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ?
					      mVideoView.canSeekForward() : true) 
					        	: mVideoView_ijk.canSeekForward();  
	}

	private void startWakeLock() {
		// The partial lock keeps the CPU on, and the window flag keeps the screen on while
		// playing.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
	    }
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void stopWakeLock() {
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
	    }
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public boolean getEnableHardwareAccelerated() {
	    return mEnableHardwareAccelerated;
	}
	
	/**
	 * Returns null when the loader is gone or throws, so callers after onDestroy get no chats.
	 */
	private Collection<MessageChat> getChatsFromLoader() {
		Collection<MessageChat> chats= null;
		try {
			chats= mMessageLoader.getChats();
		} catch (Exception e) {
		}
		return chats;
	}

	/**
	 * Returns 0 when the loader is gone or throws.
	 */
	private int getChatsCountFromLoader() {
		int cnt= 0;
		try {
			cnt= mMessageLoader.getChatsSize();
		} catch (Exception e) {
		}
		return cnt;
	}

	@Override
	public void drawMessageView(MessageView messageView, Canvas canvas) {
		int vpos= getVpos();
		if (vpos >= 0) {
			mMessageChatController.drawMessage(canvas, vpos, messageView.getWidth(), messageView.getHeight(),
												mMessageDisable);
		}
	}
	
	protected int getVpos() {
		// After the last item ends, vpos advances by elapsed wall time in hundredths, e.g. 250 ms
		// adds 25. Otherwise it is position/10 + shift + mBaseVpos/10, e.g. 12340 ms, shift 300
		// and base 60000 give 7534.
		if (mPlayComplete) {
			if ( (mMovieList == null) || mMovieList.size() <= mMovieListIndex) {
				long playTime= System.currentTimeMillis();
				mCurrentVpos+= (int)((playTime - mPlayCompleteTime) / 10.0F);
				mPlayCompleteTime= playTime;
			}
		} else {
			mCurrentVpos= getCurrentPosition() / 10 + mCommentShift;
			if (mBaseVpos > 0) {
				mCurrentVpos+= (mBaseVpos / 10);
			}
		}
		return mCurrentVpos;
	}

	/**
	 * Milliseconds to mm:ss with minutes not wrapping at an hour, e.g. 125000 gives "02:05" and
	 * 3725000 gives "62:05".
	 */
	public static String getPlayTime(int time) {
		return String.format(Locale.getDefault(), "%1$02d", (time / 1000) / 60)
				+ ":"
				+ String.format(Locale.getDefault(), "%1$02d", (time / 1000) % 60);
	}

	private void setEnabledPlayerControler(boolean enabled) {
		mButtonFromBegin.setEnabled(enabled);
		mButtonRew.setEnabled(enabled);
		mButtonPause.setEnabled(enabled);
		mButtonFf.setEnabled(enabled);
		mSeekBar.setEnabled(enabled);
		// The next-item button changes state only while it is visible.
		if (mButtonFromEnd.getVisibility() == View.VISIBLE) {
			mButtonFromEnd.setEnabled(enabled);
		}
	}
	
	private void setWait(String message) {
		// Cancel runs only on back press. It stops three loaders in parallel, waits until all
		// three have counted down the latch, dismisses and finishes the activity.
		if (mWaitDialog == null) {
			mWaitDialog= new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ExecutorService	cachedExecutor= Executors.newCachedThreadPool();
					CountDownLatch	asyncWaitLatch= new CountDownLatch(3);
					mMessageInfoLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					mMessageLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					mNicoInfoLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					while(true) {
						try {
							// An interrupt retries the wait, so the loop leaves only after all
							// three loaders have finished.
							asyncWaitLatch.await();
							break;
						} catch (InterruptedException e) {
						}
					}
					cachedExecutor.shutdown();
					try {
						mWaitDialog.dismiss();
					} catch(Exception e) {
						//even after the dialog may have been disappeared
					} finally {
						// The field is cleared even if dismiss throws, so the next setWait or
						// setCountdownWait call can create a new dialog.
						mWaitDialog= null;
					}
					finish();
				}
            });
			mWaitDialog.show();
		}
	}

	private void setCountdownWait(String message, final int msgId) {
		// Unlike setWait the dialog ignores back presses. Its cancel button removes the pending
		// tick for msgId so the countdown stops.
		if (mWaitDialog == null) {
			mWaitDialog= new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHandler.removeMessages(msgId);
					dialog.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWaitDialog= null;
							// Cancelling the stop countdown re-shows the resume dialog, or
							// otherwise the dialog hidden when the timer fired.
							switch (msgId) {
								case HandlerWrapper.MSG_ID_PLAYER_STOP_TIMER:
									try {
										if(mResumeDialog != null){
											mResumeDialog.show();
										}else{
											if(mDialog != null)
												mDialog.show();
										}
									} catch (Exception e) {
										//even after the dialog may have been disappeared
									}
									break;

								default:
									break;
							}
						}
					});
				}
			});
			mWaitDialog.show();
		}
	}

	private void setNextPlayWait() {
		// Starts the five-second next-play countdown; each MSG_ID_NEXT_PLAY_START tick updates the
		// message.
		if (mWaitDialog == null) {
			String message= String.valueOf(INTERVAL_NEXT_PLAY) + getString(R.string.after_seconds) + "：";
            if (mContinuousPlay) {
				message+= getString(R.string.message_confirm_continuous_play);
            }
			setCountdownWait(message, HandlerWrapper.MSG_ID_NEXT_PLAY_START);
			mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_NEXT_PLAY_START, 1000L);
			mIntervalNextPlay= 0;
		}
	}


	private void setPlayerStopTimerWait() {
		// Same countdown for the stop timer; its last tick finishes the activity.
		if(mWaitDialog == null){
			String message = getString(R.string.setting_player_stop_timer
					,
					String.valueOf(INTERVAL_NEXT_PLAY) + getString(R.string.after_seconds)
					);
			setCountdownWait(message, HandlerWrapper.MSG_ID_PLAYER_STOP_TIMER);
			mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_PLAYER_STOP_TIMER, 1000L);
			mIntervalNextPlay= 0;
		}
	}
	
	private void resumePlay() {
		// OK seeks to the saved mSeekVpos before starting. Cancel just enables the controls and
		// starts where the player is. Both restart the progress tick and wake lock.
		AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_resume_play);
       
		// ダイアログの設定
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				seekToByVpos(mSeekVpos);
				startVideo();
				mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
				mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS, INTERVAL_TIME_UPDATE);
				startWakeLock();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setEnabledPlayerControler(true);
				startVideo();
				mHandler.removeMessages(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS);
				mHandler.sendEmptyMessageDelayed(HandlerWrapper.MSG_ID_VIDEO_NOTIFY_PROGRESS, INTERVAL_TIME_UPDATE);
				startWakeLock();
			}
		});
		 
		// ダイアログの作成と表示
		mResumeDialog = alertDialogBuilder.create();
		mResumeDialog.show();
	}

	@SuppressLint("InflateParams")
	private void setPlayerStopTimerDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.player_stop_timer_setting_dialog, null, false);
		AlertDialog.Builder playerStopTimerDialog= new AlertDialog.Builder(this);
		playerStopTimerDialog.setTitle(R.string.pref_title_player_stop_timer);
		playerStopTimerDialog.setView(contentView);
		PlayerStopTimerSettingView playerStopTimerSettingView = (PlayerStopTimerSettingView) contentView.findViewById(R.id.player_stop_timer_setting);
		mDialog = playerStopTimerDialog.create();
		playerStopTimerSettingView.setOnBtnClickListener(new PlayerStopTimerSettingView.onBtnClickListener() {
			@Override
			public void onBtnClick(long playerStopDateTime) {
				if (playerStopDateTime != -1) {
					mPlayerStopDateTime = playerStopDateTime;
				}
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}
	
	private boolean getCommentByUrl(int type, String movieId) {
		// Starts the comment load for a file type and movie id. It returns false only for the site
		// types when no cookie and no saved login exist, and types not listed start nothing and
		// still return true.
		switch(type) {
			case FileUtil.FILE_TYPE_DALNONIX:
				mMessageInfoLoader.finish();
				mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
				mMessageInfoLoader.setMovieId(movieId);
				mMessageInfoLoader.startLoad();
				break;
				
			case FileUtil.FILE_TYPE_NOSUB:
			case FileUtil.FILE_TYPE_NOSUB_HDP:
				mMessageInfoLoader.finish();
				mMessageInfoLoader.setUrl("http://www.nosub.tv/watch/" + movieId + ".html");
				mMessageInfoLoader.setMovieId(movieId);
				mMessageInfoLoader.startLoad();
			    break;
				
			case FileUtil.FILE_TYPE_SAYMOVE:
			case FileUtil.FILE_TYPE_SAYMOVE_HDP: {
				String subStr= "0/";
				// Comment files are grouped by thousands, e.g. id 12345 uses "12000/" and ids up
				// to 999 use "0/". The id must parse as an integer.
				if (Integer.parseInt(movieId) > 999) {
					subStr= movieId.substring(0, movieId.length()-3) + "000/";
				}
				mMessageLoader.finish();
				mMessageLoader.setUrl("http://comment.saymove.org/" + subStr + movieId + ".xml");
				mMessageLoader.setMovieId(movieId);
				mMessageLoader.setLastRes(0);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + movieId + ".xml");
				mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
				mMessageLoader.startLoad();
				break;
			}
			
			case FileUtil.FILE_TYPE_MOMOIRO:
			case FileUtil.FILE_TYPE_MOMOIRO_HDP: {
				String postData= "commentId=" + movieId + "&service=getCommentData";
				mMessageLoader.finish();
				mMessageLoader.setUrl("http://comment.momovideo.net/COMMENT/");
				mMessageLoader.setMovieId(movieId);
				mMessageLoader.setLastRes(0);
				mMessageLoader.setPostaData(postData);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + movieId + ".xml");
				mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
				mMessageLoader.startLoad();
				break;
			}

			case FileUtil.FILE_TYPE_NICO:
			case FileUtil.FILE_TYPE_NICO_HDP:
				// Without a cookie the login runs first and MSG_ID_LOGIN_FINISHED continues with
				// the stored id; with one, the movie info is fetched directly.
				if (ComApplication.getNicoLoginContext().getCookie() == null) {
					if (mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
						mNicoInfoLoader.setMovieId(movieId);
						mNicoLoginLoader.finish();
						mNicoLoginLoader.setName(mUserName);
						mNicoLoginLoader.setPassword(mPassword);
						mNicoLoginLoader.startLoad();
					} else {
						return false;
					}
				} else {
					mNicoInfoLoader.finish();
					mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + movieId);
					mNicoInfoLoader.setMovieId(movieId);
					mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_COMMENT);
					mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
					mNicoInfoLoader.startLoad();
				}
				break;
		}
		return true;
	}
	
	private void setCommentList() {
		// Rebuilds the side list from the controller's current chats. Black comments are shown in
		// white at size 14 with NG type 0.
		List<MessageChat> chats= mMessageChatController.getMessageDataChats();
		mItems.clear();
		if (chats != null) {
			for (MessageChat chat : chats) {
				int ngType= 0;
				String text= chat.getText();
				int color= chat.getColor();
				if (color == Color.BLACK) {
					color= Color.WHITE;
				}
				mItems.add(new CommentViewArrayItem(text, chat.getVpos(), color, 14, chat.getPos(), chat.getUserId(), ngType));
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@SuppressLint("InlinedApi")
	private void switchScreenOrientation() {
		View topView= findViewById(R.id.top_view);
		LinearLayout ln = (LinearLayout) findViewById(R.id.fullscreen_content_controls);
		ViewGroup.LayoutParams resize_param= ln.getLayoutParams();
	    float density= getResources().getDisplayMetrics().density;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (!mVideoView.isEnabled()) {
					WindowManager wm= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					Display disp= wm.getDefaultDisplay();
					int height= disp.getHeight();
					ViewGroup.LayoutParams param= mVideoView_ijk.getLayoutParams();
					param.height= height;
					if (mLandScapeWidth > 0) {
						param.width= mLandScapeWidth;
					}
				}
				topView.setVisibility(View.GONE);
				mCommentListView.setVisibility(View.GONE);
				mButtonMore.setVisibility(View.VISIBLE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (!mVideoView.isEnabled()) {
					if (mPortraitHeight > 0) {
						ViewGroup.LayoutParams param= mVideoView_ijk.getLayoutParams();
						param.height= mPortraitHeight;
						param= mVideoView.getLayoutParams();
						param.height= mPortraitHeight;
					}
				}
				topView.setVisibility(View.INVISIBLE);
				mCommentListView.setVisibility(View.VISIBLE);
				if (!mMessageDisable) {
					mCommentListView.setVisibility(View.VISIBLE);
				} else {
					mCommentListView.setVisibility(View.INVISIBLE);
				}
				mButtonMore.setVisibility(View.GONE);
				setCommentList();
			}
		} else {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				if (!mVideoView.isEnabled()) {
					WindowManager wm= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					Display disp= wm.getDefaultDisplay();
					int height= disp.getHeight();
					ViewGroup.LayoutParams param= mVideoView_ijk.getLayoutParams();
					param.height= height;
					if (mLandScapeWidth > 0) {
						param.width= mLandScapeWidth;
					}
				}
				topView.setVisibility(View.GONE);
				mCommentListView.setVisibility(View.GONE);
				if (mSpaceView != null) {
					mButtonMore.setVisibility(View.VISIBLE);
					mSpaceView.setVisibility(View.VISIBLE);
					// On narrow layouts the control bar is 86 dp in landscape and 134 dp in
					// portrait; mControlsHeight is updated so slide-out animations use the new
					// height.
					resize_param.height = (int)(86.f * density);
					mControlsHeight = resize_param.height;
				} else if (!mNavigationBarEnable) { 
					mButtonMore.setVisibility(View.VISIBLE);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

				if (!mVideoView.isEnabled()) {
					if (mPortraitHeight > 0) {
						ViewGroup.LayoutParams param= mVideoView_ijk.getLayoutParams();
						param.height= mPortraitHeight;
						param= mVideoView.getLayoutParams();
						param.height= mPortraitHeight;
					}
				}
				topView.setVisibility(View.INVISIBLE);
				if (!mMessageDisable) {
					mCommentListView.setVisibility(View.VISIBLE);
				} else {
					mCommentListView.setVisibility(View.INVISIBLE);
				}
				if (mSpaceView != null) {
					mButtonMore.setVisibility(View.GONE);
					mSpaceView.setVisibility(View.GONE);
					resize_param.height = (int)(134.f * density);
					mControlsHeight = resize_param.height;
				} else if (!mNavigationBarEnable) { 
					mButtonMore.setVisibility(View.GONE);
				}
				// Entering portrait fills the side list at once instead of waiting for the clock
				// tick.
				setCommentList();
			}
		}
	}
}
