package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import java.util.Locale;

/**
 * One comment. Position, colour and size come from the commands in mail, separated by spaces:
 * "ue"/"shita"/"naka", "big"/"medium"/"small", a colour name or "#RRGGBB". A later command of a
 * kind wins over an earlier one, and unknown words (184 and so on) are ignored.
 */
public class MessageChat {
	public static final int POS_NAKA = 0;
	public static final int POS_UE = 1;
	public static final int POS_SHITA = 2;

	private static final int SIZE_MEDIUM = 0;
	private static final int SIZE_BIG = 1;
	private static final int SIZE_SMALL = 2;

	private static final int DEFAULT_COLOR = 0xffffffff;

	// 色名と色（一般会員色、プレミアム会員色）
	private static final String[] COLOR_NAMES = {
		"white", "red", "pink", "orange", "yellow", "green", "cyan", "blue", "purple", "black",
		"white2", "niconicowhite", "red2", "truered", "pink2", "orange2", "passionorange",
		"yellow2", "madyellow", "green2", "elementalgreen", "cyan2", "blue2", "marineblue",
		"purple2", "nobleviolet", "black2",
	};
	private static final int[] COLOR_VALUES = {
		0xffffff, 0xff0000, 0xff8080, 0xffc000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xc000ff, 0x000000,
		0xcccc99, 0xcccc99, 0xcc0033, 0xcc0033, 0xff33cc, 0xff6600, 0xff6600,
		0x999900, 0x999900, 0x00cc66, 0x00cc66, 0x00cccc, 0x3399ff, 0x3399ff,
		0x6633cc, 0x6633cc, 0x666666,
	};

	private int mNo;
	private int mVpos;
	private long mDate;
	private String mUserId;
	private String mText = "";

	private int mColor = DEFAULT_COLOR;
	private int mPos = POS_NAKA;
	private int mSize = SIZE_MEDIUM;

	/**
	 * @param no コメント番号
	 * @param mail コマンド
	 * @param vpos 表示位置（1/100秒）
	 * @param premium プレミアム会員なら1（使わない）
	 * @param date 投稿日時（UNIX秒）
	 * @param userId ユーザーID
	 * @param score NG共有スコア（使わない、ローダーが先に見る）
	 */
	public MessageChat(int no, String mail, int vpos, int premium, long date, String userId, int score) {
		mNo = no;
		mVpos = vpos;
		mDate = date;
		mUserId = userId == null ? "" : userId;
		parseMail(mail);
	}

	private void parseMail(String mail) {
		if (TextUtils.isEmpty(mail)) {
			return;
		}
		String[] commands = mail.trim().split("\\s+");
		for (String command : commands) {
			String c = command.toLowerCase(Locale.ENGLISH);
			if ("ue".equals(c)) {
				mPos = POS_UE;
			} else if ("shita".equals(c)) {
				mPos = POS_SHITA;
			} else if ("naka".equals(c)) {
				mPos = POS_NAKA;
			} else if ("big".equals(c)) {
				mSize = SIZE_BIG;
			} else if ("small".equals(c)) {
				mSize = SIZE_SMALL;
			} else if ("medium".equals(c)) {
				mSize = SIZE_MEDIUM;
			} else if (c.matches("#[0-9a-f]{6}")) {
				mColor = 0xff000000 | Integer.parseInt(c.substring(1), 16);
			} else {
				for (int i = 0; i < COLOR_NAMES.length; i++) {
					if (COLOR_NAMES[i].equals(c)) {
						mColor = 0xff000000 | COLOR_VALUES[i];
						break;
					}
				}
			}
		}
	}

	public int getNo() {
		return mNo;
	}

	public int getVpos() {
		return mVpos;
	}

	public long getDate() {
		return mDate;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
	}

	/**
	 * ARGB with full alpha; white when mail names no colour.
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * 0 scrolls, 1 stays at the top (ue), 2 stays at the bottom (shita).
	 */
	public int getPos() {
		return mPos;
	}

	/**
	 * The size set in ComApplication for the size command, read at each call.
	 */
	public int getFontSize() {
		switch (mSize) {
			case SIZE_BIG:
				return ComApplication.getFontSizeBig();
			case SIZE_SMALL:
				return ComApplication.getFontSizeSmall();
			default:
				return ComApplication.getFontSizeMedium();
		}
	}
}
