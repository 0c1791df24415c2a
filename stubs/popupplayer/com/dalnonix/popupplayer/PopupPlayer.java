// Stand-in for the separate popup player app (package com.dalnonix.popupplayer), written for tests.
// It is not that app and plays nothing; it is never part of the nicodoplayer app: runs and tests
// register it into a Context. It answers the broadcasts that the app's MovieInfoSendReceiver and
// ContinuousPlayActivity send, on its own thread as the app in its own process would:
// - START_PLAYER_ACTION (ordered): takes the video and answers -1 (Activity.RESULT_OK);
// - PLAYER_ALIVE_NOTIFICATION_ACTION (ordered): answers -1 while a video plays;
// - STOP_PLAYER_ACTION: stops playing.
// complete() and close() report the end of the video (PLAYER_RESULT_OK_ACTION) or that the user
// closed the player (PLAYER_RESULT_CANCELED_ACTION).
package com.dalnonix.popupplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopupPlayer {
	public static final String PACKAGE = "com.dalnonix.popupplayer";
	public static final String START_PLAYER_ACTION = PACKAGE + ".START_PLAYER_ACTION";
	public static final String STOP_PLAYER_ACTION = PACKAGE + ".STOP_PLAYER_ACTION";
	public static final String PLAYER_ALIVE_NOTIFICATION_ACTION = PACKAGE + ".PLAYER_ALIVE_NOTIFICATION_ACTION";
	public static final String PLAYER_RESULT_OK_ACTION = PACKAGE + ".PLAYER_RESULT_OK_ACTION";
	public static final String PLAYER_RESULT_CANCELED_ACTION = PACKAGE + ".PLAYER_RESULT_CANCELED_ACTION";

	private final Context mContext;
	private final HandlerThread mThread = new HandlerThread( "popupplayer" );
	private final List<Intent> mStarted = new CopyOnWriteArrayList<Intent>();
	private volatile Intent mPlaying = null;
	private volatile int mStopCount = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ){
			if( START_PLAYER_ACTION.equals( intent.getAction() ) ){
				mStarted.add( intent );
				mPlaying = intent;
				setResultCode( Activity.RESULT_OK );
			}else if( PLAYER_ALIVE_NOTIFICATION_ACTION.equals( intent.getAction() ) ){
				if( mPlaying != null ){
					setResultCode( Activity.RESULT_OK );
				}
			}else if( STOP_PLAYER_ACTION.equals( intent.getAction() ) ){
				mPlaying = null;
				mStopCount++;
			}
		}
	};

	private PopupPlayer( Context context ){
		mContext = context.getApplicationContext();
	}

	/** Starts answering the app's broadcasts. */
	public static PopupPlayer register( Context context ){
		PopupPlayer player = new PopupPlayer( context );
		player.mThread.start();
		IntentFilter filter = new IntentFilter();
		filter.addAction( START_PLAYER_ACTION );
		filter.addAction( STOP_PLAYER_ACTION );
		filter.addAction( PLAYER_ALIVE_NOTIFICATION_ACTION );
		player.mContext.registerReceiver( player.mReceiver, filter, null, new Handler( player.mThread.getLooper() ) );
		return player;
	}

	/** The player is gone: it answers nothing any more. */
	public void unregister(){
		if( mThread.quitSafely() ){
			mContext.unregisterReceiver( mReceiver );
			mPlaying = null;
		}
	}

	/** Every start request taken, oldest first. */
	public List<Intent> getStarted(){
		return mStarted;
	}

	/** How many STOP_PLAYER_ACTION broadcasts arrived. */
	public int getStopCount(){
		return mStopCount;
	}

	/** The video played to its end. */
	public void complete(){
		mPlaying = null;
		mContext.sendBroadcast( new Intent( PLAYER_RESULT_OK_ACTION ) );
	}

	/** The user closed the player. */
	public void close(){
		mPlaying = null;
		mContext.sendBroadcast( new Intent( PLAYER_RESULT_CANCELED_ACTION ) );
	}
}
