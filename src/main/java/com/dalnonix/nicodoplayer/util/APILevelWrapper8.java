/*
 * Implements the wrapper for FROYO alone, the level where createInstance selects it. It adds
 * direct calls for camera display orientation and preview size. It also owns two package-private
 * static helpers, for external files and plugin state, which APILevelWrapper9 and
 * APILevelWrapper11 reuse. Camera info still goes through APILevelWrapper4. The ActionBar, system
 * UI, menu and layer methods remain no-ops, and the executor methods call plain execute.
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

@TargetApi(8)
public class APILevelWrapper8 extends APILevelWrapper {

	protected APILevelWrapper8() {
		super();
	}

	@Override
	public File getExternalFilesDir(Context context, String type) {
		// Calls this class's own helper, the same one APILevelWrapper9 and APILevelWrapper11 call.
		return getExternalFilesDirImpl(context, type);
	}

	@Override
	public void setPluginsEnabled(WebSettings obj, boolean state) {
		setPluginsEnabledImpl(obj, state);
	}

	@Override
	public void setDomStorageEnabled(WebSettings obj, boolean state) {
		obj.setDomStorageEnabled(state);
	}

	@Override
	public Object getActionBar(Activity obj) {
		// No ActionBar at this level; the matching setters below ignore their argument.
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
		// Both executor methods run through plain execute until level 11.
		return obj.execute(params);
	}

	@Override
	public <Params> AsyncTask<Params, ?, ?> executeOnThreadPoolExecutor(AsyncTask<Params, ?, ?> obj, Params... params) {
		return obj.execute(params);
	}

	// API 8
	@Override
	public void setDisplayOrientation(Camera obj, int degree) {
		// Camera.setDisplayOrientation exists from level 8, so this is the lowest subclass that
		// forwards the degree.
		obj.setDisplayOrientation(degree);
	}

	@Override
	public void setPreviewSize(Camera.Parameters obj, int width, int height) {
		obj.setPreviewSize(width, height);
	}

	// API 9
	@Override
	public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		// Still the level-4 helper, because Camera.getCameraInfo needs level 9.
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

	@Override
	public void invalidateOptionsMenu(Activity obj) {
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
	}

	/**
	 * Package-private so the level-9 and level-11 subclasses can share it.
	 * Context.getExternalFilesDir returns null when external storage is not available, and callers
	 * must allow for that.
	 */
	static File getExternalFilesDirImpl(Context context, String type) {
		return context.getExternalFilesDir(type);
	}

	static void setPluginsEnabledImpl(WebSettings obj, boolean state) {
		// Maps the boolean onto PluginState: true gives ON and false gives OFF, so ON_DEMAND is
		// never chosen here.
		obj.setPluginState(state ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
	}

}
