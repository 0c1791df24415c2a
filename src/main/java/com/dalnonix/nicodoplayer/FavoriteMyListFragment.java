/*
 * Shows a two-level list rooted at the app's private "favorite_mylist" folder. Folders are tags,
 * and files with the "hdp" extension hold a mylist id that is opened in MovieListActivity_nico.
 * show() rebuilds the whole list for the folder path it is given, and mDefaultPath records which
 * folder is currently shown. mFilerArrayItem holds the row last tapped or long-pressed, and later
 * menu actions and confirm dialogs act on it. SettingDialogFragment instances get mHandler, and
 * their results reach handleMessage keyed by message.what. The sort kind is kept in default
 * SharedPreferences as a string.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayAdapter;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * マイリスタブのFragmentクラス
 */
public class FavoriteMyListFragment extends Fragment implements Handler.Callback {

	/**
	 * Passed to every SettingDialogFragment so its result comes back to handleMessage; released
	 * and set to null in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private View mRoot;
	private ListView	mListView;
	/**
	 * Absolute path of the root folder, fixed in onCreate; tags are always created directly under
	 * it.
	 */
	private String		mFavoritePath = "";
	/**
	 * Folder currently listed: equals mFavoritePath at the root, becomes a tag folder when one is
	 * tapped, and is reset to the root by the back key.
	 */
	private String		mDefaultPath = "";
	/**
	 * Order code handed to FileUtil.fileSort; restored from preferences in onCreate and replaced
	 * from the sort dialog.
	 */
	private int			mSortKind = 0;
	/**
	 * Row last tapped or long-pressed; showMovieInfo, rename, move and both single-delete dialogs
	 * read it, so it must be set before they run.
	 */
	private FilerArrayItem mFilerArrayItem;
	/**
	 * These three arrays run in parallel for the multi-choice delete dialog: index i in each
	 * refers to the same file row.
	 */
	private FilerArrayItem [] mChkItems;
	private CharSequence [] mChkNames;
	private boolean []		 mChkSts;

	@Override
	public boolean handleMessage(Message message) {
		// arg1 carries the chosen sort kind, and obj carries the tag name typed into the create or
		// rename dialog.
		switch(message.what) {
		case HandlerWrapper.MSG_ID_ACTION_SORT:	//お気に入り一覧並び替えダイアログより
			// Same kind chosen again: only refresh the list and keep the scroll position, skipping
			// the preference write.
			if(mSortKind==message.arg1){
				// 並べ替えの種類が同じであれば表示だけ更新する
				show(mDefaultPath,true);
				return true;
			}
			mSortKind = message.arg1;
			// 設定ファイルへ保存
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				SharedPreferences.Editor e = pref.edit();
				// Saved as a string because onCreate reads it back with getString and
				// Integer.parseInt.
				e.putString("favorite_mylist_sort_kind", String.valueOf(mSortKind));
				e.commit();
			}
			// The order changed, so the old scroll position is meaningless and is not restored.
			show(mDefaultPath,false);
			break;
		case HandlerWrapper.MSG_ID_ACTION_TAG_CREATE:	//新規タグ作成ダイアログより
			{
				// The typed name passes through FileUtil.fileNameEncode before use, so the
				// duplicate check and the folder both use the encoded name, and the toast below
				// shows that encoded name.
				File file = new File(mFavoritePath, FileUtil.fileNameEncode(message.obj.toString()));
				if(file.exists()){
					//同名のタグが存在した場合
					Toast.makeText(getActivity(), R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
				}else {
					// Created under the root even when a tag folder is being shown, because tags
					// exist only at the top level.
					file.mkdir();
					// 一覧表示を更新
					show(mDefaultPath,false);
					Toast.makeText(getActivity().getApplicationContext(), file.getName() + " " +
							getString(R.string.message_complete_create), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case HandlerWrapper.MSG_ID_ACTION_TAG_NAME_CHANGE:	//タグ名変更ダイアログより
			{
				File file = new File(mFavoritePath, FileUtil.fileNameEncode(message.obj.toString()));
				if(file.exists()){
					//同名のタグが存在した場合
					Toast.makeText(getActivity(), R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
				}else {
					// Renames the folder stored in mFilerArrayItem by onCreateContextMenu when the
					// rename item was chosen.
					mFilerArrayItem.getFile().renameTo(file);
					// 一覧表示を更新
					show(mDefaultPath,false);
					Toast.makeText(getActivity().getApplicationContext(), file.getName() + " " +
							getString(R.string.message_complete_change), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// お気に入りディレクトリの存在確認と生成
		File dirFavorite = new File(getActivity().getFilesDir().getAbsolutePath() + "/favorite_mylist");
		// Created on first run so the listing in show() has a folder to read.
		if(!dirFavorite.exists()) dirFavorite.mkdir();
		mFavoritePath = dirFavorite.getAbsolutePath();
		mDefaultPath = mFavoritePath;
		// 並べ替えの種類の復元
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// Falls back to "0" when nothing has been saved; a stored value that is not an integer
			// string would make parseInt throw here.
			mSortKind = Integer.parseInt(pref.getString("favorite_mylist_sort_kind", "0"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// show() looks up the ListView inside mRoot, so it cannot build the list before this has
		// run.
		mRoot = inflater.inflate(R.layout.activity_main, container,false);
		return mRoot;
	}

	/**
	 * 表示を更新する
	 */
	public void refresh() {
		show(mDefaultPath,false);
	}

	/**
	 * フォルダ内の動画一覧表示する
	 * @param path
	 */
	public void show(String path,boolean bScroll){
		try {
			int iPosition = 0;
			int iOffset = 0;
			// Position and pixel offset of the first visible row are captured before the adapter
			// is replaced, so setSelectionFromTop can restore the same scroll below.
			if(bScroll && mListView!=null) {
				iPosition = mListView.getFirstVisiblePosition();
				if(mListView.getChildAt(0)!=null) {
					iOffset = mListView.getChildAt(0).getTop();
				}
			}
			List<File> fileList = new ArrayList<File>();
			// FileUtil.fileSort returns the folder's entries in the order selected by mSortKind; a
			// null result leaves the list with only the back row, if any.
			File[] files = FileUtil.fileSort(path,mSortKind);
			//取得したファイル情報を配列に保存
			if (files != null){
				for (File file : files){
					// Keeps readable folders, and readable files only when their extension is
					// "hdp".
					if ((file.isFile() || file.isDirectory()) && file.canRead()){
						String extNm;
						if (file.isFile()){
							extNm = FileUtil.getFileExt(file.getName());
							if (extNm != null && extNm.equals("hdp")){
								fileList.add(file);
							}
						}else if (file.isDirectory()){
							fileList.add(file);
						}
					}
				}
			}
			//リストに渡す配列を生成
			List<FilerArrayItem> items = new ArrayList<FilerArrayItem>();
			// 戻るの表示
			FilerArrayItem fai;
			// Inside a tag folder the first row is a back entry whose file is the root; tapping it
			// takes the directory branch of the click listener and returns to the root.
			if(!path.equals(mFavoritePath)) {
				fai = new FilerArrayItem(R.drawable.ic_ab_back_holo_dark_am
						, new File(path).getName(), "", "", new File(mFavoritePath));
				items.add(fai);
			}
			// 一覧の作成
			for (File file : fileList){
				// Skips an entry whose path is the folder being listed, so that folder never
				// appears as a row of itself.
				if(!path.equals(file.getAbsolutePath())){
					if (file.isDirectory()){
						fai = new FilerArrayItem(R.drawable.tag, file.getName(), "", "", file);
						items.add(fai);
					}else{
						// Drops the extension for display, e.g. "abc.hdp" becomes "abc".
						String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
						String lastModified = "";
						int fileImg = 0;
						String fileComment = "";
						Date lastMod = new Date(file.lastModified());
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
						lastModified = simpleDateFormat.format(lastMod);
						// 一覧の表示
						fai = new FilerArrayItem(fileImg, fileName
							, fileComment, lastModified, file);
						items.add(fai);
					}
				}
			}
			// A new adapter and click listener are installed on every call, replacing whatever the
			// previous call set.
			ListAdapter adapter = new FilerArrayAdapter(getActivity(), R.layout.filer_view, items);
			mListView = (ListView)mRoot.findViewById(R.id.list_view_main);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stored before showMovieInfo runs, because that method reads the file from
					// this field.
					mFilerArrayItem = (FilerArrayItem) mListView.getItemAtPosition(position);
					if (mFilerArrayItem.getFile().isDirectory()){
						show(mFilerArrayItem.getFile().getAbsolutePath(), false);
						mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();
						return;
					}
					showMovieInfo();
				}
			});

			// A tag folder always has its back row, so this toast can appear only at the root.
			if(items.size()==0) {
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();
			}
			if(bScroll) mListView.setSelectionFromTop(iPosition, iOffset);

			// Registered again on every refresh; onCreateContextMenu then fills the menu for the
			// pressed row.
			registerForContextMenu(mListView);

		} catch (SecurityException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the current folder and scroll position when returning to this screen.
		if (!TextUtils.isEmpty(mDefaultPath)){
			show(mDefaultPath,true);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Tag creation is offered only at the root, matching where handleMessage creates tag
		// folders.
		if(mFavoritePath.equals(mDefaultPath)){
			//マイリスタブ表示時はタグ作成アイコンを表示
			menu.findItem(R.id.menu_tag_create).setVisible(true);
		}else{
			//不要アイコンを非表示
			menu.findItem(R.id.menu_tag_create).setVisible(false);
		}
		//不要アイコンを非表示
		menu.findItem(R.id.menu_continuous_play).setVisible(false);
		menu.findItem(R.id.menu_random_play).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.menu_refresh:
			show(mDefaultPath,false);
			break;
		case R.id.menu_sort:
			// 表示の順序を変更する
			SettingDialogFragment sortDlg = new SettingDialogFragment();
			sortDlg.setHandler(mHandler);
			// The current sort kind and the dialog layout are handed to the dialog; the result
			// comes back as MSG_ID_ACTION_SORT.
			sortDlg.setArg1(mSortKind);
			sortDlg.setArg2(R.layout.favorite_list_sort_dialog);
			sortDlg.show(getFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
		case R.id.menu_delete:
			//選択削除ダイアログ
			setSelectDeleteDialog(false);
			break;
		case R.id.menu_tag_create:
			// タグの新規作成
			SettingDialogFragment tagCreateDlg = new SettingDialogFragment();
			tagCreateDlg.setHandler(mHandler);
			tagCreateDlg.show(getFragmentManager(), String.valueOf(R.id.menu_tag_create));
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

		ListView listView = (ListView)v;
		// Stores the pressed row so onContextItemSelected and the dialogs it opens can act on it.
		mFilerArrayItem = (FilerArrayItem)listView.getItemAtPosition(acmi.position);

		if(mFilerArrayItem.getFile().isFile()){
			//動画の場合
			//情報、タグ移動、削除
			menu.add(0, R.string.context_menu_movie_info, 0, getString(R.string.context_menu_movie_info));	// 情報
			// Item ids are string resource ids, and onContextItemSelected switches on those same
			// values.
			menu.add(0, R.string.context_menu_tag_move, 0, getString(R.string.context_menu_tag_move));	// 行き先のタグ選択
			menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete));	// 削除
		}else{
			//フォルダの場合
			if(!mFilerArrayItem.getFile().getAbsolutePath().equals(mFavoritePath)){
				//タグ名変更、タグ削除
				menu.add(0, R.string.context_menu_tag_name_change, 0, getString(R.string.context_menu_tag_name_change));	// タグ名変更
				menu.add(0, R.string.context_menu_tag_delete, 0, getString(R.string.context_menu_tag_delete));	// タグ削除
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.string.context_menu_movie_info:
			// 動画情報
			showMovieInfo();
			break;
		case R.string.context_menu_tag_move:
			// タグ移動
			TagListDialog dlg = new TagListDialog(getActivity());
			// Lists the tags under the root; the listener gets null when the user asks for a new
			// tag instead.
			dlg.show(mFavoritePath,getString(R.string.context_menu_tag_move), false);
			dlg.setOnFileListDialogListener(new TagListDialog.onFileListDialogListener() {

				@Override
				public void onClickFileList(File file) {
					if(file==null){
						// 新規作成へ
						SettingDialogFragment tagCreateDlg = new SettingDialogFragment();
						tagCreateDlg.setHandler(mHandler);
						tagCreateDlg.show(getFragmentManager(), String.valueOf(R.id.menu_tag_create));
						return;
					}
					// Moving into the folder already shown would change nothing, so it is ignored.
					if(file.getAbsolutePath().equals(mDefaultPath)) return;

					// Moves the file by renaming it into the chosen folder under its same name.
					mFilerArrayItem.getFile().renameTo(new File(file, mFilerArrayItem.getFile().getName()));
					show(mDefaultPath,true);
					// A move to the root is reported with the "no tag" label rather than a folder
					// name.
					if(file.getAbsolutePath().equalsIgnoreCase(mFavoritePath)){
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.no_tag) + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
					}else {
						Toast.makeText(getActivity().getApplicationContext(), file.getName() + " "
								+ getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
					}

				}
			});
			break;
		case R.string.context_menu_delete:
			// 削除
			setConfirmDeleteDialog();
			break;
		case R.string.context_menu_tag_name_change:
			//タグ名変更
			SettingDialogFragment tagNameDlg = new SettingDialogFragment();
			tagNameDlg.setHandler(mHandler);
			tagNameDlg.setText1(mFilerArrayItem.getFile().getName());
			tagNameDlg.show(getFragmentManager(), String.valueOf(R.string.context_menu_tag_name_change));
			break;
		case R.string.context_menu_tag_delete:
			//タグ削除
			setConfirmTagDeleteDialog();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(mListView!=null) {
				// Undoes the registration done in show() and detaches the adapter before the view
				// is dropped.
				unregisterForContextMenu(mListView);
				mListView.setAdapter(null);
				mListView = null;
			}
			// ハンドラーの末端処理
			mHandler.release();
			mHandler = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not a Fragment callback; the caller treats true as the key having been consumed here. Back
	 * from any tag folder jumps straight to the root.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(!mFavoritePath.equals(mDefaultPath)){
				// 戻る
				mDefaultPath = mFavoritePath;
				show(mDefaultPath,false);
				return true;
			}
		}
		return false;
	}

	/**
	 * 動画の詳細情報を表示する
	 */
	private void showMovieInfo() {
		// 動画情報
		try {
			// The file's text is taken as a mylist id; for id "123" the URL becomes nico_url
			// followed by "mylist/123". A read failure is only logged and no activity is started.
			String mylistId = FileUtil.readFile(mFilerArrayItem.getFile().getAbsolutePath());
			// ファイルに保存されたIDのマイリストを開く
			Intent intentMovieInfo = new Intent(getActivity().getApplicationContext(),MovieListActivity_nico.class);
			String mylistUrl = getString(R.string.nico_url) + "mylist/" + mylistId;
			intentMovieInfo.setData(Uri.parse(mylistUrl));
			startActivity(intentMovieInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 削除確認　ダイアログ
	 */
	private void setConfirmDeleteDialog(){

		//アラートダイアログのビルダーを生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);

		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the file from mFilerArrayItem, set when the context menu was opened.
				deleteFile(mFilerArrayItem.getFile());
				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
				show(mDefaultPath,false);
			}
		});
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});

		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// アラートダイアログを表示します
		alertDialog.show();
	}

	/**
	 * ファイルが存在すれば削除する
	 * @param file
	 */
	private void deleteFile(File file){
		// Only called for hdp files here, so File.delete acts on a plain file.
		if(file.exists()){
			// ファイルを削除
			file.delete();
		}
	}

	/**
	 * 選択削除ダイアログ
	 */
	private void setSelectDeleteDialog(boolean rd) {
		// With rd false the arrays are rebuilt from the rows now shown; with rd true the existing
		// arrays and their checked states are reused to reopen the dialog.
		if(!rd){
			if(mListView==null) return;
			FilerArrayAdapter adapter = (FilerArrayAdapter)mListView.getAdapter();
			if(adapter==null) return;
			int fileCnt = 0;
			File file;
			for(int i=0;i<adapter.getCount();i++){
				file = adapter.getItem(i).getFile();
				// Only file rows count, so tag folders and the back row never appear in the choice
				// list.
				if(file.isFile()) fileCnt++;
			}
			if(fileCnt==0) {
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();
				return;
			}
			mChkItems = new FilerArrayItem[fileCnt];
			mChkNames = new CharSequence[fileCnt];
			mChkSts = new boolean[fileCnt];
			int iCur = 0;
			for(int i=0;i<adapter.getCount();i++){
				file = adapter.getItem(i).getFile();
				if(file.isFile()) {
					mChkItems[iCur] = adapter.getItem(i);
					// Removes the last four characters, the ".hdp" suffix, e.g. "abc.hdp" becomes
					// "abc".
					mChkNames[iCur] = file.getName().substring(0, file.getName().length() - 4);
					mChkSts[iCur] = false;
					iCur++;
				}
			}
		}

        AlertDialog.Builder checkDlg = new AlertDialog.Builder(getActivity());
        checkDlg.setTitle(R.string.context_menu_delete);

        checkDlg.setMultiChoiceItems(
        		mChkNames, mChkSts, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Checks are written back into mChkSts so they survive when the dialog is
					// reopened with rd true.
					mChkSts[which] = isChecked;
				}
            }
        );

        // Ignores the checks and asks to delete everything in the current folder.
        checkDlg.setPositiveButton(getString(R.string.button_all_delete), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which){
        		setConfirmAllDeleteDialog();
        	}
        });

        checkDlg.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Goes to the confirmation only if at least one row is checked; otherwise the
				// dialog, closed by the button press, is shown again with the same state.
				for(int i=0; i<mChkItems.length; i++){
					if(mChkSts[i]) {
						setConfirmSelectDeleteDialog();
						return;
					}
				}
				setSelectDeleteDialog(true);
			}
        });

        checkDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
        });

        checkDlg.create().show();
	}
	/**
	 * 選択削除　確認ダイアログ
	 */
	private void setConfirmSelectDeleteDialog() {

		//アラートダイアログのビルダーを生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);

		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes only the checked files, matched by index across the parallel arrays.
				for(int i=0; i<mChkItems.length; i++){
					if(mChkSts[i]) {
						mChkItems[i].getFile().delete();
					}
				}
				show(mDefaultPath,false);
				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
			}
		});
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(
				android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling returns to the choice list with the user's checks kept.
				setSelectDeleteDialog(true);
			}
		});

		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// アラートダイアログを表示します
		alertDialog.show();
	}

	/**
	 * 全削除　確認ダイアログ
	 */
	private void setConfirmAllDeleteDialog(){

		//アラートダイアログのビルダーを生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);

		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//全ファイルの削除
				FileUtil.allDeleteFile(new File(mDefaultPath),0);
				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
				show(mDefaultPath,false);
			}
		});
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});

		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// アラートダイアログを表示します
		alertDialog.show();
	}

	/**
	 * タグ削除　確認ダイアログ
	 */
	private void setConfirmTagDeleteDialog(){

		//アラートダイアログのビルダーを生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);

		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_tag_delete);

		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//全ファイルの削除
				FileUtil.allDeleteFile(mFilerArrayItem.getFile(), 0);
				// File.delete removes a directory only once it is empty, so the contents are
				// cleared by allDeleteFile first.
				mFilerArrayItem.getFile().delete();
				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
				show(mDefaultPath,false);
			}
		});
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});

		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// アラートダイアログを表示します
		alertDialog.show();
	}
}
