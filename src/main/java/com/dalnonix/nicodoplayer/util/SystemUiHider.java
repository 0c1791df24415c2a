package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status bar and navigation bar) for an activity.
 */
public abstract class SystemUiHider {
	protected Activity mActivity;
	protected View mAnchorView;
	/**
	 * While set, show() keeps the navigation and the action bar hidden (the screen lock of the
	 * player).
	 */
	protected boolean mLock = false;
	protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	/**
	 * The activity and view may be null as long as no other method is called (the player passes
	 * nulls while it is torn down). The app runs from API 14 on, so this is always the API 11
	 * implementation, which hides both bars whatever the flags say.
	 */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHiderHoneycomb(activity, anchorView, flags);
	}

	protected SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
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
