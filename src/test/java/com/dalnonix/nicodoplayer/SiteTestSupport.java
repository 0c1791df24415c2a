package com.dalnonix.nicodoplayer;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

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

	/** Reloads the stand-in's data and forgets the app's login. */
	public static void resetSite() throws Exception {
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
}
