package com.dalnonix.nicodoplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Lays out and draws the comments due at a position. The chats are kept sorted by vpos; each draw
 * takes in the chats whose vpos was passed since the last draw and drops the ones whose time is
 * over. A scrolling chat crosses the whole width in ComApplication.getCommentSpeed() (in 1/100 s),
 * a top or bottom chat stays FIXED_DISP_TIME. Font sizes (ComApplication) are for a screen
 * BASE_HEIGHT high and grow with the view. The loader thread may hand in chats while the UI
 * thread draws, so every method is synchronized.
 */
public class MessageChatController {
	// ue/shitaコメントの表示時間（1/100秒）
	private static final int FIXED_DISP_TIME = 300;
	// フォントサイズの基準になる画面の高さ
	private static final float BASE_HEIGHT = 384.0f;

	/**
	 * A chat on screen with its layout.
	 */
	private static class DispChat {
		MessageChat chat;
		String[] lines;
		float textSize;
		float lineHeight;
		float ascent;
		float width;
		float height;
		float y;
	}

	private final ArrayList<MessageChat> mChats = new ArrayList<>();
	private final ArrayList<DispChat> mDispChats = new ArrayList<>();
	private int mLastVpos = 0;
	// trueなら次の描画で表示中のコメントを組み直す（開始時、シーク時）
	private boolean mReset = true;
	private int mMaxDispCount = 30;

	private final Paint mPaint = new Paint();
	private final Paint mStrokePaint = new Paint();
	private final Random mRandom = new Random();

	public MessageChatController() {
		mPaint.setStyle(Paint.Style.FILL);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public synchronized void setAntiAlias(boolean antiAlias) {
		mPaint.setAntiAlias(antiAlias);
		mStrokePaint.setAntiAlias(antiAlias);
	}

	public synchronized void setMaxDispCount(int maxDispCount) {
		mMaxDispCount = maxDispCount;
	}

	public synchronized void setTypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
		mStrokePaint.setTypeface(typeface);
	}

	/**
	 * Forgets every chat, the ones on screen included.
	 */
	public synchronized void allClearMessageData() {
		mChats.clear();
		mDispChats.clear();
		mReset = true;
	}

	/**
	 * Replaces the chats (null means none) with the loader's, which it keeps in vpos order, and
	 * lays the screen out again at the next draw, so it also serves after a seek.
	 */
	public synchronized void setMessageDataChats(Collection<MessageChat> chats) {
		mChats.clear();
		if (chats != null) {
			mChats.addAll(chats);
		}
		mDispChats.clear();
		mReset = true;
	}

	/**
	 * Adds one chat of one's own, shown when the position reaches vpos.
	 */
	public synchronized void addMessage(String mail, String text, int vpos, String userId) {
		insertChat(mChats, createChat(mail, text, vpos, userId));
	}

	/**
	 * Adds the same chat to another list (the loader's), keeping its vpos order.
	 */
	public void addMessage(Vector<MessageChat> chats, String mail, String text, int vpos, String userId) {
		synchronized (chats) {
			insertChat(chats, createChat(mail, text, vpos, userId));
		}
	}

	private MessageChat createChat(String mail, String text, int vpos, String userId) {
		MessageChat chat = new MessageChat(0, mail, vpos, 0, System.currentTimeMillis() / 1000L, userId, 0);
		chat.setText(text);
		return chat;
	}

	private void insertChat(List<MessageChat> chats, MessageChat chat) {
		// 同じvposのコメントの後ろに入れる
		int index = chats.size();
		while (index > 0 && chats.get(index - 1).getVpos() > chat.getVpos()) {
			index--;
		}
		chats.add(index, chat);
	}

	/**
	 * The chats now on screen, in the order they came in.
	 */
	public synchronized List<MessageChat> getMessageDataChats() {
		ArrayList<MessageChat> chats = new ArrayList<>(mDispChats.size());
		for (DispChat dispChat : mDispChats) {
			chats.add(dispChat.chat);
		}
		return chats;
	}

	/**
	 * Brings the screen to vpos and draws it; with disabled the layout still follows vpos but
	 * nothing is drawn.
	 */
	public synchronized void drawMessage(Canvas canvas, int vpos, int width, int height, boolean disabled) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int speed = ComApplication.getCommentSpeed();
		// A jump back, or forward by more than one crossing, starts over with the chats that are
		// still under way at vpos.
		if (mReset || vpos < mLastVpos || vpos - mLastVpos > speed) {
			mDispChats.clear();
			mLastVpos = vpos - speed;
			mReset = false;
		}

		for (int i = mDispChats.size() - 1; i >= 0; i--) {
			MessageChat chat = mDispChats.get(i).chat;
			int elapsed = vpos - chat.getVpos();
			if (elapsed < 0 || elapsed >= getDispTime(chat, speed)) {
				mDispChats.remove(i);
			}
		}

		int index = firstIndexAfter(mLastVpos);
		while (index < mChats.size() && mChats.get(index).getVpos() <= vpos) {
			MessageChat chat = mChats.get(index);
			index++;
			if (mDispChats.size() >= mMaxDispCount) {
				break;
			}
			if (vpos - chat.getVpos() < getDispTime(chat, speed)) {
				mDispChats.add(layout(chat, vpos, width, height, speed));
			}
		}
		mLastVpos = vpos;

		if (disabled) {
			return;
		}
		for (DispChat dispChat : mDispChats) {
			draw(canvas, dispChat, vpos, width, speed);
		}
	}

	private int getDispTime(MessageChat chat, int speed) {
		return chat.getPos() == MessageChat.POS_NAKA ? speed : FIXED_DISP_TIME;
	}

	/**
	 * Index of the first chat with a vpos above the given one.
	 */
	private int firstIndexAfter(int vpos) {
		int low = 0;
		int high = mChats.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (mChats.get(mid).getVpos() <= vpos) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private DispChat layout(MessageChat chat, int vpos, int width, int height, int speed) {
		DispChat dispChat = new DispChat();
		dispChat.chat = chat;
		dispChat.lines = chat.getText().split("\n");
		dispChat.textSize = chat.getFontSize() * height / BASE_HEIGHT;
		measure(dispChat);
		// 縦に収まらないコメント（AAなど）は縮める
		if (dispChat.height > height) {
			dispChat.textSize = dispChat.textSize * height / dispChat.height;
			measure(dispChat);
		}

		float maxY = height - dispChat.height;
		if (maxY < 0) {
			maxY = 0;
		}
		ArrayList<Float> candidates = new ArrayList<>();
		if (chat.getPos() == MessageChat.POS_SHITA) {
			candidates.add(maxY);
			for (DispChat other : mDispChats) {
				if (other.chat.getPos() == MessageChat.POS_SHITA) {
					candidates.add(other.y - dispChat.height);
				}
			}
			Collections.sort(candidates, Collections.reverseOrder());
		} else {
			candidates.add(0.0f);
			for (DispChat other : mDispChats) {
				if (other.chat.getPos() == chat.getPos()) {
					candidates.add(other.y + other.height);
				}
			}
			Collections.sort(candidates);
		}

		for (Float y : candidates) {
			if (y < 0 || y > maxY) {
				continue;
			}
			dispChat.y = y;
			if (isFree(dispChat, vpos, width, speed)) {
				return dispChat;
			}
		}
		// 空きが無ければ重ねる
		dispChat.y = maxY > 0 ? mRandom.nextFloat() * maxY : 0;
		return dispChat;
	}

	private void measure(DispChat dispChat) {
		mPaint.setTextSize(dispChat.textSize);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		dispChat.ascent = metrics.ascent;
		dispChat.lineHeight = metrics.descent - metrics.ascent;
		dispChat.width = 0;
		for (String line : dispChat.lines) {
			dispChat.width = Math.max(dispChat.width, mPaint.measureText(line));
		}
		dispChat.height = dispChat.lineHeight * dispChat.lines.length;
	}

	/**
	 * Whether the chat fits at its y: top and bottom chats must not overlap one of their kind; a
	 * scrolling chat must not touch a scrolling chat ahead of it before that one has left.
	 */
	private boolean isFree(DispChat dispChat, int vpos, int width, int speed) {
		MessageChat chat = dispChat.chat;
		for (DispChat other : mDispChats) {
			if (other.chat.getPos() != chat.getPos()) {
				continue;
			}
			if (dispChat.y >= other.y + other.height || other.y >= dispChat.y + dispChat.height) {
				continue;
			}
			if (chat.getPos() != MessageChat.POS_NAKA) {
				return false;
			}
			// Both move in straight lines, so checking the gap now and when the one ahead leaves
			// the screen is enough.
			float end = other.chat.getVpos() + speed;
			float gapNow = getX(dispChat, vpos, width, speed) - (getX(other, vpos, width, speed) + other.width);
			float xAtEnd = width - getVelocity(dispChat, width, speed) * (end - chat.getVpos());
			if (gapNow < 0 || xAtEnd < 0) {
				return false;
			}
		}
		return true;
	}

	private float getVelocity(DispChat dispChat, int width, int speed) {
		return (width + dispChat.width) / speed;
	}

	private float getX(DispChat dispChat, int vpos, int width, int speed) {
		if (dispChat.chat.getPos() == MessageChat.POS_NAKA) {
			return width - getVelocity(dispChat, width, speed) * (vpos - dispChat.chat.getVpos());
		}
		return (width - dispChat.width) / 2;
	}

	private void draw(Canvas canvas, DispChat dispChat, int vpos, int width, int speed) {
		int color = dispChat.chat.getColor();
		mPaint.setTextSize(dispChat.textSize);
		mPaint.setColor(color);
		mStrokePaint.setTextSize(dispChat.textSize);
		mStrokePaint.setStrokeWidth(Math.max(1.0f, dispChat.textSize / 12));
		// 黒い文字は白で縁取る
		mStrokePaint.setColor(color == Color.BLACK ? Color.WHITE : Color.BLACK);

		float x = getX(dispChat, vpos, width, speed);
		float baseline = dispChat.y - dispChat.ascent;
		for (String line : dispChat.lines) {
			canvas.drawText(line, x, baseline, mStrokePaint);
			canvas.drawText(line, x, baseline, mPaint);
			baseline += dispChat.lineHeight;
		}
	}
}
