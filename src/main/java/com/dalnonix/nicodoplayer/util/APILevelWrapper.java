/*
 * Hides Android API-level differences behind one abstract set of methods, so callers get one
 * object from createInstance and never check the SDK version themselves. Each subclass covers a
 * range of levels. It either calls the framework directly, delegates to a static helper in another
 * subclass, or does nothing and returns null, zero or false. ActionBar values travel as Object, so
 * this base class never names a type that old levels lack.
 */
package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import java.io.File;
import java.util.List;

public abstract class APILevelWrapper {
	protected static final String LOG_TAG = "APILevelWrapper";

	/**
	 * Plain holder filled in by getCameraInfo, so callers read facing and orientation without
	 * touching Camera.CameraInfo.
	 */
	public static class CameraInfo {
		public int facing;
		public int orientation;
	}

	/**
	 * Tests from newest to oldest and returns the first subclass the device satisfies. For
	 * example, an SDK_INT of 10 fails the HONEYCOMB test, passes GINGERBREAD and yields
	 * APILevelWrapper9. Anything below ECLAIR falls through to APILevelWrapper4.
	 */
	public static APILevelWrapper createInstance() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
				new APILevelWrapper11():
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? 
						new APILevelWrapper9():
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ?
								new APILevelWrapper8():
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 ?
										new APILevelWrapper7() :
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ?
												new APILevelWrapper5() :
												new APILevelWrapper4();
	}

	public abstract File getExternalFilesDir(Context context, String type);

	/* WebSettings */
	public abstract void setPluginsEnabled(WebSettings obj, boolean value);
	public abstract void setDomStorageEnabled(WebSettings obj, boolean value);

	/* ActionBar */
	public abstract Object getActionBar(Activity obj);
	/**
	 * The Object argument of these ActionBar methods is meant to be the value returned by
	 * getActionBar; implementations that use it cast it back.
	 */
	public abstract void setDisplayHomeAsUpEnabled_ActionBar(Object obj, boolean value);
	public abstract void setCustomView_ActionBar(Object obj, int layoutId);
	public abstract <T extends View> T getCustomView_ActionBar(Object obj);
	public abstract int getHeight_ActionBar(Object obj);
	public abstract void show_ActionBar(Object obj);
	public abstract void hide_ActionBar(Object obj);
	public abstract boolean isShowing_ActionBar(Object obj);
	public abstract void setSystemUiVisibility(View obj, int visibility);

	/**
	 * Subclasses below level 11 in this package run both of these through plain execute, so the
	 * executor named in the method takes effect only at level 11.
	 */
	public abstract <Params> AsyncTask<Params, ?, ?> executeOnSerialExecutor(AsyncTask<Params, ?, ?> obj, Params... params);
	public abstract <Params> AsyncTask<Params, ?, ?> executeOnThreadPoolExecutor(AsyncTask<Params, ?, ?> obj, Params... params);

	public abstract void setDisplayOrientation(Camera obj, int degree);
	public abstract void setPreviewSize(Camera.Parameters obj, int width, int height);
	public abstract void getCameraInfo(int cameraId, CameraInfo cameraInfo);
	public abstract List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters obj);
	public abstract List<Integer> getSupportedPreviewFormats(Camera.Parameters obj);

	public abstract void invalidateOptionsMenu(Activity obj);
	public abstract void setLayerType(View obj, int layerType, Paint paint);
}
