/*
 * Shows the favorites stored in an app-private "favorite" folder as a list of .hdp files and tag
 * subfolders, and lets the user open, move, rename and delete them. onCreate makes sure the folder
 * exists and loads the saved sort order. onResume and every file action then call show, which
 * rebuilds the adapter from the folder held in mDefaultPath. mFilerArrayItem holds the row last
 * tapped or long-pressed, and later menu items and confirm dialogs act on it.
 * SettingDialogFragment instances report back through mHandler, and handleMessage applies their
 * result on the main thread and redraws the list.
 */
package com.dalnonix.nicodoplayer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayAdapter;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * おきにいりリスト画面クラス
 *
 */
public class FavoriteListActivity extends AdViewFragmentActivity implements Handler.Callback {

	/** メインリストView */
	private ListView mListView;

	/** HandlerWrapper：遅延処理ハンドラ */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/** 選択された項目 */
	private FilerArrayItem mFilerArrayItem;

	/** おきにいりディレクトリパス */
	private String mFavoritePath = "";

	/** 基準ディレクトリパス */
	private String mDefaultPath = "";

	/** ソート種別 */
	private int mSortKind = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// おきにいりフォルダ取得
		final File favoriteDir = new File(getFilesDir().getAbsolutePath()+"/"+"favorite");
		// Created on first launch. mkdir makes only this one level, directly under the app's files
		// directory.
		if(!favoriteDir.exists()){
			favoriteDir.mkdir();
		}
		mFavoritePath = favoriteDir.getAbsolutePath();
		// mDefaultPath is the folder currently on screen and starts at the favorites root; it
		// becomes a tag folder only when one is tapped.
		mDefaultPath = mFavoritePath;

		// 設定値読み込み
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The sort kind is kept as a string preference, so it is parsed here; the default "0"
		// gives sort kind 0 before the user has chosen one, and handleMessage writes it back with
		// String.valueOf.
		mSortKind = Integer.parseInt(pref.getString("favorite_list_sort_kind", "0"));

		// 広告一時無効時間指定
		setPrefAdDiableTimeKey("ad_disable_time_"+getClass().getSimpleName());
	}

	/**
	 * リスト設定・表示
	 *
	 * @param path	表示するディレクトリ
	 * @param keepPosition	表示位置維持フラグ
	 */
	private void show(String path, boolean keepPosition) {
		try {
			// スクロール位置保存
			int position = 0;
			int top = 0;
			// The scroll position must be read before the adapter is replaced. When keepPosition is
			// false the list starts from the top again.
			if(keepPosition && mListView != null) {
				position = mListView.getFirstVisiblePosition();
				View firstView = mListView.getChildAt(0);
				// getTop is the pixel offset of the first visible row, negative when that row is
				// partly scrolled off; setSelectionFromTop later restores that exact offset.
				top = firstView != null ? firstView.getTop() : 0;
			}

			// リスト内容設定
			List<File> viewFileList = new ArrayList<File>();
			// FileUtil.fileSort supplies the entries already ordered by mSortKind; a null result
			// leaves the list empty instead of failing.
			File[] fileList = FileUtil.fileSort(path, mSortKind);
			if(fileList != null){
				for(File f: fileList){
					// Only readable entries are kept: directories are all listed as tags, and
					// plain files only when their extension is exactly "hdp", so "clip.HDP" is
					// skipped.
					if ((f.isFile() || f.isDirectory()) && f.canRead()) {
						// ハイニコファイルのみ選択
						if (f.isFile()) {
							// getFileExt can return null, so it is checked before equals is called
							// on it.
							if (FileUtil.getFileExt(f.getName()) != null && FileUtil.getFileExt(f.getName()).equals("hdp")) {
								viewFileList.add(f);
							}
						}else{
							viewFileList.add(f);
						}
					}
				}
			}

			// リスト生成
			List<FilerArrayItem> filerArrayItemList = new ArrayList<FilerArrayItem>();

			// ..追加
			if (!path.equals(mFavoritePath)) {
				// The back row appears only inside a tag folder. Its label is that folder's name,
				// but its file is the favorites root, so tapping it takes the directory branch of
				// the click listener and returns to the root.
				filerArrayItemList.add(new FilerArrayItem(R.drawable.ic_ab_back_holo_dark_am,
						new File(path).getName(),
						"",
						"",
						new File(mFavoritePath)));
			}

			// 内容追加
			for (File f: viewFileList) {
				// カレントディレクトリは無視
				if (!path.equals(f.getAbsolutePath())) {
					// Directories become tag rows with no subtitle or date, while files get a
					// title, an icon and a modification time.
					if (f.isDirectory()) {
						// タグフォルダ
						filerArrayItemList.add(new FilerArrayItem(R.drawable.tag, f.getName(), "", "", f));
					}else {
						// タイトル
						String title = f.getName().substring(0,f.getName().lastIndexOf("."));

						// アイコン種別：デフォルトアイコン
						int iconType = R.drawable.movies_favorite;

						// ファイル種別に応じたサブタイトル
						String subTitle = "";
						// The title above is the name up to its last dot, so "clip.hdp" shows as
						// "clip". The file type decides both icon and subtitle.
						switch (FileUtil.getHdpFileType(f.getAbsolutePath())) {
						// FILE_TYPE_NICO_HDP is the only type with a handler. Every other type gets
						// the "（Unknow）" subtitle, and showMovieInfo opens nothing for it.
						case FileUtil.FILE_TYPE_NICO_HDP:
							// A recognized file gets icon id 0 in place of the default favorite
							// icon; only other types keep movies_favorite along with the
							// "（Unknow）" subtitle.
							iconType = 0;
							subTitle = "";
							break;
						default:
							subTitle = "（Unknow）";
							break;
						}

						// ファイル最終更新日
						Date date = new Date(f.lastModified());
						// A new formatter is built for each file; the pattern shows time to the
						// minute in the device locale.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
						String lastModified = dateFormat.format(date);

						filerArrayItemList.add(new FilerArrayItem(iconType, title, subTitle, lastModified, f));
					}
				}
			}

			// リスト設定
			ListAdapter adapter = new FilerArrayAdapter(this, R.layout.filer_view, filerArrayItemList);
			// mListView stays null until the first call of show, which is why the scroll-save
			// block above checks it.
			mListView = (ListView) findViewById(R.id.list_view_main);
			// Setting a new adapter resets the scroll, so the position had to be captured before
			// this line.
			mListView.setAdapter(adapter);

			// リストアイテムクリック時のイベントリスナ登録
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// A fresh listener is set on each redraw. It stores the tapped row in
				// mFilerArrayItem so that showMovieInfo can read it.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// クリックされたID取得
					mFilerArrayItem = (FilerArrayItem)mListView.getItemAtPosition(position);

					// ディレクトリの場合、表示内容を更新
					if (mFilerArrayItem.getFile().isDirectory()) {
						// フォルダ移動
						show(mFilerArrayItem.getFile().getAbsolutePath(), false);
						// mDefaultPath changes only after show returns. Later refreshes, menu
						// preparation and tag moves all use this folder.
						mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();
					} else {
						// コメントに移動
						showMovieInfo();
					}
				}
			});

			// リスト選択項目が0の場合は、エラーメッセージを表示
			if(filerArrayItemList.size() == 0) {
				// Only the root can produce an empty list, because every tag folder has at least
				// its back row.
				Toast.makeText(FavoriteListActivity.this, R.string.message_no_data, Toast.LENGTH_LONG).show();
			}

			// スクロール位置復元
			if(keepPosition) {
				// Restores the row and pixel offset read before the adapter was replaced.
				mListView.setSelectionFromTop(position, top);
			}

			// コントロールのコンテキストメニュー登録
	        registerForContextMenu(mListView);
		} catch (SecurityException e) {
			// Any failure is only logged, and the list keeps whatever adapter it had before.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
  	}

	@Override
	public void onResume(){
		super.onResume();

		// 表示内容更新
		if (!TextUtils.isEmpty(mDefaultPath)) {
			// The first display happens here, since onResume follows onCreate. Keeping the
			// position means returning from the movie screen leaves the scroll unchanged.
			show(mDefaultPath, true);
		}
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_favorite_list, menu);

		// 絞込みメニューは使用しない
		menu.removeItem(R.id.menu_filter);

		return true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// おきにいりフォルダ直下の場合のみタグ作成可能
		if (mFavoritePath.equals(mDefaultPath)) {
			// Tag creation is offered only at the root, so tags are never created inside a tag
			// folder from this menu.
			menu.findItem(R.id.menu_tag_create).setVisible(true);
		} else {
			menu.findItem(R.id.menu_tag_create).setVisible(false);
		}

		return true;
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SettingDialogFragment settingDialogFragment;

	    // Home closes the screen. Refresh redraws from the top of the list.
	    switch (item.getItemId()) {
	    case android.R.id.home:
			finish();
	        break;
		case R.id.menu_refresh:
			show(mDefaultPath, false);
			break;
		case R.id.menu_sort:
			// 設定ダイアログ表示
			settingDialogFragment = new SettingDialogFragment();
			settingDialogFragment.setHandler(mHandler);
			// The current sort kind is passed in; handleMessage later reads the chosen kind from
			// arg1 of MSG_ID_ACTION_SORT.
			settingDialogFragment.setArg1(mSortKind);
			settingDialogFragment.setArg2(R.layout.favorite_list_sort_dialog);
			// The fragment tag is the text of the menu id, and it differs for each kind of
			// settings dialog.
			settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
		case R.id.menu_all_delete:
			setConfirmAllDeleteDialog();
			break;
		case R.id.menu_tag_create:
			settingDialogFragment = new SettingDialogFragment();
			settingDialogFragment.setHandler(mHandler);
			// No arguments are set; the entered name is read from msg.obj in the
			// MSG_ID_ACTION_TAG_CREATE case of handleMessage.
			settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_tag_create));
			break;
		}

		// True is returned for every item, handled or not.
		return true;
  	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// クリックされた位置のIDを取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView list = (ListView) view;
		// The long-pressed row is stored so that onContextItemSelected and the confirm dialogs act
		// on it after the menu closes.
		mFilerArrayItem = (FilerArrayItem)list.getItemAtPosition(info.position);

		// ファイルの場合
		if (mFilerArrayItem.getFile().isFile()) {
			// コメント表示メニュー
			menu.add(0, R.string.context_menu_movie_info, 0, getString(R.string.context_menu_movie_info));
			// タグ移動メニュー
			menu.add(0, R.string.context_menu_tag_move, 0, getString(R.string.context_menu_tag_move));
			// 削除メニュー
			menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete));
		} else {
			// おきにいりフォルダ自身でない場合、コンテキストメニュー表示
			if (!mFilerArrayItem.getFile().getAbsolutePath().equals(mFavoritePath)) {
				// タグ名変更メニュー
				menu.add(0, R.string.context_menu_tag_name_change, 0, getString(R.string.context_menu_tag_name_change));
				// タグ削除メニュー
				menu.add(0, R.string.context_menu_tag_delete, 0, getString(R.string.context_menu_tag_delete));
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SettingDialogFragment settingDialogFragment;

	    // The item ids are the string resource ids passed to menu.add in onCreateContextMenu.
	    switch (item.getItemId()) {
	    case R.string.context_menu_movie_info:
			// コメントに移動
	    	showMovieInfo();
	    	break;
		case R.string.context_menu_tag_move:
			// タグ一覧リストボックス表示
			TagListDialog tagListDlg = new TagListDialog(this);
			// The tag list is always read from the favorites root, whichever folder is shown.
			tagListDlg.show(mFavoritePath, getString(R.string.context_menu_tag_move), false);
			tagListDlg.setOnFileListDialogListener(new TagListDialog.onFileListDialogListener() {
                @Override
                public void onClickFileList(File file) {
                    // A null file means no tag was picked. The create-tag dialog opens and the
                    // file stays where it is.
                    if (file == null) {
                        // タグ未選択の場合はタグ作成画面を表示
                    	SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
                    	settingDialogFragment.setHandler(mHandler);
                    	settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_tag_create));
                    } else {
                        // Moving into the folder already shown is skipped. For example, a root
                        // file moved to the root is left alone with no toast.
                        if (!file.getAbsolutePath().equals(mDefaultPath)) {
                        	// 選択されたタグに移動
                        	mFilerArrayItem.getFile().renameTo(new File(file, mFilerArrayItem.getFile().getName()));
                        	// The moved file leaves the current folder, and the scroll position is
                        	// kept so the remaining rows stay in place.
                        	show(mDefaultPath, true);

                        	// おきにいりフォルダの場合は「タグなし」として表示
                        	if (file.getAbsolutePath().equalsIgnoreCase(mFavoritePath)) {
                        		// A move back to the root is reported with the "no tag" label, not
                        		// with the folder's own name.
                        		Toast.makeText(getApplicationContext(), getString(R.string.no_tag) + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
                        	} else {
                        		Toast.makeText(getApplicationContext(), file.getName() + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
                        	}
                        }
                    }
                }
            });
			break;
		case R.string.context_menu_delete:
			// おきにいりリスト削除
			setConfirmDeleteDialog();
			break;
		case R.string.context_menu_tag_name_change:
			// タグ名変更画面
			settingDialogFragment = new SettingDialogFragment();
			settingDialogFragment.setHandler(mHandler);
			// The rename dialog opens prefilled with the tag's current name.
			settingDialogFragment.setText1(mFilerArrayItem.getFile().getName());
			settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.string.context_menu_tag_name_change));
			break;
		case R.string.context_menu_tag_delete:
			// タグ削除
			setConfirmTagDeleteDialog();
			break;
	    }

		// The superclass result is returned after the item is handled here.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// おきにいりリスト解放
			if (mListView != null) {
				// Unregistering the menu and clearing the adapter drop the list's references
				// before the activity goes away.
				unregisterForContextMenu(mListView);
				mListView.setAdapter(null);
				mListView = null;
			}

			// ハンドラ解放
			mHandler.release();
			// The handler is released and then nulled, so no later callback reaches this finished
			// activity through it.
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ハンドラ処理(メインスレッドでの実行処理) 呼び出し元スレッド ：メインスレッド
	 */
	@Override
	public boolean handleMessage(Message msg) {
		File dir = null;
		switch(msg.what) {
		case HandlerWrapper.MSG_ID_ACTION_SORT:
			// 並び順選択
			if(mSortKind == msg.arg1) {
				show(mDefaultPath, true);
			}else {
				mSortKind = msg.arg1;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("favorite_list_sort_kind", String.valueOf(mSortKind));
				// commit writes the preference synchronously before the redraw.
				editor.commit();

				show(mDefaultPath, false);
			}
			break;
		case HandlerWrapper.MSG_ID_ACTION_TAG_CREATE:
			// タグ作成：重複チェック
			dir = new File(mFavoritePath, FileUtil.fileNameEncode(msg.obj.toString()));
			// The tag is always made under the favorites root, whatever folder is shown. Any
			// existing entry with the encoded name, file or folder, blocks it.
			if(dir.exists()) {
				Toast.makeText(this, R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
			}else{
				dir.mkdir();
				// The redraw uses the current folder, so a tag created from the move dialog inside
				// a tag folder does not appear until the root is shown.
				show(mDefaultPath, false);
 				Toast.makeText(getApplicationContext(), dir.getName() + " " + getString(R.string.message_complete_create), Toast.LENGTH_LONG).show();
			}
			break;
		case HandlerWrapper.MSG_ID_ACTION_TAG_NAME_CHANGE:
			// タグ名変更：重複チェック
			dir = new File(mFavoritePath, FileUtil.fileNameEncode(msg.obj.toString()));
			// The new name is checked against the root the same way as tag creation; for example,
			// renaming "music" to an existing "pop" is refused.
			if(dir.exists()) {
				Toast.makeText(this, R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
			}else{
				// mFilerArrayItem is still the tag that was long-pressed for the rename menu.
				mFilerArrayItem.getFile().renameTo(dir);
				show(mDefaultPath, false);
				Toast.makeText(getApplicationContext(), dir.getName() + " " + getString(R.string.message_complete_change), Toast.LENGTH_LONG).show();
			}
			break;
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW:
			// 広告表示
			showAdView();
			break;
		}

		return true;
	}

	/**
	 * 対象ファイル種別に応じた動画情報画面へ移行処理
	 */
	private void showMovieInfo() {
		// コメント一覧
		Intent intentMovieInfo = null;

		// ファイル種別チェック
		switch (FileUtil.getHdpFileType(mFilerArrayItem.getFile().getAbsolutePath())) {
		// Only the Nico .hdp type has a screen. For any other type intentMovieInfo stays null and
		// nothing opens.
		case FileUtil.FILE_TYPE_NICO_HDP:
			intentMovieInfo = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
			break;
		}

		// コメント画面に遷移
		if (intentMovieInfo != null) {
			intentMovieInfo.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
			startActivity(intentMovieInfo);
		}
	}

	/**
	 * おきにいり削除確認ダイアログ表示
	 */
	private void setConfirmDeleteDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mFilerArrayItem is read when OK is pressed, so it is the row last long-pressed.
				deleteFile(mFilerArrayItem.getFile());
				// メッセージ表示
				Toast.makeText(FavoriteListActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();

				// 表示内容更新
				show(mDefaultPath, false);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only dismisses the dialog; nothing is deleted.
				;
			}
		});

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * 全おきにいり削除確認ダイアログ表示
	 */
	private void setConfirmAllDeleteDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		// Everything under the folder currently shown is deleted, which is the whole root or one
		// tag folder.
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// おきにいりファイル削除
				FileUtil.allDeleteFile(new File(mDefaultPath), 0);

				// メッセージ表示
				Toast.makeText(FavoriteListActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();

				// 表示内容更新
				show(mDefaultPath, false);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel leaves every file in place.
				;
			}
		});

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * タグディレクトリ削除確認ダイアログ表示
	 */
	private void setConfirmTagDeleteDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_tag_delete);
		// The folder's contents are removed first, because File.delete removes a directory only
		// when it is empty.
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// タグディレクトリ以下ファイル削除
				FileUtil.allDeleteFile(mFilerArrayItem.getFile(), 0);

                // タグディレクトリ削除
                mFilerArrayItem.getFile().delete();

				// メッセージ表示
				Toast.makeText(FavoriteListActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();

				// 表示内容更新
				show(mDefaultPath, false);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel keeps the tag and its files.
				;
			}
		});

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * ファイル・ディレクトリ削除
	 *
	 * @param fileOrDirectory	削除対象ファイル、ディレクトリ
	 */
	private void deleteFile(File fileOrDirectory) {
		// Called only with the selected file. For a directory, File.delete succeeds only when it
		// is empty.
		if(fileOrDirectory.exists()){
			fileOrDirectory.delete();
		}
	}

}
