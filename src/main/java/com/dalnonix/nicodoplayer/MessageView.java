package com.dalnonix.nicodoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent layer over the video. It draws nothing itself: each onDraw hands the canvas to the
 * callback (the player), which draws the comments due at the current position.
 */
public class MessageView extends View {

	public interface Callback {
		public void drawMessageView(MessageView messageView, Canvas canvas);
	}

	private Callback mCallback = null;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * null stops the drawing.
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Callback callback = mCallback;
		if (callback != null) {
			callback.drawMessageView(this, canvas);
		}
	}
}
