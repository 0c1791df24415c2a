/*
 * Lets the user view and edit a list of NG words held by NgWordRegistry, keeping an ArrayAdapter
 * shown in a ListView in step with it. Add and edit dialogs are SettingDialogFragment instances
 * that are given mHandler, and edits arrive as messages in handleMessage, which this activity
 * implements as the Handler.Callback passed to HandlerWrapper. handleMessage changes the adapter
 * and the registry at the same position and saves the registry after each change. The options menu
 * adds up navigation, export to NGWORD.conf in the configured folder, and import from a chosen
 * file, after which the adapter is refilled from the registry.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.ConfFileListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class NgWordSettingActivity extends FragmentActivity implements Handler.Callback {
	private Button mAddButton;
	private Button mAllDeleteButton;
	private ImageButton mBackButton;
	private ListView mListView;

	private ArrayAdapter<String> mAdapter;

	/**
	 * Built with this activity as its callback. The same instance is handed to every
	 * SettingDialogFragment, and it is released and set to null in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);	
	NgWordRegistry mNgWordRegistry;

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj carries the entered text, and for change and delete msg.arg1 carries the list
		// position. The adapter and the registry are changed at the same index, so positions in
		// the ListView must keep matching registry indices. Each branch saves the registry before
		// it refreshes the view. Unknown ids fall through and the message is still reported as
		// handled.
		switch(msg.what) {
		// add
		case HandlerWrapper.MSG_ID_ACTION_NG_ADD:
			// The duplicate check is made against the registry, not the adapter; a duplicate only
			// shows a toast and changes nothing.
			if(mNgWordRegistry.checkDuplicateData(msg.obj.toString())) {
				Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
			}
			else {
				mAdapter.add(msg.obj.toString());
				mNgWordRegistry.addData(msg.obj.toString());
				mNgWordRegistry.save();
				mAdapter.notifyDataSetChanged();
			}
			break;
		// modify
		case HandlerWrapper.MSG_ID_ACTION_NG_CHANGE:
			// If the edited text equals the current entry nothing is done, so saving an unchanged
			// word is not reported as a duplicate of itself.
			String orginalData = mAdapter.getItem(msg.arg1);
			if(!msg.obj.toString().equals(orginalData)) {
				if(mNgWordRegistry.checkDuplicateData(msg.obj.toString())) {
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				}
				else {
					// Replacing is done as remove then insert at msg.arg1, so the entry keeps its
					// place; e.g. editing position 2 of [a, b, c] to d removes c and inserts d,
					// giving [a, b, d].
					mAdapter.remove(orginalData);
					mAdapter.insert(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.setData(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.save();
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		// delete
		case HandlerWrapper.MSG_ID_ACTION_NG_DELETE:
			mAdapter.remove(mAdapter.getItem(msg.arg1));
			mNgWordRegistry.removeData(msg.arg1);
			mNgWordRegistry.save();
			mAdapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ng_setting);

		// The action bar and ArrayAdapter.addAll exist only from API 11 (Honeycomb), hence this
		// and the later version checks. Older devices get the on-screen back button and an
		// item-by-item add instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mNgWordRegistry = NgWordRegistry.getInstance(this);

		ArrayList<String> imputs = mNgWordRegistry.getList();
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mAdapter.addAll(imputs);
		}
		else {
			for (String item : imputs) {
				mAdapter.add(item);
			}
		}

		mListView = (ListView) findViewById(R.id.listViewNg);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				ListView listView = (ListView) adapter;
				String item = (String)listView.getItemAtPosition(position);

				SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
				settingDialogFragment.setHandler(mHandler);
				settingDialogFragment.setArg1(position);
				settingDialogFragment.setText1(item);
				settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_WORD_EDIT));
			}
		});

		mBackButton = (ImageButton)findViewById(R.id.button_ng_back);
		// With an action bar the up arrow takes over, so the on-screen back button is hidden;
		// otherwise the button just finishes the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mBackButton.setVisibility(View.GONE);
		}
		else {
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mAddButton = (Button)findViewById(R.id.button_ng_add);
		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit from R.integer.pref_max_ng is checked when the add dialog would open,
				// and at the limit only a toast appears.
				if(mNgWordRegistry.getSize() >= getResources().getInteger(R.integer.pref_max_ng)) {
					Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
				}
				else {
					SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_WORD_ADD));
				}
			}
		});

		mAllDeleteButton = (Button)findViewById(R.id.button_ng_all_delete);
		mAllDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty list the button does nothing; otherwise deletion waits for OK in a
				// confirmation dialog.
				if(mNgWordRegistry.getSize() > 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgWordSettingActivity.this);
					alertDialogBuilder.setTitle(R.string.confirm);
					alertDialogBuilder.setMessage(R.string.message_confirm_delete);
					alertDialogBuilder.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Clears the view and the registry together and saves, so the
									// stored list becomes empty as well.
									mAdapter.clear();
									mNgWordRegistry.clearData();
									mNgWordRegistry.save();
									mAdapter.notifyDataSetChanged();
								}
							});
					alertDialogBuilder.setNegativeButton(
							android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_ng_setting, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_export:
			setConfirmExportDialog();
			break;
		case R.id.menu_import:
			{
				// Files are looked for in the folder stored under filer_default_path, falling back
				// to FileUtil.getWorkDir. The same folder is passed as both arguments of show, and
				// the dialog is created with NGWORD.conf as its file name.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String defaultPath = preferences.getString("filer_default_path", FileUtil.getWorkDir(this)) + "/";
				ConfFileListDialog confFileListDlg = new ConfFileListDialog(this, "NGWORD.conf");
				confFileListDlg.show(defaultPath, defaultPath);
				confFileListDlg.setOnFileListDialogListener(new ConfFileListDialog.onFileListDialogListener() {
					@Override
					public void onClickFileList(File selectFile) {
						// A null selection does nothing. After a successful import the adapter is
						// rebuilt from the registry's whole list, replacing what was shown.
						if(selectFile != null) {
							if(mNgWordRegistry.importFile(selectFile.getAbsolutePath())) {
								ArrayList<String> imputs = mNgWordRegistry.getList();
								mAdapter.clear();
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									mAdapter.addAll(imputs);
								}
								else {
									for (String item : imputs) {
										mAdapter.add(item);
									}
								}
								mAdapter.notifyDataSetChanged();
								Toast.makeText(getApplicationContext(), getString(R.string.message_import_complete), Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(getApplicationContext(), getString(R.string.message_fail_import), Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Detaches the adapter and releases the handler. Any exception here is only printed, so it
		// does not escape onDestroy.
		try {
			if(mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
			if(mAdapter != null) {
				mAdapter.clear();
				mAdapter = null;
			}

			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then exports the registry to NGWORD.conf in the filer_default_path
	 * folder, or in the work directory if that is unset. The toast shows the full path on both
	 * success and failure.
	 */
	private void setConfirmExportDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_export);
		alertDialogBuilder.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						String filePath = preferences.getString("filer_default_path", FileUtil.getWorkDir(getApplicationContext())) + "/NGWORD.conf";
						if(mNgWordRegistry.exportFile(filePath)) {
							Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_export_complete) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_fail_export) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
						}
					}
				});
		alertDialogBuilder.setNegativeButton(
				android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
