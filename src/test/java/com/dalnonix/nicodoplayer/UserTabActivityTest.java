package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class UserTabActivityTest {
	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
	}

	/** The page as the favourite users tab opens it (FavoriteUserFragment:80-83). */
	private static UserTabActivity openUser( Activity from, String userId ){
		Intent intent = new Intent( from.getApplicationContext(), UserTabActivity.class );
		intent.setData( Uri.parse( from.getString( R.string.nico_url ) + "user/" + userId ) );
		return Robolectric.buildActivity( UserTabActivity.class, intent ).setup().get();
	}

	/**
	 * Waits for the user info, then shows a tab. On a device the page's clearAllTabs and addTab show
	 * "tab1" by themselves; Robolectric's ShadowTabHost ignores clearAllTabs, so the test selects it.
	 */
	private static void showTab( final UserTabActivity user, String tag ) throws InterruptedException {
		SiteTestSupport.idleUntil( new SiteTestSupport.Condition() {
			public boolean holds(){
				return user.getActionBar().getTitle().toString().contains( " [ID:" );
			}
		} );
		( (FragmentTabHost)user.findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( tag );
	}

	/** Waits until the screen's WebView shows a list that holds `part`, and returns it. */
	static String waitForList( final Activity screen, final String part ) throws InterruptedException {
		final String[] data = new String[1];
		SiteTestSupport.idleUntil( new SiteTestSupport.Condition() {
			public boolean holds(){
				WebView webView = (WebView)screen.findViewById( R.id.webView );
				data[0] = webView == null || shadowOf( webView ).getLastLoadData() == null ? null : shadowOf( webView ).getLastLoadData().data;
				return data[0] != null && data[0].contains( part );
			}
		} );
		return data[0];
	}

	/** Picks sort kind and order in the sort dialog and confirms it. */
	static void sort( Activity screen, int kind, int order ){
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_sort ) );
		shadowOf( Looper.getMainLooper() ).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (Spinner)dialog.findViewById( R.id.spinner_sort_kind ) ).setSelection( kind );
		shadowOf( Looper.getMainLooper() ).idle();
		( (Spinner)dialog.findViewById( R.id.spinner_sort_order ) ).setSelection( order );
		shadowOf( Looper.getMainLooper() ).idle();
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Taps a link of the list and returns the screen of the app that the started intent opens. */
	static String tapLink( Activity screen, String url ){
		WebView webView = (WebView)screen.findViewById( R.id.webView );
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, url );
		Intent started = shadowOf( screen ).getNextStartedActivity();
		assertEquals( url, started.getDataString() );
		return screen.getPackageManager().resolveActivity( started, 0 ).activityInfo.name;
	}

	private static SharedPreferences prefs( Activity activity ){
		return PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
	}

	@Test
	public void uploaderLinkOpensThePageWhoseVideosSortRefreshAndOpen() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		// The info screen's uploader link (MovieInfoActivity_nico:1181) views the user's URL
		Intent link = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.nicovideo.jp/user/1003" ) );
		assertEquals( UserTabActivity.class.getName(), main.getPackageManager().resolveActivity( link, 0 ).activityInfo.name );
		UserTabActivity user = Robolectric.buildActivity( UserTabActivity.class, link ).setup().get();
		showTab( user, "tab1" );

		String list = waitForList( user, "watch/sm4" );
		// No thumb_user page for this user: the name comes from seiga's user info
		assertEquals( "投稿者テスト [ID:1003]", user.getActionBar().getTitle().toString() );
		assertTrue( list, list.indexOf( "長い講義動画" ) > list.indexOf( "テスト動画その2 エンディング" ) );
		assertFalse( list.contains( "sm5" ) );
		assertFalse( list.contains( "so1" ) );

		sort( user, 2, 0 );
		list = waitForList( user, "watch/sm4" );
		assertTrue( list, list.indexOf( "長い講義動画" ) < list.indexOf( "テスト動画その2 エンディング" ) );
		assertEquals( "4", prefs( user ).getString( "user_movie_list_sort_kind", "" ) );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		assertEquals( "", shadowOf( (WebView)user.findViewById( R.id.webView ) ).getLastLoadData().data );
		waitForList( user, "watch/sm2" );

		assertEquals( MovieInfoActivity_nico.class.getName(), tapLink( user, "https://www.nicovideo.jp/watch/sm4" ) );
	}

	@Test
	public void mylistTabListsThePublicMylistsThatSortRefreshAndOpen() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		UserTabActivity user = openUser( main, "1001" );
		showTab( user, "tab2" );
		String list = waitForList( user, "mylist/1\"" );
		assertTrue( list.contains( "お気に入り音楽" ) );
		assertFalse( list.contains( "あとで見る" ) );

		user = openUser( main, "1003" );
		showTab( user, "tab2" );
		list = waitForList( user, "mylist/7" );
		assertTrue( list, list.indexOf( "講義まとめ" ) < list.indexOf( "アニメ候補" ) );
		sort( user, 1, 0 );
		list = waitForList( user, "mylist/7" );
		assertTrue( list, list.indexOf( "講義まとめ" ) > list.indexOf( "アニメ候補" ) );
		assertEquals( "2", prefs( user ).getString( "user_mylist_sort_kind", "" ) );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		assertEquals( "", shadowOf( (WebView)user.findViewById( R.id.webView ) ).getLastLoadData().data );
		waitForList( user, "mylist/72" );

		assertEquals( MovieListActivity_nico.class.getName(), tapLink( user, "https://www.nicovideo.jp/mylist/72" ) );
	}

	@Test
	public void favoriteMenuSavesTheUserThatTheFavouriteUsersTabOpensAgain() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		UserTabActivity user = openUser( main, "1002" );
		showTab( user, "tab1" );
		assertEquals( "一般会員テスト [ID:1002]", user.getActionBar().getTitle().toString() );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_favorite ) );
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( new File( user.getFilesDir(), "favorite_user/一般会員テスト.hdp" ).isFile() );
		assertEquals( user.getString( R.string.favorite ) + user.getString( R.string.message_complete_entry ), ShadowToast.getTextOfLatestToast() );

		FavoriteListTabActivity favorites = SiteTestSupport.openFromMainMenu( main, 2, FavoriteListTabActivity.class );
		( (FragmentTabHost)favorites.findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( "tab3" );
		shadowOf( Looper.getMainLooper() ).idle();
		ListView users = (ListView)favorites.findViewById( R.id.list_view_main );
		assertEquals( "一般会員テスト", ( (FilerArrayItem)users.getAdapter().getItem( 0 ) ).getText() );
		shadowOf( users ).performItemClick( 0 );
		SiteTestSupport.idleUntil( new SiteTestSupport.Condition() {
			public boolean holds(){
				return shadowOf( favorites ).peekNextStartedActivity() != null;
			}
		} );
		user = SiteTestSupport.openStarted( favorites, UserTabActivity.class );
		showTab( user, "tab1" );
		waitForList( user, "watch/sm3" );
	}

	@Test
	public void withoutACookieThePageLogsInWithTheSavedAccountOrAsks() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		ComApplication.getNicoLoginContext().setCookie( null );
		UserTabActivity user = openUser( main, "1001" );
		showTab( user, "tab1" );
		waitForList( user, "watch/sm1" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );

		ComApplication.getNicoLoginContext().setCookie( null );
		prefs( main ).edit().putString( "nico_login_password", "" ).commit();
		user = openUser( main, "1001" );
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( user.getString( R.string.menu_login ), shadowOf( login ).getTitle().toString() );
		( (EditText)login.findViewById( R.id.text_password ) ).setText( SiteTestSupport.NORMAL_PASSWORD );
		login.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		showTab( user, "tab1" );
		waitForList( user, "watch/sm1" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
	}
}
