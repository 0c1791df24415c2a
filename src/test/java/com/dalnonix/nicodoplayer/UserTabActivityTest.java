/*
 * Robolectric tests for UserTabActivity, the page opened for a site user. Each test starts from
 * SiteTestSupport.resetSite and a login made through SiteTestSupport, then opens the page either
 * from a link or from an intent whose data is nico_url + "user/<id>". The tests then check the
 * page's video and mylist tabs, its sorting, refresh and links, the favourite menu and logging in
 * again without a cookie. Tabs are chosen only after the ActionBar title shows the loaded user.
 * State carries between steps through the default SharedPreferences, the files dir and
 * ComApplication's login context.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
		// Runs before each of the four tests, because they sort, save favourites and change the
		// login cookie.
		SiteTestSupport.resetSite();
	}

	/** Refreshes, and closes the screen while the load waits (as a turn of the screen does): the wait dialog goes too. */
	private static void closeWhileLoading( ActivityController<UserTabActivity> controller ){
		// The refresh starts a load, so the latest dialog is a ProgressDialog that is still
		// showing when checked.
		controller.get().onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue( wait instanceof ProgressDialog && wait.isShowing() );
		// This is the order Android uses when an activity goes away; after destroy, the dialog
		// caught above must no longer be showing.
		controller.pause().stop().destroy();
		assertFalse( wait.isShowing() );
	}

	/** The page as the favourite users tab opens it (FavoriteUserFragment.handleMessage, message 0). */
	private static UserTabActivity openUser( Activity from, String userId ){
		Intent intent = new Intent( from.getApplicationContext(), UserTabActivity.class );
		intent.setData( Uri.parse( from.getString( R.string.nico_url ) + "user/" + userId ) );
		// setup() takes the activity through create, start and resume. Only the activity is
		// returned, so the test never destroys pages opened this way.
		return Robolectric.buildActivity( UserTabActivity.class, intent ).setup().get();
	}

	/**
	 * Waits for the user info, then shows a tab. On a device the page's clearAllTabs and addTab show
	 * "tab1" by themselves; Robolectric's ShadowTabHost ignores clearAllTabs, so the test selects it.
	 */
	private static void showTab( final UserTabActivity user, String tag ) throws InterruptedException {
		// The title contains " [ID:" only once the user info has arrived, e.g. "一般会員テスト
		// [ID:1002]". Choosing a tab before that would race the load.
		SiteTestSupport.idleUntil( () -> user.getActionBar().getTitle().toString().contains( " [ID:" ) );
		SiteTestSupport.showTab( user, tag );
	}

	private static SharedPreferences prefs( Activity activity ){
		return PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
	}

	/** A finger taps the middle of the link's text in the info screen's list. */
	private static void touchLink( MovieInfoActivity_nico info, String text ){
		ListView list = (ListView)info.findViewById( R.id.list_view_movie_info );
		int row = 0;
		// No bound is checked: the loop relies on the text being one of the rows.
		while( !text.equals( list.getAdapter().getItem( row ).toString() ) ){
			row++;
		}
		// Scrolls the row into view; idling lets the layout run so that getChildAt below finds it.
		list.setSelection( row );
		SiteTestSupport.idle();
		// Children are counted from the first visible row, e.g. row 7 with row 5 first on screen
		// is child 2.
		TextView link = (TextView)list.getChildAt( row - list.getFirstVisiblePosition() );
		int[] at = new int[2];
		link.getLocationInWindow( at );
		// The point lies halfway across and halfway down the first line of text, past the padding.
		// The touch therefore lands on the text itself rather than on empty row space.
		float x = at[ 0 ] + link.getTotalPaddingLeft() + link.getLayout().getLineWidth( 0 ) / 2;
		float y = at[ 1 ] + link.getTotalPaddingTop() + link.getLayout().getLineBottom( 0 ) / 2;
		// A down at 0 ms and an up at 50 ms at the same point, sent through the activity's normal
		// touch path, make a short tap.
		info.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, x, y, 0 ) );
		info.dispatchTouchEvent( MotionEvent.obtain( 0, 50, MotionEvent.ACTION_UP, x, y, 0 ) );
		SiteTestSupport.idle();
	}

	@Test
	public void uploaderLinkOpensThePageWhoseVideosSortRefreshAndOpen() throws Exception {
		SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		MovieInfoActivity_nico info = SiteTestSupport.openInfo( "sm2" );
		touchLink( info, "投稿者テスト" );
		// The tap only records the intent. It is resolved against the manifest to prove the link
		// reaches UserTabActivity, and is then built here by hand.
		Intent link = shadowOf( info ).getNextStartedActivity();
		assertEquals( "https://www.nicovideo.jp/user/1003", link.getDataString() );
		assertEquals( UserTabActivity.class.getName(), info.getPackageManager().resolveActivity( link, 0 ).activityInfo.name );
		// The controller is kept so that closeWhileLoading can destroy this page at the end.
		ActivityController<UserTabActivity> controller = Robolectric.buildActivity( UserTabActivity.class, link ).setup();
		UserTabActivity user = controller.get();
		showTab( user, "tab1" );

		String list = SiteTestSupport.waitForList( user, "watch/sm4" );
		// No thumb_user page for this user: the name comes from seiga's user info
		assertEquals( "投稿者テスト [ID:1003]", user.getActionBar().getTitle().toString() );
		// In the default order the long lecture comes after the ending video; after the sort
		// below, it comes before it.
		assertTrue( list, list.indexOf( "長い講義動画" ) > list.indexOf( "テスト動画その2 エンディング" ) );

		SiteTestSupport.sort( user, 2, 0 );
		list = SiteTestSupport.waitForList( user, "watch/sm4" );
		assertTrue( list, list.indexOf( "長い講義動画" ) < list.indexOf( "テスト動画その2 エンディング" ) );
		// The chosen sort is persisted, so the next opening of the page uses it.
		assertEquals( "4", prefs( user ).getString( "user_movie_list_sort_kind", "" ) );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		// Refresh first blanks the WebView, so the list that follows must be a fresh load, this
		// time waited for by "watch/sm2".
		assertEquals( "", shadowOf( (WebView)user.findViewById( R.id.webView ) ).getLastLoadData().data );
		SiteTestSupport.waitForList( user, "watch/sm2" );

		assertEquals( MovieInfoActivity_nico.class.getName(), SiteTestSupport.tapLink( user, "https://www.nicovideo.jp/watch/sm4" ) );
		closeWhileLoading( controller );
	}

	@Test
	public void mylistTabListsThePublicMylistsThatSortRefreshAndOpen() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		ActivityController<UserTabActivity> controller = Robolectric.buildActivity( UserTabActivity.class,
				new Intent( Intent.ACTION_VIEW, Uri.parse( main.getString( R.string.nico_url ) + "user/1003" ) ) ).setup();
		UserTabActivity user = controller.get();
		showTab( user, "tab2" );
		String list = SiteTestSupport.waitForList( user, "mylist/7" );
		assertTrue( list, list.indexOf( "講義まとめ" ) < list.indexOf( "アニメ候補" ) );
		assertTrue( list, list.contains( "<script type=\"text/javascript\" src=\"https://" ) && !list.contains( "src=\"http://" ) );
		SiteTestSupport.sort( user, 1, 0 );
		list = SiteTestSupport.waitForList( user, "mylist/7" );
		assertTrue( list, list.indexOf( "講義まとめ" ) > list.indexOf( "アニメ候補" ) );
		// The mylist tab keeps its sort under its own key, separate from the video tab's.
		assertEquals( "2", prefs( user ).getString( "user_mylist_sort_kind", "" ) );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		assertEquals( "", shadowOf( (WebView)user.findViewById( R.id.webView ) ).getLastLoadData().data );
		SiteTestSupport.waitForList( user, "mylist/72" );

		assertEquals( MovieListActivity_nico.class.getName(), SiteTestSupport.tapLink( user, "https://www.nicovideo.jp/mylist/72" ) );
		closeWhileLoading( controller );
	}

	@Test
	public void favoriteMenuSavesTheUserThatTheFavouriteUsersTabOpensAgain() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		UserTabActivity user = openUser( main, "1002" );
		showTab( user, "tab1" );
		assertEquals( "一般会員テスト [ID:1002]", user.getActionBar().getTitle().toString() );

		user.onOptionsItemSelected( new RoboMenuItem( R.id.menu_favorite ) );
		// Confirms the favourite dialog. The entry is then saved as a file named after the
		// nickname, with ".hdp", under favorite_user in the files dir.
		SiteTestSupport.click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE );
		assertTrue( new File( user.getFilesDir(), "favorite_user/一般会員テスト.hdp" ).isFile() );
		assertEquals( user.getString( R.string.favorite ) + user.getString( R.string.message_complete_entry ), ShadowToast.getTextOfLatestToast() );

		FavoriteListTabActivity favorites = SiteTestSupport.openFromMainMenu( main, 2, FavoriteListTabActivity.class );
		SiteTestSupport.showTab( favorites, "tab3" );
		ListView users = (ListView)favorites.findViewById( R.id.list_view_main );
		assertEquals( "一般会員テスト", ( (FilerArrayItem)users.getAdapter().getItem( 0 ) ).getText() );
		shadowOf( users ).performItemClick( 0 );
		// The item click only queues the start, so the test waits until a started activity is
		// there.
		SiteTestSupport.idleUntil( () -> shadowOf( favorites ).peekNextStartedActivity() != null );
		user = SiteTestSupport.openStarted( favorites, UserTabActivity.class );
		showTab( user, "tab1" );
		SiteTestSupport.waitForList( user, "watch/sm3" );
	}

	@Test
	public void withoutACookieThePageLogsInWithTheSavedAccountOrAsks() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		// Without a cookie the page must log in by itself; the first case relies on the account
		// saved by startLoggedIn.
		ComApplication.getNicoLoginContext().setCookie( null );
		UserTabActivity user = openUser( main, "1001" );
		showTab( user, "tab1" );
		SiteTestSupport.waitForList( user, "watch/sm1" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );

		ComApplication.getNicoLoginContext().setCookie( null );
		// With the saved password emptied, the page has to ask, and answerLogin answers that
		// prompt before the tab is chosen.
		prefs( main ).edit().putString( "nico_login_password", "" ).commit();
		user = openUser( main, "1001" );
		SiteTestSupport.answerLogin( user, SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		showTab( user, "tab1" );
		SiteTestSupport.waitForList( user, "watch/sm1" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
	}
}
