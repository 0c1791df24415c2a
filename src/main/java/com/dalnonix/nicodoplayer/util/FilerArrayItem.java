/*
 * Holds one row for FilerArrayAdapter: an icon resource, three texts and a File, with getters for
 * all of them and a setter for the file only.
 */
package com.dalnonix.nicodoplayer.util;

import java.io.File;

/**
 * FilerArrayAdapter の1行分。アイコン 0 はアイコンなし、file は null でもよい。
 */
public class FilerArrayItem {
	private int mIconResource;
	private String mText;
	private String mComment;
	private String mInfo;
	/**
	 * The only field that can change after construction; DirectoryListDialog reads it to find
	 * which directory a tapped row opens.
	 */
	private File mFile;

	public FilerArrayItem(int iconResource, String text, String comment, String info, File file) {
		mIconResource = iconResource;
		mText = text;
		mComment = comment;
		mInfo = info;
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File file) {
		mFile = file;
	}

	public int getIconResource() {
		return mIconResource;
	}

	public String getText() {
		return mText;
	}

	public String getComment() {
		return mComment;
	}

	public String getInfo() {
		return mInfo;
	}
}
