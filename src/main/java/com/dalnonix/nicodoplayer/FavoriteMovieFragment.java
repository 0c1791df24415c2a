/*
 * Shows the favorites area kept in the app's private files directory as a list, where subfolders
 * act as tags and files with the hdp extension are saved entries. show() rebuilds the list from
 * disk on every call. The shared fields mDefaultPath (the folder on screen) and mFilerArrayItem
 * (the last item tapped, long-pressed or played) link the click handlers, context menu, dialogs
 * and play methods. Sort and tag-name dialogs are given mHandler, and the fragment handles its
 * messages in handleMessage. Continuous and random play start the info screen for a result, then
 * pick the next file from the current list in onActivityResult.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements Handler.Callback so that mHandler, built with this fragment, delivers dialog results
 * to handleMessage on the fragment.
 */
public class FavoriteMovieFragment extends Fragment implements Handler.Callback {
	
	/**
	 * Passed to each SettingDialogFragment opened here; onDestroy releases it and sets it to null.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	/**
	 * Null until the first show() call, which looks it up in mRoot. getFirstFileItem,
	 * getNextFileItem and getRandomFileItem read rows from this view rather than from disk.
	 */
	private ListView mListView;
	
	/**
	 * Set once in onCreate to the top favorites folder. The back row and the tag-create case both
	 * point at it.
	 */
	private String mFavoritePath = "";  // お気に入りのパス
	/**
	 * The folder currently on screen. It equals mFavoritePath at top level and changes when a
	 * folder row is tapped or back is pressed. Both paths start empty, and onResume skips show()
	 * while this one is empty.
	 */
	private String mDefaultPath = "";   // デフォルトパス

	/**
	 * Every context action, delete confirmation and play method acts on this item, so it must be
	 * set before any of them runs.
	 */
	private FilerArrayItem mFilerArrayItem;
	
	private View mRoot;
	
	/**
	 * Continuous and random play never stay on together, because onOptionsItemSelected clears the
	 * other flag when one is switched on.
	 */
	private boolean mContinuousPlay = false; // 連続再生するか
	private boolean mRandomPlay = false;     // ランダム再生するか
	/**
	 * Set by showMovieInfo just before it opens the context menu for a tapped row, and cleared
	 * again in onCreateContextMenu.
	 */
	private boolean mItemClick = false;      // リストのアイテムをクリックしたか
	
	/**
	 *  削除選択チェックボックス用
	 */
	private FilerArrayItem[] mChkItems;
	/**
	 * mChkNames and mChkSts run parallel to mChkItems and have the same length.
	 * setSelectDeleteDialog(false) fills all three, and calls with true reuse them, so ticks
	 * survive when the checklist is reopened.
	 */
	private CharSequence[] mChkNames;
	private boolean[] mChkSts;
	
	// 動画情報送信
	private MovieInfoSendReceiver mMovieInfoSendReceiver;
	
	// ソート種類
	private int mSortKind = 0;
	
	/**
	 * arg1 carries a chosen sort kind and obj carries a typed tag name. The method always returns
	 * true, so every message counts as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		switch(msg.what) {
		// Picking the current kind again only redraws the list and keeps the scroll position. A
		// new kind is saved and the list is redrawn from the top.
		case HandlerWrapper.MSG_ID_ACTION_SORT:
			/*
			 * ソート設定
			 */
			if(mSortKind == msg.arg1) {
				// 同じ値なので再表示のみ
				show(mDefaultPath, true);
			}else {
				// 値を変更
				mSortKind = msg.arg1;
				
				// The kind is stored as a string under the same key that onCreate reads back with
				// Integer.parseInt.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("favorite_list_sort_kind", String.valueOf(mSortKind));
				// commit() writes synchronously, so the value is on disk before the list is
				// redrawn.
				editor.commit();
				
				show(mDefaultPath, false);
			}
			break;
			
		// The typed name goes through FileUtil.fileNameEncode before it becomes a folder name. The
		// folder is always made under mFavoritePath, whatever folder is on screen.
		case HandlerWrapper.MSG_ID_ACTION_TAG_CREATE:
			// お気に入りのタグ作成
			File tagDir = new File(mFavoritePath, FileUtil.fileNameEncode(msg.obj.toString()));
			// The duplicate test compares encoded names, so two inputs that encode alike count as
			// the same tag.
			if(tagDir.exists()) {
        		// 同じタグがある場合は作成しない
        		Toast.makeText(getActivity(), R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
	        }else {
	        	tagDir.mkdir();
	        	show(mDefaultPath, false);
	        	// The toast shows tagDir.getName(), which is the encoded name.
	        	Toast.makeText(getActivity(), tagDir.getName() + " " + getString(R.string.message_complete_create), Toast.LENGTH_LONG).show();
	        }
			break;
			
		// Renames the folder held in mFilerArrayItem, which onCreateContextMenu set to the
		// long-pressed tag row.
		case HandlerWrapper.MSG_ID_ACTION_TAG_NAME_CHANGE:
			// タグ名を変更する
			File tagDir2 = new File(mFavoritePath, FileUtil.fileNameEncode(msg.obj.toString()));
			if(tagDir2.exists()) {
        		// 同じタグがある場合は変更しない
        		Toast.makeText(getActivity(), R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
	        }else {
	        	// The new folder takes the encoded name. Entries inside the tag move with the
	        	// folder.
	        	mFilerArrayItem.getFile().renameTo(tagDir2);
	        	show(mDefaultPath, false);
	        	Toast.makeText(getActivity(), tagDir2.getName() + " " + getString(R.string.message_complete_change), Toast.LENGTH_LONG).show();
	        }
			break;
			
		}
		
		return true;
		
	}
	
	/**
	 * Creates the favorites folder on first run, points both paths at it and loads the saved sort
	 * kind, which defaults to "0".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver is given this fragment; continuousPopupPlay later passes it both play flags
		// and the intent.
		mMovieInfoSendReceiver = new MovieInfoSendReceiver(getActivity(), this);
		
		// お気に入りのディレクトリがなければ作成
		File favoriteDir = new File(getActivity().getFilesDir().getAbsolutePath() + "/favorite");
		if(!favoriteDir.exists()) {
			favoriteDir.mkdir();
		}
		
		mFavoritePath = favoriteDir.getAbsolutePath();
		mDefaultPath = mFavoritePath;
		
		// ソートを設定から取得する
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored value must be a decimal integer string, as handleMessage writes it;
		// Integer.parseInt throws on anything else.
		mSortKind = Integer.parseInt(pref.getString("favorite_list_sort_kind", "0"));
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list view is not looked up here; show() finds R.id.list_view_main inside mRoot each
		// time.
		mRoot = inflater.inflate(R.layout.activity_main, container, false);
		
		return mRoot;
	}
	
	/**
	 * Public entry point that redraws the current folder from the top.
	 */
	public void refresh() {
		show(mDefaultPath, false);
	}
	
	/**
	 * Builds a new adapter for path and installs it on the list. show does not change
	 * mDefaultPath; callers set it themselves. Any exception is caught and printed, so a failure
	 * before setAdapter leaves the previous list on screen.
	 */
	private void show(String path, boolean scroll) {

		try {
			int topLocation = 0;
			int topPosition = 0;
			
			// When scroll is true and a list exists, it records the first visible row and that
			// row's pixel offset. For example, row 12 at top -40 is restored as row 12 shifted 40
			// pixels up.
			if(scroll && mListView != null) {
				topPosition = mListView.getFirstVisiblePosition();
				if(mListView.getChildAt(0) != null) {
					topLocation = mListView.getChildAt(0).getTop();
				}
			}

			List<File> viewFileList = new ArrayList<File>();

			// FileUtil.fileSort returns the entries ordered by mSortKind. A null result is treated
			// as an empty folder.
			File[] fileList = FileUtil.fileSort(path, mSortKind);

			if(fileList != null){
				for(File file : fileList) {
					// Keeps only readable files and folders. A file must have exactly the
					// extension "hdp" (case-sensitive). A file for which getFileExt returns null
					// is dropped.
					if((file.isFile() || file.isDirectory()) && file.canRead()) {

						if(file.isFile()) {
							String ext = FileUtil.getFileExt(file.getName());
							if(ext == null) continue;
							else if(ext.equals("hdp")) {
								viewFileList.add(file);
							}
						}else {
							viewFileList.add(file);
						}
						
					}
					
				}
			}

			List<FilerArrayItem> items = new ArrayList<FilerArrayItem>();
			
			// Inside a tag folder, the first row is a back row that shows the folder's name but
			// holds mFavoritePath. Tapping it goes through the folder branch of the click handler
			// and returns to the top.
			if(!path.equals(mFavoritePath)) {
				items.add(new FilerArrayItem(R.drawable.ic_ab_back_holo_dark_am, new File(path).getName(), "", "", new File(mFavoritePath)));
			}

			String title;
			String comment;
			int icon;

			// ここで種類を判別して、その種類ごとのファイル情報を表示させる
			for(File file : viewFileList){
				// 現在のフォルダは表示させない
				if(path.equals(file.getAbsolutePath())) continue;

				if(file.isDirectory()){
					items.add(new FilerArrayItem(R.drawable.tag, file.getName(), "", "", file));
				}else{
					// Cuts the name at the last dot, so "clip.hdp" gives "clip". Only hdp files
					// reach this line, so lastIndexOf always finds a dot.
					title = file.getName().substring(0, file.getName().lastIndexOf("."));
					icon = R.drawable.movies_favorite;
					switch(FileUtil.getHdpFileType(file.getAbsolutePath())) {
					// FILE_TYPE_NICO_HDP gets no icon and no comment. Every other type keeps the
					// favorite icon and is marked unknown.
					case FileUtil.FILE_TYPE_NICO_HDP:
						comment = "";
						icon = 0;
						break;
					default:
						comment = "（Unknow）";
						break;
					}

					
					// The row's third text is the file's last-modified time, formatted as
					// yyyy/MM/dd HH:mm in the default locale.
					Date date = new Date(file.lastModified());
					SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
					String text = dFormat.format(date);
					
					items.add(new FilerArrayItem(icon, title, comment, text, file));
				}	
			}

			// アイテムを設定する
			ListAdapter adapter = new FilerArrayAdapter(getActivity(), R.layout.filer_view, items);
			// Looked up again on every call, so mListView is non-null after the first successful
			// show().
			mListView = (ListView)mRoot.findViewById(R.id.list_view_main);
			mListView.setAdapter(adapter);
			// Tapping a folder row (a tag or the back row) opens it and makes it the current
			// folder. Tapping a file row goes to showMovieInfo.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					mFilerArrayItem = (FilerArrayItem) mListView.getItemAtPosition(position);

					if(mFilerArrayItem.getFile().isDirectory()){
						show(mFilerArrayItem.getFile().getAbsolutePath(), false);
						// Set after show() so that later redraws from onResume, refresh and the
						// menus stay in this folder.
						mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();

					}else{
						showMovieInfo();
					}
				}
			});


			// The back row counts as an item, so this toast can only appear for an empty top-level
			// folder.
			if(items.size() == 0) {
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();
			}

	        if(scroll) {
	        	// topPosition and topLocation are still 0 when no list existed yet, so the first
	        	// call scrolls to the top.
	        	mListView.setSelectionFromTop(topPosition, topLocation);
	        }
	        
	        // Long-presses on rows now reach onCreateContextMenu.
	        registerForContextMenu(mListView);
	        
		}catch(SecurityException e) {
			e.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Redraws with the scroll position kept, so returning from the info or player screen picks up
	 * disk changes without jumping.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(!TextUtils.isEmpty(mDefaultPath)) {
			show(mDefaultPath, true);
		}
	}
	
	/**
	 * Tag creation is offered only at top level. Both play options are always shown, with check
	 * marks taken from the fields.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		if(mFavoritePath.equals(mDefaultPath)) {
			// 最上位ディレクトリならタグの作成を表示する
			menu.findItem(R.id.menu_tag_create).setVisible(true);
		}else {
			menu.findItem(R.id.menu_tag_create).setVisible(false);
		}
		
		menu.findItem(R.id.menu_continuous_play).setVisible(true).setChecked(mContinuousPlay);
		menu.findItem(R.id.menu_random_play).setVisible(true).setChecked(mRandomPlay);
		
	}
	
	/**
	 * Always returns true, so every item, including ones the switch does not handle, is reported
	 * as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
		
		case android.R.id.home:
			// HOMEボタン
			getActivity().finish();
			break;
			
		case R.id.menu_refresh:
			// 更新
			show(mDefaultPath, false);
			break;
			
		case R.id.menu_sort:
			// リストのソートを決める
			SettingDialogFragment settingDlg = new SettingDialogFragment();
			// The sort dialog is given mHandler, the current kind as arg1 and the sort layout as
			// arg2.
			settingDlg.setHandler(mHandler);
			settingDlg.setArg1(mSortKind);
			settingDlg.setArg2(R.layout.favorite_list_sort_dialog);
			settingDlg.show(getFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
			
		case R.id.menu_delete:
			// false makes the checklist rebuild from the rows now in the list.
			setSelectDeleteDialog(false);
			break;
			
		case R.id.menu_tag_create:
			// お気に入りのタグを追加する
			SettingDialogFragment input = new SettingDialogFragment();
	        input.setHandler(mHandler);
	        input.show(getFragmentManager(), String.valueOf(R.id.menu_tag_create));
	        
	        break;
	        
		case R.id.menu_continuous_play:
			// 連続再生するかどうか
			item.setChecked(!item.isChecked());
			// Turning one mode on turns the other off; for example, enabling random while
			// continuous is on leaves only random. onPrepareOptionsMenu redraws the check marks
			// the next time the menu opens.
			mContinuousPlay = item.isChecked();
			if(mContinuousPlay) {
				mRandomPlay = false;
			}
			break;
			
		case R.id.menu_random_play:
			// ランダム再生するかどうか
			item.setChecked(!item.isChecked());
			mRandomPlay = item.isChecked();
			if(mRandomPlay) {
				mContinuousPlay = false;
			}
			break;
		
		}
		
		return true;
	}
	
	/**
	 * Builds the menu for mFilerArrayItem. Menu item ids are string resource ids, and
	 * onContextItemSelected matches on those ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// On a real long-press the pressed row comes from menuInfo. When showMovieInfo opened the
		// menu, the tapped item is already set and menuInfo is not used.
		if(!mItemClick) {
			AdapterView.AdapterContextMenuInfo contextMenuInfo =
		        (AdapterView.AdapterContextMenuInfo)menuInfo;
	         
		     ListView listView = (ListView) v;
		     mFilerArrayItem = (FilerArrayItem) listView.getItemAtPosition(contextMenuInfo.position);
		}
	     
     
		// File rows get an info entry in normal mode, or an in-app and a popup play entry for the
		// active mode.
		if(mFilerArrayItem.getFile().isFile()) {
			if(!mContinuousPlay && !mRandomPlay) {
				menu.add(0, R.string.context_menu_movie_info, 0, getString(R.string.context_menu_movie_info));
			}else if(mContinuousPlay) {
				menu.add(0, R.string.menu_continuous_play, 0, getString(R.string.menu_continuous_play));
				menu.add(0, R.string.menu_continuous_popup_play, 0, getString(R.string.menu_continuous_popup_play));
			}else {
				menu.add(0, R.string.menu_random_play, 0, getString(R.string.menu_random_play));
				menu.add(0, R.string.menu_random_popup_play, 0, getString(R.string.menu_random_popup_play));
			}
			
			// Move and delete are offered only on a long-press. After a tap-opened menu the flag
			// is cleared, so the next long-press reads its row again.
			if(!mItemClick) {
				menu.add(0, R.string.context_menu_tag_move, 0, getString(R.string.context_menu_tag_move));
				menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete));
			}else {
				mItemClick = false;
			}
		}else {
			// The back row holds mFavoritePath, so it gets no rename or delete entries; every
			// other folder row does.
			if(!mFilerArrayItem.getFile().getAbsolutePath().equals(mFavoritePath)) {
				menu.add(0, R.string.context_menu_tag_name_change, 0, getString(R.string.context_menu_tag_name_change));
				menu.add(0, R.string.context_menu_tag_delete, 0, getString(R.string.context_menu_tag_delete));
			}
		}
		
	}
	
	/**
	 * The random entries call the same methods as the continuous ones. Which file plays next is
	 * chosen from mContinuousPlay and mRandomPlay in onActivityResult, and by the receiver for
	 * popup play.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case R.string.menu_continuous_play:
			// 連続再生
			continuousPlay();
			break;
		case R.string.menu_continuous_popup_play:
			// 連続ポップアップ再生
			continuousPopupPlay();
			break;
			
		case R.string.menu_random_play:
			// ランダム再生
			continuousPlay();
			break;
		case R.string.menu_random_popup_play:
			// ランダムポップアップ再生
			continuousPopupPlay();
			break;
			
		case R.string.context_menu_movie_info:
			// 動画詳細を表示する
			showMovieInfo();
			break;
			
		case R.string.context_menu_tag_move:
			// タグを移動させる
			
	        TagListDialog tagListDlg = new TagListDialog(getActivity());
	        // The dialog lists the tag folders under mFavoritePath.
	        tagListDlg.show(mFavoritePath, getString(R.string.context_menu_tag_move), false);
		    
	        // A null result opens the tag-create dialog. Any other folder except the current one
	        // receives the file by renameTo, and the list is redrawn.
	        tagListDlg.setOnFileListDialogListener(new TagListDialog.onFileListDialogListener(){
				@Override
				public void onClickFileList(File file) {

			        if(file == null) {
			        	// NEWらしい
			        	SettingDialogFragment input = new SettingDialogFragment();
			            input.setHandler(mHandler);
			            input.show(getFragmentManager(), String.valueOf(R.id.menu_tag_create));
			            
			        }else if(!file.getAbsolutePath().equals(mDefaultPath)){
			        	
			        	mFilerArrayItem.getFile().renameTo(new File(file, mFilerArrayItem.getFile().getName()));
						
			        	show(mDefaultPath, true);
			        	
			        	// Choosing the top folder means the file now has no tag, so the toast uses
			        	// the no-tag label instead of a folder name.
			        	if(file.getAbsolutePath().equalsIgnoreCase(mFavoritePath)) {
			        		Toast.makeText(getActivity(), getString(R.string.no_tag) + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
			        	}else {
			        		Toast.makeText(getActivity(), file.getName() + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
			        	}
			        }
					
				}
	        });
	        
			break;
			
		case R.string.context_menu_delete:

			// ファイルを削除する
			setConfirmDeleteDialog();
			
			break;
			
		case R.string.context_menu_tag_delete:
			
			setConfirmTagDeleteDialog();
			
			break;
			
		case R.string.context_menu_tag_name_change:
			// タグの名前を変更する
			SettingDialogFragment input = new SettingDialogFragment();
	        input.setHandler(mHandler);
	        input.setText1(mFilerArrayItem.getFile().getName());
	        input.show(getFragmentManager(), String.valueOf(R.string.context_menu_tag_name_change));
			break;
			
		}
		
		
        // Returns the superclass result instead of true after handling the item.
        return super.onContextItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Unregisters the context menu, detaches the adapter and releases mHandler. Any exception here
	 * is only printed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//メモリ開放
		try{
			if(mListView!=null){
				unregisterForContextMenu(mListView);
				mListView.setAdapter(null);
				mListView = null;
			}
			
			mHandler.release();
			mHandler = null;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Not a framework override; the host activity has to forward key events. Inside a tag folder,
	 * back returns to the top and reports the key as consumed. At top level it returns false, so
	 * the host handles back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻るボタンの制御
			if(!mFavoritePath.equals(mDefaultPath)) {
				// 戻る
				mDefaultPath = mFavoritePath;
				show(mDefaultPath, false);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Only FILE_TYPE_NICO_HDP files have an info screen. In normal mode that screen starts
	 * directly. In a play mode this sets mItemClick and opens the context menu for the tapped row,
	 * so a tap offers the play choices.
	 */
	private void showMovieInfo() {

		Intent intentMovieInfo = null;

		switch(FileUtil.getHdpFileType(mFilerArrayItem.getFile().getAbsolutePath())){

		// Only FILE_TYPE_NICO_HDP has an info screen. Other types fall through and nothing happens.
		case FileUtil.FILE_TYPE_NICO_HDP:
			// 動画情報表示
			intentMovieInfo = new Intent(
					getActivity(),
					MovieInfoActivity_nico.class);
			break;
		}


		if(intentMovieInfo != null){
			// ファイルの絶対パスを送る
			intentMovieInfo.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
			
			if(!mContinuousPlay && !mRandomPlay) {
				startActivity(intentMovieInfo);
			}else {
				mItemClick = true;
				mListView.showContextMenu();
			}

		}
	}
	
	/**
	 * Starts the info screen with continuous_play set and request code 0. A RESULT_OK result then
	 * lets onActivityResult start the next file.
	 */
	private void continuousPlay() {
		
		Intent intentMovieInfo = null;
		
		switch(FileUtil.getHdpFileType(mFilerArrayItem.getFile().getAbsolutePath())){
		
		case FileUtil.FILE_TYPE_NICO_HDP:
			// 動画情報表示
			intentMovieInfo = new Intent(
					getActivity(),
					MovieInfoActivity_nico.class);
			break;
		}

		if(intentMovieInfo != null){
			// ファイルの絶対パスを送る
			intentMovieInfo.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
			intentMovieInfo.putExtra("continuous_play", true);
			// 結果をこちらで受け取る
			startActivityForResult(intentMovieInfo, 0);
		}
		
	}
	
	/**
	 * Does not start an activity itself. It puts the popup player action on the intent and hands
	 * the intent to mMovieInfoSendReceiver after passing it both play flags.
	 */
	private void continuousPopupPlay() {
		
		Intent intentMovieInfo = null;
		
		switch(FileUtil.getHdpFileType(mFilerArrayItem.getFile().getAbsolutePath())){
		
		case FileUtil.FILE_TYPE_NICO_HDP:
			// 動画情報表示
			intentMovieInfo = new Intent(
					getActivity(),
					MovieInfoActivity_nico.class);
			break;
		}

		if(intentMovieInfo != null){
			// ファイルの絶対パスを送る
			intentMovieInfo.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
			intentMovieInfo.setAction("com.dalnonix.popupplayer.START_PLAYER_ACTION");
			
			mMovieInfoSendReceiver.setContinuousPlay(mContinuousPlay);
			mMovieInfoSendReceiver.setRandomPlay(mRandomPlay);
			mMovieInfoSendReceiver.start(intentMovieInfo);

		}
		
	}
	
	/**
	 * Public access to the current item. The play, delete and tag methods all read it, so
	 * replacing it changes what they act on.
	 */
	public void setFilerArrayItem(FilerArrayItem filerArrayItem) {
		this.mFilerArrayItem = filerArrayItem;
	}
	
	public FilerArrayItem getFilerArrayItem() {
		return this.mFilerArrayItem;
	}
	
	/**
	 * Only RESULT_OK continues a chain, and requestCode is not checked. Continuous mode takes the
	 * file after the current one in list order; random mode takes a random different file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == Activity.RESULT_OK) {
			
			// 連続再生の設定があれば次のファイルへ移動する
			
			if(mContinuousPlay || mRandomPlay) {
				
				File nextFile = null;
				
				if(mContinuousPlay) {
					nextFile = getNextFileItem();
				}else if(mRandomPlay){
					nextFile = getRandomFileItem();
				}
				
				if(nextFile != null) {
					// The next lookup starts from this file, so each finished result moves the
					// chain on by one file.
					mFilerArrayItem.setFile(nextFile);
					
					// 連続再生
					Intent intent = new Intent(
							getActivity(),
							MovieInfoActivity_nico.class);
					intent.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
					intent.putExtra("continuous_play", true);
					startActivityForResult(intent, 0);
					
				}else {
					// 再生するものがない
					// 最初に戻るかどうかを聞く
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					
					//アラートダイアログのタイトルを設定します
					alertDialogBuilder.setTitle(R.string.confirm);
					//アラートダイアログのメッセージを設定します
					alertDialogBuilder.setMessage(R.string.message_next_play_complete);
					//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
					alertDialogBuilder.setPositiveButton(android.R.string.ok,
										               new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// OK button pressed
															
															File firstItem = getFirstFileItem();
															
															if(firstItem != null) {
																mFilerArrayItem.setFile(firstItem);
																
																// 連続再生
																Intent intent = new Intent(
																		getActivity(),
																		MovieInfoActivity_nico.class);
																intent.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));
																intent.putExtra("continuous_play", true);
																startActivityForResult(intent, 0);
																
															}
															
														}
				        });
						//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
						alertDialogBuilder.setNegativeButton(android.R.string.cancel, 
								               new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Cancel button pressed
													
												}
						});
						//アラートダイアログのキャンセルが可能かどうかを設定します
						alertDialogBuilder.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder.create();
						//アラートダイアログを表示します
						alertDialog.show();
					
				}
			}
		}
		
	}
	
	/**
	 * On OK, deletes mFilerArrayItem's file if it exists and then redraws. Cancel or back just
	 * closes the dialog.
	 */
	private void setConfirmDeleteDialog(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);
		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
			               new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK button pressed
								
								deleteFile(mFilerArrayItem.getFile());
								Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
								show(mDefaultPath, false);
							}
	        });
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, 
				               new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel button pressed
									
								}
		});
		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		//アラートダイアログを表示します
		alertDialog.show();

	}
	
	/**
	 * false rebuilds the arrays from the adapter's file rows, in two passes: one to count, one to
	 * fill. true reuses the arrays as they are, keeping earlier ticks.
	 */
	private void setSelectDeleteDialog(boolean redisp) {
		
		if(!redisp) {
			
			// Returns silently before the first show() or while no adapter is set.
			if(mListView == null) return ;
			
			int len = 0;
			
			FilerArrayAdapter fAdapter = (FilerArrayAdapter) mListView.getAdapter();
			if(fAdapter == null) return ;
			
			for(int i = 0; i<fAdapter.getCount(); i++) {
				File file = fAdapter.getItem(i).getFile();
				
				if(!file.isFile()) {
					continue;
				}
				len++;
			}

			// With no file rows, the toast shows and the earlier arrays are left unchanged.
			if(len == 0) {
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();
				return ;
			}else {
				mChkItems = new FilerArrayItem[len];
				mChkNames = new CharSequence[len];
				mChkSts = new boolean[len];
			}
			
			int index = 0;
			for(int i = 0; i<fAdapter.getCount(); i++) {
				File file = fAdapter.getItem(i).getFile();
				
				if(!file.isFile())
					continue;

				mChkItems[index] = fAdapter.getItem(i);
				// Drops the last four characters for display, so "clip.hdp" becomes "clip".
				mChkNames[index] = file.getName().substring(0, file.getName().length()-4);
				mChkSts[index] = false;
				
				index++;
			}
			
		}

		AlertDialog.Builder checkDlg = new AlertDialog.Builder(getActivity());
		checkDlg.setTitle(R.string.context_menu_delete);

		// mChkSts is both the initial check state and the array the listener updates, so it always
		// matches the ticks on screen.
		checkDlg.setMultiChoiceItems(mChkNames, mChkSts, 
		    new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					mChkSts[which] = isChecked;
				}
			});
		
		// The positive button asks to delete everything in the current folder and ignores the
		// ticks.
		checkDlg.setPositiveButton(getString(R.string.button_all_delete), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setConfirmAllDeleteDialog();
				}
			});
		// With at least one tick, the delete goes to a confirmation. With none, the same checklist
		// reopens with redisp true.
		checkDlg.setNeutralButton(R.string.button_delete, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					boolean noSelect = true;
					for(int i = 0; i<mChkItems.length; i++) {
						if(mChkSts[i]) {
							noSelect = false;
							
							setConfirmSelectDeleteDialog();
							return ;
						}
					}
					
					if(noSelect) {
						setSelectDeleteDialog(true);
					}
				}
			});
		checkDlg.setNegativeButton(android.R.string.cancel, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		
		
		checkDlg.create().show();
		
	}
	
	/**
	 * On OK, deletes every ticked file and redraws. Cancel reopens the checklist with the same
	 * ticks.
	 */
	private void setConfirmSelectDeleteDialog() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);
		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
			               new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK button pressed
								// 選択されたリストのみ削除する
								for(int i = 0; i<mChkItems.length; i++) {
									if(mChkSts[i]) {
										mChkItems[i].getFile().delete();
									}
								}
								
								// 表示を更新
								show(mDefaultPath, false);
								Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
							}
	        });
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, 
				               new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel button pressed
									setSelectDeleteDialog(true);
								}
		});
		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		//アラートダイアログを表示します
		alertDialog.show();
		
	}
	
	/**
	 * On OK, hands mDefaultPath to FileUtil.allDeleteFile with 0. Inside a tag this targets that
	 * tag folder; at top level it targets the favorites folder.
	 */
	private void setConfirmAllDeleteDialog(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);
		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
			               new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK button pressed
								FileUtil.allDeleteFile(new File(mDefaultPath), 0);
								Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
								
								show(mDefaultPath, false);
							}
	        });
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, 
				               new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel button pressed
								}
		});
		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		//アラートダイアログを表示します
		alertDialog.show();

	}
	
	/**
	 * On OK, clears the tag's contents with FileUtil.allDeleteFile and then deletes the folder.
	 * java.io.File.delete removes a directory only when it is empty, so the clearing step has to
	 * come first.
	 */
	private void setConfirmTagDeleteDialog() {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		
		//アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);
		//アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_tag_delete);
		//アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
			               new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK button pressed
								FileUtil.allDeleteFile(mFilerArrayItem.getFile(), 0);
								mFilerArrayItem.getFile().delete();
								
								Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
								
								show(mDefaultPath, false);
							}
	        });
		//アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, 
				               new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel button pressed
								}
		});
		//アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		//アラートダイアログを表示します
		alertDialog.show();
		
	}
	
	/**
	 * 最初のファイルを取得
	 * @return
	 */
	public File getFirstFileItem() {
		// Scans the list in display order and returns the first plain file, skipping the back row
		// and tags. Returns null when no row is a file.
		File firstFile = null;

		for(int cnt = 0; cnt < mListView.getCount(); cnt++){
			FilerArrayItem item = (FilerArrayItem)mListView.getItemAtPosition(cnt);
			
			if(item.getFile().isFile()) {
				firstFile = item.getFile();
				break;
			}
		}
		
		return firstFile;

	}
	
	/**
	 * 次のファイルを取得
	 * @return
	 */
	public File getNextFileItem() {
		// Walks the rows in display order and returns the first file row after the one equal to
		// the current file. With rows [tag, a, b, c], current b gives c, while current c gives
		// null and onActivityResult offers a restart.
		File nextFile = null;

		// If the current file is not in the list, hit never turns true and the result is null.
		boolean hit = false;
		File currentFile = mFilerArrayItem.getFile();

		for(int cnt = 0; cnt < mListView.getCount(); cnt++){
			FilerArrayItem item = (FilerArrayItem)mListView.getItemAtPosition(cnt);
			
			if(item.getFile().isFile()) {
				if(item.getFile().equals(currentFile)) {
					hit = true;

				}else if(hit) {
					// 次を取得
					nextFile = item.getFile();
					break;
				}
			}

		}

		return nextFile;

	}
	
	/**
	 * ランダムファイルを取得
	 * @return
	 */
	public File getRandomFileItem() {

		// Returns the current file unchanged when no other file row exists, so random mode with
		// one file replays it.
		File file = mFilerArrayItem.getFile();
		Random rand = new Random();

		// 現在のファイル以外に選べるファイルの数を数える
		int candidates = 0;
		for(int cnt = 0; cnt < mListView.getCount(); cnt++){
			FilerArrayItem item = (FilerArrayItem)mListView.getItemAtPosition(cnt);
			if(item.getFile().isFile() && !item.getFile().equals(file)) {
				candidates++;
			}
		}

		// The loop runs only when at least one other file row exists. Drawing random row indices
		// until one holds a different file then ends with probability 1; for example, rows [back,
		// a, b] with current a repeat until index 2 comes up.
		if(mListView.getCount() != 1 && candidates > 0){
			// 選べるファイルがなければ無限ループになる
			int index = 0;
			while(true) {
				index = rand.nextInt(mListView.getCount());
				FilerArrayItem item = (FilerArrayItem)mListView.getItemAtPosition(index);
				
				if(item.getFile().isFile() && !item.getFile().equals(file)) {
					file = item.getFile();
					break;
				}
			}
		}

		return file;

	}
	
	/**
	 * Deletes only a file that exists; a missing file is skipped silently.
	 */
	private void deleteFile(File file){
		if(file.exists()){
			file.delete();
		}
	}

}
