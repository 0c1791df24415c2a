package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Shows and hides the system UI (status bar, and navigation bar where the platform allows it)
 * for an activity. getInstance picks the implementation for the running API level.
 */
public abstract class SystemUiHider {
	/**
	 * Below API 11, lays the window out over the whole screen from setup on, so the content does
	 * not jump when the status bar is hidden.
	 */
	public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;

	/**
	 * hide() also hides the status bar.
	 */
	public static final int FLAG_FULLSCREEN = 0x2;

	/**
	 * hide() also hides the navigation bar where the platform allows it.
	 */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	protected Activity mActivity;
	protected View mAnchorView;
	protected int mFlags;
	/**
	 * While set, show() keeps the navigation and the action bar hidden (the screen lock of the
	 * player).
	 */
	protected boolean mLock = false;
	protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	/**
	 * The activity and view may be null as long as no other method is called (the player passes
	 * nulls while it is torn down).
	 */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new SystemUiHiderHoneycomb(activity, anchorView, flags);
		} else {
			return new SystemUiHiderBase(activity, anchorView, flags);
		}
	}

	protected SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	/**
	 * Call once after getInstance, typically in onCreate.
	 */
	public abstract void setup();

	public abstract boolean isVisible();

	public abstract void hide();

	public abstract void show();

	public void toggle() {
		if (isVisible()) {
			hide();
		} else {
			show();
		}
	}

	public boolean isLock() {
		return mLock;
	}

	public void setLock(boolean lock) {
		mLock = lock;
	}

	/**
	 * null sets a listener that does nothing.
	 */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		if (listener == null) {
			listener = sDummyListener;
		}
		mOnVisibilityChangeListener = listener;
	}

	private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
			// 何もしない
		}
	};

	public interface OnVisibilityChangeListener {
		/**
		 * Called when the system UI is shown (true) or hidden (false).
		 */
		void onVisibilityChange(boolean visible);
	}
}
