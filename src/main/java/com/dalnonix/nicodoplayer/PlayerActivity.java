package com.dalnonix.nicodoplayer;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.dalnonix.nicodoplayer.util.CommentViewArrayItem;
import com.dalnonix.nicodoplayer.util.SystemUiHider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen player activity that receives MessageView callbacks and, as a Handler.Callback, also
 * handles Handler messages through handleMessage.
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

	private static final float ADJUST_FIRST_SLIDE = 60f;
	private static final float ADJUST_SLIDE = 20f;
	private static final long INTERVAL_TIME_UPDATE = 400;	// 0.4秒間隔
	/**
	 * A 20 ms interval is about 50 message draws per second, against 2.5 time updates per second
	 * at 400 ms.
	 */
	private static final long INTERVAL_DRAW_MESSAGE = 20;	// 0.02秒間隔
	private static final int INTERVAL_NEXT_PLAY = 5;

	private String mPath = "";
	private File mFile = null;
	private boolean mEnableHardwareAccelerated = true;

	/**
	 * Written fully qualified because android.widget.VideoView is already imported for mVideoView,
	 * so the short name refers to that class.
	 */
	private tv.danmaku.ijk.media.widget.VideoView mVideoView_ijk = null;
	private MessageChatController mMessageChatController = new MessageChatController();
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	private boolean mStanderdPlayer = true;
    private int mCurrentVpos = 0, mSeekVpos = -1;
    private int mCacheVpos = 0;
    private int mDuration = -1;
    private int mCommentShift = 0;
    private boolean mLocal = false;
    private boolean mPlayComplete = false;
    private long mPlayCompleteTime = 0;
    private int mPlayerCompleteAction = 0;
    private boolean mPlayPrepared = false;
    private boolean mMessagePrepared = false;
    private boolean mMessageGet = false;
    private boolean mErrMessageEnable = false;
    private boolean mSeeking = false;
    private boolean mMessageDisable = false;

    private MessageLoaderInterface mMessageLoader;
	private MessageInfoLoaderInterface mMessageInfoLoader;
	private MessageSenderInterface mMessageSender;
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
	private ProgressDialog mWaitDialog = null;
    private AlertDialog mResumeDialog = null;
    private Dialog mDialog = null;

	private static final String WAKELOCK_TAG_SUFFIX = "WakeLock";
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
	private boolean mPlayerTouchBrightness,mPlayerTouchVolume,mPlayerTouchSeek,mPlayerResume ;
	private boolean mPlaying,mCommentAutoGet;
	private int mControlsHeight,mIntervalNextPlay;
	private int mScreenOrientation;
	private boolean mLoop = false;
	private NicoInfoLoader mNicoInfoLoader;
	private NicoLoginLoader mNicoLoginLoader;

	private MessageView mMessageView;
	/**
	 * MODE_IDLE can be used before its declaration because it is a static constant, set before any
	 * instance field.
	 */
	private int mTouchMode = MODE_IDLE;
	private static final int MODE_IDLE = 0;
	private static final int MODE_UP_DOWN = 1;
	private static final int MODE_RIGHT_LEFT = 2;
	private float mStartTouchX,mStartTouchY;
	private boolean mLeftEdge = true;
	private boolean mCacheLimit;
	private boolean menuKeyOneTimeFlag = true;

	private ArrayList<String> mMovieList = null;
	private int mMovieListIndex = 0;
	private int mBaseVpos = 0;

	private boolean mMessageSearchFileName = true;
	private boolean mMessageSearchMovieId = false;
	private long mPlayerStopDateTime = 0;
	private KeepSessionThread mKeepSessionThread = null;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// The battery text is only written once the extra info controls view has been
				// assigned.
				if(mAddInfoControlsView != null){
					// Both extras default to 0 when absent.
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 0);
					// The float cast keeps the division from truncating, so level 45 and scale 100
					// give 0.45 and then 45%, not 0. With scale 0 the float result is NaN for
					// level 0, which prints 0%, or Infinity for a positive level, which prints
					// Integer.MAX_VALUE%.
					mTextBatteryInfo.setText("電池残量:" + (int)((float)level/scale*100) + "%");
				}
			}
		}
	};
}
