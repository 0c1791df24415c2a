/*
 * Lists the saved favourite-user entries (readable ".hdp" files in the app's private favorite_user
 * folder) sorted by a kind stored in the default preferences, and lets the user open or delete
 * them. Tapping an entry, or its context-menu item, hands the file path to NicoUserInfoLoader and
 * shows a wait dialog. The loader callbacks close that dialog and post a message to mHandler, and
 * handleMessage then opens UserTabActivity for the loaded user id. The sort dialog reports back
 * through the same handler. Every delete path ends by calling show again so the list matches the
 * folder.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteUserFragment extends Fragment implements Handler.Callback {

	/**
	 * Receives the loader callbacks and the sort dialog result and passes them to handleMessage;
	 * it is released and set to null in onDestroy, and the callbacks check for null before
	 * posting.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	/**
	 * Row last tapped or long-pressed; showUserInfo and the single-delete confirmation both act on
	 * this row, so it must be set before either runs.
	 */
	private FilerArrayItem mFilerArrayItem;
	/**
	 * Only one wait dialog exists at a time: setWait creates it only while this is null, and every
	 * path that dismisses it sets it back to null.
	 */
	private ProgressDialog mWaitDialog = null;

	/**
	 * Both paths are set to the same absolute folder path in onCreate; show adds a back row only
	 * when it is given a path other than mFavoritePath.
	 */
	private String mFavoritePath = "";
	private String mDefaultPath = "";

	/**
	 * Sort kind passed to FileUtil.fileSort; loaded from and saved to the
	 * "favorite_user_sort_kind" preference.
	 */
	private int mSortKind = 0;
	private ListView mListView;
	/**
	 * Parallel arrays for the multi-select delete dialog: index i in each describes the same file
	 * row, and mChkSts keeps the check marks while the dialog is reopened.
	 */
	private FilerArrayItem[] mChkItems;
	private CharSequence[] mChkNames;
	private boolean[] mChkSts;
	private View mRoot;
	private NicoUserInfoLoader mNicoUserInfoLoader;

	/**
	 * MSG_ID_MESSAGE_FINISHED opens the user screen, MSG_ID_MESSAGE_OCCURRED_ERROR shows a toast,
	 * and MSG_ID_ACTION_SORT applies the sort kind carried in arg1; always returns true so the
	 * message counts as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Intent intentUser;
		String url;

		switch( msg.what ){
		case HandlerWrapper.MSG_ID_MESSAGE_FINISHED:
			intentUser = new Intent( getActivity().getApplicationContext(), UserTabActivity.class );
			// The user id is read from the loader only now, after it has reported that it
			// finished.
			url = getString(R.string.nico_url) + "user/" + mNicoUserInfoLoader.getUserId();
			intentUser.setData(Uri.parse(url));
			startActivity(intentUser);
			break;

		// ユーザー情報取得失敗メッセージ
		case HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR:
			Toast.makeText(getActivity().getApplicationContext(), R.string.message_fail_movie_info, Toast.LENGTH_LONG).show();
			break;

		// ソート種別変更
		case HandlerWrapper.MSG_ID_ACTION_SORT:

			// Picking the current kind again only reloads and keeps the scroll position; a new
			// kind is saved and the list reloads from the top.
			if( mSortKind == msg.arg1 ){
				show(mDefaultPath, true);
			}else{
				mSortKind = msg.arg1;

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				SharedPreferences.Editor ed = sp.edit();
				// Saved as a string because onCreate reads it back with getString and
				// Integer.parseInt.
				ed.putString("favorite_user_sort_kind", String.valueOf(mSortKind));
				ed.commit();

				show(mDefaultPath, false);
			}
			break;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The folder is made on first use; later it just gets listed, so an empty folder gives an
		// empty list rather than a null result.
		File dir = new File( getActivity().getFilesDir().getAbsolutePath() + "/favorite_user" );

		if( !dir.exists() ){
			dir.mkdir();
		}

		mFavoritePath = dir.getAbsolutePath();
		mDefaultPath = mFavoritePath;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity().getApplicationContext() );

		// Defaults to "0" when nothing is saved yet, which gives sort kind 0.
		mSortKind = Integer.parseInt( sp.getString("favorite_user_sort_kind", "0") );

		mNicoUserInfoLoader  = new NicoUserInfoLoader();
		mNicoUserInfoLoader.setEventListener( new NicoUserInfoLoader.EventListener() {
			@Override
			public void onFinished(NicoUserInfoLoader sender) {
				// Both callbacks first close any wait dialog, ignoring failures from dismiss, then
				// leave the follow-up to handleMessage.
				if (mWaitDialog != null) {
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
						;
					} finally {
						mWaitDialog = null;
					}
				}

				// mHandler is null after onDestroy, so a load that ends later posts nothing.
				if ( mHandler != null ) {
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
				}
			}

			@Override
			public void onOccurredError(NicoUserInfoLoader sender, String message) {
				if (mWaitDialog != null) {
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
						;
					} finally {
						mWaitDialog = null;
					}
				}

				if ( mHandler != null ){
					mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.activity_main, container, false);

		return mRoot;
	}

	public void refresh() {
		show(mDefaultPath, false);
	}

	/**
	 * Rebuilds the adapter from the folder contents each time. With scroll set, it restores the
	 * first visible row and its pixel offset after the rebuild. Any exception is printed and
	 * leaves the list as it was.
	 */
	public void show( String path, boolean scroll ) {

		int nListPos = 0;
		int nTopOffset = 0;

		try {

			// スクロール位置保持
			if( scroll && mListView != null ){
				// Offset of the top child, so a row that is only partly visible comes back at the
				// same place.
				nListPos = mListView.getFirstVisiblePosition();
				if( mListView.getChildAt(0) != null ){
					nTopOffset = mListView.getChildAt(0).getTop();
				}
			}

			// ファイル－フォルダ一覧取得
			List<File> viewFileList = new ArrayList<File>();
			// A null array from fileSort is treated as an empty folder.
			File[] fileList = FileUtil.fileSort( path, mSortKind );

			// nullの場合
			if (fileList != null) {

				// ファイルの一覧表示
				for (File file : fileList) {

					// 読み込み権限のないもの
					if (!file.isFile() || !file.canRead())
						continue;

					// ファイルの場合
					if (file.isFile()) {

						// Only entries that are readable files with the "hdp" extension reach the
						// list; folders are skipped by the check above.
						String extention = FileUtil.getFileExt(file.getName());

						if (extention == null || !extention.equals("hdp") ){
							continue;
						}
					}

					// リストに追加
					viewFileList.add(file);

				} // for

			}

			// アダプタ作成用のデータ
			List<FilerArrayItem> list = new ArrayList<FilerArrayItem>();

			// お気に入りフォルダ以外では戻る項目を追加
			if (!path.equals(mFavoritePath)) {
				// Back row pointing to the favourite folder, labelled with the current folder's
				// name.
				list.add(new FilerArrayItem(R.drawable.ic_ab_back_holo_dark_am, new File(path).getName(),"", "", new File(mFavoritePath)));
			}

			// ListViewに表示させるListAdapter作成
			for (File file : viewFileList) {

				// 絶対パスにして移動なしのパスは削除
				if (path.equals(file.getAbsolutePath()))
					continue;

				// 行を追加対象に必要なものを設定（ファイル）
				if (!file.isDirectory()) {
					// The name is cut at the last dot, so "12345.hdp" shows as "12345".
					String filename = file.getName().substring(0, file.getName().lastIndexOf(".") );
					String fileinfo = "";
					int resid = 0;
					Date date = new Date(file.lastModified());

					// Modification time is shown as, for example, "2020/01/31 09:05" in the device
					// locale.
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
					String timestamp = df.format(date);
					FilerArrayItem item = new FilerArrayItem(resid, filename, fileinfo, timestamp, file);
					list.add(item);
				}

			}

			// アダプタ作成
			FilerArrayAdapter adapter = new FilerArrayAdapter( getActivity(), R.layout.filer_view, list );

			// View生成
			mListView = ( ListView ) mRoot.findViewById(R.id.list_view_main);

			// アダプタを設定
			mListView.setAdapter(adapter);

			//リストビューアイテムを選択
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only rows backed by a file start a load; the back row points to a folder and
					// is ignored.
					mFilerArrayItem = (FilerArrayItem) mListView.getItemAtPosition(position);
					if(mFilerArrayItem.getFile().isFile()){
						showUserInfo();
					}
				}
			});

			// 選択値がなければメッセージ
			if (list.size() == 0) {
				// An empty list still gets its adapter, so old rows vanish before the toast
				// appears.
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();
			}

			// スクロール位置復元
			if( scroll ){
				// Must come after setAdapter, or the new adapter would reset the position.
				mListView.setSelectionFromTop(nListPos, nTopOffset);
			}

			// コンテキストメニュー登録
			registerForContextMenu(mListView);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// mDefaultPath is empty only before onCreate has set it, so the list is not built from a
		// blank path.
		if (!TextUtils.isEmpty( mDefaultPath ) ){
			show(mDefaultPath, true);
		}
	}

	// オプションメニュー表示毎の処理
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// ファイル一覧非表示項目
		menu.findItem(R.id.menu_tag_create).setVisible(false);
		menu.findItem(R.id.menu_continuous_play).setVisible(false);
		menu.findItem(R.id.menu_random_play).setVisible(false);
	}

	// オプションメニュー選択時の処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled because the method always returns true.
		switch( item.getItemId() )
		{
		// ActionBarの戻るボタン
		case android.R.id.home:
			getActivity().finish();
			break;

		case R.id.menu_refresh:
			show(mDefaultPath, false);
			break;

		case R.id.menu_sort:
			SettingDialogFragment fragment = new SettingDialogFragment();
			fragment.setHandler(mHandler);
			// The current kind goes to the dialog, and its choice comes back as arg1 of
			// MSG_ID_ACTION_SORT.
			fragment.setArg1(mSortKind);
			fragment.setArg2( R.layout.favorite_list_sort_dialog);
			fragment.show( getFragmentManager(), String.valueOf(R.id.menu_sort) );
			break;

		case R.id.menu_delete:
			setSelectDeleteDialog(false);
			break;
		}

		return true;
	}

	// コンテキストメニュー作成時の処理
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// 選択されたアイテムの情報を取得
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The long-pressed row is stored so the chosen context action knows its target.
		ListView listView = (ListView)v;

		// 選択されたアイテム
		mFilerArrayItem = (FilerArrayItem) listView.getItemAtPosition(info.position);

		// ファイルの場合
		if (mFilerArrayItem.getFile().isFile()) {
			// String resource ids are used as menu item ids; onContextItemSelected matches on the
			// same ids.
			menu.add(0, R.string.context_menu_movie_info, 0, getString(R.string.context_menu_movie_info ) );
			menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete ));
		}
	}

	// コンテキストメニュー選択時の処理
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.string.context_menu_movie_info:
			showUserInfo();
			break;
		case R.string.context_menu_delete:
			setConfirmDeleteDialog();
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

		try{
			// The wait dialog is closed first, so it does not outlive the activity's window.
			if( mWaitDialog != null ){
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				} finally {
					mWaitDialog = null;
				}
			}

			// Unregistering and clearing the adapter release the list's hold on this fragment's
			// rows and menu.
			if( mListView != null ){
				unregisterForContextMenu(mListView);
				mListView.setAdapter( null );
				mListView = null;
			}

			// The listener is removed so a load still running cannot call back into this fragment.
			if( mNicoUserInfoLoader != null ){
				mNicoUserInfoLoader.setEventListener(null);
				mNicoUserInfoLoader = null;
			}

			// ハンドラ開放
			mHandler.release();
			// Callbacks that arrive after this see null and post nothing.
			mHandler = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * ユーザー情報取得
	 *
	 */
	private void showUserInfo() {

		// Any earlier load is stopped first. The loader then gets the saved file's path as its URL
		// and an empty user id, which handleMessage reads later through getUserId.
		mNicoUserInfoLoader.finish();
		mNicoUserInfoLoader.setUrl( mFilerArrayItem.getFile().getAbsolutePath() );
		mNicoUserInfoLoader.setUserId("");
		mNicoUserInfoLoader.startLoad();

		setWait( getString( R.string.message_download_movie_list ), false);
	}


	/**
	 *  削除確認ダイアログ表示
	 *
	 */
	private void setConfirmDeleteDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );

		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		// OKボタン押下処理
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Deletes only the row chosen by long press, then reloads so the row is gone.
				deleteFile(mFilerArrayItem.getFile());
				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();
				show(mDefaultPath, false);
			}
		});

		// Cancelボタン押下処理
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もせずダイアログを消す
			}
		});

		// キャンセル可能
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();

		//	ダイアログ表示
		alertDialog.show();
	}


	/**
	 *  個別削除ダイアログ表示
	 *
	 * @param redisp
	 */
	private void setSelectDeleteDialog(boolean redisp) {

		// 個別削除画面の初期表示
		if (!redisp) {
			// With redisp false the check arrays are rebuilt from the current adapter and all
			// checks are cleared; with redisp true the earlier arrays and checks are shown again.
			if (mListView == null ){
				return;
			}

			FilerArrayAdapter filerArrayAdapter = (FilerArrayAdapter) mListView.getAdapter();

			// 存在しない場合
			if (filerArrayAdapter == null) {
				return;
			}

			// ファイル数カウント
			int count = 0;
			FilerArrayItem filerArrayItem;
			// First pass counts file rows so the arrays can be sized exactly; back and folder rows
			// are left out.
			for (int i = 0; i < filerArrayAdapter.getCount(); i++) {

				filerArrayItem = filerArrayAdapter.getItem(i);

				File file = filerArrayItem.getFile();

				// ファイルの場合
				if (file.isFile()) {
					count++;
				}
			}

			// ファイル数0件
			if (count == 0) {

				// データ無しメッセージ
				Toast.makeText(getActivity(), R.string.message_no_data, Toast.LENGTH_LONG).show();

				return;
			}

			mChkItems = new FilerArrayItem[count];
			mChkNames = new CharSequence[count];
			mChkSts = new boolean[count];

			// データ編集
			int index = 0;
			for (int i = 0; i < filerArrayAdapter.getCount(); i++) {

				filerArrayItem = filerArrayAdapter.getItem(i);

				File file = filerArrayItem.getFile();

				// ファイルの場合
				if (file.isFile()) {

					// Each file row keeps its adapter order. Its label drops the last four
					// characters, which strips ".hdp", so "12345.hdp" becomes "12345".
					mChkItems[index] = filerArrayAdapter.getItem(i);

					// 拡張子抜きのファイル名
					mChkNames[index] = file.getName().substring(0, file.getName().length() - 4);

					mChkSts[index] = false;

					index++;
				}
			}
		}

		AlertDialog.Builder checkDlg = new AlertDialog.Builder( getActivity() );

		checkDlg.setTitle(R.string.context_menu_delete);

		// チェックボックスの初期値
		checkDlg.setMultiChoiceItems(mChkNames, mChkSts, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog shows mChkSts and also writes every tick back to it, so the delete
				// button and a redisplay see the current state.
				mChkSts[which] = isChecked;
			}
		});

		// 全削除ボタン表示
		checkDlg.setPositiveButton( getString(R.string.button_all_delete), new DialogInterface.OnClickListener() {

			// 全削除押下時の処理
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes everything in the folder through FileUtil after a separate confirmation,
				// whatever is checked.
				setConfirmAllDeleteDialog();
				return;
			}
		});

		// 削除ボタン表示
		checkDlg.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// チェックが入っているか確認
				boolean check = false;
				// Only checks whether any box is ticked; the files are deleted after confirmation.
				for (int i = 0; i < mChkItems.length; i++) {

					if (mChkSts[i]) {
						check = true;
						break;
					}
				}

				if (check) {
					setConfirmSelectDeleteDialog();
				} else {
					// Clicking a button closes the dialog, so with nothing ticked it is reopened
					// with the same state.
					setSelectDeleteDialog(true);
				}

				return;
			}
		});

		// Cancelボタン押下処理
		checkDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もせずダイアログを消す
			}
		});

		// ダイアログ表示
		checkDlg.create().show();
	}


	/**
	 * 削除確認ダイアログ表示（個別削除）
	 *
	 */
	private void setConfirmSelectDeleteDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );

		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		// OKボタン押下時の処理
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Deletes every ticked file by index; a failed delete is not reported, and the
				// reload shows what remains.
				for (int i = 0; i < mChkItems.length; i++) {

					// チェックされたもののみ対象
					if (mChkSts[i]) {
						//ファイル削除
						File file = mChkItems[i].getFile();
						file.delete();

					}
				}

				show( mDefaultPath, false );

				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();

				return;
			}
		});

		// Cancelボタン押下処理
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancel goes back to the checklist with the ticks kept, not all the way out.
				setSelectDeleteDialog(true);
				return;
			}
		});

		// キャンセル可能
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();

		//	ダイアログ表示
		alertDialog.show();
	}


	/**
	 * 削除確認ダイアログ表示（一括削除）
	 *
	 */
	private void setConfirmAllDeleteDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );

		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		// OKボタン押下時の処理
		alertDialogBuilder .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			// FileUtil.allDeleteFile runs on the favourite folder, then the user gets a toast and
			// the list reloads.
			@Override
			public void onClick(DialogInterface dialog, int which) {

				//全削除
				FileUtil.allDeleteFile(new File( mDefaultPath ), 0);

				Toast.makeText(getActivity(), R.string.message_complete_delete, Toast.LENGTH_LONG).show();

				show( mDefaultPath, false );

				return;
			}
		});

		// Cancelボタン押下処理
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 何もせずダイアログを消す
			}
		});

		// キャンセル可能
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();

		//	ダイアログ表示
		alertDialog.show();
	}


	/**
	 * ファイル削除
	 *
	 * @param file
	 */
	private void deleteFile(File file) {

		// A file that is already gone is skipped, and the caller still shows the completion toast.
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 待機ダイアログ表示
	 *
	 * @param message
	 * @param cancelable
	 */
	private void setWait(String message, boolean cancelable) {

		// 未作成の場合のみ作成
		if (mWaitDialog == null) {

			// setWait does nothing while a dialog already exists, so repeated taps do not stack
			// dialogs.
			mWaitDialog = new ProgressDialog( getActivity() );
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			if (cancelable) {
				mWaitDialog.setCancelable(true);

			} else {

				// キャンセル可にする
				mWaitDialog.setCancelable(true);
				// Back cancels the dialog but a touch outside does not; the cancel listener does
				// the cleanup.
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// The loader is stopped on the executor, and countDown on the latch marks
						// that it has finished.
						ExecutorService executor = Executors.newCachedThreadPool();
						final CountDownLatch countDownLatch = new CountDownLatch(1);

						// スレッドで実行
						mNicoUserInfoLoader.finishAsync(executor, countDownLatch);

						// 終了まで待つ
						for (;;) {

							// Waits until the stop is done; if interrupted it waits again, so the
							// code below never runs before the loader stops.
							try {
								countDownLatch.await();
								break;

							} catch (InterruptedException e) {
							}
						}

						executor.shutdown();

						if (mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							} catch (Exception e) {
								;
							} finally {
								mWaitDialog = null;
							}
						}

						// Cancelling the wait also closes the activity that holds this fragment.
						getActivity().finish();
					}

				});
			}

			if (mWaitDialog != null) {
				try {
					mWaitDialog.show();
				} catch (Exception e) {
					;
				}

			}
		}
	}

}
