/*
 * Binds CommentViewArrayItem entries to list rows. For each position it reuses or inflates a row,
 * finds its child views by tag, and fills text, position label, play time and user id from the
 * item. Items with any NG type are coloured red. Views are shown or hidden on every bind, so
 * recycled rows never keep state from an earlier item.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnonix.nicodoplayer.MessageChat;
import com.dalnonix.nicodoplayer.R;

import java.util.List;

public class CommentViewArrayAdapter extends ArrayAdapter<CommentViewArrayItem> {
	private List<CommentViewArrayItem> items;
	private LayoutInflater inflater;
	/**
	 * Layout resource inflated by getView when no recycled row is passed in.
	 */
	private int textViewResourceId;
	
	public CommentViewArrayAdapter(Context context, int textViewResourceId, List<CommentViewArrayItem> objects) {
		super(context, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
		// Keeps the list the superclass was given, so getView indexes that same list.
		this.items = objects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Reuses a recycled row. Every view below is reset, so leftovers from an earlier item do
		// not show.
		if (convertView != null) {
			view = convertView;
		} else {
			// A null parent means the root layout's XML LayoutParams are not applied on inflation.
			view = inflater.inflate(textViewResourceId, null);
		}
		
		CommentViewArrayItem item = items.get(position);
		
		// The row layout must contain views tagged text, pos, time and user_id. A missing tag
		// yields null, and the next call on it throws NullPointerException.
		TextView textView = (TextView) view.findViewWithTag("text");
		textView.setText(item.getText());
		// Any NG type other than NONE paints the comment red, replacing the comment's own colour.
		if (item.getNgType() == CommentViewArrayItem.NG_TYPE_NONE) {
			textView.setTextColor(item.getColor());
		} else {
			textView.setTextColor(Color.RED);
		}
		// The int is passed to setTextSize(float), which reads it as scaled pixels.
		textView.setTextSize(item.getSize());

		TextView posView = (TextView) view.findViewWithTag("pos");
		// Only POS_UE and POS_SHITA show a position label; every other value hides it.
		switch (item.getPos()) {
			case MessageChat.POS_UE:
				posView.setVisibility(View.VISIBLE);
				posView.setText(getContext().getString(R.string.message_position_ue));
				break;
			case MessageChat.POS_SHITA:
				posView.setVisibility(View.VISIBLE);
				posView.setText(getContext().getString(R.string.message_position_shita));
				break;
			default:
				posView.setVisibility(View.GONE);
		}
		
		TextView dateView = (TextView) view.findViewWithTag("time");
		if (TextUtils.isEmpty(item.getTime())) {
			dateView.setVisibility(View.GONE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(item.getTime());
		}

		TextView userIdView = (TextView) view.findViewWithTag("user_id");
		// A null or empty user id hides the view. The colour is set again on every bind because
		// rows are recycled.
		if (TextUtils.isEmpty(item.getUserId())){
			userIdView.setVisibility(View.GONE);
		} else {
			userIdView.setVisibility(View.VISIBLE);
			userIdView.setText(item.getUserId());
			if (item.getNgType() == CommentViewArrayItem.NG_TYPE_ID) {
				userIdView.setTextColor(Color.RED);
			} else {
				// Opaque grey for ids that were not NG'd by ID. Word and other NG types still show
				// the id grey.
				userIdView.setTextColor(0xFFA0A0A0);
			}
		}

		
		return view;
	}

}
