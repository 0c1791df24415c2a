/*
 * Implements the wrapper for GINGERBREAD and GINGERBREAD_MR1, the levels where createInstance
 * selects it. It reuses APILevelWrapper8's helpers for external files and plugin state and calls
 * the camera display and preview APIs directly. It adds the package-private getCameraInfoImpl, the
 * first helper here to read real camera data, which APILevelWrapper11 also calls. The ActionBar,
 * system UI, menu and layer methods are still no-ops, and both executor methods use plain execute.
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

@TargetApi(9)
public class APILevelWrapper9 extends APILevelWrapper {

	protected APILevelWrapper9() {
		super();
	}

	@Override
	public File getExternalFilesDir(Context context, String type) {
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
		// No ActionBar below level 11, so callers get null and the ActionBar setters here do
		// nothing.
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
		// Plain execute for both executor methods; executeOnExecutor needs level 11.
		return obj.execute(params);
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnThreadPoolExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		return obj.execute(params);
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
		// The first subclass that asks the framework for camera info instead of using
		// APILevelWrapper4's helper.
		getCameraInfoImpl(cameraId, cameraInfo);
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
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
	}

	/**
	 * Package-private so APILevelWrapper11 can call it too.
	 */
	static void getCameraInfoImpl(int cameraId, CameraInfo cameraInfo) {
		// Fills a framework CameraInfo first, then copies its two fields out, so callers never
		// depend on Camera.CameraInfo.
		Camera.CameraInfo temp = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, temp);
		// cameraInfo must be non-null, because its fields are written directly.
		cameraInfo.facing = temp.facing;
		cameraInfo.orientation = temp.orientation;
	}

}
