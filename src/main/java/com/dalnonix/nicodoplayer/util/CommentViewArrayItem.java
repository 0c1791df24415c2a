/*
 * Holds one comment row's display data for CommentViewArrayAdapter: text, size, colour, position
 * code, raw play time, user id and the NG rule that matched, if any. getTime turns the raw time
 * into a zero-padded "minutes:seconds" string. Every other accessor returns or stores its field
 * unchanged.
 */
package com.dalnonix.nicodoplayer.util;

import java.util.Locale;

public class CommentViewArrayItem {

	/**
	 * NG type codes. The adapter only tells NONE and ID apart; every other code just turns the
	 * text red.
	 */
	public static final int NG_TYPE_NONE				= 0;
	public static final int NG_TYPE_WORD				= 1;
	public static final int NG_TYPE_ID					= 2;
	public static final int NG_TYPE_LENGTH				= 3;
	public static final int NG_TYPE_SHARE_ID			= 4;
	public static final int NG_TYPE_SHARE_COMMENT		= 5;
	public static final int NG_TYPE_COMMAND				= 6;
	public static final int NG_TYPE_SHARE_LEVEL			= 7;
	
	private String text;
	private int size;
	private int color;
	private int pos;
	/**
	 * Raw time value; getTime divides it by 100 before splitting it into minutes and seconds.
	 */
	private int time;
	private String userId;
	private int ngType = NG_TYPE_NONE;
	
	public CommentViewArrayItem (String text, int time, int color, int size, int pos, String userId, int ngType) {
		this.text = text;
		this.time = time;
		this.color = color;
		this.size = size;
		this.pos = pos;
		this.userId = userId;
		this.ngType = ngType;
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTime() {
		// For time 12345: 12345 / 100 = 123 seconds, 123 / 60 = 2 and 123 % 60 = 3, giving
		// "02:03". Minutes above 99 print with more than two digits.
		String playTime = String.format(Locale.getDefault(), "%1$02d", time / 100 / 60);
		playTime += ":";
		playTime += String.format(Locale.getDefault(), "%1$02d", time / 100 % 60);
		return playTime;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getNgType() {
		return ngType;
	}
	public void setNgType(int ngType) {
		this.ngType = ngType;
	}
	
	

}
