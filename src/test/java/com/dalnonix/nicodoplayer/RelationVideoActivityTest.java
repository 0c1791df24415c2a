/*
 * Runs the related-videos screen under Robolectric against the test site. Each test logs in
 * through the main screen and opens the screen with an ACTION_VIEW intent whose data is the
 * relation URL for one video id. It then polls the main looper until the WebView's loaded HTML
 * holds a given link, and checks the order, text and links of that HTML. setUp resets the site
 * data, the login and the registries before every test.
 */
package com.dalnonix.nicodoplayer;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class RelationVideoActivityTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts logged out, with the site's data reloaded
		// and the cached registry instances cleared.
		SiteTestSupport.resetSite();
	}

	/** The screen as the info screen's menu_relation_video opens it (MovieInfoActivity_nico.onOptionsItemSelected). */
	private static RelationVideoActivity open( MainActivity from, String videoId ){
		// The id becomes the video query parameter, so "sm1" gives a URL ending in
		// getrelation?video=sm1.
		Uri videoUri = Uri.parse( "https://www.nicovideo.jp/api/getrelation?video=" + videoId );
		// The explicit component sends the intent straight to RelationVideoActivity, whatever the
		// intent filters say.
		Intent intent = new Intent( Intent.ACTION_VIEW, videoUri, from, RelationVideoActivity.class );
		// setup() drives the activity to resumed; the list is still loading afterwards, which is
		// why the tests wait through waitForList.
		return Robolectric.buildActivity( RelationVideoActivity.class, intent ).setup().get();
	}

	@Test
	public void relatedVideosShowInEachSortKindRefreshAndOpen() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		RelationVideoActivity related = open( main, "sm1" );
		// Videos that share a tag with sm1, most popular first
		String list = SiteTestSupport.waitForList( related, "watch/sm3" );
		// Passing the whole HTML as the message prints it when the order check fails.
		assertTrue( list, list.indexOf( "watch/sm2" ) < list.indexOf( "watch/sm3" ) );
		// Checks the title, the view count with its thousands separator, and the length in m:ss
		// form.
		assertTrue( list, list.contains( "テスト動画その2 エンディング" ) && list.contains( "再生:6,789" ) && list.contains( "3:20" ) );
		// Every script source in the list must use https; a single plain http src fails the check.
		assertTrue( list, list.contains( "<script type=\"text/javascript\" src=\"https://" ) && !list.contains( "src=\"http://" ) );

		// Ascending by popularity, date, views, comments, mylists: sm2 only leads by date
		for( int kind = 0; kind < 5; kind++ ){
			SiteTestSupport.sort( related, kind, 0 );
			list = SiteTestSupport.waitForList( related, "watch/sm3" );
			// The expected value is true only for kind 1 (date), so sm2 precedes sm3 there and
			// follows it for kinds 0, 2, 3 and 4.
			assertEquals( list, kind == 1, list.indexOf( "watch/sm2" ) < list.indexOf( "watch/sm3" ) );
			// With order 0 the saved value is twice the spinner position, e.g. position 3 saves 6;
			// the default of -1 makes a missing key fail.
			assertEquals( kind * 2, PreferenceManager.getDefaultSharedPreferences( related ).getInt( "relation_video_list_sort_kind", -1 ) );
		}

		related.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		// Refresh first loads empty data, which clears the list before the reload.
		assertEquals( "", shadowOf( (WebView)related.findViewById( R.id.webView ) ).getLastLoadData().data );
		SiteTestSupport.waitForList( related, "watch/sm2" );

		// tapLink hands the URL to the WebViewClient and resolves the intent it starts, so the
		// watch link must reach the info screen.
		assertEquals( MovieInfoActivity_nico.class.getName(), SiteTestSupport.tapLink( related, "https://www.nicovideo.jp/watch/sm2" ) );
	}

	@Test
	public void withoutACookieTheScreenLogsInWithTheSavedAccountOrAsks() throws Exception {
		MainActivity main = SiteTestSupport.startLoggedIn( SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		// With no cookie, the screen must log in by itself; the list arriving and a new cookie
		// show that it used the saved account.
		ComApplication.getNicoLoginContext().setCookie( null );
		RelationVideoActivity related = open( main, "sm2" );
		SiteTestSupport.waitForList( related, "watch/sm1" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );

		ComApplication.getNicoLoginContext().setCookie( null );
		// An empty saved password means the screen cannot log in silently and must show the login
		// dialog; commit() writes it before the screen opens.
		PreferenceManager.getDefaultSharedPreferences( main ).edit().putString( "nico_login_password", "" ).commit();
		related = open( main, "sm2" );
		// answerLogin checks the dialog's title and the prefilled mail, then submits the password.
		SiteTestSupport.answerLogin( related, SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		SiteTestSupport.waitForList( related, "watch/sm3" );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
	}
}
