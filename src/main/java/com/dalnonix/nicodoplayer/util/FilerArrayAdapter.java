/*
 * Draws each FilerArrayItem into the given row layout. getView reuses a recycled row when one is
 * passed in, or inflates a new one. It then finds the row's children by the tags "icon", "text",
 * "comment" and "info". The icon is hidden when its resource id is 0, and the comment and info
 * views are hidden when their text is empty.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FilerArrayAdapter extends ArrayAdapter<FilerArrayItem> {

	private LayoutInflater inflater;
	private int textViewResourceId;
	private List<FilerArrayItem> items;

	public FilerArrayAdapter(Context context, int textViewResourceId, List<FilerArrayItem> items) {
		super(context, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(this.textViewResourceId, null);
		}

		// Reads from the list given to the constructor, so changes callers make to that list show
		// up on the next redraw.
		FilerArrayItem item = items.get(position);

		// The layout must contain views tagged exactly this way, or the lookup gives null and the
		// next call on it fails.
		ImageView imageView = (ImageView)view.findViewWithTag("icon");
		if(item.getIconResource() == 0) {
			imageView.setVisibility(View.GONE);
		} else {
			// Visibility is set in both branches because a recycled row may still be hidden from
			// the earlier item it showed.
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(item.getIconResource());
		}
		TextView textView = (TextView) view.findViewWithTag("text");
		textView.setText(item.getText());

		TextView commnetView = (TextView) view.findViewWithTag("comment");
		if(TextUtils.isEmpty(item.getComment())) {
			commnetView.setVisibility(View.GONE);
		} else {
			commnetView.setVisibility(View.VISIBLE);
			commnetView.setText(item.getComment());
		}

		TextView infoView = (TextView) view.findViewWithTag("info");
		if(TextUtils.isEmpty(item.getInfo())) {
			infoView.setVisibility(View.GONE);
		} else {
			infoView.setVisibility(View.VISIBLE);
			infoView.setText(item.getInfo());
		}

		return view;
	}
}
