package com.dalnonix.nicodoplayer;

import android.content.Context;

/**
 * Process-wide list of NG user ids, persisted like NgCommandRegistry under its own preference key.
 */
public class NgIdRegistry extends NgCommandRegistry {

	private static NgIdRegistry instance =null;

	// コメントがNGワードに掛かった時、そのIDも自動でNGに加えるか
	private boolean mAutoAdd = false;

	private NgIdRegistry(Context context){
		super(context, "ng_id_list");
	}

	public void setAutoAdd(boolean autoAdd) {
		mAutoAdd = autoAdd;
	}

	public boolean isAutoAdd() {
		return mAutoAdd;
	}

	/**
	 * Only the first call's context is kept; later arguments are ignored. The list is loaded from
	 * preferences once, on creation.
	 */
	public static NgIdRegistry getInstance(Context context) {
		if (instance == null) {
			synchronized (NgIdRegistry.class) {
				if (instance == null) {
					instance = new NgIdRegistry(context);
					instance.load();
				}
			}
		}
		return instance;
	}
}
