package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that run the app against the site stand-in (stubs/site, started by .ci/run).
 */
public class SiteTestSupport {
	public static final String PREMIUM_MAIL = "premium@example.com";
	public static final String PREMIUM_PASSWORD = "premium-pass";
	public static final String NORMAL_MAIL = "normal@example.com";
	public static final String NORMAL_PASSWORD = "normal-pass";

	public interface Condition {
		boolean holds();
	}

	/** Sends a command (reset, drop?n=N: leave the next N requests unanswered) to the site's stand-in. */
	public static void site( String command ) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL( "http://localhost/" + command ).openConnection();
		assertTrue( connection.getResponseCode() == 200 );
		connection.disconnect();
	}

	/**
	 * Reloads the stand-in's data and forgets the app's login and its process-wide registries
	 * (they keep the first context they were given).
	 */
	public static void resetSite() throws Exception {
		for( Class<?> registry : new Class<?>[]{ NgIdRegistry.class, NgWordRegistry.class, NgCommandRegistry.class, SearchHistoryRegistry.class } ){
			Field instance = registry.getDeclaredField( "instance" );
			instance.setAccessible( true );
			instance.set( null, null );
		}
		site( "reset" );
		ComApplication.getNicoLoginContext().setCookie( null );
		ComApplication.getNicoLoginContext().setPremium( false );
	}

	/** Runs the main looper while the app's loader threads work, until the condition holds. */
	public static void idleUntil( Condition condition ) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while( true ){
			idle();
			if( condition.holds() ){
				return;
			}
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 20 );
		}
	}

	public static void idle(){
		shadowOf( Looper.getMainLooper() ).idle();
	}

	public static void waitForToast() throws InterruptedException {
		idleUntil( () -> ShadowToast.getLatestToast() != null );
	}

	/** Presses the dialog's button and runs what it posts. */
	public static void click( AlertDialog dialog, int button ){
		dialog.getButton( button ).performClick();
		idle();
	}

	/** Fills the login dialog shown last and presses OK. */
	public static AlertDialog enterLogin( String mail, String password ){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.text_name ) ).setText( mail );
		( (EditText)dialog.findViewById( R.id.text_password ) ).setText( password );
		click( dialog, AlertDialog.BUTTON_POSITIVE );
		return dialog;
	}

	/** Checks that the screen asks with the login dialog, the saved name filled in, and logs in with the password. */
	public static void answerLogin( Activity screen, String mail, String password ){
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( screen.getString( R.string.menu_login ), shadowOf( login ).getTitle().toString() );
		assertEquals( mail, ( (EditText)login.findViewById( R.id.text_name ) ).getText().toString() );
		enterLogin( mail, password );
	}

	/** Starts the app and logs in with the given account through the main screen's dialog. */
	public static MainActivity startLoggedIn( String mail, String password ) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		enterLogin( mail, password );
		// the cookie is set before the toast's message is sent: wait for both
		idleUntil( () -> ComApplication.getNicoLoginContext().getCookie() != null
				&& ShadowToast.showedToast( main.getString( R.string.message_login_complete ) ) );
		return main;
	}

	/** Taps entry `position` of the main menu and starts the screen that it opens. */
	public static <T extends Activity> T openFromMainMenu( MainActivity main, int position, Class<T> screen ){
		shadowOf( (ListView)main.findViewById( R.id.list_view_main ) ).performItemClick( position );
		return openStarted( main, screen );
	}

	/** Starts the screen that `from` asked for last (startActivity or startActivityForResult). */
	public static <T extends Activity> T openStarted( Activity from, Class<T> screen ){
		Intent intent = shadowOf( from ).getNextStartedActivity();
		assertNotNull( "no screen started", intent );
		assertEquals( screen.getName(), intent.getComponent().getClassName() );
		return Robolectric.buildActivity( screen, intent ).setup().get();
	}

	/** Opens the info screen as a link to the video does, and waits for its list. */
	public static MovieInfoActivity_nico openInfo( String id ) throws InterruptedException {
		Intent link = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.nicovideo.jp/watch/" + id ) );
		MovieInfoActivity_nico info = Robolectric.buildActivity( MovieInfoActivity_nico.class, link ).setup().get();
		idleUntil( () -> ( (ListView)info.findViewById( R.id.list_view_movie_info ) ).getAdapter() != null );
		return info;
	}

	/** Shows the tab of the screen's tab host. */
	public static void showTab( Activity screen, String tag ){
		( (TabHost)screen.findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( tag );
		idle();
	}

	/** Picks the item `id` of the context menu shown last. */
	public static void pickMenuItem( int id ){
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for( int i = 0; i < items.getCount(); i++ ){
			if( ( (MenuItem)items.getItem( i ) ).getItemId() == id ){
				shadowOf( menu ).clickOnItem( i );
				idle();
				return;
			}
		}
		fail( "no context menu item " + id );
	}

	/** Picks the file of the given name in the file list dialog shown last. */
	public static void pickFile( String name ){
		idle();
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = files.getListView().getAdapter();
		for( int i = 0; i < adapter.getCount(); i++ ){
			if( ( (FilerArrayItem)adapter.getItem( i ) ).getText().equals( name ) ){
				shadowOf( files ).clickOnItem( i );
				idle();
				return;
			}
		}
		fail( "no " + name );
	}

	/** Picks a sort kind and order in the sort dialog that the menu opens. */
	public static void sort( Activity screen, int kind, int order ){
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_sort ) );
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (Spinner)dialog.findViewById( R.id.spinner_sort_kind ) ).setSelection( kind );
		idle();
		( (Spinner)dialog.findViewById( R.id.spinner_sort_order ) ).setSelection( order );
		idle();
		click( dialog, AlertDialog.BUTTON_POSITIVE );
	}

	/** Waits until the screen's WebView shows a list that holds `part`, and returns it. */
	public static String waitForList( final Activity screen, final String part ) throws InterruptedException {
		final String[] data = new String[1];
		idleUntil( () -> {
			WebView webView = (WebView)screen.findViewById( R.id.webView );
			data[0] = webView == null || shadowOf( webView ).getLastLoadData() == null ? null : shadowOf( webView ).getLastLoadData().data;
			return data[0] != null && data[0].contains( part );
		} );
		return data[0];
	}

	/** Taps a link of the screen's list and returns the screen of the app that the started intent opens. */
	public static String tapLink( Activity screen, String url ){
		WebView webView = (WebView)screen.findViewById( R.id.webView );
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, url );
		Intent started = shadowOf( screen ).getNextStartedActivity();
		assertEquals( url, started.getDataString() );
		return screen.getPackageManager().resolveActivity( started, 0 ).activityInfo.name;
	}
}
