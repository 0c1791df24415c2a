/*
 * Shows a directory browser as an AlertDialog that lists only the readable subdirectories of a
 * path, with a "../" row for the parent whenever the path is not the root. Tapping a row calls
 * show again for that directory, so each level is built as a new dialog from a freshly rebuilt
 * mItems. mCurrentDir follows the path now listed, and OK hands a File for it to the listener.
 * setOnFileListDialogListener must be called before OK is pressed, because the OK handler calls
 * the listener without a null check.
 */
package com.dalnonix.nicodoplayer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.dalnonix.nicodoplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ディレクトリ選択用クラス
 * 
 * 行を選ぶとそのディレクトリへ移動し、OK で表示中のディレクトリをリスナーへ渡す
 */
public class DirectoryListDialog implements DialogInterface.OnClickListener {
	public interface onFileListDialogListener {
		void onClickFileList(File dir);
	}

	private Context _parent = null;
	private onFileListDialogListener _listener = null;
	/**
	 * Rows of the dialog now shown, in adapter order; onClick indexes this list by the tapped
	 * position, so it must match what show handed to the adapter.
	 */
	List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
	/**
	 * Path now listed; it becomes "/" when the requested path could not be listed, and OK reports
	 * this value rather than the title.
	 */
	private String mCurrentDir = "/";

	public DirectoryListDialog(Context context) {
		_parent = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 行はディレクトリだけなので、選ぶと開き直す
		File file = mItems.get(which).getFile();
		// The tapped directory's absolute path becomes both the path and the title; for the "../"
		// row that is the parent.
		show(file.getAbsolutePath(), file.getAbsolutePath());
	}

	/**
	 * 呼び出し毎に mItems を作り直して新しいダイアログを開く。paramdir を一覧できなければ
	 * ルートを表示する (タイトルは dirname のまま)。
	 */
	public void show(String paramdir, String dirname) {
		try {
			mItems.clear();

			List<File> viewFileList = new ArrayList<File>();
			File[] fileList = FileUtil.fileSort(paramdir);
			// A null result from FileUtil.fileSort is treated as "cannot list", so both the path
			// and the listing switch to the root.
			if (fileList == null) {
				paramdir = "/";
				fileList = FileUtil.fileSort("/");
			}
			mCurrentDir = paramdir;
			// At the root upPath stays "", which matches no absolute path in the second loop, so
			// no "../" row appears there.
			String upPath = "";
			if (!paramdir.equals("/")) {
				// 親ディレクトリは最後の "/" より前: "/sdcard/a" は "/sdcard"、"/sdcard" は "/"
				if (paramdir.lastIndexOf("/") <= 0) {
					upPath = "/";
				} else {
					upPath = paramdir.substring(0,paramdir.lastIndexOf("/"));
				}
				// The parent is added before the children so that it is always the first row.
				viewFileList.add(new File(upPath));
			}
			for(File f : fileList) {
				if (!f.isDirectory()) {								// ディレクトリ以外は表示しない
					continue;
				}
				if(!f.canRead()) {									// 読み込めないディレクトリは、表示しない
					continue;
				}
				viewFileList.add(f);
			}

			for(File f : viewFileList) {
				// The parent row is recognised by comparing absolute paths with upPath.
				if (upPath.equals(f.getAbsolutePath())) {
					mItems.add(new FilerArrayItem(R.drawable.folder_up,"../", "","",f));
				} else {
					mItems.add(new FilerArrayItem(R.drawable.folder,f.getName(), "","",f));
				}
			}

			ListAdapter adapter = new FilerArrayAdapter(
					_parent, R.layout.daialog_filer_view,mItems);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
			alertDialogBuilder.setTitle(dirname);
			alertDialogBuilder.setAdapter(adapter, this);
			// OK で表示中のディレクトリを選ぶ
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads mCurrentDir when OK is pressed, and show sets it each time a level is
					// opened.
					_listener.onClickFileList(new File(mCurrentDir));
				}
			});
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch(SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	* リスナー設定
	* @param listener リスナークラス
	*/
	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}
}
