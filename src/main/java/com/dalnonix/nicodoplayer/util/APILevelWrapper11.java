/*
 * Implements the wrapper for Honeycomb and later, where every wrapped call exists, so
 * createInstance returns it whenever SDK_INT is at least HONEYCOMB. Most methods call the
 * framework directly. External files, plugin state and camera info are delegated to the static
 * helpers in APILevelWrapper8 and APILevelWrapper9. The ActionBar methods cast their Object
 * argument back to ActionBar, so they expect what getActionBar returned.
 */
package com.dalnonix.nicodoplayer.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebSettings;

import java.io.File;
import java.util.List;

@TargetApi(11)
public class APILevelWrapper11 extends APILevelWrapper {

	/**
	 * Protected: code outside this package gets instances from createInstance.
	 */
	protected APILevelWrapper11() {
		super();
	}

	@Override
	public File getExternalFilesDir(Context context, String type) {
		// Reuses the level-8 helper that calls Context.getExternalFilesDir.
		return APILevelWrapper8.getExternalFilesDirImpl(context, type);
	}

	@Override
	public void setPluginsEnabled(WebSettings obj, boolean state) {
		APILevelWrapper8.setPluginsEnabledImpl(obj, state);
	}

	@Override
	public void setDomStorageEnabled(WebSettings obj, boolean state) {
		obj.setDomStorageEnabled(state);
	}

	@Override
	public Object getActionBar(Activity obj) {
		return obj.getActionBar();
	}

	/**
	 * The ActionBar methods call through the cast with no null check, so callers must pass a
	 * non-null result of getActionBar.
	 */
	@Override
	public void setDisplayHomeAsUpEnabled_ActionBar(Object obj, boolean value) {
		((ActionBar)obj).setDisplayHomeAsUpEnabled(value);
	}

	@Override
	public void setCustomView_ActionBar(Object obj, int layoutId) {
		((ActionBar)obj).setCustomView(layoutId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T getCustomView_ActionBar(Object obj) {
		// Unchecked cast: the caller's T is not verified here, so a wrong type shows up as
		// ClassCastException where the result is assigned.
		return (T) ((ActionBar)obj).getCustomView();
	}

	@Override
	public int getHeight_ActionBar(Object obj) {
		return ((ActionBar)obj).getHeight();
	}

	@Override
	public void show_ActionBar(Object obj) {
		((ActionBar)obj).show();
	}

	@Override
	public void hide_ActionBar(Object obj) {
		((ActionBar)obj).hide();
	}

	@Override
	public boolean isShowing_ActionBar(Object obj) {
		return ((ActionBar)obj).isShowing();
	}

	@Override
	public void setSystemUiVisibility(View obj, int visibility) {
		obj.setSystemUiVisibility(visibility);
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnSerialExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		// SERIAL_EXECUTOR runs tasks one at a time in submission order.
		return obj.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnThreadPoolExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		// THREAD_POOL_EXECUTOR lets this task run alongside other tasks.
		return obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// API 8
	@Override
	public void setDisplayOrientation(Camera obj, int degree) {
		obj.setDisplayOrientation(degree);
	}

	@Override
	public void setPreviewSize(Camera.Parameters obj, int width, int height) {
		obj.setPreviewSize(width, height);
	}

	// API 9
	@Override
	public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		// Reuses the level-9 helper, which copies Camera.CameraInfo into this wrapper's
		// CameraInfo.
		APILevelWrapper9.getCameraInfoImpl(cameraId, cameraInfo);
	}

	@Override
	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters obj) {
		return obj.getSupportedPreviewSizes();
	}

	@Override
	public List<Integer> getSupportedPreviewFormats(Camera.Parameters obj) {
		return obj.getSupportedPreviewFormats();
	}

	@Override
	public void invalidateOptionsMenu(Activity obj) {
		obj.invalidateOptionsMenu();
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
		// layerType takes View.LAYER_TYPE_* values; paint may be null.
		obj.setLayerType(layerType, paint);
	}

}
