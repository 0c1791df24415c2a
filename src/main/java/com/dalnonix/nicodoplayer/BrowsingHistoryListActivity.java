/*
 * Lists saved history files with the hdp extension from a "history" folder in the app's internal
 * storage, and lets the user view, move or delete them. Each time the list is built, files older
 * than the retention period are deleted. show() is the only place the list is rebuilt. It runs on
 * resume, after a sort or filter choice arrives in handleMessage, and after a move or delete.
 * mFilerArrayItem holds the entry last tapped or long-pressed and is the target of the info, move
 * and single-delete actions. The multi-delete dialogs share the mChk* arrays, so reopening the
 * selection dialog keeps earlier check marks.
 */
package com.dalnonix.nicodoplayer;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.DirectoryListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayAdapter;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BrowsingHistoryListActivity extends AdViewFragmentActivity implements Handler.Callback {
    /**
     * Created with this activity, which implements Handler.Callback, so its messages are handled
     * in handleMessage. It is released and set to null in onDestroy.
     */
    private HandlerWrapper mHandler = new HandlerWrapper(this);

    /**
     * Null until the first show(). show() reads the scroll position from it before replacing the
     * adapter.
     */
    private ListView mListView;
    /**
     * Entry chosen by the last item click or context-menu long press. showMovieInfo, the move
     * handler and setConfirmDeleteDialog all act on this entry.
     */
    private FilerArrayItem mFilerArrayItem;
    /**
     * Folder whose files are listed. onCreate sets it to the history folder, and
     * onCreateContextMenu replaces it when a non-file entry is long-pressed.
     */
    private String mDefaultPath = "";
    /**
     * Sort mode passed to FileUtil.fileSort. It is kept in preferences as a string.
     */
    private int mSortKind = 0;
    /**
     * 0 means no filter. Any other value keeps only entries whose hdp file type equals it. It is
     * not saved.
     */
    private int mFilterKind = 0;
    /**
     * Retention in days. At 0 every history file is deleted when the list is built, at 1 or more
     * only files older than that many days are deleted, and a negative value keeps all files.
     */
    private int mBrowsingHistoryPeriod;

    // 複数選択用
    private FilerArrayItem[] mChkItems;
    /**
     * Parallel arrays for the multi-delete dialog: slot i holds the item, its displayed name and
     * whether it is checked.
     */
    private CharSequence[] mChkNames;
    private boolean[] mChkSts;

    /**
     * Returns true for every message, so each one counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HandlerWrapper.MSG_ID_ACTION_SORT:
                // Choosing the current sort again only refreshes and keeps the scroll position. A
                // new choice is saved to preferences first, then the list is rebuilt from the top.
                if (mSortKind == msg.arg1) {
                    show(mDefaultPath, true);
                } else {
                    mSortKind = msg.arg1;
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editPref = pref.edit();
                    editPref.putString("browsing_history_list_sort_kind", String.valueOf(mSortKind));
                    // commit() writes the preference synchronously on this thread.
                    editPref.commit();
                    show(mDefaultPath, false);
                }
                break;
            case HandlerWrapper.MSG_ID_ACTION_MOVE:
                // The chooser opens at the history folder. Choosing that same folder, or nothing,
                // leaves the file where it is.
                DirectoryListDialog directoryListDlg = new DirectoryListDialog(this);
                directoryListDlg.show(mDefaultPath, mDefaultPath);
                directoryListDlg.setOnFileListDialogListener(new DirectoryListDialog.onFileListDialogListener() {
                    @Override
                    public void onClickFileList(File file) {
                        // 選択されたディレクトリへファイルを移動
                        if (file != null) {
                            if (!file.getAbsolutePath().equals(mDefaultPath)) {
                                // Moves the entry last selected into the chosen folder under the
                                // same name, then refreshes while keeping the scroll position.
                                File srcFile = mFilerArrayItem.getFile();
                                if (srcFile.exists()) {
                                    srcFile.renameTo(new File(file, srcFile.getName()));
                                }

                                show(mDefaultPath, true);
                                Toast.makeText(getApplicationContext(),
                                        file.getAbsolutePath() + " " + getString(R.string.message_complete_move),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                break;

            case HandlerWrapper.MSG_ID_ACTION_FILTER:
                // Same pattern as sort, but the filter lives only in mFilterKind and is not saved.
                if (mFilterKind == msg.arg1) {
                    show(mDefaultPath, true);
                } else {
                    mFilterKind = msg.arg1;
                    show(mDefaultPath, false);
                }
                break;

            case HandlerWrapper.MSG_ID_ADVIEW_SHOW:
                showAdView();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getActionBar is only available from Honeycomb on, hence the version check. The up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ActionBar表示対応
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // History files live in a "history" subfolder of the internal files directory. mkdir
        // creates it on first run.
        File browsingHistoryDir = new File(getFilesDir().getAbsolutePath() + "/history");
        if (!browsingHistoryDir.exists()) {
            browsingHistoryDir.mkdir();
        }

        mDefaultPath = browsingHistoryDir.getAbsolutePath();

        // Prefより、ソートの種類読み込み
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both settings are stored as strings and parsed here. The defaults are sort kind 0 and a
        // 7-day retention.
        mSortKind = Integer.parseInt(pref.getString("browsing_history_list_sort_kind", "0"));
        mBrowsingHistoryPeriod = Integer.parseInt(pref.getString("browsing_history_period", "7"));

        // The ad-disable key is per activity class, e.g.
        // ad_disable_time_BrowsingHistoryListActivity.
        setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName());
    }

    /**
     * Rebuilds the list in four steps. It remembers the scroll position, keeps readable hdp files
     * while deleting expired ones, turns them into list items after filtering, and installs a new
     * adapter. scroll=true restores the old position, and false leaves the list at its top. Any
     * exception is caught and printed.
     */
    private void show(String path, boolean scroll) {
        try {
            int position = 0;
            int y = 0;

            // The top row's position and pixel offset are read here, before the adapter is
            // replaced, so they can be restored afterwards.
            if (scroll && mListView != null) {
                position = mListView.getFirstVisiblePosition();
                View firstChild = mListView.getChildAt(0);
                if (firstChild != null) {
                    y = firstChild.getTop();
                }
            }

            List<File> viewFileList = new ArrayList<File>();
            // If fileSort returns null, the list is empty.
            File[] fileList = FileUtil.fileSort(path, mSortKind);
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.isFile() && file.canRead()) {
                        String ext = FileUtil.getFileExt(file.getName());
                        // Only files with the hdp extension are considered. Folders fail isFile
                        // above and are skipped.
                        if (ext != null && ext.equals("hdp")) {
                            // 履歴の保存期間が0日の場合削除
                            if (mBrowsingHistoryPeriod == 0) {
                                deleteFile(file);
                            }
                            else if (mBrowsingHistoryPeriod >= 1) {
                                // span becomes a long before multiplying, so large periods don't
                                // overflow int. 7 days gives 604,800,000 ms, while 30 days gives
                                // 2,592,000,000 ms, which is above Integer.MAX_VALUE. A file last
                                // modified exactly span ago counts as expired.
                                long span = mBrowsingHistoryPeriod;
                                span = span * 24 * 60 * 60 * 1000;
                                if (file.lastModified() + span <= System.currentTimeMillis()) {
                                    deleteFile(file);
                                } else {
                                    viewFileList.add(file);
                                }
                            } else {
                                viewFileList.add(file);
                            }
                        }
                    }
                }
            }

            List<FilerArrayItem> items = new ArrayList<FilerArrayItem>();
            int icon;
            for (File file : viewFileList) {
                if (!file.isDirectory()) {
                    // The title is the name without its extension, so "abc.hdp" becomes "abc".
                    // Every file here has the hdp extension, so a dot is present.
                    String title = file.getName().substring(0, file.getName().lastIndexOf("."));
                    icon = R.drawable.movies_favorite;
                    String comment;

                    // ファイルの種類を取得
                    int fileType = FileUtil.getHdpFileType(file.getAbsolutePath());
                    // フィルター機能
                    if (mFilterKind != 0 && fileType != mFilterKind) {
                        // Filtering happens after retention pruning, so expired files are deleted
                        // even when the filter hides them.
                        continue;
                    }
                    switch (fileType)
                    {
                        // FILE_TYPE_NICO_HDP gets an empty comment and icon 0. Every other type
                        // keeps the favorite icon and is labelled "（Unknow）".
                        case FileUtil.FILE_TYPE_NICO_HDP:
                            comment = "";
                            icon = 0;
                            break;
                        default:
                            comment = "（Unknow）";
                            break;
                    }

                    Date date = new Date(file.lastModified());
                    // The last-modified time is formatted with the device locale in year/month/day
                    // hour:minute form.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.getDefault());
                    String info = fmt.format(date);

                    items.add(new FilerArrayItem(icon, title, comment, info, file));
                }
            }
            ListAdapter adapter = new FilerArrayAdapter(this, R.layout.filer_view, items);
            // Each rebuild looks up the ListView again and installs a new adapter and click
            // listener.
            mListView = (ListView) findViewById(R.id.list_view_main);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Stores the tapped entry for showMovieInfo. The move action also uses this
                    // stored value.
                    mFilerArrayItem = (FilerArrayItem) mListView.getItemAtPosition(position);
                    if (!mFilerArrayItem.getFile().isDirectory()) {
                        showMovieInfo();
                    }
                }
            });

            // An empty result, including one where the filter hides everything, shows a no-data
            // toast.
            if (items.size() == 0) {
                // データ０件メッセージ
                Toast.makeText(this, R.string.message_no_data, Toast.LENGTH_LONG).show();
            }

            if (scroll) {
                // 現在位置に復帰
                mListView.setSelectionFromTop(position, y);
            }

            // Registered on every rebuild, so a long press opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(mListView);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mDefaultPath is set in onCreate, so the list is rebuilt, and expired files pruned,
        // whenever the screen returns to the foreground. The scroll position is kept.
        if (!TextUtils.isEmpty(mDefaultPath)) {
            show(mDefaultPath, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_browsing_history_list, menu);
        // The filter entry is removed from the inflated menu.
        menu.removeItem(R.id.menu_filter);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_refresh:
                // Refresh rebuilds the list from the top.
                show(mDefaultPath, false);
                break;

            case R.id.menu_sort:
                // The dialog receives mHandler, and handleMessage reads the chosen kind from
                // msg.arg1. arg2 selects the sort dialog layout.
                SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
                settingDialogFragment.setHandler(mHandler);
                settingDialogFragment.setArg1(mSortKind);
                settingDialogFragment.setArg2(R.layout.browsing_history_list_sort_dialog);
                settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_sort));
                break;

            case R.id.menu_filter:
                settingDialogFragment = new SettingDialogFragment();
                settingDialogFragment.setHandler(mHandler);
                settingDialogFragment.setArg1(mFilterKind);
                settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_filter));
                break;

            case R.id.menu_delete:
                // false builds the selection arrays afresh from the current list.
                setSelectDeleteDialog(false);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);

        // The long-pressed row becomes the current entry.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
        ListView listView = (ListView) view;
        mFilerArrayItem = (FilerArrayItem)listView.getItemAtPosition(menuInfo.position);
        // A file gets info and delete items, whose IDs are the string resource IDs matched in
        // onContextItemSelected. Any other entry is treated as a folder: the list switches to it
        // and it becomes the new mDefaultPath.
        if (mFilerArrayItem.getFile().isFile()) {
            menu.add(0, R.string.context_menu_movie_info, 0, getString(R.string.context_menu_movie_info));
            menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete));
        }
        else {
            show(mFilerArrayItem.getFile().getAbsolutePath(), false);
            mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.string.context_menu_movie_info:
                showMovieInfo();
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

        // Detaches the list and releases the handler. Exceptions here are only printed.
        try {
            if (mListView != null) {
                unregisterForContextMenu(mListView);
                mListView.setAdapter(null);
                mListView = null;
            }

            mHandler.release();
            mHandler = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMovieInfo() {
        // 動画情報
        Intent intentMovieInfo = null;
        // Only FILE_TYPE_NICO_HDP has an info screen. Other types open nothing.
        switch (FileUtil.getHdpFileType(mFilerArrayItem.getFile().getAbsolutePath())) {
            case FileUtil.FILE_TYPE_NICO_HDP:
                intentMovieInfo = new Intent(getApplicationContext(), MovieInfoActivity_nico.class);
                break;
        }
        if (intentMovieInfo != null) {
            intentMovieInfo.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getAbsolutePath()));

            startActivity(intentMovieInfo);
        }
    }

    /**
     * After confirmation, deletes mFilerArrayItem and rebuilds the list from the top.
     */
    private void setConfirmDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // ダイアログの設定
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.message_confirm_delete);

        // OKボタンの処理
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 削除
                        deleteFile(mFilerArrayItem.getFile());
                        // 削除しました。
                        Toast.makeText(BrowsingHistoryListActivity.this,
                                R.string.message_complete_delete,
                                        Toast.LENGTH_LONG).show();
                        // 一覧更新
                        show(mDefaultPath, false);
                    }
                });

        // Cancelボタンの設定
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                });

        // ダイアログのキャンセルが可能かどうかを設定します
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // ダイアログを表示します
        alertDialog.show();

    }

    /**
     * Shows a multi-choice list of the current files. With redisp false it copies the adapter into
     * the mChk* arrays with nothing checked. With redisp true it reuses those arrays, so earlier
     * checks are kept. Only file entries are copied, packed from slot 0. Any leftover slots stay
     * null with a false check.
     */
    private void setSelectDeleteDialog(boolean redisp) {

        if (redisp == false) {
            if (mListView == null) {
                return;
            }
            FilerArrayAdapter adapter = (FilerArrayAdapter)mListView.getAdapter();
            if (adapter == null || adapter.getCount() == 0) {
                // データ０件メッセージ
                Toast.makeText(this, R.string.message_no_data, Toast.LENGTH_LONG).show();
                return;
            }

            mChkItems = new FilerArrayItem[adapter.getCount()];
            mChkNames = new CharSequence[adapter.getCount()];
            mChkSts = new boolean[adapter.getCount()];

            int index = 0;
            String title;
            for (int i=0; i<adapter.getCount(); i++) {
                File file = adapter.getItem(i).getFile();
                if (file.isFile()) {
                    mChkItems[index] = adapter.getItem(i);
                    // Drops the last four characters, the ".hdp" extension: "abc.hdp" (7
                    // characters) gives "abc".
                    title = file.getName().substring(0, file.getName().length() - 4);
                    mChkNames[index] = title;
                    mChkSts[index] = false;
                    index++;
                }
            }
        }

        AlertDialog.Builder checkDlg = new AlertDialog.Builder(this);
        checkDlg.setTitle(R.string.context_menu_delete);
        // mChkSts supplies the initial checks, and the listener writes each toggle back into it
        // for the delete buttons to read.
        checkDlg.setMultiChoiceItems(mChkNames, mChkSts, new DialogInterface.OnMultiChoiceClickListener() {
            // which - クリックされたアイテムのインデックス
            // isChecked - 更新後のチェック状態
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // 選択されたものを保持しておく
                mChkSts[which] = isChecked;
            }
        });
        // This button deletes everything after its own confirmation, ignoring the check marks.
        checkDlg.setPositiveButton(getString(R.string.button_all_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setConfirmAllDeleteDialog();
            }
        });
        checkDlg.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If nothing is checked, the dialog reopens with the same arrays. Otherwise a
                // confirmation follows.
                boolean chk = false;
                for (int i=0; i<mChkItems.length; i++) {
                    if (mChkSts[i]) {
                        chk = true;
                        break;
                    }
                }

                if (chk) {
                    setConfirmSelectDeleteDialog();
                } else {
                    setSelectDeleteDialog(true);
                }
            }
        });
        checkDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialogChek = checkDlg.create();
        // ダイアログを表示します
        alertDialogChek.show();
    }

    /**
     * Confirms and deletes every checked file. Cancelling returns to the selection dialog with the
     * checks kept.
     */
    private void setConfirmSelectDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // ダイアログの設定
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.message_confirm_delete);

        // OKボタンの処理
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 削除
                        for (int i=0; i<mChkItems.length; i++)
                        {
                            if (mChkSts[i]) {
                                // Unused trailing slots have a false status, so their null items
                                // are never touched.
                                mChkItems[i].getFile().delete();
                            }
                        }
                        // 一覧更新
                        show(mDefaultPath, false);
                        // 削除しました。
                        Toast.makeText(BrowsingHistoryListActivity.this,
                                R.string.message_complete_delete,
                                Toast.LENGTH_LONG).show();
                    }
                });

        // Cancelボタンの設定
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 選択ダイアログを再表示
                        setSelectDeleteDialog(true);
                    }
                });

        // ダイアログのキャンセルが可能かどうかを設定します
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // ダイアログを表示します
        alertDialog.show();
    }

    /**
     * Passes the history folder and the active filter kind to FileUtil.allDeleteFile, then
     * rebuilds the list from the top.
     */
    private void setConfirmAllDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // ダイアログの設定
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.message_confirm_delete);

        // OKボタンの処理
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        File dirPath = new File(mDefaultPath);

                        FileUtil.allDeleteFile(dirPath, mFilterKind);
                        // 一覧再表示
                        show(mDefaultPath, false);
                    }
                });

        // Cancelボタンの設定
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                });

        // ダイアログのキャンセルが可能かどうかを設定します
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // ダイアログを表示します
        alertDialog.show();
    }

    /**
     * Overloads Context.deleteFile(String) with a File parameter. A missing file is ignored.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
