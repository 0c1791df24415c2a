package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * A {@link SystemUiHider} for devices before API 11: it only toggles the window's fullscreen flag
 * (the status bar); there is no navigation bar to hide.
 */
public class SystemUiHiderBase extends SystemUiHider {
	private boolean mVisible = true;

	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public void setup() {
		if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) == 0) {
			mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public void hide() {
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mActivity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mOnVisibilityChangeListener.onVisibilityChange(false);
		mVisible = false;
	}

	@Override
	public void show() {
		// While locked the status bar stays hidden; the listener is still told the UI is visible
		// so the unlock button appears.
		if ((mFlags & FLAG_FULLSCREEN) != 0 && !mLock) {
			mActivity.getWindow().setFlags(
					0,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mOnVisibilityChangeListener.onVisibilityChange(true);
		mVisible = true;
	}
}
