package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
		HttpURLConnection connection = (HttpURLConnection)new URL( "http://localhost/reset" ).openConnection();
		assertTrue( connection.getResponseCode() == 200 );
		connection.disconnect();
		ComApplication.getNicoLoginContext().setCookie( null );
		ComApplication.getNicoLoginContext().setPremium( false );
	}

	/** Runs the main looper while the app's loader threads work, until the condition holds. */
	public static void idleUntil( Condition condition ) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while( true ){
			shadowOf( Looper.getMainLooper() ).idle();
			if( condition.holds() ){
				return;
			}
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 20 );
		}
	}

	/** Starts the app and logs in with the given account through the main screen's dialog. */
	public static MainActivity startLoggedIn( String mail, String password ) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.text_name ) ).setText( mail );
		( (EditText)dialog.findViewById( R.id.text_password ) ).setText( password );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		idleUntil( new Condition() {
			public boolean holds(){
				return ComApplication.getNicoLoginContext().getCookie() != null;
			}
		} );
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
}
