package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;

import java.io.File;
import java.util.List;

/**
 * Used below SDK 5; holds the static helpers that the level 5 to 8 classes reuse for calls their
 * level still lacks. Action bar, system UI, DOM storage, layer type, display orientation and menu
 * invalidation are no-ops, and getters return null, 0 or false.
 */
@SuppressWarnings("deprecation")
public class APILevelWrapper4 extends APILevelWrapper {

	protected APILevelWrapper4() {
		super();
	}

	@Override
	public File getExternalFilesDir(Context context, String type) {
		return getExternalFilesDirImpl(context, type);
	}

	@Override
	public void setPluginsEnabled(WebSettings obj, boolean state) {
		setPluginsEnabledImpl(obj, state);
	}

	/**
	 * DOM storage arrives at level 7.
	 */
	@Override
	public void setDomStorageEnabled(WebSettings obj, boolean state) {
	}

	@Override
	public Object getActionBar(Activity obj) {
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
		// executeOnExecutor only arrives at level 11.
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
		setPreviewSizeImpl(obj, width, height);
	}

	// API 9
	@Override
	public void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		getCameraInfoImpl(cameraId, cameraInfo);
	}

	@Override
	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters obj) {
		// The supported lists arrive at level 5; null means "unknown" here.
		return null;
	}

	@Override
	public List<Integer> getSupportedPreviewFormats(Camera.Parameters obj) {
		return null;
	}

	@Override
	public void invalidateOptionsMenu(Activity obj) {
	}

	// API 11
	@Override
	public void setLayerType(View obj, int layerType, Paint paint) {
	}

	/**
	 * Context.getExternalFilesDir arrives at level 8; this builds the same path,
	 * <external storage>/Android/data/<package>/files[/type], creates it, and returns null when
	 * external storage is not mounted or the directory cannot be made, as the platform does.
	 */
	static File getExternalFilesDirImpl(Context context, String type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + context.getPackageName() + "/files");
		if (type != null) {
			dir = new File(dir, type);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	/**
	 * WebSettings.setPluginState arrives at level 8; before it plugins are only on or off.
	 */
	static void setPluginsEnabledImpl(WebSettings obj, boolean state) {
		obj.setPluginsEnabled(state);
	}

	static void setPreviewSizeImpl(Camera.Parameters obj, int width, int height) {
		obj.setPreviewSize(width, height);
	}

	/**
	 * Camera.getCameraInfo arrives at level 9. Before it a device has a single camera, the back
	 * one, and its sensor is mounted in landscape, 90 degrees from the portrait screen.
	 */
	static void getCameraInfoImpl(int cameraId, CameraInfo cameraInfo) {
		cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraInfo.orientation = 90;
	}

}
