package com.dalnonix.nicodoplayer;

import android.content.Context;

/**
 * Process-wide list of NG words, persisted like NgCommandRegistry under its own preference key.
 */
public class NgWordRegistry extends NgCommandRegistry {

	private static NgWordRegistry instance =null;

	private NgWordRegistry(Context context){
		super(context, "ng_word_list");
	}

	/**
	 * Only the first call's context is kept; later arguments are ignored. The list is loaded from
	 * preferences once, on creation.
	 */
	public static NgWordRegistry getInstance(Context context) {
		if (instance == null) {
			synchronized (NgWordRegistry.class) {
				if (instance == null) {
					instance = new NgWordRegistry(context);
					instance.load();
				}
			}
		}
		return instance;
	}
}
