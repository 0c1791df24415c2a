/*
 * A TextView that installs LinkMovementMethod in each of its three constructors, so links in its
 * text react to taps. Whether it is built from code or inflated from a layout, the same handling
 * applies.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
	}
	public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setMovementMethod(LinkMovementMethod.getInstance());
	}
}
