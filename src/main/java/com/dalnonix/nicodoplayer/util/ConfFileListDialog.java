/*
 * Shows a folder-browsing dialog that lists readable subfolders and any file whose name exactly
 * equals the name given to the constructor. show() rebuilds mItems from a sorted listing and puts
 * a "../" parent entry first. It then opens an AlertDialog whose click handler is this object.
 * Picking a folder calls show() again, so each step opens a fresh dialog. Picking a file records
 * it for getSelectedFileName() and passes it to the listener, so setOnFileListDialogListener must
 * be called before any file can be picked.
 */
package com.dalnonix.nicodoplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.dalnonix.nicodoplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルリスト用クラス
 * 
 * コンストラクタ第2引数に探すファイル名を指定する
 */
public class ConfFileListDialog  extends Activity implements View.OnClickListener,
	DialogInterface.OnClickListener{
	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}

	private Context _parent = null;
	private onFileListDialogListener _listener = null;
	/**
	 * Shared by show() and onClick: the adapter is built over this same list, so a dialog index
	 * maps straight to an entry here.
	 */
	List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
	private FilerArrayItem mFilerArrayItem;
	private String mFileName;

	public ConfFileListDialog(Context context,String fileName) {
		_parent = context;
		mFileName = fileName;
	}
	
	public String getSelectedFileName() {
		String ret = "";
		if (mFilerArrayItem != null) {
			ret = mFilerArrayItem.getFile().getName();
		}
		return ret;
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index is checked against the current list before use. A directory entry, including
		// "../", reopens the dialog at that path.
		if (mItems.size() > which) {
			File file = mItems.get(which).getFile();
			if (file.isDirectory()) {
				show(file.getAbsolutePath(),file.getPath());
			} else {
				// Only a picked file is remembered; browsing folders leaves the previous choice in
				// place.
				mFilerArrayItem = mItems.get(which);
				_listener.onClickFileList(file);
			}
		}
	}
	
	public void show(String paramdir, String dirname) {
		try {
			mItems.clear();

			List<File> viewFileList = new ArrayList<File>();
			File[] fileList = FileUtil.fileSort(paramdir);
			// When the listing comes back null, the dialog falls back to the root. paramdir is
			// reset as well, so no parent entry is added for it.
			if (fileList == null) {
				paramdir = "/";
				fileList = FileUtil.fileSort("/");
			}
			String upPath = "";
			if (!paramdir.equals("/")) {
				// For "/sdcard/conf" the parent is "/sdcard". For "/sdcard" the last slash is at
				// index 0, so the parent is "/".
				if (paramdir.lastIndexOf("/") <= 0) {
					upPath = "/";
				} else {
					upPath = paramdir.substring(0,paramdir.lastIndexOf("/"));
				}
				viewFileList.add(new File(upPath));
			}
			for(File f : fileList) {
				if (!f.isFile() && !f.isDirectory()) {				// ファイルもしくはディレクトリ以外は処理しない
					continue;
				}
				if(!f.canRead()) {									// 読み込めないファイルは、表示しない
					continue;
				}
				if(f.isFile()){										// ファイル
					String ext = null;
					int idx = f.getName().lastIndexOf('.');
					if (idx >= 0) {
						ext = f.getName().substring(idx + 1);
					}
					// A name with no dot, or ending in a dot such as "app.", is skipped before the
					// name match. So a wanted name without an extension is never listed.
					if ((ext == null) || (ext.equals(""))) {		// 拡張子なし？
						continue;
					}

					if (f.getName().equals(mFileName)) {				// 指定ファイル名のみ表示
						viewFileList.add(f);
					}
				}
				else{
					viewFileList.add(f);
				}
			}
			
			for(File f : viewFileList) {
				// The parent entry is found by comparing its absolute path with upPath, so it gets
				// the up icon and the "../" label instead of its own name.
				if (upPath.equals(f.getAbsolutePath())) {
					mItems.add(new FilerArrayItem(R.drawable.folder_up,"../", "","",f));
				}else if (f.isDirectory()) {
					mItems.add(new FilerArrayItem(R.drawable.folder,f.getName(), "","",f));
				} else {
					mItems.add(new FilerArrayItem(R.drawable.file_system,f.getName(), "","",f));
				}
			}

			ListAdapter adapter = new FilerArrayAdapter(
					_parent, R.layout.daialog_filer_view,mItems);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
			alertDialogBuilder.setTitle(dirname);
			alertDialogBuilder.setAdapter(adapter, this);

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
