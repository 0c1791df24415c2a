package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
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
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.dalnonix.nicodoplayer.util.APILevelWrapper;
import com.dalnonix.nicodoplayer.util.CommentViewArrayAdapter;
import com.dalnonix.nicodoplayer.util.CommentViewArrayItem;
import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.SystemUiHider;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Full-screen player that plays through the platform VideoView or the ijk VideoView, with comments
 * drawn by MessageView and listed beside the video. Player and loader callbacks post numbered
 * messages to mHandler, and most of them stop posting once mHandler is null.
 */
public class PlayerActivity extends FragmentActivity implements MessageView.Callback, Handler.Callback {
	private String mPath = "";
	private File mFile = null;
	private boolean mEnableHardwareAccelerated = true;
	private VideoView mVideoView;
	
	private MessageView mMessageView;
	private ListView mCommentListView;
	private TextView mTextPlayerInfo;
	private SystemUiHider mSystemUiHider;
	private TextView mTextPlayingTime;
	private TextView mTextTimeInfo;
	private TextView mTextBatteryInfo;
	private ImageButton mButtonFromBegin;
	private ImageButton mButtonFromEnd;
	private ImageButton mButtonRew;
	private ImageButton mButtonPause;
	private ImageButton mButtonFf;
	private SeekBar mSeekBar;
	private ImageButton mButtonLockOn;
	private ImageButton mButtonLockOff;
	private ImageButton mButtonScreenOrientation;
	private ImageButton mButtonMore;
	private View mSpaceView;
	private tv.danmaku.ijk.media.widget.VideoView mVideoView_ijk = null;
	private PowerManager.WakeLock mWakeLock;
	private List<CommentViewArrayItem> mItems;
	private BaseAdapter mAdapter;
	private MessageInfoLoaderInterface mMessageInfoLoader;
	private MessageLoaderInterface mMessageLoader;
	private NicoLoginLoader mNicoLoginLoader;
	private NicoInfoLoader mNicoInfoLoader;
	private MessageSenderInterface mMessageSender;
	private MessageChatController mMessageChatController = new MessageChatController();
	
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	private View mControlsView;
	private View mAddInfoControlsView;
	private View mTitleView;
	private int mControlsHeight;
	
	private boolean mStanderdPlayer = true;
	private boolean mPlaying;
	private int mSeekVpos = -1;
	private int mCacheVpos = 0;
	private boolean mCacheLimit;
	/**
	 * -1 until a player reports its duration on preparation.
	 */
	private int mDuration = -1;
	private boolean mLocal = false;
	private boolean mPlayComplete = false;
	private long mPlayCompleteTime = 0;
	private int mPlayerCompleteAction = 0;
	private boolean mPlayPrepared = false;
	private boolean mMessagePrepared = false;
	private boolean mMessageGet = false;
	private boolean mErrMessageEnable = false;
	private boolean mCommentAutoGet;
	private boolean mSeeking = false;
	private boolean mMessageDisable = false;
	private String mFileName = "";
	private String mDefaultPath = "";
	private String mXmlPath = "";
	private String mCookieString = "";
	private String mUserAgent = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36";
	private String mMovieLength = "";
	private boolean mContinuousPlay = false;
	private int mSeekInterval = 10;
	private int mPortraitHeight = -1;
	private int mLandScapeWidth = -1;
	private boolean mAutoLogin = false;
	private String mUserName = "";
	private String mPassword = "";
	private boolean mNavigationBarEnable = true;
	private boolean mLoop = false;
	private int mScreenOrientation;
	private boolean mPlayerResume;
	private boolean mPlayerTouchVolume;
	private boolean mPlayerTouchBrightness;
	private boolean mPlayerTouchSeek;
	
	private int mTouchMode = 0;
	private float mStartTouchX;
	private float mStartTouchY;
	private boolean mLeftEdge = true;
	private ArrayList<String> mMovieList = null;
	private int mMovieListIndex = 0;
	/**
	 * Sum of the durations of list entries already played, in ms.
	 */
	private int mBaseVpos = 0;
	private boolean mMessageSearchFileName = true;
	private boolean mMessageSearchMovieId = false;
	private KeepSessionThread mKeepSessionThread = null;

	@SuppressLint({ "InlinedApi", "SdCardPath" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPath = intent.getDataString();
		// With no data URI the activity closes. finish() does not return early, so all setup lives
		// in the else branch.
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
			// These preferences are stored as strings. A non-numeric value makes Integer.parseInt
			// throw NumberFormatException, which ends onCreate.
			int maxLastRes = Integer.parseInt(pref.getString("comment_count", "50000"));
			mMessageChatController.setMaxDispCount(Integer.parseInt(pref.getString("comment_max_disp_count", "30")));
			mCommentAutoGet = pref.getBoolean("comment_auto_get", true);
			if(mCommentAutoGet){
				mErrMessageEnable = true;
			}
			int fontSizeBig = Integer.parseInt(pref.getString("comment_font_size_big", "32"));
			int fontSizeMedium = Integer.parseInt(pref.getString("comment_font_size_medium", "24"));
			int fontSizeSmall = Integer.parseInt(pref.getString("comment_font_size_small", "16"));
			ComApplication.setFontSizeBig(fontSizeBig);
			ComApplication.setFontSizeMedium(fontSizeMedium);
			ComApplication.setFontSizeSmall(fontSizeSmall);
			int commentSpeed = pref.getInt("comment_speed", 300);
			// The stored speed is offset by 100; the default 300 becomes 400.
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
			// 0 keeps the system brightness; 1–100 maps to 0.01–1.0, so 75 gives 0.75.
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
			if(mAutoLogin){
				mUserName = pref.getString("nico_login_username", "");
				String encodePassword = pref.getString("nico_login_password", "");
				mPassword = Util.decrypt(encodePassword, "PASSWORD_KEY_PLACEHOLDER");
			}
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// API 14+ devices without a permanent menu key use activity_player. All others use the
			// no-navigation-bar layout and clear mNavigationBarEnable.
			if(Build.VERSION.SDK_INT >= 14 && !ViewConfiguration.get(this).hasPermanentMenuKey()){
				setContentView(R.layout.activity_player);
			    Configuration config = getResources().getConfiguration();
			    int shortSizeDp = config.smallestScreenWidthDp;
			    // Below a smallest width of 600 dp, the control bar is set to 86 dp (172 px at
			    // density 2.0) and the more button and spacer are shown.
			    if(shortSizeDp < 600)
				{
			    	LinearLayout ln = (LinearLayout)findViewById(R.id.fullscreen_content_controls);
			    	ViewGroup.LayoutParams resize_param = ln.getLayoutParams();
			    	resize_param.height = (int) (86 * getResources().getDisplayMetrics().density);
				    mButtonMore = (ImageButton)findViewById(R.id.button_more);
				    mButtonMore.setVisibility(View.VISIBLE);
				    mSpaceView = (View)findViewById(R.id.space_view);
				    mSpaceView.setVisibility(View.VISIBLE);
				}
			    if(Build.VERSION.SDK_INT < 16){
			    	FrameLayout ln = (FrameLayout)findViewById(R.id.titlebar_framelayout);
			    	ln.setVisibility(View.INVISIBLE);
			    }
			}else{
				setContentView(R.layout.activity_player_no_navigation_bar);
				mNavigationBarEnable = false;
				if(Build.VERSION.SDK_INT >= 16){
			    	FrameLayout ln = (FrameLayout)findViewById(R.id.titlebar_framelayout);
			    	ln.setVisibility(View.GONE);
			    }
			}
			if(Build.VERSION.SDK_INT >= 11){
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			// Below API 9 the sensor orientation constants are not available, so landscape is
			// fixed.
			if(Build.VERSION.SDK_INT < 9){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName() + "WakeLock");
			// Not reference counted: one release undoes any number of acquires, so repeated starts
			// need no matching stops.
			mWakeLock.setReferenceCounted(false);
			
			if(Build.VERSION.SDK_INT >= 11 && mEnableHardwareAccelerated){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			                              WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			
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
					// A movie id switches comment lookup from the file name to the id.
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
				// The session keeper starts only when both the URL and the data are non-empty.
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
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Runs for every source, including each list entry, so duration, seek bar
					// range and seeking state are reset per entry. If comments were already
					// prepared, the handler gets 0 when they were fetched and 1 otherwise.
					if(mHandler != null){
						mPlayPrepared = true;
						mPlayComplete = false;
						mDuration = mp.getDuration();
						TextView labelPlayTime = (TextView) findViewById(R.id.label_play_time);
						labelPlayTime.setText(getPlayTime(mDuration + mBaseVpos));
						mSeekBar.setMax(mDuration);
						mSeeking = false;
						// Local files count as fully buffered.
						if(mLocal){
							mSeekBar.setSecondaryProgress(mSeekBar.getMax());
						}
						if(mMessagePrepared){
							if(mMessageGet){
								mHandler.sendEmptyMessage(0);
							}else{
								mHandler.sendEmptyMessage(1);
							}
						}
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
										// Buffering percent becomes a cached position in ms that
										// trails the reported figure by 5%. For example, 50% of a
										// 200000 ms video gives 0.45 × 200000 = 90000 ms. Below 5%
										// the result is negative and is clamped to 0, while 0% and
										// 100% are set exactly.
										mCacheVpos = (int) (mDuration * ((percent - 5) / 100.0f));
										if(mCacheVpos < 0){
											mCacheVpos = 0;
										}
										mSeekBar.setSecondaryProgress(mCacheVpos);
									}
								}
							}
						});
						mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								mPlayComplete = false;
								mSeeking = false;
								setEnabledPlayerControler(true);
								if(!isPlaying()){
									mMessageView.invalidate();
									mHandler.sendEmptyMessage(38);
								}
							}
						});
						mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								switch(what){
								case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
									mHandler.sendEmptyMessage(9);
									break;
								}
								return false;
							}
						});
					}
				}
			});
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if(mHandler != null){
						if(!mPlayPrepared){
							// Fall back to the ijk player when the standard player cannot open the video
							if(mVideoView_ijk != null){
								mVideoView_ijk.setVisibility(View.VISIBLE);
								if(Build.VERSION.SDK_INT >= 5){
									mVideoView_ijk.setZOrderMediaOverlay(true);
								}
								if(mLocal){
									String path = mPath;
									try {
										// Local paths are kept URL-encoded; the ijk view is given
										// the decoded form, while the standard view gets the
										// encoded one.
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
								// A disabled standard view is the flag the rest of the activity
								// checks to route playback to the ijk view.
								mVideoView.setEnabled(false);
							}else{
								mHandler.sendEmptyMessage(7);
							}
						}else if(mVideoView.isEnabled()){
							mHandler.sendEmptyMessage(7);
						}
					}
					// Returning true marks the error handled, so VideoView shows no dialog of its
					// own and no completion callback follows.
					return true;
				}
			});
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayCompleteTime = System.currentTimeMillis();
					mPlayComplete = true;
					mPlaying = false;
					mButtonPause.setImageResource(android.R.drawable.ic_media_play);
					if(mMovieList != null){
						// The index advances even past the last entry; the loop branch and the
						// from-begin button set it back to 0.
						mMovieListIndex++;
						if(mMovieList.size() > mMovieListIndex){
							// mBaseVpos accumulates the durations of finished list entries, so
							// shown times span the whole list while the seek bar covers only the
							// current entry. After a 600000 ms first part, position 5000 in the
							// second part shows as 605000.
							mBaseVpos += mDuration;
							// The surface is detached before reset and attached again afterwards,
							// so the next source draws into the same holder.
							mp.setDisplay(null);
							mp.reset();
							mp.setDisplay(mVideoView.getHolder());
							if(mLocal){
								mVideoView.setVideoPath(mMovieList.get(mMovieListIndex));
							}else{
								setVideoURI(mMovieList.get(mMovieListIndex));
							}
							if(mMovieList.size() <= mMovieListIndex + 1){
								mButtonFromEnd.setVisibility(View.GONE);
							}
							setWait(getString(R.string.message_preparing_play));
							return;
						}
					}
					if(mLoop){
						// mMovieListIndex only rises while mMovieList is set, so the list is
						// non-null in this branch. A single video loops by seeking to 0 and
						// reloading all comments instead.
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
						// Without loop or continuous play: 1 releases the wake lock, 2 closes the
						// player, and any other value leaves everything as is.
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
			
			// The native library is tried by absolute path in the app's lib directory first, then
			// by name. If both fail, the ijk view is never wired up, mVideoView_ijk stays null,
			// and standard player errors go straight to the handler.
			boolean libraryLoaded = true;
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
					mVideoView_ijk.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(IMediaPlayer mp) {
							if(mHandler != null){
								// Any playback the ijk player began on its own is paused, so after
								// preparation it waits for an explicit start like the standard
								// player.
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
										mHandler.sendEmptyMessage(0);
									}else{
										mHandler.sendEmptyMessage(1);
									}
								}
								mp.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
									@Override
									public void onBufferingUpdate(IMediaPlayer mp, int percent) {
										if(mSeekBar != null && !mLocal){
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
											mHandler.sendEmptyMessage(38);
										}
										// A finished ijk seek can leave the player stopped; if the
										// user state still says playing, playback is resumed.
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
											mHandler.sendEmptyMessage(9);
											break;
										}
										return false;
									}
								});
								mp.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
									@Override
									public void onVideoSizeChanged(IMediaPlayer mp, int width,
											int height, int sar_num, int sar_den) {
										// -1 in either field means no size has been fitted yet.
										if(mPortraitHeight == -1 || mLandScapeWidth == -1){
											WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
								            Display disp = wm.getDefaultDisplay();
								            int baseHeight = 0;
								            if(mScreenOrientation == 1){
								            	baseHeight = disp.getHeight();
								            }else{
								            	baseHeight = disp.getWidth();
								            }
								            // The ijk view size is computed only once, from the
								            // first size report. baseHeight is the display height
								            // in orientation mode 1 and the width otherwise.
								            // Example: a 1280×720 video on a base of 1080 gives a
								            // portrait height of 1080 × 0.5625 = 607 and a
								            // landscape width of 1280 × 1.5 = 1920.
								            mPortraitHeight = (int) (baseHeight * ((float)height / width));
								            mLandScapeWidth = (int) (width * ((float)baseHeight / height));
								            ViewGroup.LayoutParams param = mVideoView_ijk.getLayoutParams();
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
								mHandler.sendEmptyMessage(7);
							}
							return true;
						}
					});
					mVideoView_ijk.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(IMediaPlayer mp) {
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
			if (Build.VERSION.SDK_INT >= 11 && getEnableHardwareAccelerated()){
				APILevelWrapper api = APILevelWrapper.createInstance();
				api.setLayerType(mMessageView, 1, null);
			}
			mMessageView.setCallback(this);
			mMessageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (mSystemUiHider == null) {
						return true;
					}
					switch(motionEvent.getAction()){
					case MotionEvent.ACTION_DOWN:
						mHandler.removeMessages(4);
						mStartTouchX = motionEvent.getX();
						mStartTouchY = motionEvent.getY();
						WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			            Display disp = wm.getDefaultDisplay();
			            int width = disp.getWidth();
			            // Touches near the left edge control brightness instead of volume
			            if(mPlayerTouchBrightness){
			            	// The edge is the left fifth of the display width, e.g. up to 216 px
			            	// on a 1080 px display. With brightness control off, every vertical
			            	// drag changes volume.
			            	if(mStartTouchX <= width / 5){
								mLeftEdge = true;
							}else{
								mLeftEdge = false;
							}
			            }else{
							mLeftEdge = false;
						}
						mTouchMode = 0;
						return true;
					// This default sits above ACTION_MOVE, but case order does not affect
					// matching. MOVE reaches its own case, and every other action, UP and CANCEL
					// included, ends the gesture here. A seek drag (mode 2) is committed on
					// release. A gesture that never chose a mode counts as a tap and toggles the
					// system UI.
					default:
						if(mTouchMode == 2){
							seekToByVpos(mSeekVpos);
							mMessageChatController.setMessageDataChats(getChatsFromLoader());
						}
						if(mTouchMode == 0){
							mSystemUiHider.toggle();
						}else{
							mHandler.removeMessages(29);
							mHandler.sendEmptyMessageDelayed(29, 1000);
							delayedHide(6000);
							mTouchMode = 0;
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						if(mSystemUiHider.isLock() || !mPlayPrepared){
							return false;
						}
						float nowTouchedX = motionEvent.getX();
						float nowTouchedY = motionEvent.getY();
						// Mode 1: vertical drag (volume / brightness), mode 2: horizontal drag (seek)
						if(mTouchMode == 0){
							if((mPlayerTouchVolume || mPlayerTouchBrightness) && mPlayerTouchSeek){
								if(mStartTouchY > nowTouchedY){
									if(mStartTouchX > nowTouchedX){
										if(mStartTouchY - nowTouchedY > mStartTouchX - nowTouchedX){
											if(mStartTouchY > nowTouchedY + 60){
												mTouchMode = 1;
											}
										}else if(mStartTouchY - nowTouchedY < mStartTouchX - nowTouchedX){
											if(mStartTouchX > nowTouchedX + 60){
												mTouchMode = 2;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}else if(mStartTouchX < nowTouchedX){
										if(mStartTouchY - nowTouchedY > nowTouchedX - mStartTouchX){
											if(mStartTouchY > nowTouchedY + 60){
												mTouchMode = 1;
											}
										}else if(mStartTouchY - nowTouchedY < nowTouchedX - mStartTouchX){
											if(mStartTouchX < nowTouchedX - 60){
												mTouchMode = 2;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}
								}else if(mStartTouchY < nowTouchedY){
									if(mStartTouchX > nowTouchedX){
										if(nowTouchedY - mStartTouchY > mStartTouchX - nowTouchedX){
											if(mStartTouchY < nowTouchedY - 60){
												mTouchMode = 1;
											}
										}else if(nowTouchedY - mStartTouchY < mStartTouchX - nowTouchedX){
											if(mStartTouchX > nowTouchedX + 60){
												mTouchMode = 2;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}else if(mStartTouchX < nowTouchedX){
										if(nowTouchedY - mStartTouchY > nowTouchedX - mStartTouchX){
											if(mStartTouchY < nowTouchedY - 60){
												mTouchMode = 1;
											}
										}else if(nowTouchedY - mStartTouchY < nowTouchedX - mStartTouchX){
											if(mStartTouchX < nowTouchedX - 60){
												mTouchMode = 2;
												mMessageChatController.allClearMessageData();
												mMessageView.invalidate();
											}
										}
									}
								}
							}else if(mPlayerTouchVolume || mPlayerTouchBrightness){
								if(mStartTouchY > nowTouchedY){
									if(mStartTouchY > nowTouchedY + 60){
										mTouchMode = 1;
									}
								}else if(mStartTouchY < nowTouchedY){
									if(mStartTouchY < nowTouchedY - 60){
										mTouchMode = 1;
									}
								}
							}else if(mPlayerTouchSeek){
								if(mStartTouchX > nowTouchedX){
									if(mStartTouchX > nowTouchedX + 60){
										mTouchMode = 2;
										mMessageChatController.allClearMessageData();
										mMessageView.invalidate();
									}
								}else if(mStartTouchX < nowTouchedX){
									if(mStartTouchX < nowTouchedX - 60){
										mTouchMode = 2;
										mMessageChatController.allClearMessageData();
										mMessageView.invalidate();
									}
								}
							}
						}
						// In mode 1, each 20 px of vertical travel is one step: 0.02 of window
						// brightness or one volume unit. The start point is reset after every
						// step.
						if(mTouchMode == 1){
							if(mStartTouchY > nowTouchedY){
								if(mStartTouchY > nowTouchedY + 20){
									if(mLeftEdge){
										WindowManager.LayoutParams lp = getWindow().getAttributes();
										// A window brightness below 0.01 means no override is set
										// yet, so the system setting (0–255) is taken as the base.
										// For example, 128 gives 0.502 + 0.02 before the step is
										// added.
										if(lp.screenBrightness < 0.01f){
											try {
												int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
												lp.screenBrightness = (brightness / 255.0f) + 0.02f;
											}catch(Settings.SettingNotFoundException e){
											}
										}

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
								if(mStartTouchY < nowTouchedY - 20){
									if(mLeftEdge){
										WindowManager.LayoutParams lp = getWindow().getAttributes();
										if(lp.screenBrightness < 0.01f){
											try {
												int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
												lp.screenBrightness = (brightness / 255.0f);
											}catch(Settings.SettingNotFoundException e){
											}
										}
										// Decreases floor at 0.01, so the value never falls into
										// the range below 0.01 that is read above as "no
										// override".
										if(lp.screenBrightness - 0.01f <= 0.01f){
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
						}else if(mTouchMode == 2){
							mSeeking = true;
							if(mStartTouchX > nowTouchedX){
								if(mStartTouchX > nowTouchedX + 20){
									if(getCurrentPosition() > 0){
										if(canSeekBackward()){
											// A horizontal drag moves the target by 100 ms of
											// video per pixel, so a 30 px move left steps back
											// 3000 ms. The start point moves only when a step is
											// applied, so small movements add up until they pass
											// 20 px.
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
								if(mStartTouchX < nowTouchedX - 20){
									if(canSeekForward()){
										// A forward drag uses the same 100 ms per pixel. A target
										// past mDuration is dropped but the start point still
										// moves. A cache-limited stream takes only targets within
										// mCacheVpos; otherwise the start point stays put and the
										// gap keeps growing.
										mSeekVpos = mSeekBar.getProgress() + 100 * (int)(nowTouchedX - mStartTouchX);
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
					delayedHide(6000);
				}
			});
			mButtonRew = (ImageButton) findViewById(R.id.button_rew);
			mButtonRew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if(mSeeking){
						delayedHide(6000);
					}else if(!canSeekBackward()){
						delayedHide(6000);
					}else{
						mSeekVpos = getCurrentPosition();
						// Rewind goes one second further than the interval, so an interval of 10
						// steps back 11000 ms, clamped to 0..mDuration.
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
						delayedHide(6000);
					}
				}
			});
			mButtonPause = (ImageButton) findViewById(R.id.button_pause);
			mButtonPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if(isPlaying()){
						pauseVideo();
						mButtonPause.setImageResource(android.R.drawable.ic_media_play);
						stopWakeLock();
					}else{
						// Pressing play after completion restarts at 0 and reloads all comments.
						if(mPlayComplete){
							mPlayComplete = false;
							mSeekVpos = 0;
							mMessageChatController.allClearMessageData();
							mMessageChatController.setMessageDataChats(getChatsFromLoader());
						}
						startVideo();
						startWakeLock();
					}
					delayedHide(6000);
				}
			});
			mButtonFf = (ImageButton) findViewById(R.id.button_ff);
			mButtonFf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if(mSeeking){
						delayedHide(6000);
					}else if(!canSeekForward()){
						delayedHide(6000);
					}else{
						if(!mPlayComplete){
							mSeekVpos = getCurrentPosition();
							mSeekVpos += mSeekInterval * 1000;
							// A forward target at or past the end is ignored rather than clamped.
							// For a cache-limited stream, a target beyond the buffered data is
							// skipped without a message.
							if(mDuration <= mSeekVpos){
								delayedHide(6000);
								return;
							}
							if(mLocal || !mCacheLimit || mSeekVpos <= mCacheVpos){
								seekToByVpos(mSeekVpos);
							}
						}
						delayedHide(6000);
					}
				}
			});
			mButtonFromEnd = (ImageButton) findViewById(R.id.button_from_end);
			// The next button is wired only for lists of more than one entry, and it hides itself
			// on the last entry.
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
										if(Build.VERSION.SDK_INT >= 5){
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
						delayedHide(6000);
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
					mMessageDisable = !isChecked;
					// The comment list is shown or hidden only while portrait is requested: plain
					// portrait before API 9, sensor portrait from API 9.
					if(mMessageDisable){
						if(Build.VERSION.SDK_INT < 9){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}
					}else{
						if(Build.VERSION.SDK_INT < 9){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.VISIBLE);
							}
						}
					}
					delayedHide(6000);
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
						delayedHide(6000);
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
					delayedHide(6000);
				}
			});
			mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if(mMessageChatController != null){
						mSeeking = true;
						mMessageChatController.allClearMessageData();
						mMessageView.invalidate();
						mHandler.removeMessages(4);
					}
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(mTextPlayerInfo != null && mSeeking){
						mSeekVpos = seekBar.getProgress();
						// While dragging a cache-limited stream, the shown time is held at the
						// cached position.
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
						// For streams, seeking back needs canSeekBackward, and seeking forward
						// needs canSeekForward and is capped at the cache. Releasing at the
						// current position does nothing. Local files seek anywhere.
						if(!mLocal){
							if(mSeekVpos < getCurrentPosition()){
								if(!canSeekBackward()){
									mSeeking = false;
									delayedHide(6000);
									return;
								}
							}else if(mSeekVpos > getCurrentPosition()){
								if(canSeekForward()){
									if(mSeekVpos > mCacheVpos && mCacheLimit){
										mSeekVpos = mCacheVpos;
									}
								}else{
									mSeeking = false;
									delayedHide(6000);
									return;
								}
							}else{
								mSeeking = false;
								delayedHide(6000);
								return;
							}
						}
						mPlayComplete = false;
						mMessageChatController.setMessageDataChats(getChatsFromLoader());
						seekToByVpos(mSeekVpos);
						// Any pending 29 is removed first, so only one is queued, 1000 ms after
						// the seek.
						mHandler.removeMessages(29);
						mHandler.sendEmptyMessageDelayed(29, 1000);
						delayedHide(6000);
					}
				}
			});
			// Player controls start disabled; the seek-complete listeners enable them again.
			setEnabledPlayerControler(false);
			
			mTitleView = findViewById(R.id.fullscreen_content_titlebar);
			if(mTitleView != null){
				// On API 11+ the title goes to the action bar, so the in-layout title bar is
				// hidden and the field is nulled. Later code treats a null mTitleView as absent.
				if (Build.VERSION.SDK_INT >= 11){
					mTitleView.setVisibility(View.INVISIBLE);
					mTitleView = null;
				}else{
					mTitleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delayedHide(6000);
						}
					});
				}
			}
			mTextPlayerInfo = (TextView) findViewById(R.id.player_textview);
			mControlsView = findViewById(R.id.fullscreen_content_controls);
			mControlsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					delayedHide(6000);
				}
			});

			mAddInfoControlsView = findViewById(R.id.additional_info_controls);
			mTextTimeInfo = (TextView) findViewById(R.id.text_time_info);
			// The time info refresh starts 1000 ms after setup.
			mHandler.sendEmptyMessageDelayed(35, 1000);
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
					// While locked, showing the UI reveals only the unlock button. The bars stay
					// off-screen and the comment list is hidden.
					if(mSystemUiHider.isLock()){
						if(visible){
							mButtonLockOff.setVisibility(View.VISIBLE);
							if(Build.VERSION.SDK_INT > 13){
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
							if(Build.VERSION.SDK_INT < 9){
								if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
									mCommentListView.setVisibility(View.INVISIBLE);
								}
							}else{
								if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
									mCommentListView.setVisibility(View.INVISIBLE);
								}
							}
							mTextPlayerInfo.setText("");
							delayedHide(6000);
							return;
						}else{
							mButtonLockOff.setVisibility(View.GONE);
						}
					}else{
						if(mButtonLockOff.getVisibility() == View.VISIBLE){
							mButtonLockOff.setVisibility(View.GONE);
						}
					}
					if(Build.VERSION.SDK_INT > 13){
						// Animation time and heights are cached once they are non-zero.
						// getHeight() returns 0 before layout, so the read repeats until it
						// succeeds.
						if (mShortAnimTime == 0) {
							mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						}
						if(mTitleView != null){
							if(mTitleHeight == 0){
								mTitleHeight = mTitleView.getHeight();
							}
							mTitleView.animate().translationY(visible ? 0 : mTitleHeight).setDuration(mShortAnimTime);
						}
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
					// The comment list follows the controls: it is hidden when comments are off or
					// the UI is hidden.
					if(mMessageDisable || !visible){
						if(Build.VERSION.SDK_INT < 9){
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}else{
							if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
								mCommentListView.setVisibility(View.INVISIBLE);
							}
						}
					}else{
						if(Build.VERSION.SDK_INT < 9){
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
						mHandler.sendEmptyMessage(35);
					}
					if(visible){
						delayedHide(6000);
					}
				}
			});
			// Orientation mode 2 starts with one orientation switch.
			if(mScreenOrientation == 2){
				switchScreenOrientation();
			}

			setWait(getString(R.string.message_preparing_play));
			// The scheme decides local versus stream; anything not starting with http or rtmp is
			// treated as a local path.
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
					mFileName = mPath.substring(mPath.lastIndexOf("%2F") + 3);
				}else{
					mFileName = movieName;
				}
				if(mMovieList != null){
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= 5){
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
						if(Build.VERSION.SDK_INT >= 5){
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
					// mFile is set only for a local path without a supplied movie name.
					mFile = new File(mPath);
					mFileName = mFile.getName();
				}else{
					mFileName = movieName;
				}
				try {
					// Encode the file name unless it already looks URL-encoded
					Pattern p = Pattern.compile("%[0-9A-Z][0-9A-Z]%[0-9A-Z][0-9A-Z]");
					// For example, "my movie.mp4" becomes "my%20movie.mp4". URLEncoder writes
					// spaces as '+', which is turned into %20. mPath gets the same replacement so
					// it keeps matching mFileName. The check needs two consecutive escapes to
					// treat a name as already encoded.
					if(!p.matcher(mFileName).find()){
						mPath = mPath.replace(mFileName, URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20"));
						mFileName = URLEncoder.encode(mFileName, "UTF-8").replace("+", "%20");
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if(mMovieList != null){
					if(!mStanderdPlayer && mVideoView_ijk != null){
						mVideoView_ijk.setVisibility(View.VISIBLE);
						if(Build.VERSION.SDK_INT >= 5){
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
						if(Build.VERSION.SDK_INT >= 5){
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
				if (Build.VERSION.SDK_INT >= 11){
					setTitle(URLDecoder.decode(mFileName, "UTF-8"));
				}else{
					TextView titleTextView = (TextView) findViewById(R.id.label_title);
					titleTextView.setText(URLDecoder.decode(mFileName, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mMessageInfoLoader = new MessageInfoLoader(maxLastRes, commentShare);
			mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
			mMessageInfoLoader.setFileName(mFileName);
			mMessageInfoLoader.setMovieId(movieId);
			mMessageInfoLoader.setEventListener(new MessageInfoLoaderInterface.EventListener() {
				@Override
				public void onFinished(MessageInfoLoaderInterface messageInfoLoader) {
					if(mHandler != null){
						mMessageLoader.finish();
						// Comment types 0 and 1 load from the dalnonix URL with group info. Other
						// types use the alternative endpoint with POST data built from the source
						// id and no group info.
						if(mMessageInfoLoader.getCommentType() == 0 || mMessageInfoLoader.getCommentType() == 1){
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
						mMessageLoader.setCommentGetTo(0);
						// The cached comment XML is named after the movie id inside the cache
						// directory.
						mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + mMessageInfoLoader.getMovieId() + ".xml");
						mMessageLoader.startLoad();
					}
				}
				@Override
				public void onOccurredError(MessageInfoLoaderInterface messageInfoLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(1);
					}
				}
			});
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
						mMessageChatController.setMessageDataChats(getChatsFromLoader());
						mMessageInfoLoader.setMovieId(mMessageLoader.getMovieId());
						mHandler.sendEmptyMessage(0);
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
							mHandler.sendEmptyMessage(1);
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
						// A failed login sends 1. On success the cookie and premium flag are
						// stored globally and the cookie is passed to the info loader.
						if(!mNicoLoginLoader.isLogin()){
							mHandler.sendEmptyMessage(1);
						}else{
							ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
							ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
							mNicoInfoLoader.setCookie(mNicoLoginLoader.getCookie());
							mHandler.sendEmptyMessage(36);
						}
					}
				}
				@Override
				public void onOccurredError(NicoLoginLoader nicoLoginLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(1);
					}
				}
			});
			mNicoInfoLoader = new NicoInfoLoader();
			mNicoInfoLoader.setEventListener(new NicoInfoLoader.EventListener() {
				@Override
				public void onFinished(NicoInfoLoader nicoInfoLoader) {
					if(mHandler != null){
						// An empty getMs() result counts as a failure.
						if(TextUtils.isEmpty(mNicoInfoLoader.getMs())){
							mHandler.sendEmptyMessage(1);
						}else{
							mHandler.sendEmptyMessage(19);
						}
					}
				}
				@Override
				public void onOccurredError(NicoInfoLoader nicoInfoLoader, String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(1);
					}
				}
			});
			if(TextUtils.isEmpty(movieId)){
				if(mLocal || mPath.startsWith("http://127.0.0.1")){
					if(mPath.lastIndexOf(".") > 0){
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
				mMessageLoader.setCommentGetTo(1);
				mMessageLoader.startLoad();
			}else{
				mXmlPath = mDefaultPath + "/" + mFileName + ".xml";
				// With a movie id, the URL fetch is tried first. If getCommentByUrl returns false,
				// the XML path is loaded instead.
				if(!getCommentByUrl(commentType, movieId)){
					mMessageLoader.setUrl(xmlPath);
					mMessageLoader.setCommentGetTo(1);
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
			mMessageSender = new MessageSender();
			mMessageSender.setCookie(mMessageLoader.getCookie());
			mMessageSender.setEventListener(new MessageSenderInterface.EventListener() {
				@Override
				public void onOccurredError(String errorMessage) {
					if(mHandler != null){
						mHandler.sendEmptyMessage(17);
					}
				}
				@Override
				public void onFinished(String mail, String body, int vpos) {
					if(mHandler != null){
						// A sent chat reaches the handler as message 16, carrying its mail, body
						// and vpos.
						Message msg = mHandler.obtainMessage(16);
						Bundle data = new Bundle(3);
						data.putString("chat_mail", mail);
						data.putString("chat_body", body);
						data.putInt("chat_vpos", vpos);
						msg.setData(data);
						msg.sendToTarget();
					}
				}
			});
			// Hiding comes after the listener is registered, so the listener handles the initial
			// hidden state.
			mSystemUiHider.hide();
		}
	}
}
