/*
 * Exercises the video list screens, reached through the main menu, the search screen or a direct
 * mylist URL. setUp resets the site and logs in with the premium account before each test, and
 * mMain is the main screen the screens open from. Helpers select tabs, fill the page and
 * confirmation dialogs, pick mylist groups and call the WebView client or long-click listener as a
 * tap or long press would. Pages are read back from the WebView's last loadData call, and a test
 * waits until a complete page differs from the one shown before. The checks then look at which
 * video ids appear and in what order. In continuous and random play, the list starts the info
 * screen and gets the played id back through receiveResult, which drives the next choice.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class MovieListActivityTest {
	/**
	 * The logged-in main screen, set fresh by setUp for each test.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
	}

	private MovieListActivity_nico open(){
		// Row 0 of the main menu opens the tabbed list screen.
		return SiteTestSupport.openFromMainMenu( mMain, 0, MovieListActivity_nico.class );
	}

	/** Searches on the search screen, which opens the results in the list screen. */
	private MovieListActivity_nico search( int type, int target, String keyword ){
		// type and target are spinner positions on the search screen: type is the sort kind, and
		// target 0 is a keyword search while 1 is a tag search, as the tests use them.
		SearchActivity search = SiteTestSupport.openFromMainMenu( mMain, 1, SearchActivity.class );
		( (Spinner)search.findViewById( R.id.spinner_search_type ) ).setSelection( type );
		( (Spinner)search.findViewById( R.id.spinner_search_target ) ).setSelection( target );
		( (EditText)search.findViewById( R.id.text_search_keyword ) ).setText( keyword );
		search.findViewById( R.id.button_search ).performClick();
		// The search screen starts the list screen, which is built from that started intent.
		return SiteTestSupport.openStarted( search, MovieListActivity_nico.class );
	}

	/** The order in which the ids appear in the page, e.g. "sm2 sm1". */
	private static String order( String page, String... ids ){
		// The TreeMap is keyed by position, so its values come out in page order. For example,
		// watch/sm2" at 100 and watch/sm1" at 300 give "sm2 sm1". Ids that are not found are left
		// out, and the quote after the id stops a match inside a longer id.
		java.util.TreeMap<Integer, String> found = new java.util.TreeMap<>();
		for( String id : ids ){
			if( page.contains( "watch/" + id + "\"" ) ){
				found.put( page.indexOf( "watch/" + id + "\"" ), id );
			}
		}
		return String.join( " ", found.values() );
	}

	private static String data( WebView view ){
		// Returns "" before any loadData, so the wait conditions need no null check.
		return shadowOf( view ).getLastLoadData() == null ? "" : shadowOf( view ).getLastLoadData().data;
	}

	/** Waits until the WebView shows a list page other than `previous`. */
	private static String waitForList( final WebView view, final String previous ) throws InterruptedException {
		// The page must be complete (it ends in </html>) and must differ from previous, so the
		// page already shown is not taken for the new one. Passing "" accepts the first complete
		// page.
		SiteTestSupport.idleUntil( () -> data( view ).contains( "</html>" ) && !data( view ).equals( previous ) );
		return data( view );
	}

	/** Selects tab `index` (0..5) and returns its WebView. */
	private static WebView tab( MovieListActivity_nico list, int index ){
		list.getTabHost().setCurrentTab( index );
		// Cleared so that later getNextStartedActivity checks see only what the test itself
		// starts.
		shadowOf( list ).clearNextStartedActivities();// tabs 4-6 also open the site's own page outside
		// Tab index i maps to webView(i+1).
		int[] ids = { R.id.webView1, R.id.webView2, R.id.webView3, R.id.webView4, R.id.webView5, R.id.webView6 };
		return (WebView)list.findViewById( ids[ index ] );
	}

	/** Enters `page` in the page dialog that is showing and presses OK. */
	private static void enterPage( int page ){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.text_page ) ).setText( String.valueOf( page ) );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
	}

	/** Presses OK on the confirmation dialog that is showing, after checking its message. */
	private static void confirm( MovieListActivity_nico list, int message ){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( list.getString( message ), shadowOf( dialog ).getMessage().toString() );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
	}

	/** A tap on a link (or a button's location.href) of the page shown. */
	private static void tap( WebView view, String url ){
		// Calls the WebView client as a tapped link would, then idles so the loads, dialogs or
		// starts it causes have run.
		shadowOf( view ).getWebViewClient().shouldOverrideUrlLoading( view, url );
		SiteTestSupport.idle();
	}

	/** Waits for the mylist group dialog and picks the entry named `name`. */
	private static void pickGroup( final MovieListActivity_nico list, String name ) throws InterruptedException {
		// Waits for a showing alert titled as the group selection, since a wait dialog can be the
		// latest alert before the groups arrive.
		SiteTestSupport.idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& list.getString( R.string.menu_list_select ).equals( String.valueOf( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle() ) ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf( dialog ).getItems();
		for( int i = 0; i < items.length; i++ ){
			if( items[ i ].toString().equals( name ) ){
				shadowOf( dialog ).clickOnItem( i );
				SiteTestSupport.idle();
				return;
			}
		}
		// No item with that name: the test fails, naming the group.
		throw new AssertionError( name + " not offered" );
	}

	/** Checks that the info screen was asked to play `id` in continuous mode, and returns from it. */
	private static void playedAndReturned( MovieListActivity_nico list, String id ){
		Intent info = shadowOf( list ).getNextStartedActivity();
		assertNotNull( "no info screen for " + id, info );
		assertEquals( MovieInfoActivity_nico.class.getName(), info.getComponent().getClassName() );
		assertEquals( "https://www.nicovideo.jp/watch/" + id, info.getDataString() );
		// The info screen must be asked with the continuous_play flag set.
		assertTrue( info.getBooleanExtra( "continuous_play", false ) );
		// Feeds RESULT_OK with the played id back to the list, as the info screen returns it. The
		// list then starts the next video or shows the end dialog.
		shadowOf( list ).receiveResult( info, android.app.Activity.RESULT_OK, new Intent().putExtra( "movie_id", id ) );
		SiteTestSupport.idle();
	}

	private static void longPress( WebView view, String url ){
		// The hit-test result tells the long-press handler that the press was on a link to url.
		shadowOf( view ).setHitTestResult( ShadowWebView.createHitTestResult( WebView.HitTestResult.SRC_ANCHOR_TYPE, url ) );
		shadowOf( view ).getOnLongClickListener().onLongClick( view );
		SiteTestSupport.idle();
	}

	@Test
	public void rankingFollowsTheFilterDialogAndTheSavedFilter() throws Exception {
		MovieListActivity_nico list = open();
		WebView tab1 = (WebView)list.findViewById( R.id.webView1 );
		String all = waitForList( tab1, "" );
		assertTrue( all, all.contains( "data-video-id=\"sm1\"" ) && all.contains( "data-video-id=\"sm3\"" ) );

		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_filter_category ) );
		Dialog filter = ShadowDialog.getLatestDialog();
		( (Spinner)filter.findViewById( R.id.spinner_filter_category ) ).setSelection( 19 );// 動物
		( (Spinner)filter.findViewById( R.id.spinner_filter_term ) ).setSelection( 4 );// 全期間
		( (CheckBox)filter.findViewById( R.id.checkbox_filter_save ) ).setChecked( true );
		// Idles so the spinner selections are delivered before OK reads them.
		SiteTestSupport.idle();
		filter.findViewById( R.id.button_ok ).performClick();
		String animal = waitForList( tab1, all );
		assertTrue( animal, animal.contains( "data-video-id=\"sm3\"" ) );
		assertFalse( animal, animal.contains( "data-video-id=\"sm1\"" ) );
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( list.getApplicationContext() );
		// The stored values equal the spinner positions. If nothing were saved, the defaults 0 and
		// 1 would be returned instead.
		assertEquals( 19, sp.getInt( "filter_category", 0 ) );
		assertEquals( 4, sp.getInt( "filter_term", 1 ) );

		// the next time the screen opens with the saved filter
		MovieListActivity_nico again = open();
		String saved = waitForList( (WebView)again.findViewById( R.id.webView1 ), "" );
		assertTrue( saved, saved.contains( "data-video-id=\"sm3\"" ) && !saved.contains( "data-video-id=\"sm1\"" ) );
	}

	@Test
	public void newArrivalsAndRecentTabsAndThePageDialog() throws Exception {
		MovieListActivity_nico list = open();
		String ranking = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );

		// new arrivals, newest first, four a page
		WebView tab2 = tab( list, 1 );
		String page1 = waitForList( tab2, ranking );
		// so1 before sm4 shows the newest-first order, and sm1 is left for page 2 because a page
		// holds four.
		assertTrue( page1, page1.indexOf( "watch/so1" ) < page1.indexOf( "watch/sm4" ) && page1.contains( "watch/sm2" ) );
		assertFalse( page1, page1.contains( "watch/sm1\"" ) );

		// menu_page loads page 2
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_page ) );
		enterPage( 2 );
		String page2 = waitForList( tab2, page1 );
		assertTrue( page2, page2.contains( "watch/sm1\"" ) && !page2.contains( "watch/so1" ) );

		// a long press on a paging link opens the dialog with its page
		longPress( tab2, "https://www.nicovideo.jp/newarrival?page=1" );
		assertEquals( "1", ( (EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.text_page ) ).getText().toString() );
		enterPage( 1 );
		// Going back to page 1 gives exactly the first page again.
		assertEquals( page1, waitForList( tab2, page2 ) );

		// recent: recently commented first
		String recent = waitForList( tab( list, 2 ), page1 );
		assertTrue( recent, recent.indexOf( "watch/so1" ) < recent.indexOf( "watch/sm3" ) && recent.indexOf( "watch/sm2" ) < recent.indexOf( "watch/sm1" ) );

		// an empty field steps to page 1, and OK takes it as page 1
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_page ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText)dialog.findViewById( R.id.text_page );
		field.setText( "" );
		// Plus on an empty field gives 1 rather than failing to parse.
		dialog.findViewById( R.id.button_plus ).performClick();
		assertEquals( "1", field.getText().toString() );
		field.setText( "" );
		// OK on an empty field goes through the same path as a number; no page is checked after
		// it.
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
	}

	@Test
	public void historyEntryIsDeletedWithThePagesToken() throws Exception {
		MovieListActivity_nico list = open();
		String ranking = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		WebView tab4 = tab( list, 3 );
		// Refresh loads the current tab, which is the history here.
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		String history = waitForList( tab4, ranking );
		assertTrue( history, history.contains( "watch/so1" ) && history.contains( "watch/sm1" ) );
		assertTrue( history, history.contains( "https://www.nicovideo.jp/delete/sm1'" ) );

		// The delete link first asks for confirmation. On OK the entry is removed and the tab
		// loads again.
		tap( tab4, "https://www.nicovideo.jp/delete/sm1" );
		confirm( list, R.string.message_confirm_delete );
		String after = waitForList( tab4, history );
		// Success shows the completion toast, and only the deleted entry disappears.
		assertEquals( list.getString( R.string.message_complete_delete ), ShadowToast.getTextOfLatestToast() );
		assertTrue( after, after.contains( "watch/so1" ) && !after.contains( "watch/sm1" ) );
	}

	@Test
	public void mylistTabShowsTheChosenListInEverySortAndDeletesAnEntry() throws Exception {
		MovieListActivity_nico list = open();
		String shown = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		WebView tab5 = tab( list, 4 );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		// Refresh on the mylist tab first asks which group to show.
		pickGroup( list, "とりあえずマイリスト" );
		shown = waitForList( tab5, shown );
		// "とりあえずマイリスト" holds sm3 before sm2 and not sm1.
		assertTrue( shown, shown.indexOf( "watch/sm3" ) < shown.indexOf( "watch/sm2" ) && !shown.contains( "watch/sm1" ) );

		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_list_select ) );
		pickGroup( list, "お気に入り音楽" );
		shown = waitForList( tab5, shown );
		assertTrue( shown, shown.contains( "お気に入り音楽" ) && shown.contains( "watch/sm1" ) && !shown.contains( "watch/sm3" ) );

		// sort kinds 1..11 and back to 0: added, title, views, comments, mylists, posted; ascending, descending
		boolean[] sm1First = { true, false, true, false, false, true, false, true, false, true, true, false };
		// i runs 1..12, so kind takes 1..11 and ends on 0, leaving the default sort in place.
		// kind/2 is the sort field and kind%2 the direction; for example, kind 5 gives field 2 and
		// direction 1, and sm1First[5] expects sm2 first.
		for( int i = 1; i <= 12; i++ ){
			int kind = i % 12;
			SiteTestSupport.sort( list, kind / 2, kind % 2 );
			shown = waitForList( tab5, "" );// cleared and loaded again
			// The kind is put into the message so a failure shows which sort broke.
			assertEquals( "kind " + kind, sm1First[ kind ], shown.indexOf( "watch/sm1" ) < shown.indexOf( "watch/sm2" ) );
		}

		// the delete button of sm2 (its item id is its thread)
		assertTrue( shown, shown.contains( "https://www.nicovideo.jp/delete/1000000002'" ) );
		tap( tab5, "https://www.nicovideo.jp/delete/1000000002" );
		// A mylist entry has its own confirmation message, unlike the history.
		confirm( list, R.string.message_confirm_delete_mylist );
		String after = waitForList( tab5, shown );
		assertEquals( list.getString( R.string.message_complete_delete ), ShadowToast.getTextOfLatestToast() );
		assertTrue( after, after.contains( "watch/sm1" ) && !after.contains( "watch/sm2" ) );

		// without the session the site gives no token: the wait closes and the failure shows
		ComApplication.getNicoLoginContext().setCookie( null );
		tap( tab5, "https://www.nicovideo.jp/delete/1000000001" );
		confirm( list, R.string.message_confirm_delete_mylist );
		// The wait dialog appears after OK, while the token request runs.
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue( wait instanceof ProgressDialog );
		// Ends when the failure toast shows; by then the wait dialog must be closed.
		SiteTestSupport.idleUntil( () -> list.getString( R.string.message_fail_delete ).equals( ShadowToast.getTextOfLatestToast() ) );
		assertFalse( wait.isShowing() );
	}

	@Test
	public void timelineShowsTheNewestEntriesAndItsNextLinkAppendsTheOlderOnes() throws Exception {
		MovieListActivity_nico list = open();
		String ranking = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		final WebView tab6 = tab( list, 5 );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		String first = waitForList( tab6, ranking );
		// The first timeline page has sm4 before sm1 and not yet the older sm3.
		assertTrue( first, first.indexOf( "watch/sm4" ) < first.indexOf( "watch/sm1" ) && !first.contains( "watch/sm3" ) );
		String next = "https://www.nicovideo.jp/api/nicorepo/timeline/my/all?client_app=pc_myrepo&cursor=2";
		// The next link is written into the page with its "?" encoded as %3f.
		assertTrue( first, first.contains( next.replace( "?", "%3f" ) ) );

		tap( tab6, next );
		// The older entries arrive as a javascript: URL run in the page, not as a new loadData.
		SiteTestSupport.idleUntil( () -> String.valueOf( shadowOf( tab6 ).getLastLoadedUrl() ).startsWith( "javascript:" ) );
		String append = shadowOf( tab6 ).getLastLoadedUrl();
		assertTrue( append, append.contains( "$('.articleBody').append(" ) && append.contains( "watch/sm3" ) && !append.contains( "watch/sm4" ) );
		assertEquals( first, data( tab6 ) );// appended to, not replaced
	}

	@Test
	public void videoLinksOpenTheInfoScreenSiteLinksLoadInPlaceOthersGoOut() throws Exception {
		MovieListActivity_nico list = open();
		WebView tab1 = (WebView)list.findViewById( R.id.webView1 );
		String ranking = waitForList( tab1, "" );

		tap( tab1, "https://www.nicovideo.jp/watch/sm1" );
		// A watch link starts ACTION_VIEW with only the URL. Resolving that intent shows that the
		// info screen is the activity that handles it.
		Intent video = shadowOf( list ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, video.getAction() );
		assertEquals( "https://www.nicovideo.jp/watch/sm1", video.getDataString() );
		ResolveInfo info = list.getPackageManager().resolveActivity( video, 0 );
		assertEquals( MovieInfoActivity_nico.class.getName(), info.activityInfo.name );

		tap( tab1, "https://www.nicovideo.jp/ranking/genre/game?term=24h" );
		// A site link loads in the same WebView, and nothing is started.
		assertTrue( shadowOf( list ).getNextStartedActivity() == null );
		String game = waitForList( tab1, ranking );
		assertTrue( game, game.contains( "data-video-id=\"sm2\"" ) && !game.contains( "data-video-id=\"sm1\"" ) );

		tap( tab1, "http://www.example.com/cat" );
		Intent out = shadowOf( list ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, out.getAction() );
		assertEquals( "http://www.example.com/cat", out.getDataString() );
		// An outside link is left to whatever app handles it, so no component is set.
		assertTrue( out.getComponent() == null );
	}

	@Test
	public void continuousAndRandomPlayGoThroughTheMylist() throws Exception {
		MovieListActivity_nico list = open();
		String shown = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		WebView tab5 = tab( list, 4 );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		pickGroup( list, "お気に入り音楽" );
		waitForList( tab5, shown );
		Menu menu = shadowOf( list ).getOptionsMenu();
		// Prepared so the play-mode items can be found and selected.
		list.onPrepareOptionsMenu( menu );

		// continuous: sm1, then sm2, then the end dialog offers to start again
		list.onOptionsItemSelected( menu.findItem( R.id.menu_continuous_play ) );
		tap( tab5, "https://www.nicovideo.jp/watch/sm1" );
		assertTrue( shadowOf( list ).getNextStartedActivity() == null );// the play menu comes first
		// The play choice is selected with a RoboMenuItem built from the string resource id.
		list.onContextItemSelected( new RoboMenuItem( R.string.menu_continuous_play ) );
		playedAndReturned( list, "sm1" );
		playedAndReturned( list, "sm2" );
		// After the last video of the list, the end dialog offers to start over, and OK starts
		// again at sm1.
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( list.getString( R.string.message_next_play_complete ), shadowOf( end ).getMessage().toString() );
		SiteTestSupport.click( end, AlertDialog.BUTTON_POSITIVE );
		playedAndReturned( list, "sm1" );
		// Drops the pending start, so the random part begins with nothing queued.
		shadowOf( list ).getNextStartedActivity();

		// random: another video of the list follows
		list.onOptionsItemSelected( menu.findItem( R.id.menu_random_play ) );
		tap( tab5, "https://www.nicovideo.jp/watch/sm2" );
		list.onContextItemSelected( new RoboMenuItem( R.string.menu_random_play ) );
		playedAndReturned( list, "sm2" );
		// With two videos in the list, random play follows sm2 with the other one, sm1.
		playedAndReturned( list, "sm1" );

		// a private mylist, loaded again after a network fault, whose other video (sm5) is deleted:
		// random play gives the same video again
		String music = data( tab5 );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_list_select ) );
		pickGroup( list, "あとで見る" );
		String later = waitForList( tab5, music );
		final Object loaded = shadowOf( tab5 ).getLastLoadData();
		SiteTestSupport.site( "drop?n=4" );// the HTTP client itself tries 4 times before the loader retries
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		// The new content equals the earlier page, so the wait looks for a new loadData object
		// instead of different text.
		SiteTestSupport.idleUntil( () -> shadowOf( tab5 ).getLastLoadData() != loaded && data( tab5 ).contains( "</html>" ) );
		// After the retries, the page is the same as before the fault.
		assertEquals( later, data( tab5 ) );
		tap( tab5, "https://www.nicovideo.jp/watch/sm4" );
		list.onContextItemSelected( new RoboMenuItem( R.string.menu_random_play ) );
		playedAndReturned( list, "sm4" );
		playedAndReturned( list, "sm4" );
	}

	@Test
	public void searchResultsInEverySortKindByKeywordOrTagAndPage() throws Exception {
		// sort kinds 0-12 (SearchActivity's search_type) of the keyword テスト
		String[] expected = { "sm1 sm2 sm3", "sm3 sm2 sm1", "sm1 sm2 sm3", "sm1 sm2 sm3", "sm1 sm2 sm3", "sm2 sm1 sm3",
				"sm3 sm2 sm1", "sm1 sm2 sm3", "sm3 sm2 sm1", "sm3 sm2 sm1", "sm3 sm2 sm1", "sm3 sm1 sm2", "sm1 sm2 sm3" };
		// Each kind opens a new search screen. The results appear in the single webView, not in
		// the tab views.
		for( int type = 0; type < expected.length; type++ ){
			MovieListActivity_nico list = search( type, 0, "テスト" );
			String shown = waitForList( (WebView)list.findViewById( R.id.webView ), "" );
			// order lists only the ids it finds, so keyword results without sm4 and so1 give three
			// ids.
			assertEquals( "type " + type, expected[ type ], order( shown, "sm1", "sm2", "sm3", "sm4", "so1" ) );
		}
		// tag search
		MovieListActivity_nico tag = search( 0, 1, "ネコ" );
		assertEquals( "sm3", order( waitForList( (WebView)tag.findViewById( R.id.webView ), "" ), "sm1", "sm2", "sm3", "sm4", "so1" ) );

		// 動画 finds five: newest first, four a page; menu_page and a long press on a paging link
		MovieListActivity_nico list = search( 1, 0, "動画" );
		WebView view = (WebView)list.findViewById( R.id.webView );
		String page1 = waitForList( view, "" );
		// Newest first, four to a page, so the oldest, sm1, moves to page 2.
		assertEquals( "so1 sm4 sm3 sm2", order( page1, "sm1", "sm2", "sm3", "sm4", "so1" ) );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_page ) );
		enterPage( 2 );
		String page2 = waitForList( view, page1 );
		assertEquals( "sm1", order( page2, "sm1", "sm2", "sm3", "sm4", "so1" ) );
		// The keyword in the paging link is URI-encoded, as in the site's search URL.
		longPress( view, "https://www.nicovideo.jp/search/" + Uri.encode( "動画" ) + "?sort=n&order=d&page=1" );
		enterPage( 1 );
		assertEquals( page1, waitForList( view, page2 ) );
	}

	@Test
	public void publicMylistPageIsSavedAsAFavouriteWithOrWithoutATag() throws Exception {
		Intent intent = new Intent( mMain.getApplicationContext(), MovieListActivity_nico.class );
		// Opened directly with a public mylist URL instead of through the main menu.
		intent.setData( Uri.parse( mMain.getString( R.string.nico_url ) + "mylist/1" ) );
		MovieListActivity_nico list = Robolectric.buildActivity( MovieListActivity_nico.class, intent ).setup().get();
		String shown = waitForList( (WebView)list.findViewById( R.id.webView ), "" );
		assertTrue( shown, shown.contains( "<h3>お気に入り音楽</h3>" ) );
		assertEquals( "sm1 sm2", order( shown, "sm1", "sm2", "sm3" ) );
		// the page's answer for a long press where no link is: the list's menu, nothing started
		list.handleMessage( android.os.Message.obtain( null, HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF ) );
		// Nothing is started by that message.
		assertTrue( shadowOf( list ).getNextStartedActivity() == null );

		// without a tag
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_favorite ) );
		// Item 0 of the tag choice means no tag.
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		SiteTestSupport.idle();
		File favorites = new File( list.getFilesDir(), "favorite_mylist" );
		// The favourite file holds the mylist number, here 1, read as UTF-8 and trimmed.
		assertEquals( "1", new String( java.nio.file.Files.readAllBytes( new File( favorites, "お気に入り音楽.hdp" ).toPath() ), "UTF-8" ).trim() );

		// with a new tag
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_favorite ) );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 1 );
		SiteTestSupport.idle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)shadowOf( name ).getView() ).setText( "音楽" );
		SiteTestSupport.click( name, AlertDialog.BUTTON_POSITIVE );
		// A tagged favourite goes into a subfolder named after the tag, and the toast names the
		// tag.
		assertTrue( new File( favorites, "音楽/お気に入り音楽.hdp" ).isFile() );
		assertTrue( ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains( "音楽" ) );
	}

	@Test
	public void withoutACookieTheScreenLogsInByItselfOrAsksThenLoads() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mMain.getApplicationContext() );
		// the saved account logs in by itself
		ComApplication.getNicoLoginContext().setCookie( null );
		// With the saved account from setUp, the screen logs in by itself.
		MovieListActivity_nico list = open();
		String shown = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		assertTrue( shown, shown.contains( "data-video-id=\"sm1\"" ) );
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );
		// No login dialog may be the latest alert after the automatic login.
		assertFalse( list.getString( R.string.menu_login ).equals( String.valueOf( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle() ) ) );

		// no saved password: the login dialog asks
		sp.edit().putString( "nico_login_password", "" ).commit();
		ComApplication.getNicoLoginContext().setCookie( null );
		list = open();
		SiteTestSupport.answerLogin( list, SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		shown = waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		assertTrue( shown, shown.contains( "data-video-id=\"sm1\"" ) );
		assertFalse( sp.getString( "nico_login_password", "" ).isEmpty() );
	}

	@Test
	public void backOnTheWaitDialogStopsTheLoadsAndClosesTheScreen() throws Exception {
		MovieListActivity_nico list = open();
		waitForList( (WebView)list.findViewById( R.id.webView1 ), "" );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_refresh ) );
		// Refresh shows the list wait dialog. ProgressDialog is an AlertDialog, so
		// getLatestAlertDialog returns it.
		ProgressDialog wait = (ProgressDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( wait.isShowing() );
		assertEquals( list.getString( R.string.message_download_movie_list ), shadowOf( wait ).getMessage().toString() );
		wait.onBackPressed();
		SiteTestSupport.idle();
		assertFalse( wait.isShowing() );
		assertTrue( list.isFinishing() );
		// Back also stops the list loader, which the screen returns as an XmlLoader.
		assertFalse( ( (XmlLoader)list.getMovieListLoader() ).isStarted() );
	}
}
