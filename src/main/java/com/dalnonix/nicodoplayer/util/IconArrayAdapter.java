/*
 * Binds IconArrayItem rows to a list: getView reuses the recycled row if one is given, otherwise
 * it inflates the layout passed to the constructor, then sets the image and the text from the item
 * at that position.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.nicodoplayer.R;

import java.util.List;

/**
 * IconArrayItem をアイコンと文字の行で表示する。
 * レイアウトには R.id.icon_view_icon (ImageView) と R.id.icon_view_text (TextView) が要る。
 */
public class IconArrayAdapter extends ArrayAdapter<IconArrayItem> {

	private LayoutInflater mInflater;
	private int mResource;

	public IconArrayAdapter(Context context, int resource, List<IconArrayItem> items) {
		super(context, resource, items);
		mResource = resource;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Reusing convertView saves an inflate per row; both views are set on every call, so
		// nothing from the row's previous item stays, and icon 0 clears the image.
		if (convertView != null) {
			view = convertView;
		} else {
			// attachToRoot is false because the ListView adds the row itself; parent only supplies
			// the layout parameters.
			view = mInflater.inflate(mResource, parent, false);
		}

		IconArrayItem item = getItem(position);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon_view_icon);
		imageView.setImageResource(item.getIconResource());
		TextView textView = (TextView) view.findViewById(R.id.icon_view_text);
		textView.setText(item.getText());

		return view;
	}
}
