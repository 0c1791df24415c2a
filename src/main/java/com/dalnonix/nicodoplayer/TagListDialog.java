/*
 * Builds and shows a list dialog of tag choices taken from the folders under a given path, and
 * reports the chosen row's File to a registered listener. show fills mItems and hands that same
 * list to the adapter, so a tapped position indexes straight back into mItems in onClick.
 * setOnFileListDialogListener has to be called before any row is tapped, because onClick calls the
 * listener directly.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayAdapter;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TagListDialog extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	public TagListDialog(Context context) {
		_parent = context;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		_parent = null;
		_listener = null;
		if (mItems != null) {
			mItems.clear();
			mItems = null;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Row order is fixed by show: the no-tag row, then the create row when requested, then one
		// row per folder. With create true and readable folders a and b, position 2 yields folder
		// a and position 1 yields null.
		if (mItems.size() > which) {
			File file = mItems.get(which).getFile();
			_listener.onClickFileList(file);
		}
	}

	public void show(String path, String title, boolean create) {
		try {
			List<File> viewFileList = new ArrayList<File>();

			// Clearing first means a repeated show replaces the rows instead of appending a second
			// copy after the old ones.
			mItems.clear();

			File[] fileList = FileUtil.fileSort(path);

			// When the listing is null, no dialog appears at all; a thrown exception is printed
			// and also leaves nothing shown.
			if (fileList != null) {
				// 表示対象をリストアップ
				for (File file : fileList) {
					if (file.isDirectory() && file.canRead()) {
						viewFileList.add(file);
					}
				}
				{ // タグなし
					// The no-tag row carries the base folder itself, so choosing it hands path
					// back to the listener as a File.
					mItems.add(new FilerArrayItem(0, _parent.getString(R.string.no_tag), "", "", new File(path)));
				}
				{ // タグ新規登録
					if (create) {
						mItems.add(new FilerArrayItem(R.drawable.tag_new, _parent.getString(R.string.context_menu_tag_create), "", "", null));
					}
				}
				for (File file : viewFileList) {

					if (file.isDirectory()) { // ディレクトリ
						mItems.add(new FilerArrayItem(R.drawable.tag, file.getName(), "", "", file));
					}
				}
				ListAdapter adapter = new FilerArrayAdapter(_parent, R.layout.daialog_filer_view, mItems);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setAdapter(adapter, this);
				alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

			}
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			// エラー
			e.printStackTrace();
		}
	}

	public interface onFileListDialogListener {
		public void onClickFileList(File file);
	}

	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}

	private Context _parent = null;

	private onFileListDialogListener _listener = null;

	List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
}
