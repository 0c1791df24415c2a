/*
 * An immutable pair of icon resource and text that IconArrayAdapter shows as one row.
 */
package com.dalnonix.nicodoplayer.util;

/**
 * IconArrayAdapter の1行分 (アイコンと文字)。アイコン 0 はアイコンなし。
 */
public class IconArrayItem {
	private int mIconResource;
	private String mText;

	public IconArrayItem(int iconResource, String text) {
		mIconResource = iconResource;
		mText = text;
	}

	public int getIconResource() {
		return mIconResource;
	}

	public String getText() {
		return mText;
	}
}
