/*
 * Joins several adapters into one list in which each section is a header row followed by that
 * adapter's rows. A position is mapped by walking the sections in order and subtracting each
 * section's size (its count + 1), and getItem, getItemViewType and getView each repeat this walk.
 * View type 0 belongs to headers. Each section's own types are shifted by 1 plus the type counts
 * of the earlier sections, so types from different sections never collide.
 */
package com.dalnonix.nicodoplayer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数の Adapter を1つのリストにまとめ、各セクションの前に見出し行を入れる。
 * addSection は setAdapter の前に済ませること (ビュー種別の数が変わるため)。
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	/**
	 * mSections and mHeaders grow together in addSection, so index i of each belongs to section i.
	 */
	private final List<Adapter> mSections = new ArrayList<Adapter>();
	private final ArrayAdapter<String> mHeaders;

	public SeparatedListAdapter(Context context) {
		// Header rows are drawn with the platform's preference category layout.
		mHeaders = new ArrayAdapter<String>(context, android.R.layout.preference_category);
	}

	public void addSection(String header, Adapter adapter) {
		mHeaders.add(header);
		mSections.add(adapter);
	}

	@Override
	public Object getItem(int position) {
		for (int section = 0; section < mSections.size(); section++) {
			Adapter adapter = mSections.get(section);
			// Example: sections of 2 and 3 rows give position 0 = header 0, 1–2 = rows 0–1 of
			// section 0, 3 = header 1, and 4–6 = rows 0–2 of section 1.
			int size = adapter.getCount() + 1;
			// 各セクションの先頭は見出し
			if (position == 0) {
				return mHeaders.getItem(section);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// 見出し1種と、各セクションのビュー種別の合計
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: section A has 1 view type and section B has 2, so A's rows get type 1, B's rows
		// get 2 or 3, and getViewTypeCount returns 4.
		int type = 1;
		for (Adapter adapter : mSections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Reached only for a position past the end, as are the null returns of getItem and
		// getView.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * 見出しだけ選べない
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when a section is added or an adapter's count
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int section = 0; section < mSections.size(); section++) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return mHeaders.getView(section, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
