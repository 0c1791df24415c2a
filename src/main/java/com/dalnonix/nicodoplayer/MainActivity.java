/*
 * Builds the start screen: a five-entry list that opens the app's other screens, a one-time font
 * extraction from an asset zip, a cleanup and folder move when the installed version code changes,
 * and a login to the video service. Login runs through a single NicoLoginLoader whose listener
 * stores the result and posts a message to mHandler; handleMessage then shows a toast or reopens
 * the login dialog. mUserName and mPassword are shared by onCreate, loginDialog and the listener.
 * mWaitDialog is shown by setWait and cleared by whichever path ends the login.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.IconArrayAdapter;
import com.dalnonix.nicodoplayer.util.IconArrayItem;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AdViewActivity implements
		Handler.Callback {
	/**
	 * The wrapper is given this activity as its callback, so its messages arrive in handleMessage.
	 * onDestroy releases it and sets the field to null, and the loader listener checks for null
	 * before posting.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper( this );
	/**
	 * One loader is reused for every login; each start calls finish() on it before setting new
	 * credentials and calling startLoad().
	 */
	private NicoLoginLoader mNicoLoginLoader;
	/**
	 * Non-null only while the login spinner is shown; setWait creates at most one, and both
	 * listener callbacks and the cancel handler dismiss it and reset it to null.
	 */
	private ProgressDialog mWaitDialog = null;
	/**
	 * Nothing here assigns this after its initializer, so it stays true: stored credentials are
	 * tried at start and saved again after a successful login.
	 */
	private boolean mAutoLogin = true;
	/**
	 * Holds the last name and password typed or read from preferences; the password is kept
	 * decrypted in memory.
	 */
	private String mUserName = "";
	private String mPassword = "";

	@Override  
	public boolean handleMessage( Message msg ){
		switch ( msg.what ){
		case HandlerWrapper.MSG_ID_LOGIN_FINISHED: // ログイン完了
			Toast.makeText( this, R.string.message_login_complete, Toast.LENGTH_LONG ).show();
			break;
		// Both failure paths put their text under "error_message". If no bundle is attached,
		// errorMessage stays empty; if the key is missing, getString returns null and the toast
		// shows "[null]".
		case HandlerWrapper.MSG_ID_LOGIN_ERROR: // ログイン失敗
		    {
				String errorMessage = "";
			    Bundle data = msg.peekData();
			    if ( data != null ){
				    try {
						errorMessage = data.getString( "error_message" );
				    } catch ( Exception e ) {
						e.printStackTrace();
				    }	    	
			    }
				Toast.makeText( this, getString( R.string.message_fail_login ) + "\n[" + errorMessage + "]", Toast.LENGTH_LONG ).show();
		    }
			// Reopening the dialog lets the user retry, or cancel, which closes the activity.
			loginDialog();
			break;
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW: // 広告表示
			showAdView();
			break;
		}
		// Returning false lets the Handler run its own handleMessage after this callback.
		return false;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		String fontPath = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
		File fontFile = new File( fontPath );
		// Extraction runs only when the font file is absent; the task deletes a half-written file
		// on error, so this check triggers a new attempt at the next start.
		if( ! fontFile.exists() ){
			InitFontTask initFontTask = new InitFontTask();
			// executeOnExecutor exists only from Honeycomb onward, where plain execute() would
			// queue the task on the serial executor behind other tasks.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
				initFontTask.execute();
			}else{
				initFontTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}

		setContentView( R.layout.activity_main );

		// The order of these entries is what the click handlers switch on: positions 0 to 4 map to
		// list, search, favorites, history and settings.
		List<IconArrayItem> items = new ArrayList<IconArrayItem>();
		items.add( new IconArrayItem( R.drawable.nico, getString( R.string.nico ) ) );
		items.add( new IconArrayItem( android.R.drawable.ic_menu_search, getString( R.string.search ) ) );
		items.add( new IconArrayItem( R.drawable.ic_menu_favorite, getString( R.string.favorite ) ) );
		items.add( new IconArrayItem( android.R.drawable.ic_menu_recent_history, getString( R.string.browsing_history ) ) );
		items.add( new IconArrayItem( android.R.drawable.ic_menu_preferences, getString( R.string.setting ) ) );

		ListView listView = (ListView)findViewById( R.id.list_view_main );
		ListAdapter adapter = new IconArrayAdapter( this, R.layout.icon_view, items );
		listView.setAdapter( adapter );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				Intent intent;
				switch ( position ){
				case 0:
					intent = new Intent( getApplicationContext(), MovieListActivity_nico.class );
					startActivity( intent );
					break;
				case 1:
					intent = new Intent( getApplicationContext(), SearchActivity.class );
					startActivity( intent );
					break;
				case 2:
					intent = new Intent( getApplicationContext(), FavoriteListTabActivity.class );
					startActivity( intent );
					break;
				case 3:
					intent = new Intent( getApplicationContext(), BrowsingHistoryListActivity.class );
					startActivity( intent );
					break;
				case 4:
					intent = new Intent( getApplicationContext(), SettingsActivity.class );
					startActivity( intent );
					break;
				default:
					// With exactly five entries this branch is never reached by a real row; it
					// only disables the row view.
					view.setEnabled( false );
					break;
				}
			}
		} );

		listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view,
					int position, long id ){
				Intent intent;
				// Long press matches a short click except at position 0, which opens the nico_url
				// string in an external viewer. Returning true consumes the event so the
				// short-click handler does not also fire.
				switch( position ){
				case 0:
					Uri uri = Uri.parse( getString( R.string.nico_url ) );
					intent = new Intent( Intent.ACTION_VIEW, uri );
					startActivity( intent );
					break;
				case 1:
					intent = new Intent( getApplicationContext(), SearchActivity.class );
					startActivity( intent );
					break;
				case 2:
					intent = new Intent( getApplicationContext(), FavoriteListTabActivity.class );
					startActivity( intent );
					break;
				case 3:
					intent = new Intent( getApplicationContext(), BrowsingHistoryListActivity.class );
					startActivity( intent );
					break;
				case 4:
					intent = new Intent( getApplicationContext(), SettingsActivity.class );
					startActivity( intent );
					break;
				default:
					view.setEnabled( false );
					break;
				}
				return true;
			}
		} );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		mUserName = prefs.getString( "nico_login_username", "" );
		// The password is stored encrypted under the same key used by Util.encrypt in the success
		// path, so both must stay equal.
		mPassword = Util.decrypt( prefs.getString( "nico_login_password", "" ), "ENCRYPTION_KEY_PLACEHOLDER" );

		// バージョンコードの取得
		int version_code_old = prefs.getInt( "version", 0 );
		PackageManager pm = getPackageManager();
		// If the package lookup fails, this stays 0. On a first install the stored value defaults
		// to 0 and the installed code is, say, 12, so the migration below runs once and stores 12.
		int version_code_new = 0;
		try {
			// プログラム情報を取得
			PackageInfo packageInfo = pm.getPackageInfo( getPackageName(), 0 );
			version_code_new = packageInfo.versionCode;
		} catch( Exception e ) {
			e.printStackTrace();
		}

		// The new code is committed before the migration, so a crash part way through does not
		// repeat it.
		if( version_code_old != version_code_new ){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt( "version", version_code_new );
			editor.commit();

			// キャッシュファイルの削除
			try {
				File[] fileList = getCacheDir().listFiles();
				if ( fileList != null ){
					for ( File file : fileList ){
						// Names are lowercased first, so "Data.XML" and "list.hdp" are both
						// removed; directories are skipped.
						if ( file.isFile() && ( file.getName().toLowerCase( Locale.getDefault() ).endsWith( ".hdp" ) || file.getName().toLowerCase( Locale.getDefault() ).endsWith( ".xml" ) ) ){
							file.delete();
						}
					}
				}
			} catch ( Exception e) {
				// 例外の発生を無視
				e.printStackTrace();
			}

			// historyフォルダの移動
			File oldDir = new File( getCacheDir().getAbsolutePath() + "/history" );
			// Each entry is moved by rename into the files directory. The old directory is then
			// deleted, which fails and leaves it in place if any rename failed.
			if( oldDir.exists() ){
				File newDir = new File( getFilesDir().getAbsolutePath() + "/history" );
				newDir.mkdir();
				File[] fileList = oldDir.listFiles();
				if( fileList != null ){
					for( File oldFile : fileList ){
						// 移動先ファイルのパス
						File newFile = new File( newDir.getAbsolutePath() + "/" + oldFile.getName() );
						// 移動する
						oldFile.renameTo( newFile );
					}
				}
				oldDir.delete();
			}

			// favoriteフォルダの移動
			oldDir = new File( getCacheDir().getAbsolutePath() + "/favorite"  );
			// Same move as for history, applied to the favorite folder.
			if( oldDir.exists() ){
				File newDir = new File( getFilesDir().getAbsolutePath() + "/favorite" );
				newDir.mkdir();
				File[] fileList = oldDir.listFiles();
				if( fileList != null ){
					for( File oldFile : fileList ){
						// 移動先ファイルのパス
						File newFile = new File( newDir.getAbsolutePath() + "/" + oldFile.getName() );
						// 移動する
						oldFile.renameTo( newFile );
					}
				}
				oldDir.delete();
			}
		}

		mNicoLoginLoader = new NicoLoginLoader();
		mNicoLoginLoader.setEventListener(
			new NicoLoginLoader.EventListener() {
				public void onFinished( NicoLoginLoader nicoLoginLoader ) {
					// Dismiss errors are swallowed, and the finally block still clears the field
					// so a later setWait can create a new dialog.
					if( mWaitDialog != null ){
						try {
							mWaitDialog.dismiss();
						} catch ( Exception e ) {
						} finally {
							mWaitDialog = null;
						}
					}

					// mHandler is null after onDestroy, so a result arriving after the activity is
					// gone is dropped.
					if( mHandler != null ){
						// onFinished is called for both accepted and rejected logins; a rejected
						// one is reported through the same error message as onOccurredError.
						if ( ! mNicoLoginLoader.isLogin() ){
							Message msg = mHandler.obtainMessage( HandlerWrapper.MSG_ID_LOGIN_ERROR );
							Bundle data = new Bundle( 1 );
							data.putString( "error_message", mNicoLoginLoader.getErrorMessage() );
							msg.setData( data );
							msg.sendToTarget();
						} else {
							// Storing the cookie in the application-wide login context is what
							// makes the check in onCreate skip login next time.
							ComApplication.getNicoLoginContext().setCookie( mNicoLoginLoader.getCookie() );
							ComApplication.getNicoLoginContext().setPremium( mNicoLoginLoader.isPremium() );

							// ユーザ名とパスワードを保存
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
							SharedPreferences.Editor editor = prefs.edit();
							if( mAutoLogin ){
								editor.putString( "nico_login_username", mUserName );
								editor.putString( "nico_login_password", Util.encrypt( mPassword, "ENCRYPTION_KEY_PLACEHOLDER" ) );
							}
							// commit runs even when nothing was put, which leaves the preferences
							// unchanged.
							editor.commit();

							mHandler.sendEmptyMessage( HandlerWrapper.MSG_ID_LOGIN_FINISHED );
						}
	    			}
				}
				// Errors get the same dialog teardown, and the loader's text is forwarded for the
				// toast.
				public void onOccurredError( NicoLoginLoader nicoLoginLoader, String errorMessage ) {
					if( mWaitDialog != null ){
						try {
							mWaitDialog.dismiss();
						} catch ( Exception e ) {
						} finally {
							mWaitDialog = null;
						}
					}

					if( mHandler != null ){
						Message msg = mHandler.obtainMessage( HandlerWrapper.MSG_ID_LOGIN_ERROR );
						Bundle data = new Bundle( 1 );
						data.putString( "error_message", errorMessage );
						msg.setData( data );
						msg.sendToTarget();
					}
				}
			} );

		// Login is attempted only when no cookie is held, so recreating this activity after a
		// login does not log in again. Auto-login needs both a name and a password; otherwise the
		// dialog asks for them.
		if( ComApplication.getNicoLoginContext().getCookie() == null ){
			if( ( mAutoLogin ) && ( ! TextUtils.isEmpty( mUserName ) ) && ( ! TextUtils.isEmpty( mPassword ) ) ){
				mNicoLoginLoader.finish();
				mNicoLoginLoader.setName( mUserName );
				mNicoLoginLoader.setPassword( mPassword );
				mNicoLoginLoader.startLoad();
				// Passing false makes the spinner cancellable only by Back, and cancelling stops
				// the login and closes the activity.
				setWait( getString( R.string.message_login ), false );
			} else {
				loginDialog();
			}
		}

		// The key is built from the simple class name, giving "ad_disable_time_MainActivity" here.
		setPrefAdDiableTimeKey( "ad_disable_time_" + getClass().getSimpleName() );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		super.onCreateOptionsMenu( menu );
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		// Handle item selection
		switch ( item.getItemId() ){
			case R.id.menu_logout:
				setConfirmLogoutDialog();
				break;
			case R.id.menu_version_info:
				showVersionInfoDialog();
				break;
		}
		// Every item counts as handled, including ids not listed in the switch.
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
    	try {
    		// Detaching the adapter and releasing the handler happen after super.onDestroy; any
    		// exception is printed, not thrown.
    		ListView listView = (ListView)findViewById( R.id.list_view_main );
    		if( listView != null ){
    			listView.setAdapter( null );
    		}
    		mHandler.release();
    		mHandler = null;
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}


	private void showVersionInfoDialog(){
		final TextView msg = new TextView( this );
		// Html.fromHtml collapses plain newlines, so they are turned into <br> first;
		// LinkMovementMethod makes links in the text clickable.
		msg.setText( Html.fromHtml( ( getString( R.string.version_info ) + "\n\n" + getString( R.string.history_title ) + "\n" + getString( R.string.history_info ) ).replace( "\n", "<br>" ) ) );
		msg.setMovementMethod( LinkMovementMethod.getInstance() );

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( MainActivity.this );
		dialogBuilder.setTitle( R.string.menu_version_info );
		dialogBuilder.setView( msg );
		dialogBuilder.setCancelable( false );
		dialogBuilder.setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ){
				dialog.cancel();
			}
		} );
		dialogBuilder.show();
	}


	@SuppressLint("InflateParams")
	private void loginDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );

		View view = getLayoutInflater().inflate( R.layout.login_mail_address_dialog, null, false );
		final EditText editTextName = ( (EditText)view.findViewById( R.id.text_name ) );
		editTextName.setText( mUserName );
		final EditText editTextPassword = ( (EditText)view.findViewById( R.id.text_password ) );
		editTextPassword.setText( mPassword );

		// When a name is known but the password is not, as after logout, focus goes straight to
		// the password field.
		if( ( ! TextUtils.isEmpty( mUserName ) ) && ( TextUtils.isEmpty( mPassword ) ) ){
			editTextPassword.requestFocus();
		}

		alertDialog.setTitle( getString( R.string.menu_login ) );
		alertDialog.setView( view );
		alertDialog.setCancelable( false );
		alertDialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			// OK ボタンクリック処理
			public void onClick( DialogInterface dialog, int whichButton ){
				// キーボードを閉じる
				InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
				// The keyboard is hidden for both fields because either may have held focus.
				imm.hideSoftInputFromWindow( editTextName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				imm.hideSoftInputFromWindow( editTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

				// The name is trimmed but the password is not. An empty field shows a hint and
				// opens a fresh dialog, since this one closes when its button is pressed.
				mUserName = editTextName.getText().toString().trim();
				if ( TextUtils.isEmpty( mUserName ) ){
					Toast.makeText( MainActivity.this, R.string.description_login_id, Toast.LENGTH_LONG ).show();
					loginDialog();
					return;
				}
				mPassword = editTextPassword.getText().toString();
				if ( TextUtils.isEmpty( mPassword ) ){
					Toast.makeText( MainActivity.this, R.string.description_login_password, Toast.LENGTH_LONG ).show();
					loginDialog();
					return;
				}
				// The old cookie is dropped, the name saved and the stored password blanked; the
				// success listener writes the encrypted password only after the login is accepted.
				ComApplication.getNicoLoginContext().setCookie( null );

				// ユーザ名を保存し、パスワードを消去
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( "nico_login_username", mUserName );
				editor.putString( "nico_login_password", "" );
				editor.commit();

				// ログインする
				mNicoLoginLoader.finish();
				mNicoLoginLoader.setName( mUserName );
				mNicoLoginLoader.setPassword( mPassword );
				mNicoLoginLoader.startLoad();
				setWait( getString( R.string.message_login ), false );
			}
		} );
		alertDialog.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel ボタンクリック処理
			public void onClick( DialogInterface dialog, int whichButton ){
				// Cancelling clears the password in memory and in preferences, then closes the
				// activity.
				mPassword = "";
				// パスワードを消去
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( "nico_login_password", "" );
				editor.commit();

				finish();
			}
		} );
		alertDialog.show();
	}

	private void setConfirmLogoutDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MainActivity.this );
		alertDialogBuilder.setTitle( R.string.confirm );
		alertDialogBuilder.setMessage( R.string.message_confirm_logout );

		alertDialogBuilder.setPositiveButton( android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
	    		// Logout clears the cookie and password but keeps the saved name, which
	    		// loginDialog then prefills.
	    		ComApplication.getNicoLoginContext().setCookie( null );
				mPassword = "";
				// パスワードを消去
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( "nico_login_password", "" );
				editor.commit();

				Toast.makeText( MainActivity.this, R.string.message_logout_complete, Toast.LENGTH_LONG ).show();
				loginDialog();
			}
		} );
		alertDialogBuilder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {}
		} );
	
		// AlertDialogを閉じる方法を設定する
		alertDialogBuilder.setCancelable( true );
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void setWait(  String message, boolean cancelable ){
		// A dialog already showing is reused unchanged, so the message and cancel mode of a second
		// call are ignored.
		if( mWaitDialog == null ){
			mWaitDialog = new ProgressDialog( this );
			mWaitDialog.setMessage( message );
			mWaitDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			if( cancelable ){
				mWaitDialog.setCancelable( cancelable );
			} else {
				// Cancellation is still allowed here, but only by Back, not by touching outside,
				// and it is wired to stop the login.
				mWaitDialog.setCancelable( true );
				mWaitDialog.setCanceledOnTouchOutside( false );
				mWaitDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
			    			@Override
			    			public void onCancel( DialogInterface dialog ) {
			        			// finishAsync receives the pool and a latch of one. The loop
			        			// retries await after each interrupt, so the cancel handler blocks
			        			// until the latch reaches zero, which this code leaves to
			        			// finishAsync.
			        			ExecutorService service = Executors.newCachedThreadPool();
			        			CountDownLatch latch = new CountDownLatch( 1 );
			        			mNicoLoginLoader.finishAsync( service, latch );
			        			// ログイン処理の終了を待つ
			            		while( true ){
			            			try {
			    		        		latch.await();
			    		        		break;
			            			} catch ( InterruptedException e ){
 			            			}
			            		}
				        		// The pool is shut down only after the wait, then the dialog is
				        		// cleared and the activity closed.
				        		service.shutdown();
				        		try {
									mWaitDialog.dismiss();
			        			} catch ( Exception e ){
				        		} finally {
				        			mWaitDialog = null;
				        		}
			        			finish();
			    			}
	    				}
				);
			}
			mWaitDialog.show();
		}
	}

	/**
	 * Runs off the main thread, so the zip copy does not block onCreate.
	 */
	private class InitFontTask extends AsyncTask<Void, Void, Void> {
		@SuppressLint({ "WorldReadableFiles" })
		@Override
		protected Void doInBackground( Void... params ){
			try {
				// Every .ttf file in the files directory is removed first, so only the freshly
				// extracted font remains.
				File[] fileList = MainActivity.this.getFilesDir().listFiles();
				if ( fileList != null ){
					for ( File file : fileList ){
						if ( file.isFile() && ( file.getName().toLowerCase( Locale.getDefault() ).endsWith( ".ttf" ) ) ){
							file.delete();
						}
					}
				}
				String fontPath = MainActivity.this.getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
				// Only the first entry of the zip is read and written as mspgothic.ttf; a zip with
				// no entries writes nothing.
				InputStream is = MainActivity.this.getResources().getAssets().open( "msgothic.zip", AssetManager.ACCESS_STREAMING );
				ZipInputStream zis = new ZipInputStream( is );
				ZipEntry ze = zis.getNextEntry();
				if( ze != null ){
					FileOutputStream fos = MainActivity.this.openFileOutput( "mspgothic.ttf", MODE_WORLD_READABLE );
					byte[] buf = new byte[ 1024 ];
					int size;
					// Data is copied in 1 KB chunks until read returns -1 at the end of the entry.
					while( ( size = zis.read( buf, 0, buf.length ) ) > -1 ){
						fos.write( buf, 0, size );
					}
					fos.close();
					zis.closeEntry();

					// setReadable, setWritable and setExecutable exist only from Gingerbread
					// onward; they make the file readable by all and writable by the owner only.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
						File file = new File( fontPath );
						file.setReadable( true, false );
						file.setWritable( true, true );
						file.setExecutable( true, false );
					}
				}
				zis.close();
			} catch( Exception e ){
				e.printStackTrace();
				// A partly written font would pass the exists() check in onCreate, so it is removed
				// and extracted again on the next start.
				new File( MainActivity.this.getFilesDir(), "mspgothic.ttf" ).delete();
			}
			return null;
		}
	}

}
