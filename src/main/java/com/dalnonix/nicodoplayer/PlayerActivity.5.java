package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;
import com.dalnonix.nicodoplayer.util.CommentViewArrayItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerActivity extends FragmentActivity implements MessageView.Callback, Handler.Callback {
	private VideoView mVideoView;
	private tv.danmaku.ijk.media.widget.VideoView mVideoView_ijk= null;
	private ImageButton mButtonFromBegin;
	private ImageButton mButtonFromEnd;
	private ImageButton mButtonRew;
	private ImageButton mButtonPause;
	private ImageButton mButtonFf;
	private ImageButton mButtonMore;
	private SeekBar mSeekBar;
	private BaseAdapter	mAdapter;
	private ListView mCommentListView;
	private List<CommentViewArrayItem> mItems;
	private int mControlsHeight;
	private View mSpaceView;

	private MessageInfoLoaderInterface mMessageInfoLoader;
	private MessageLoaderInterface mMessageLoader;
	private NicoInfoLoader mNicoInfoLoader;
	private NicoLoginLoader mNicoLoginLoader;
	private boolean mPlaying;

	private PowerManager.WakeLock mWakeLock;

	private boolean mEnableHardwareAccelerated= true;

	private MessageChatController mMessageChatController= new MessageChatController();

	private HandlerWrapper mHandler= new HandlerWrapper(this);

	private int mCurrentVpos= 0;				//	1/100sec
	private int mSeekVpos= -1;
	private int mCommentShift= 0;
	private boolean mPlayComplete= false;
	private long mPlayCompleteTime= 0;

	private boolean mSeeking= false;
	private boolean mMessageDisable= false;
	private boolean mContinuousPlay= false;

	private int mPortraitHeight= -1;
	private int mLandScapeWidth= -1;

	private boolean mAutoLogin= false;
	private String mUserName= "";
	private String mPassword= "";

	private ProgressDialog mWaitDialog= null;
	private AlertDialog mResumeDialog = null;
	private Dialog mDialog = null;

	private int mIntervalNextPlay;
	private boolean mNavigationBarEnable= true;

	private ArrayList<String> mMovieList= null;
	private int mMovieListIndex= 0;

	private int mBaseVpos= 0;
	private long mPlayerStopDateTime = 0;

	protected void startVideo() {
		mPlaying= true;
		// Whether mVideoView is enabled decides which player is active. When it is disabled, every
		// call goes to the ijk player.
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
		mSeekVpos= vpos;
		// The controls stay disabled from here until setEnabledPlayerControler(true) is called.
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
		// Below API 5, VideoView has no canSeekBackward or canSeekForward, so seeking is assumed
		// possible.
		return mVideoView.isEnabled() ? ((Build.VERSION.SDK_INT >= 5) ?
					             mVideoView.canSeekBackward() : true) 
					              : mVideoView_ijk.canSeekBackward();  
	}
	
	protected boolean canSeekForward() {
		return mVideoView.isEnabled() ? ((Build.VERSION.SDK_INT >= 5) ?
					      mVideoView.canSeekForward() : true) 
					        	: mVideoView_ijk.canSeekForward();  
	}

	private void startWakeLock() {
		// The isHeld checks keep acquire and release paired, so a reference-counted wake lock is
		// never taken twice.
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
	
	private Collection<MessageChat> getChatsFromLoader() {
		Collection<MessageChat> chats= null;
		try {
			// Any loader exception is swallowed. Callers get null chats or a count of 0 and must
			// handle those values.
			chats= mMessageLoader.getChats();
		} catch (Exception e) {
		}
		return chats;
	}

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
		// Nothing is drawn while vpos is negative, which happens when mCommentShift outweighs the
		// position.
		if (vpos >= 0) {
			mMessageChatController.drawMessage(canvas, vpos, messageView.getWidth(), messageView.getHeight(),
												mMessageDisable);
		}
	}
	
	protected int getVpos() {
		// After playback completes, vpos keeps advancing on the wall clock so comments can still
		// scroll. This only happens when no further movie remains in mMovieList.
		if (mPlayComplete) {
			if ( (mMovieList == null) || mMovieList.size() <= mMovieListIndex) {
				long playTime= System.currentTimeMillis();
				// Each call adds only the time since the previous call, because mPlayCompleteTime
				// is moved forward. A gap of 2500 ms adds 250.
				mCurrentVpos+= (int)((playTime - mPlayCompleteTime) / 10.0F);
				mPlayCompleteTime= playTime;
			}
		} else {
			// vpos is in 1/100 s, and the player reports milliseconds, so the position is divided
			// by 10. For example, 12345 ms with a shift of 0 gives 1234. mCommentShift is already
			// in vpos units and is added unchanged. mBaseVpos is in milliseconds and is added only
			// when positive, so a base of 60000 adds 6000.
			mCurrentVpos= getCurrentPosition() / 10 + mCommentShift;
			if (mBaseVpos > 0) {
				mCurrentVpos+= (mBaseVpos / 10);
			}
		}
		return mCurrentVpos;
	}

	public static String getPlayTime(int time) {
		// Milliseconds become mm:ss, and minutes are not wrapped. 125000 gives "02:05" and 3725000
		// gives "62:05".
		String playTime= String.format(Locale.getDefault(), "%1$02d", (time / 1000) / 60)
				+ ":"
				+ String.format(Locale.getDefault(), "%1$02d", (time / 1000) % 60);
		return playTime;
	}

	private void setEnabledPlayerControler(boolean enabled) {
		mButtonFromBegin.setEnabled(enabled);
		mButtonRew.setEnabled(enabled);
		mButtonPause.setEnabled(enabled);
		mButtonFf.setEnabled(enabled);
		mSeekBar.setEnabled(enabled);
		if (mButtonFromEnd.getVisibility() == View.VISIBLE) {
			mButtonFromEnd.setEnabled(enabled);
		}
	}
	
	private void setWait(String message) {
		// Only one wait dialog exists at a time. While one is showing, later calls are ignored and
		// their message is dropped.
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
					// The count of 3 matches the three loaders that get this latch. await runs on
					// the UI thread, and an interrupt only retries the wait, so the activity never
					// finishes before all three loaders are done.
					CountDownLatch	asyncWaitLatch= new CountDownLatch(3);
					mMessageInfoLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					mMessageLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					mNicoInfoLoader.finishAsync(cachedExecutor, asyncWaitLatch);
					while(true) {
						try {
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
						// setWait2 call can create a new dialog.
						mWaitDialog= null;
					}
					finish();
				}
            });
			mWaitDialog.show();
		}
	}

	private void setWait2(String message, final int msgId) {
		if (mWaitDialog == null) {
			mWaitDialog= new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removing the pending countdown message stops the countdown once the user
					// cancels.
					mHandler.removeMessages(msgId);
					dialog.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWaitDialog= null;
							switch (msgId) {
								// For the stop-timer countdown, canceling shows the resume dialog
								// again, or the stop-timer dialog if there is no resume dialog.
								case 48:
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
		if (mWaitDialog == null) {
			// The countdown text starts at 5 seconds. The first tick is posted 1000 ms later, with
			// mIntervalNextPlay reset as the tick counter.
			String message= String.valueOf(5) + getString(R.string.after_seconds) + "：";
            if (mContinuousPlay) {
				message+= getString(R.string.message_confirm_continuous_play);
            }
			setWait2(message, 30);
			mHandler.sendEmptyMessageDelayed(30, 1000L);
			mIntervalNextPlay= 0;
		}
	}


	private void setPlayerStopTimerWait() {
		if(mWaitDialog == null){
			String message = getString(R.string.setting_player_stop_timer
					,
					String.valueOf(5) + getString(R.string.after_seconds)
					);
			setWait2(message, 48);
			mHandler.sendEmptyMessageDelayed(48, 1000L);
			mIntervalNextPlay= 0;
		}
	}
	
	private void resumePlay() {
		AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_resume_play);
       
		// ダイアログの設定
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK resumes from mSeekVpos and leaves the controls disabled through seekToByVpos.
				// Cancel plays from the current position, so it re-enables the controls itself.
				seekToByVpos(mSeekVpos);
				startVideo();
				mHandler.removeMessages(5, Long.valueOf(400L));
				mHandler.sendEmptyMessageDelayed(5, 400L);
				startWakeLock();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setEnabledPlayerControler(true);
				startVideo();
				mHandler.removeMessages(5, Long.valueOf(400L));
				mHandler.sendEmptyMessageDelayed(5, 400L);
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
				// -1 means no time was chosen, and the earlier stop time is kept.
				if (playerStopDateTime != -1) {
					mPlayerStopDateTime = playerStopDateTime;
				}
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}
	
	private boolean getCommentByUrl(int type, String movieId) {
		switch(type) {
			case 1:
				mMessageInfoLoader.finish();
				mMessageInfoLoader.setUrl(getString(R.string.dalnonix_url));
				mMessageInfoLoader.setMovieId(movieId);
				mMessageInfoLoader.startLoad();
				break;
				
			case 2:
			case 3:
				mMessageInfoLoader.finish();
				mMessageInfoLoader.setUrl("http://www.nosub.tv/watch/" + movieId + ".html");
				mMessageInfoLoader.setMovieId(movieId);
				mMessageInfoLoader.startLoad();
			    break;
				
			case 4:
			case 5: {
				String subStr= "0/";
				// Comment files sit in a folder named by the id with its last three digits
				// replaced by 000. For example, "12345" maps to "12000/", and ids up to 999 map to
				// "0/". A non-numeric id makes parseInt throw NumberFormatException.
				if (Integer.parseInt(movieId) > 999) {
					subStr= movieId.substring(0, movieId.length()-3) + "000/";
				}
				mMessageLoader.finish();
				mMessageLoader.setUrl("http://comment.saymove.org/" + subStr + movieId + ".xml");
				mMessageLoader.setMovieId(movieId);
				mMessageLoader.setLastRes(0);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + movieId + ".xml");
				mMessageLoader.setCommentGetTo(0);
				mMessageLoader.startLoad();
				break;
			}
			
			case 6:
			case 7: {
				String postData= "commentId=" + movieId + "&service=getCommentData";
				mMessageLoader.finish();
				mMessageLoader.setUrl("http://comment.momovideo.net/COMMENT/");
				mMessageLoader.setMovieId(movieId);
				mMessageLoader.setLastRes(0);
				mMessageLoader.setPostaData(postData);
				mMessageLoader.setGroupInfos(null);
				mMessageLoader.setCacheXmlPath(getCacheDir() + "/" + movieId + ".xml");
				mMessageLoader.setCommentGetTo(0);
				mMessageLoader.startLoad();
				break;
			}

			case 13:
			case 14:
				// Without a cookie, a login runs first, and the movie id is stored on the info
				// loader for after login. Without auto-login and both credentials, this returns
				// false. Every other type returns true, including types no case handles.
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
					mNicoInfoLoader.setGetReason(1);
					mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
					mNicoInfoLoader.startLoad();
				}
				break;
		}
		return true;
	}
	
	private void setCommentList() {
		List<MessageChat> chats= mMessageChatController.getMessageDataChats();
		mItems.clear();
		if (chats != null) {
			for (MessageChat chat : chats) {
				int ngType= 0;
				String text= chat.getText();
				int color= chat.getColor();
				// Black comments are listed as white. ngType is always 0 and the size is always
				// 14.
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
		View topView= (View)findViewById(R.id.top_view);
		LinearLayout ln = (LinearLayout) findViewById(R.id.fullscreen_content_controls);
		ViewGroup.LayoutParams resize_param= ln.getLayoutParams();
	    float density= getResources().getDisplayMetrics().density;
	    // Sensor-based orientations need API 9, so older devices switch between the fixed portrait
	    // and landscape modes.
	    if (Build.VERSION.SDK_INT < 9) {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (!mVideoView.isEnabled()) {
					WindowManager wm= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					Display disp= wm.getDefaultDisplay();
					// In landscape, the ijk view takes the full display height. Its width is set
					// only once mLandScapeWidth has been measured.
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
					// Portrait heights are restored only after mPortraitHeight has been measured.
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
				// The list was hidden in landscape, so it is rebuilt from the current chats on
				// return to portrait.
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
					// The control bar is 86 dp in landscape and 134 dp in portrait, converted to
					// pixels. At density 2.0 these are 172 px and 268 px. The result is kept in
					// mControlsHeight.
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
				setCommentList();
			}
		}
	}
}
