/*
 * Stand-in for the native ijk player library (tv.danmaku.ijk.media). No registry here serves that
 * library and its native renderer is not rebuilt: this view decodes nothing. Opening a source
 * reports MEDIA_ERROR_UNSUPPORTED through the OnErrorListener, as the library does for a source it
 * cannot play, while start, pause, seekTo and getCurrentPosition keep one consistent
 * position/playing state. Only the members that PlayerActivity calls are here; PlayerActivity
 * uses this view only when libstlport_shared loads, so the platform VideoView plays otherwise.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoView extends SurfaceView {

	private final StandInPlayer mPlayer = new StandInPlayer();
	/** The open source; null when none is open or it failed. */
	private Uri mUri = null;
	private boolean mPlaying = false;
	/** Position in ms at mStartTime (while playing) or where playback stands (paused). */
	private int mPosition = 0;
	private long mStartTime = 0;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path), null);
	}

	/**
	 * Opens a source. The headers would go with the request; nothing is fetched here, so the
	 * source fails on the next pass of the UI thread unless another one was opened meanwhile.
	 */
	public void setVideoURI(final Uri uri, Map<String, String> headers) {
		mUri = uri;
		mPlaying = false;
		mPosition = 0;
		post(new Runnable() {
			@Override
			public void run() {
				if (mUri == uri) {
					mUri = null;
					mPlaying = false;
					mPlayer.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
				}
			}
		});
	}

	public void start() {
		if (mUri != null && !mPlaying) {
			mStartTime = SystemClock.uptimeMillis();
			mPlaying = true;
		}
	}

	public void pause() {
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public int getCurrentPosition() {
		if (mPlaying) {
			return mPosition + (int) (SystemClock.uptimeMillis() - mStartTime);
		}
		return mPosition;
	}

	public void seekTo(int msec) {
		if (mUri == null) {
			return;
		}
		mPosition = Math.max(msec, 0);
		mStartTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				mPlayer.notifySeekComplete();
			}
		});
	}

	public boolean canSeekBackward() {
		return mUri != null;
	}

	public boolean canSeekForward() {
		return mUri != null;
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		mPlayer.setOnPreparedListener(listener);
	}

	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		mPlayer.setOnErrorListener(listener);
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
	}

	/**
	 * Holds the listeners. With no decoder no source is ever prepared, so only errors and seek
	 * completions are reported; the others are kept as the library keeps them.
	 */
	private static final class StandInPlayer implements IMediaPlayer {
		private OnPreparedListener mOnPreparedListener;
		private OnCompletionListener mOnCompletionListener;
		private OnBufferingUpdateListener mOnBufferingUpdateListener;
		private OnSeekCompleteListener mOnSeekCompleteListener;
		private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
		private OnErrorListener mOnErrorListener;
		private OnInfoListener mOnInfoListener;

		@Override
		public long getDuration() {
			// Nothing is decoded, so the length stays unknown; the library also answers 0 then.
			return 0;
		}

		@Override
		public void setOnPreparedListener(OnPreparedListener listener) {
			mOnPreparedListener = listener;
		}

		@Override
		public void setOnCompletionListener(OnCompletionListener listener) {
			mOnCompletionListener = listener;
		}

		@Override
		public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
			mOnBufferingUpdateListener = listener;
		}

		@Override
		public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
			mOnSeekCompleteListener = listener;
		}

		@Override
		public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
			mOnVideoSizeChangedListener = listener;
		}

		@Override
		public void setOnErrorListener(OnErrorListener listener) {
			mOnErrorListener = listener;
		}

		@Override
		public void setOnInfoListener(OnInfoListener listener) {
			mOnInfoListener = listener;
		}

		void notifyError(int what, int extra) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(this, what, extra);
			}
		}

		void notifySeekComplete() {
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener.onSeekComplete(this);
			}
		}
	}
}
