/*
 * Shows one user's uploaded movies and my lists in two tabs, taking the numeric user ID from the
 * URI that launched the activity. Real tabs need a login cookie. If the shared login context has
 * none, the activity logs in first, using stored credentials or a login dialog, and only then
 * loads the user info. The loader listeners only dismiss the wait dialog and post message codes to
 * mHandler. handleMessage turns each code into the next step: login done starts the info load,
 * load done builds the tabs, and errors show dialogs. mWaitDialog is shared by every step, and
 * cancelling it stops both loaders and closes the screen.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;

public class UserTabActivity extends AdViewFragmentActivity implements Handler.Callback {

	/**
	 * Routes loader outcomes to handleMessage. onDestroy sets it to null, which is why every
	 * listener checks it before posting.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	
	/**
	 * The one wait dialog shared by the login and user-info steps. Each listener dismisses it and
	 * sets it to null, because setWait creates a new dialog only while this is null.
	 */
	private ProgressDialog mWaitDialog = null;
	/**
	 * Tag of the selected tab, used by the menu methods to pick a fragment. It stays "tab1" until
	 * the listener set in setFragmentTab reports a change. The placeholder tabs use "tab1_" and
	 * "tab2_", so they never match.
	 */
	private String mTabId = "tab1";
	
	private NicoLoginLoader mNicoLoginLoader;
	private NicoUserInfoLoader mNicoUserInfoLoader;
	
	/**
	 * Holds only the digits of the user ID, e.g. "12345". It stays empty when the URI does not
	 * match and the activity finishes.
	 */
	private String mUserId = "";
	
	/**
	 * Never changed in this class. It gates reading the stored password and is saved as
	 * "nico_auto_login" after a dialog login.
	 */
	private boolean mAutoLogin = true;
	private String mUserName = "";
	private String mPassword = "";
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case HandlerWrapper.MSG_ID_MESSAGE_FINISHED :
			setFragmentTab();
			break;
		case HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR :
			Util.showErrorDialog(this, getString(R.string.message_fail_movie_list), true);
			break;
		// The same loader is restarted both after a login and for the 404 retry with tab index 1,
		// so it is finished before each start. During the retry the wait dialog is still showing,
		// so setWait keeps the old dialog and ignores the new message.
		case HandlerWrapper.MSG_ID_LOGIN_FINISHED :
			mNicoUserInfoLoader.finish();
			mNicoUserInfoLoader.startLoad();
			
			setWait(getString(R.string.message_download_movie_list), false);
			break;
		case HandlerWrapper.MSG_ID_LOGIN_ERROR :
			// The login dialog reopens with the name and password from the last attempt already
			// filled in.
			Toast.makeText(this, R.string.message_fail_login, Toast.LENGTH_LONG).show();
			loginDialog();
			break;
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW :
			showAdView();
			break;
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		Uri url = getIntent().getData();
		if(url == null) {
			finish();
		}else {
			// For a URI such as ".../user/12345/mylist", find() matches "/user/12345" and the
			// prefix is stripped, leaving "12345". With no URI or no match, the activity finishes
			// and nothing below runs.
			Pattern p = Pattern.compile("/user/[0-9]+");
			Matcher m = p.matcher(url.toString());
			if(m.find() == false) {
				finish();
			}else {
				mUserId = m.group();
				mUserId = mUserId.replace("/user/", "");
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					getActionBar().setTitle("ID:" + mUserId);
				}else {
					setTitle("ID:" + mUserId);
				}
				
				mNicoLoginLoader = new NicoLoginLoader();
				mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener() {
					@Override
					public void onFinished(NicoLoginLoader nicoLoginLoader) {
						if(mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							}catch(Exception e) {
							}finally {
								mWaitDialog = null;
							}
						}
						
						if(mHandler != null) {
							if(mNicoLoginLoader.isLogin() == false) {
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
							}else {
								// The cookie and premium flag go into the app-wide login context.
								// Later screens, and the cookie check in this onCreate, read the
								// session from there.
								ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
								ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
								
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
							}
						}
					}
					@Override
					public void onOccurredError(NicoLoginLoader nicoLoginLoader, String errorMessage) {
						if(mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							}catch(Exception e) {
							}finally {
								mWaitDialog = null;
							}
						}
						
						if(mHandler != null) {
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
						}
					}
				});
				mNicoUserInfoLoader = new NicoUserInfoLoader();
				// Tab index 0 is tried first. The error listener moves to index 1 only after a 404
				// at index 0.
				mNicoUserInfoLoader.setUserId(mUserId);
				mNicoUserInfoLoader.setTabIndex(0);
				mNicoUserInfoLoader.setEventListener(new NicoUserInfoLoader.EventListener() {
					@Override
					public void onFinished(NicoUserInfoLoader nicoUserInfoLoader) {
						if(mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							}catch(Exception e) {
							}finally {
								mWaitDialog = null;
							}
						}
						
						if(mHandler != null) {
							mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
						}
					}
					@Override
					public void onOccurredError(NicoUserInfoLoader nicoUserInfoLoader, String errorMessage) {
						if(mHandler != null) {
							// Because the check requires index 0, only one retry can happen: a 404
							// at index 1, or any other error, dismisses the dialog and shows the
							// failure message.
							if(mNicoUserInfoLoader.getTabIndex() == 0 && "HTTP Status Code: 404".equals(errorMessage)) {
								// 404 on the first tab: retry with the next tab index
								mNicoUserInfoLoader.setTabIndex(1);
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
							}else {
								if(mWaitDialog != null) {
									try {
										mWaitDialog.dismiss();
									}catch(Exception e) {
									}finally {
										mWaitDialog = null;
									}
								}
								
								mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
							}
						}
					}
				});
				
				// The user name is always read. The password is read only when auto-login is on,
				// and it is decrypted with Util.decrypt using the fixed key string.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				mUserName = sharedPreferences.getString("nico_login_username", "");
				if(mAutoLogin == true) {
					mPassword = Util.decrypt(sharedPreferences.getString("nico_login_password", ""), 
							"ENCRYPTION_KEY_PLACEHOLDER");
				}
				
				// Placeholder DummyFragment tabs are shown while loading. setFragmentTab clears
				// them and adds the real fragments with the user ID.
				FragmentTabHost tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
				tabHost.setup(this, getSupportFragmentManager(), R.id.content);
				
				TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1_");
				tabSpec.setIndicator(getString(R.string.movie));
				tabHost.addTab(tabSpec, DummyFragment.class, null);
				
				tabSpec = tabHost.newTabSpec("tab2_");
				tabSpec.setIndicator(getString(R.string.mylist));
				tabHost.addTab(tabSpec, DummyFragment.class, null);
				
				// A non-null cookie store left by an earlier login skips the login step and starts
				// the user-info load at once.
				CookieStore cookieStore = ComApplication.getNicoLoginContext().getCookie();
				if(cookieStore == null) {
					// 未ログインの場合、ログイン処理を先にする
					if(mAutoLogin == true && TextUtils.isEmpty(mUserName) == false 
							&& TextUtils.isEmpty(mPassword) == false) {
						// Auto-login needs both a stored name and a stored password. finish()
						// stops any earlier run before the credentials are set and the loader
						// starts again.
						mNicoLoginLoader.finish();
						mNicoLoginLoader.setName(mUserName);
						mNicoLoginLoader.setPassword(mPassword);
						mNicoLoginLoader.startLoad();
						
						setWait(getString(R.string.message_login), false);
					}else {
						loginDialog();
					}
				}else {
					mNicoUserInfoLoader.finish();
					mNicoUserInfoLoader.startLoad();
					
					setWait(getString(R.string.message_download_movie_list), false);
				}
				
				// The key is built from the class name, giving "ad_disable_time_UserTabActivity".
				setPrefAdDiableTimeKey("ad_disable_time_" + this.getClass().getSimpleName());
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the listeners and releasing the handler keeps late loader callbacks from
		// posting into the destroyed activity.
		try {
			if(mNicoLoginLoader != null) {
				mNicoLoginLoader.setEventListener(null);
				mNicoLoginLoader = null;
			}
			
			if(mNicoUserInfoLoader != null) {
				mNicoUserInfoLoader.setEventListener(null);
				mNicoUserInfoLoader = null;
			}
			
			mHandler.release();
			mHandler = null;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_user_list, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The call goes only to the fragment of the current tab: UserMovieListFragment for "tab1",
    	// otherwise UserMyListFragment, and the first match ends the loop. While only
    	// DummyFragments exist, nothing is forwarded.
    	List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for(Fragment fragment : fragments){
			if(mTabId.equals("tab1") == true) {
				if(fragment instanceof UserMovieListFragment){
					fragment.onPrepareOptionsMenu(menu);
					break;
				}
			}else {
				if(fragment instanceof UserMyListFragment){
					fragment.onPrepareOptionsMenu(menu);
					break;
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_back_to_main_menu :
			{
				Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes
				// the activities above it, and this one finishes as well.
				intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentMain);
				finish();
				
				return super.onOptionsItemSelected(item);
			}
		case R.id.menu_favorite :
			setConfirmFavoriteUser();
			break;
		default :
			{
		    	// Other items are sent to the current tab's fragment in the same way as in
		    	// onPrepareOptionsMenu.
		    	List<Fragment> fragments = getSupportFragmentManager().getFragments();
				for(Fragment fragment : fragments){
					if(mTabId.equals("tab1") == true) {
						if(fragment instanceof UserMovieListFragment){
							fragment.onOptionsItemSelected(item);
							break;
						}
					}else {
						if(fragment instanceof UserMyListFragment){
							fragment.onOptionsItemSelected(item);
							break;
						}
					}
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs after the user info has loaded. The title becomes "<name> [ID:<id>]", and the
	 * DummyFragment tabs are replaced by the movie-list and my-list tabs that get the ID under
	 * "user_id".
	 * Exceptions are only logged.
	 */
	private void setFragmentTab() {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				getActionBar().setTitle(mNicoUserInfoLoader.getUserName() + " [ID:" + mUserId + "]");
			}else {
				setTitle(mNicoUserInfoLoader.getUserName() + " [ID:" + mUserId + "]");
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("user_id", mUserId);
			
			FragmentTabHost tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), R.id.content);
			// Removes the placeholder tabs before the real ones are added under the tags "tab1"
			// and "tab2".
			tabHost.clearAllTabs();
			
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1");
			tabSpec.setIndicator(getString(R.string.movie));
			tabHost.addTab(tabSpec, UserMovieListFragment.class, bundle);
			
			tabSpec = tabHost.newTabSpec("tab2");
			tabSpec.setIndicator(getString(R.string.mylist));
			tabHost.addTab(tabSpec, UserMyListFragment.class, bundle);
			
			// The listener is set after both tabs are added, so mTabId keeps its initial "tab1"
			// for the first tab shown.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					mTabId = tabId;
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while a dialog exists, so a second call keeps the current dialog and its
	 * message. Both callers pass false. That branch still lets the back key cancel the dialog, but
	 * not a touch outside it, and a cancel stops the loaders.
	 */
	private void setWait(String message, boolean cancelable) {
		if(mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			if(cancelable == true) {
				mWaitDialog.setCancelable(cancelable);
			}else {
				mWaitDialog.setCancelable(true);
				mWaitDialog.setCanceledOnTouchOutside(false);
				mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ExecutorService executorService = Executors.newCachedThreadPool();
						// The count is 2, one for each loader's finishAsync. The loop waits again
						// after an interrupt until both loaders have counted down, then shuts down
						// the pool, dismisses the dialog and finishes the activity.
						CountDownLatch latch = new CountDownLatch(2);
						
						mNicoLoginLoader.finishAsync(executorService, latch);
						mNicoUserInfoLoader.finishAsync(executorService, latch);
						
						while(true) {
							try {
								latch.await();
								
								executorService.shutdown();
								break;
							}catch(InterruptedException e){
							}
						}
						
						try {
							mWaitDialog.dismiss();
						}catch(Exception e) {
						}finally {
							mWaitDialog = null;
						}
						
						finish();
					}
				});
			}
			
			mWaitDialog.show();
		}
	}
	
	@SuppressLint("InflateParams")
	private void loginDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Inflated with no parent because the view goes into the dialog, which is what the
		// SuppressLint is for.
		View dialogView = getLayoutInflater().inflate(R.layout.login_mail_address_dialog, null, false);
		final EditText editTextName = (EditText)dialogView.findViewById(R.id.text_name);
		editTextName.setText(mUserName);
		final EditText editTextPassword = (EditText)dialogView.findViewById(R.id.text_password);
		editTextPassword.setText(mPassword);
		// When only the name is known, focus starts on the password field.
		if(TextUtils.isEmpty(mUserName) == false && TextUtils.isEmpty(mPassword) == true) {
			editTextPassword.requestFocus();
		}
		
		alertDialog.setTitle(getString(R.string.menu_login));
		alertDialog.setView(dialogView);
		// The dialog cannot be cancelled, so only OK, which may reopen the dialog, or Cancel,
		// which finishes the activity, closes it.
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = 
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				mUserName = editTextName.getText().toString().trim();
				// An empty name or password shows a hint and opens a new login dialog instead of
				// logging in.
				if(TextUtils.isEmpty(mUserName) == true) {
					Toast.makeText(UserTabActivity.this, R.string.description_login_id, Toast.LENGTH_LONG).show();
					
					loginDialog();
				}else {
					mPassword = editTextPassword.getText().toString();
					if(TextUtils.isEmpty(mPassword) == true) {
						Toast.makeText(UserTabActivity.this, R.string.description_login_password, Toast.LENGTH_LONG).show();
						
						loginDialog();
					}else {
						// The shared cookie is cleared before a new login starts. A failed attempt
						// then leaves no session, and the next launch logs in again.
						ComApplication.getNicoLoginContext().setCookie(null);
						
						SharedPreferences sharedPreferences = 
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean("nico_auto_login", mAutoLogin);
						editor.putString("nico_login_username", mUserName);
						// The user name and auto-login flag are saved, and the stored password is
						// written as an empty string.
						editor.putString("nico_login_password", "");
						editor.commit();
						
						mNicoLoginLoader.finish();
						mNicoLoginLoader.setName(mUserName);
						mNicoLoginLoader.setPassword(mPassword);
						mNicoLoginLoader.startLoad();
						
						setWait(getString(R.string.message_login), false);
					}
				}
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel clears the password in memory and in preferences, then closes the screen.
				mPassword = "";
				SharedPreferences sharedPreferences = 
		    			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    	SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("nico_login_password", "");
				editor.commit();
				
				finish();
			}
		});
		alertDialog.show();
	}
	
	private void setConfirmFavoriteUser() {
		// Favourite users are saved as files in a "favorite_user" folder under the app's private
		// files directory.
		final File favoriteDir = new File(getFilesDir().getAbsolutePath() + "/favorite_user");
		if(favoriteDir.exists() == false) {
			favoriteDir.mkdir();
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_favorite_confirm);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The file is named after the loaded user name plus ".hdp". A name that
					// resolves outside the folder, e.g. one containing "../..", fails the
					// canonical-path check. That throws an IOException, which is only logged, and
					// no toast is shown.
					String filePath = favoriteDir.getAbsolutePath() 
							+ "/" + mNicoUserInfoLoader.getUserName()
							+ ".hdp";
					String basePath = favoriteDir.getCanonicalPath() + File.separator;
					if(new File(filePath).getCanonicalPath().startsWith(basePath) == false) {
						throw new IOException("Invalid file name: " + filePath);
					}
					// The saved content is the user-info loader's body, as returned by getBody().
					FileUtil.writeFile(filePath, mNicoUserInfoLoader.getBody());
					
					Toast.makeText(getApplicationContext(), 
							getString(R.string.favorite) + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
