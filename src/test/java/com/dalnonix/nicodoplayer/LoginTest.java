/*
 * Robolectric tests of MainActivity's login: the login dialog, the saved account with its
 * encrypted password and the automatic login on the next start, error toasts for wrong or empty
 * input, logout, and the version info. setUp resets the site, and each test starts MainActivity
 * itself, so the latest alert dialog is the login dialog that the start shows. State is shared
 * through ComApplication's login context and the default shared preferences, which the tests read
 * through prefs().
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;

import com.dalnonix.nicodoplayer.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class LoginTest {
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
	}

	private MainActivity start(){
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class );
		// setup() runs create through resume. Without a saved account, that start shows the login
		// dialog the tests type into.
		mActivity = controller.setup().get();
		return mActivity;
	}

	private SharedPreferences prefs(){
		return PreferenceManager.getDefaultSharedPreferences( mActivity.getApplicationContext() );
	}

	private AlertDialog enter( String name, String password ){
		// Checks that the latest dialog is the login dialog before typing, so a wrong dialog fails
		// here first.
		assertEquals( mActivity.getString( R.string.menu_login ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
		return SiteTestSupport.enterLogin( name, password );
	}

	@Test
	public void loginFromTheDialogSavesTheAccountAndTheNextStartLogsInByItself() throws Exception {
		start();
		enter( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		SiteTestSupport.waitForToast();
		assertEquals( mActivity.getString( R.string.message_login_complete ), ShadowToast.getTextOfLatestToast() );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
		assertTrue( ComApplication.getNicoLoginContext().getCookieStrings().contains( "user_session=" ) );
		assertTrue( ComApplication.getNicoLoginContext().isPremium() );
		assertEquals( SiteTestSupport.PREMIUM_MAIL, prefs().getString( "nico_login_username", "" ) );
		String saved = prefs().getString( "nico_login_password", "" );
		// The stored password is encrypted rather than kept as typed, and decrypt with the same
		// key returns it.
		assertFalse( saved.contains( SiteTestSupport.PREMIUM_PASSWORD ) );
		assertEquals( SiteTestSupport.PREMIUM_PASSWORD, Util.decrypt( saved, "ENCRYPTION_KEY_PLACEHOLDER" ) );

		// The next start logs in by itself, as the normal member this time
		prefs().edit().putString( "nico_login_username", SiteTestSupport.NORMAL_MAIL )
				.putString( "nico_login_password", Util.encrypt( SiteTestSupport.NORMAL_PASSWORD, "ENCRYPTION_KEY_PLACEHOLDER" ) ).commit();
		// Clearing the cookie and the toasts makes the second start's own login visible as a new
		// cookie and a new toast.
		ComApplication.getNicoLoginContext().setCookie( null );
		ShadowToast.reset();
		start();
		SiteTestSupport.waitForToast();
		// This time no login dialog is left showing.
		assertFalse( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		assertEquals( mActivity.getString( R.string.message_login_complete ), ShadowToast.getTextOfLatestToast() );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
		// The normal account is not premium, which shows the second start logged in with the
		// account saved just above.
		assertFalse( ComApplication.getNicoLoginContext().isPremium() );
	}

	@Test
	public void wrongOrEmptyInputShowsTheReasonAndTheDialogAgain() throws Exception {
		start();
		AlertDialog first = enter( SiteTestSupport.PREMIUM_MAIL, "wrong" );
		SiteTestSupport.waitForToast();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue( toast, toast.startsWith( mActivity.getString( R.string.message_fail_login ) ) );
		// The failure toast starts with the app's message and also carries the site's reason.
		assertTrue( toast, toast.contains( "パスワードが間違っています" ) );
		assertNull( ComApplication.getNicoLoginContext().getCookie() );
		// A failed login saves no password.
		assertEquals( "", prefs().getString( "nico_login_password", "" ) );
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A new login dialog is shown instead of the first one being kept.
		assertNotSame( first, again );
		assertTrue( again.isShowing() );

		// No wait is needed here: an empty name or password shows the field's description as a
		// toast at once, and the login dialog stays up.
		enter( "", "x" );
		assertEquals( mActivity.getString( R.string.description_login_id ), ShadowToast.getTextOfLatestToast() );
		enter( SiteTestSupport.PREMIUM_MAIL, "" );
		assertEquals( mActivity.getString( R.string.description_login_password ), ShadowToast.getTextOfLatestToast() );
		assertTrue( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
	}

	@Test
	public void logoutClearsThePasswordAndTheCookieAndAsksAgain() throws Exception {
		start();
		enter( SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		SiteTestSupport.waitForToast();
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );

		mActivity.onOptionsItemSelected( new RoboMenuItem( R.id.menu_logout ) );
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( mActivity.getString( R.string.message_confirm_logout ), shadowOf( confirm ).getMessage().toString() );
		SiteTestSupport.click( confirm, AlertDialog.BUTTON_POSITIVE );

		assertNull( ComApplication.getNicoLoginContext().getCookie() );
		assertEquals( "", prefs().getString( "nico_login_password", "" ) );
		// Logout keeps the user name, which prefills the login dialog shown afterwards.
		assertEquals( SiteTestSupport.NORMAL_MAIL, prefs().getString( "nico_login_username", "" ) );
		assertEquals( mActivity.getString( R.string.message_logout_complete ), ShadowToast.getTextOfLatestToast() );
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( mActivity.getString( R.string.menu_login ), shadowOf( login ).getTitle().toString() );
		assertEquals( SiteTestSupport.NORMAL_MAIL, ( (EditText)login.findViewById( R.id.text_name ) ).getText().toString() );
	}

	@Test
	public void menuShowsTheVersionInfo() throws Exception {
		start();
		// setup() has already created the options menu, so the item can be looked up here.
		Menu menu = shadowOf( mActivity ).getOptionsMenu();
		assertNotNull( menu.findItem( R.id.menu_version_info ) );
		mActivity.onOptionsItemSelected( menu.findItem( R.id.menu_version_info ) );
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( mActivity.getString( R.string.menu_version_info ), shadowOf( info ).getTitle().toString() );
		assertTrue( info.isShowing() );
	}
}
