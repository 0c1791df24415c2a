/*
 * Implements the wrapper for ECLAIR up to just below ECLAIR_MR1, the range where createInstance
 * picks it. Features absent at these levels become no-ops, and their getters return null, zero or
 * false, so callers must read those values as "not available". External files, plugin state,
 * preview size and camera info go through static helpers in APILevelWrapper4. Both executor
 * methods fall back to plain execute.
 */
package com.dalnonix.nicodoplayer.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebSettings;

import java.io.File;
import java.util.List;

@TargetApi(5)
public class APILevelWrapper5 extends APILevelWrapper {

	protected APILevelWrapper5() {
		super();
	}

	@Override
	public File getExternalFilesDir(Context context, String type) {
		return APILevelWrapper4.getExternalFilesDirImpl(context, type);
	}

	@Override
	public void setPluginsEnabled(WebSettings obj, boolean state) {
		APILevelWrapper4.setPluginsEnabledImpl(obj, state);
	}

	/**
	 * Empty, so DOM storage is left as it is; the level-7 and later subclasses call
	 * setDomStorageEnabled instead.
	 */
	@Override
	public void setDomStorageEnabled(WebSettings obj, boolean state) {
	}

	@Override
	public Object getActionBar(Activity obj) {
		// Null means there is no ActionBar. The ActionBar methods here ignore their argument, so
		// passing this null back to them does nothing.
		return null;
	}

	@Override
	public void setDisplayHomeAsUpEnabled_ActionBar(Object obj, boolean value) {
	}

	@Override
	public void setCustomView_ActionBar(Object obj, int layoutId) {
	}

	@Override
	public <T extends View> T getCustomView_ActionBar(Object obj) {
		return null;
	}

	@Override
	public int getHeight_ActionBar(Object obj) {
		return 0;
	}

	@Override
	public void show_ActionBar(Object obj) {
	}

	@Override
	public void hide_ActionBar(Object obj) {
	}

	@Override
	public boolean isShowing_ActionBar(Object obj) {
		return false;
	}

	@Override
	public void setSystemUiVisibility(View obj, int visibility) {
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnSerialExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		// Plain execute: the platform picks the executor, whichever of the two wrapper methods was
		// called.
		return obj.execute(params);
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnThreadPoolExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		return obj.execute(params);
	}

	// API 8
	@Override
	public void setDisplayOrientation(Camera obj, int degree) {
	}

	@Override
	public void setPreviewSize(Camera.Parameters obj, int width, int height) {
		APILevelWrapper4.setPreviewSizeImpl(obj, width, height);
	}

	// API 9
	@Override
	public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		// Camera info goes through the level-4 helper, because Camera.getCameraInfo only arrives
		// at level 9.
		APILevelWrapper4.getCameraInfoImpl(cameraId, cameraInfo);
	}

	@Override
	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters obj) {
		// Called directly, because Camera.Parameters has offered this since level 5.
		return obj.getSupportedPreviewSizes();
	}

	@Override
	public List<Integer> getSupportedPreviewFormats(Camera.Parameters obj) {
		return obj.getSupportedPreviewFormats();
	}

	/**
	 * No-op; at these levels this method does not refresh the options menu.
	 */
	@Override
	public void invalidateOptionsMenu(Activity obj) {
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
	}

}
