/*
 * Implements the wrapper for ECLAIR_MR1 alone, because createInstance sends FROYO and later to
 * higher subclasses. It matches APILevelWrapper5 except that setDomStorageEnabled reaches the
 * framework. ActionBar, system UI, orientation, menu invalidation and layer methods stay no-ops,
 * and their getters return null, zero or false. External files, plugins, preview size and camera
 * info use APILevelWrapper4's static helpers. Both executor methods call plain execute, so the
 * caller cannot choose between serial and pooled execution.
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

@TargetApi(7)
public class APILevelWrapper7 extends APILevelWrapper {

	protected APILevelWrapper7() {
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

	@Override
	public void setDomStorageEnabled(WebSettings obj, boolean state) {
		// WebSettings.setDomStorageEnabled exists from level 7, so this is the lowest subclass
		// that calls it.
		obj.setDomStorageEnabled(state);
	}

	@Override
	public Object getActionBar(Activity obj) {
		// No ActionBar below level 11; the ActionBar methods below ignore whatever they receive.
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
		// Plain execute serves both executor methods; executeOnExecutor is available only from
		// level 11.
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
		// Preview size still goes through the level-4 helper; APILevelWrapper8 is the first
		// subclass that calls Camera.Parameters directly.
		APILevelWrapper4.setPreviewSizeImpl(obj, width, height);
	}

	// API 9
	@Override
	public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		// Camera info uses the level-4 helper because Camera.getCameraInfo needs level 9.
		APILevelWrapper4.getCameraInfoImpl(cameraId, cameraInfo);
	}

	@Override
	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters obj) {
		return obj.getSupportedPreviewSizes();
	}

	@Override
	public List<Integer> getSupportedPreviewFormats(Camera.Parameters obj) {
		return obj.getSupportedPreviewFormats();
	}

	/**
	 * No-op; at this level this method does not refresh the options menu.
	 */
	@Override
	public void invalidateOptionsMenu(Activity obj) {
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
	}

}
