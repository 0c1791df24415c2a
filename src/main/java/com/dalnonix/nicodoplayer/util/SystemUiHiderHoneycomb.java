/*
 * Hides and shows the status and navigation bars and the action bar through system UI visibility
 * flags on the anchor view. On API 16 and up, hide() and show() only set flags. The listener
 * installed by setup() then updates the action bar, the callback and mVisible when the system
 * reports the change, so setup() must run first. Below API 16, hide() and show() do those updates
 * themselves. When mLock is set, show() keeps the navigation bar and action bar hidden.
 */
package com.dalnonix.nicodoplayer.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * An implementation of {@link SystemUiHiderBase} that uses system UI features introduced in Android
 * 3.0 (API level 11).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("InlinedApi")
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
    /**
     * On API 16+, syncs the action bar and the visibility state with the system UI
     * visibility reported for the anchor view.
     */
    private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener()
    {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The hide-navigation bit in the reported flags is what marks the UI as hidden,
                // unless the low-profile bit is set too, as only a locked show() sets both.
                if ((mTestFlags & vis) != 0 && (vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                	mActivity.getActionBar().hide();
                    mOnVisibilityChangeListener.onVisibilityChange(false);
                    mVisible = false;
                } else {
                    if (mLock) {
                        // When locked, the navigation bar is hidden again with low-profile added,
                        // so the next report passes the check above as shown and not hidden.
                        mAnchorView.setSystemUiVisibility(mShowFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        mActivity.getActionBar().hide();
                    } else {
                        mAnchorView.setSystemUiVisibility(mShowFlags);
                        mActivity.getActionBar().show();
                    }
                    mOnVisibilityChangeListener.onVisibilityChange(true);
                    mVisible = true;
                }
            }
        }
    };
    
    private boolean mVisible = true;
    /**
     * The layout flags stay set in both states, so content keeps the full-screen layout whether
     * the bars are shown or hidden.
     */
    private int mShowFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private int mHideFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Only the hide-navigation bit is tested to decide whether a report means hidden.
     */
    private int mTestFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
    	super(activity, anchorView, flags);
	}

	@Override
    public void setup() {
    	mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }
    
    @Override
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        // Below API 16 the change listener does nothing, so the state and callback must be updated
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	mActivity.getActionBar().hide();
        	mOnVisibilityChangeListener.onVisibilityChange(false);
        	mVisible = false;
        }
    }
    
    @Override
    public void show() {
        // The locked flags need API 14, so on API 11 to 13 show() applies only the plain show
        // flags.
        if (mLock && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mAnchorView.setSystemUiVisibility(mShowFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            mAnchorView.setSystemUiVisibility(mShowFlags);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (mLock) {
            	mActivity.getActionBar().hide();
            } else {
            	mActivity.getActionBar().show();
            }
        	mOnVisibilityChangeListener.onVisibilityChange(true);
        	mVisible = true;
        }
    }

    @Override
    public boolean isVisible() {
        // On API 16 and up this changes only after the system reports a change, so it can lag just
        // after hide() or show().
        return mVisible;
    }
}
