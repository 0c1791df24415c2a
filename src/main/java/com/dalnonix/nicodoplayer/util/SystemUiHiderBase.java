package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.view.View;

/**
 * The base of {@link SystemUiHiderHoneycomb}. The app runs from API 14 on, so there is no older
 * implementation to share: this only passes the constructor through.
 */
public abstract class SystemUiHiderBase extends SystemUiHider {

	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}
}
