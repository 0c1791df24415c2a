/*
 * Hosts three tabs (favorite movies, mylists and users) in a FragmentTabHost and records the
 * visible tab's tag in mTabId through a tab-change listener. Menu preparation, menu item clicks
 * and the Back key scan the support fragment manager's fragments and pass the event to the first
 * fragment whose class matches mTabId. Import extracts a chosen zip into the app's files directory
 * and then refreshes every favorite fragment. Export runs only after a confirmation dialog and
 * zips three favorite folders from the files directory into favorite_nico.zip. Handler messages
 * are used only to show the ad view.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.ConfFileListDialog;
import com.dalnonix.nicodoplayer.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Shows favorite movies, mylists and users in tabs and passes menu and Back events to the fragment of the
 * visible tab. Import and export move all favorites as one zip file.
 */
public class FavoriteListTabActivity extends AdViewFragmentActivity implements Handler.Callback
{
	/**
	 * Delivers messages to handleMessage on this activity; onDestroy releases it and sets it to
	 * null, so it must not be used after destruction.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	/**
	 * Starts as "tab1" because the change listener does not fire for the first tab, which is shown
	 * without a change; the routing code compares against the tags given in onCreate.
	 */
	private String mTabId = "tab1";

	@Override
	public boolean handleMessage( Message msg )
	{
		// Only the ad-show message has an effect, but every message is reported as handled by
		// returning true.
		switch( msg.what ) {
		case HandlerWrapper.MSG_ID_ADVIEW_SHOW:
			showAdView();
			break;
		}
		return true;
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faivorite);

        // getActionBar is only called from Honeycomb on, so older devices get no Up button.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
    		getActionBar().setDisplayHomeAsUpEnabled( true );
        }

        FragmentTabHost tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before addTab; each tab's fragment is placed in the R.id.content
        // container.
        tabHost.setup(
        		this,
        		getSupportFragmentManager(),
        		R.id.content );
        {	//動画
	        TabHost.TabSpec tab = tabHost.newTabSpec( "tab1" );
	        tab.setIndicator( getString( R.string.movie ) );
	        tabHost.addTab(
	        		tab,
	        		FavoriteMovieFragment.class,
	        		null );
        }
        {	//マイリスト
	        TabHost.TabSpec tab = tabHost.newTabSpec( "tab2" );
	        tab.setIndicator( getString( R.string.mylist ) );
	        tabHost.addTab(
	        		tab,
	        		FavoriteMyListFragment.class,
	        		null );
        }
        {	//ユーザー
	        TabHost.TabSpec tab = tabHost.newTabSpec( "tab3" );
	        tab.setIndicator( getString( R.string.user ) );
	        tabHost.addTab(
	        		tab,
	        		FavoriteUserFragment.class,
	        		null );
        }
        // Keeps mTabId equal to the visible tab's tag so menu and Back events reach the right
        // fragment.
        tabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged( String tabId )
			{
				mTabId = tabId;
			}
		} );

        // The key is built from the class name, giving "ad_disable_time_FavoriteListTabActivity"
        // here.
        setPrefAdDiableTimeKey( "ad_disable_time_" + getClass().getSimpleName() );
    }
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate( R.menu.menu_favorite_list, menu );
    	// The shared menu resource includes a filter item, which this activity removes.
    	menu.removeItem( R.id.menu_filter );
        return( true );
    }
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
    	List<Fragment> fragments = getSupportFragmentManager().getFragments();
    	// The labeled block lets the loop skip fragments of other classes and stop after the first
    	// match; any tab id other than tab1 or tab2 is routed to the user fragment.
    	search_block : {
	    	for( Fragment f : fragments ) {
	    		if( mTabId.equals( "tab1" ) ) {
	            	if( f instanceof FavoriteMovieFragment == false ) continue;
	            	FavoriteMovieFragment fragment = (FavoriteMovieFragment)f;
	            	fragment.onPrepareOptionsMenu( menu );
	    		} else if( mTabId.equals( "tab2" ) ) {
	            	if( f instanceof FavoriteMyListFragment == false ) continue;
	            	FavoriteMyListFragment fragment = (FavoriteMyListFragment)f;
	            	fragment.onPrepareOptionsMenu( menu );
	    		} else {
	            	if( f instanceof FavoriteUserFragment == false ) continue;
	            	FavoriteUserFragment fragment = (FavoriteUserFragment)f;
	            	fragment.onPrepareOptionsMenu( menu );
	    		}
	    		break search_block;
	    	}
    	}
        return( super.onPrepareOptionsMenu(menu) );
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() ) {
        case R.id.menu_import :
            {	//取り込み
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
	        	// The saved filer path, or the work directory if none is saved, gets a trailing
	        	// slash and is passed as both arguments to show.
	        	String defaultDir = pref.getString( "filer_default_path", FileUtil.getWorkDir( this ) ) + "/";
	        	final ConfFileListDialog	confFileListDlg = new ConfFileListDialog( this, "favorite_nico.zip" );
	        	confFileListDlg.show( defaultDir, defaultDir );
	        	// The listener is attached after show, and its callback receives the picked file
	        	// or null.
	        	confFileListDlg.setOnFileListDialogListener( new ConfFileListDialog.onFileListDialogListener()
	        	{
	    			@Override
					public void onClickFileList( File zipFile )
	    			{
	    				try {
		    				// A null file means nothing was picked, so no toast is shown and
		    				// nothing is refreshed.
		    				if( zipFile != null ) {
		    					// Extraction targets the same files directory whose favorite,
		    					// favorite_mylist and favorite_user folders export archives.
		    					FileUtil.extract( zipFile, getFilesDir() );
								Toast.makeText( getApplicationContext(), getString( R.string.message_import_complete ), Toast.LENGTH_LONG ).show();
	
								// Every favorite fragment is refreshed, not just the visible one,
								// because the imported zip can change all three lists.
								List<Fragment>	fragments = getSupportFragmentManager().getFragments();
								for( Fragment f : fragments ) {
									if( f instanceof FavoriteMovieFragment ) {
										FavoriteMovieFragment fragment = (FavoriteMovieFragment)f;
										fragment.refresh();
									} else if( f instanceof FavoriteMyListFragment ) {
										FavoriteMyListFragment fragment = (FavoriteMyListFragment)f;
										fragment.refresh();
									} else if( f instanceof FavoriteUserFragment ) {
										FavoriteUserFragment fragment = (FavoriteUserFragment)f;
										fragment.refresh();
									}
								}
			        		}
	    				} catch( Exception e ) {
	    					// Any exception, including one from extract, skips the refresh and
	    					// shows the failure text with the exception message in brackets.
	    					Toast.makeText( getApplicationContext(), getString( R.string.message_fail_import ) + "\n[" + e.getMessage() + "]", Toast.LENGTH_LONG ).show();
	    				}
	    			}
	        	} );
            }
        	break;
        case R.id.menu_export :
        	//保存動作に入る前に確認動作を行う
        	setConfirmExportDialog();
        	break;
        default :
        	{
            	// Other items go to the visible tab's fragment, and super's result is still
            	// returned afterwards.
            	List<Fragment> fragments = getSupportFragmentManager().getFragments();
            	for( Fragment f : fragments ) {
            		if( mTabId.equals( "tab1" ) ) {
		            	if( f instanceof FavoriteMovieFragment == false ) continue;
		            	FavoriteMovieFragment fragment = (FavoriteMovieFragment)f;
		            	fragment.onOptionsItemSelected( item );
            		} else if( mTabId.equals( "tab2" ) ) {
		            	if( f instanceof FavoriteMyListFragment == false ) continue;
		            	FavoriteMyListFragment fragment = (FavoriteMyListFragment)f;
		            	fragment.onOptionsItemSelected( item );
            		} else {
		            	if( f instanceof FavoriteUserFragment == false ) continue;
		            	FavoriteUserFragment fragment = (FavoriteUserFragment)f;
		            	fragment.onOptionsItemSelected( item );
            		}
		            // Stops after the first fragment that matches the current tab.
		            break;
            	}
        	}
        	return( super.onOptionsItemSelected(item) );
        }
        // Import and export are consumed here.
        return( true );
    }
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Releasing before clearing the field drops the handler's hold on this activity.
    	mHandler.release();
    	mHandler = null;
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only the movie and mylist fragments are offered Back; on the user tab the first fragment
        // reaches break without any call, and super handles Back as usual.
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
        	List<Fragment> fragments = getSupportFragmentManager().getFragments();
        	for( Fragment f : fragments ) {
        		if( mTabId.equals( "tab1" ) ) {
	            	if( f instanceof FavoriteMovieFragment == false ) continue;
	            	FavoriteMovieFragment fragment = (FavoriteMovieFragment)f;
	        		// A true result means the fragment used the key, so the activity does not
	        		// close.
	        		if( fragment.onKeyDown( keyCode, event ) == true ) {
	        			return( true );
	        		}
        		} else if( mTabId.equals( "tab2" ) ) {
	            	if( f instanceof FavoriteMyListFragment == false ) continue;
	            	FavoriteMyListFragment fragment = (FavoriteMyListFragment)f;
	        		if( fragment.onKeyDown( keyCode, event ) == true ) {
	        			return( true );
	        		}
        		}
        		break;
        	}
        }
        return( super.onKeyDown( keyCode, event ) );
    }
    /**
     * Builds the export confirmation dialog; the whole zip is written inside the OK button's click
     * handler.
     */
    private void setConfirmExportDialog()
    {
    	AlertDialog.Builder	alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setTitle( R.string.confirm );
		alertDialogBuilder.setMessage( R.string.message_confirm_export );
		alertDialogBuilder.setPositiveButton(    
				android.R.string.ok,    
				new DialogInterface.OnClickListener()
				{    
					public void onClick( DialogInterface dialog, int which )
					{
						// Declared outside both try blocks so the finally block can close the
						// stream even when archiving fails after it was opened.
						ZipOutputStream	zos = null;
						try {
	        				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			        		// Without a trailing slash, unlike import; a saved path "/sdcard/nico"
			        		// gives "/sdcard/nico/favorite_nico.zip", the same name the import
			        		// dialog uses.
			        		String defaultDir = pref.getString( "filer_default_path", FileUtil.getWorkDir( getApplicationContext() ) );
			        		final String filePath = defaultDir + "/favorite_nico.zip";
			        		final File zipFile = new File( filePath );

			        		try {
			        			zos = new ZipOutputStream( new FileOutputStream( zipFile ) );
			        			File dir = null;
			        			// All three folders are written in order into the same zip stream.
			        			dir = new File( getFilesDir().getAbsolutePath() + "/favorite" );
		    					FileUtil.archive( zos, dir, dir );
			        			dir = new File( getFilesDir().getAbsolutePath() + "/favorite_mylist" );
		    					FileUtil.archive( zos, dir, dir );
			        			dir = new File( getFilesDir().getAbsolutePath() + "/favorite_user" );
		    					FileUtil.archive( zos, dir, dir );
			        			// finish writes the zip's directory, so its failure reaches the failure toast.
			        			zos.finish();
			        			Toast.makeText(
			        					FavoriteListTabActivity.this,
			        					getString( R.string.message_export_complete ) + "\r\n\r\n" + filePath,
			        					Toast.LENGTH_LONG ).show();
			        		} catch( Exception e ) {
			        			// The failure toast shows the target path, not the exception
			        			// message.
			        			Toast.makeText(
			        					FavoriteListTabActivity.this,
			        					getString( R.string.message_fail_export ) + "\r\n\r\n" + filePath,
			        					Toast.LENGTH_LONG ).show();
			        		}
						} finally {
							// Each cleanup step has its own try, so a failing closeEntry or flush
							// does not skip close; their exceptions are ignored.
							if( zos != null ) {
								try { zos.closeEntry(); } catch( Exception e ) {}
								try { zos.flush(); } catch( Exception e ) {}
								try { zos.close(); } catch( Exception e ) {}
							}
						}
					}
				} );
		alertDialogBuilder.setNegativeButton(  
				android.R.string.cancel,
				new DialogInterface.OnClickListener() {  
					// Cancel does nothing beyond the dialog's own dismissal.
					public void onClick( DialogInterface dialog, int which ) {  
					}
				} );
		// Back or a touch outside also dismisses the dialog without exporting.
		alertDialogBuilder.setCancelable( true );
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
    }
}
