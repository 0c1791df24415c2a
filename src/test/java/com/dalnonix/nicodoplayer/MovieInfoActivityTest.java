/*
 * Drives the video info screen end to end, using the search screen for most tests. searchId logs
 * in, opens the search screen from the main menu, switches it to id mode and searches; open() then
 * builds the started info activity and waits until its list is set or an error dialog appears. The
 * helpers turn the list into comparable strings, tap buttons and wait for the visible result,
 * which is a toast, a new dialog or a started screen. mMain is the state these steps share: it is
 * filled lazily with the premium account, so a test that logs in before its first open() decides
 * the account for every later search. The tests compare the resulting rows, intents, files and
 * toasts with the expected text for the test site's videos.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.IconArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class MovieInfoActivityTest {
	/**
	 * The main screen that searches and the history and favourites screens are opened from. JUnit
	 * makes a new instance for each test, so this is null at every test start, and later open()
	 * calls in the same test reuse the login.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
	}

	/** Main menu → search screen → id search, which starts the info screen. */
	private SearchActivity searchId( String id ) throws InterruptedException {
		if( mMain == null ){
			// Lazy login with the premium account. A test that assigned mMain before its first
			// open() keeps its own account.
			mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		}
		// Row 1 of the main menu is the search row, in the order MainActivityTest checks.
		SearchActivity search = SiteTestSupport.openFromMainMenu( mMain, 1, SearchActivity.class );
		// Id mode is chosen before the keyword is set, so the search treats the text as a video
		// id.
		search.findViewById( R.id.radiobutton_movie_id ).performClick();
		( (EditText)search.findViewById( R.id.text_search_keyword ) ).setText( id );
		search.findViewById( R.id.button_search ).performClick();
		return search;
	}

	/** Opens the info screen by an id search and waits until its list or an error shows. */
	private MovieInfoActivity_nico open( String id ) throws InterruptedException {
		SearchActivity search = searchId( id );
		// Captured before the screen starts, so an error dialog from this open counts as new even
		// when an older alert is still the latest one.
		final AlertDialog before = alert();
		final MovieInfoActivity_nico info = SiteTestSupport.openStarted( search, MovieInfoActivity_nico.class );
		// The wait stops as soon as the adapter is set (the info has loaded) or a different alert
		// appears (the load failed).
		SiteTestSupport.idleUntil( () -> list( info ).getAdapter() != null || alert() != before );
		return info;
	}

	/** the latest alert dialog that is not a wait dialog */
	private static AlertDialog alert(){
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest. ProgressDialog extends AlertDialog, so it is excluded
		// explicitly; otherwise a wait dialog could be returned.
		for( int i = shown.size() - 1; i >= 0; i-- ){
			if( shown.get( i ) instanceof AlertDialog && !( shown.get( i ) instanceof ProgressDialog ) ){
				return (AlertDialog)shown.get( i );
			}
		}
		return null;
	}

	private static ListView list( MovieInfoActivity_nico info ){
		return (ListView)info.findViewById( R.id.list_view_movie_info );
	}

	/** the rows as text, links as "text<url>" */
	private static List<String> rows( MovieInfoActivity_nico info ){
		ListAdapter adapter = list( info ).getAdapter();
		List<String> rows = new ArrayList<String>();
		for( int i = 0; i < adapter.getCount(); i++ ){
			Object item = adapter.getItem( i );
			// IconArrayItem rows give their text. Other items, Spanned ones included, use
			// toString, which for a Spanned gives only its plain characters.
			String row = item instanceof IconArrayItem ? ( (IconArrayItem)item ).getText() : item.toString();
			if( item instanceof Spanned ){
				Spanned spanned = (Spanned)item;
				for( URLSpan span : spanned.getSpans( 0, spanned.length(), URLSpan.class ) ){
					row += " <" + spanned.subSequence( spanned.getSpanStart( span ), spanned.getSpanEnd( span ) ) + "|" + span.getURL() + ">";
				}
			}
			rows.add( row );
		}
		return rows;
	}

	/** Taps the button and waits until a toast or a new dialog shows or a screen starts. */
	private static void tap( final MovieInfoActivity_nico info, int button ) throws InterruptedException {
		// Remembered before the click, so the wait can tell a dialog that this tap opened from one
		// shown earlier.
		final Dialog before = ShadowDialog.getLatestDialog();
		// Cleared so that a toast left by an earlier step does not end this wait at once.
		ShadowToast.reset();
		info.findViewById( button ).performClick();
		SiteTestSupport.idleUntil( () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			// A new dialog counts only if it is not a wait dialog and is still showing. A progress
			// dialog that opens while loading therefore keeps the wait going.
			return ShadowToast.getLatestToast() != null || shadowOf( info ).peekNextStartedActivity() != null
					|| ( latest != before && !( latest instanceof ProgressDialog ) && latest.isShowing() );
		} );
	}

	private static Intent play( MovieInfoActivity_nico info ) throws InterruptedException {
		tap( info, R.id.button_movie_play );
		// getNextStartedActivity consumes the intent, so each play() reads only the launch that
		// its own tap made.
		Intent intent = shadowOf( info ).getNextStartedActivity();
		assertEquals( PlayerActivity.class.getName(), intent.getComponent().getClassName() );
		return intent;
	}

	@Test
	public void idSearchShowsTheInfoCopiesItToTheHistoryAndTheHistoryEntryOpensIt() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		// List.toString joins the rows with ", " inside brackets, the form that the expected
		// prefix and suffix are written in.
		String rows = rows( info ).toString();
		// Rows alternate label and value. The comment row's links cover the bare id sm2, the full
		// watch URL and mylist/1, each mapped to its site URL, and the tag links carry the tag
		// percent-encoded.
		assertTrue( rows, rows.startsWith( "[動画サイト, ニコニコ動画, 動画ID, sm1, タイトル, テスト動画その1 オープニング, "
				+ "投稿日時, 2007-03-06 00:33:00, 再生時間, 1:35, "
				+ "投稿者, プレミアム会員テスト <プレミアム会員テスト|https://www.nicovideo.jp/user/1001>, "
				+ "投稿者タグ, 音楽 <音楽|https://www.nicovideo.jp/tag/%E9%9F%B3%E6%A5%BD>, "
				+ "投稿者コメント, 最初のテスト動画です。続きは sm2 へ。\n詳しくは https://www.nicovideo.jp/watch/sm2 と mylist/1 を見てください。 "
				+ "<sm2|https://www.nicovideo.jp/watch/sm2> <https://www.nicovideo.jp/watch/sm2|https://www.nicovideo.jp/watch/sm2> "
				+ "<mylist/1|https://www.nicovideo.jp/mylist/1>, "
				+ "ユーザータグ, テスト, VOCALOID <テスト|https://www.nicovideo.jp/tag/%E3%83%86%E3%82%B9%E3%83%88> <VOCALOID|https://www.nicovideo.jp/tag/VOCALOID>, " ) );
		// Only the start and the end are fixed; the rows between the user tags and the view count
		// are not checked.
		assertTrue( rows, rows.endsWith( "再生数, 12345, コメント数, 4]" ) );
		// The history entry is a file named after the title with the .hdp extension, under history
		// in the app's files directory.
		File history = new File( info.getFilesDir(), "history/テスト動画その1 オープニング.hdp" );
		assertTrue( history.exists() );

		// the history screen's entry opens the info from the saved .hdp file
		BrowsingHistoryListActivity list = SiteTestSupport.openFromMainMenu( mMain, 3, BrowsingHistoryListActivity.class );
		shadowOf( (ListView)list.findViewById( R.id.list_view_main ) ).performItemClick( 0 );
		final MovieInfoActivity_nico saved = SiteTestSupport.openStarted( list, MovieInfoActivity_nico.class );
		assertEquals( "file://" + history.getAbsolutePath(), saved.getIntent().getDataString() );
		SiteTestSupport.idleUntil( () -> list( saved ).getAdapter() != null );
		// The list read from the file must render exactly like the list read from the site, links
		// included.
		assertEquals( rows, rows( saved ).toString() );

		// browsing_history_period 0 keeps no history
		PreferenceManager.getDefaultSharedPreferences( info ).edit().putString( "browsing_history_period", "0" ).commit();
		open( "sm2" );
		assertFalse( new File( info.getFilesDir(), "history/テスト動画その2 エンディング.hdp" ).exists() );
	}

	@Test
	public void aDeletedVideoIsReadFromTheWatchPageAndAnUnknownOneClosesWithTheErrorDialog() throws Exception {
		// sm5 is a deleted video. Its rows still come from the watch page, with "-" as the length
		// and the date in another format, and a 404 toast is shown as well.
		MovieInfoActivity_nico info = open( "sm5" );
		String rows = rows( info ).toString();
		assertTrue( rows, rows.startsWith( "[動画サイト, ニコニコ動画, 動画ID, sm5, タイトル, 削除された動画, 投稿日時, 2011/07/07 07:07, 再生時間, -, "
				+ "投稿者, 投稿者テスト <投稿者テスト|https://www.nicovideo.jp/user/1003>, 投稿者タグ, テスト <テスト|https://www.nicovideo.jp/tag/%E3%83%86%E3%82%B9%E3%83%88>, " ) );
		assertEquals( info.getString( R.string.message_fail_movie_info_404 ), ShadowToast.getTextOfLatestToast() );

		// sm999 is unknown, so no list appears and open() returns on the error dialog.
		info = open( "sm999" );
		AlertDialog error = alert();
		assertEquals( info.getString( R.string.message_fail_movie_info ), shadowOf( error ).getMessage().toString() );
		// Confirming the error dialog finishes the info screen.
		SiteTestSupport.click( error, AlertDialog.BUTTON_POSITIVE );
		assertTrue( info.isFinishing() );
	}

	/** Prepares the menu as it opens: whether the old and the new play mode are marked. */
	private static String modeMarks( MovieInfoActivity_nico info, Menu menu ){
		// Called directly, as opening the menu would, so the checked marks are refreshed from the
		// current mode before they are read.
		info.onPrepareOptionsMenu( menu );
		return menu.findItem( R.id.menu_play_mode_old ).isChecked() + " " + menu.findItem( R.id.menu_play_mode_new ).isChecked();
	}

	@Test
	public void playStartsThePlayerWithTheStreamAndTheMenuChangesTheRequest() throws Exception {
		// Logs in with the normal account before any open(), so searchId's lazy login is skipped
		// and the whole test runs as a normal member.
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.NORMAL_MAIL, SiteTestSupport.NORMAL_PASSWORD );
		MovieInfoActivity_nico info = open( "sm1" );
		Intent player = play( info );
		// The default mode plays the direct stream URL. The extras carry type 13, the id, the
		// title and a length of "2" for this video.
		assertEquals( "https://smile.nicovideo.jp/smile?m=1000000001.1665", player.getDataString() );
		assertEquals( 13, player.getIntExtra( "movie_type", 0 ) );
		assertEquals( "sm1", player.getStringExtra( "movie_id" ) );
		assertEquals( "テスト動画その1 オープニング", player.getStringExtra( "movie_name" ) );
		assertEquals( "2", player.getStringExtra( "movie_length" ) );
		// The cookie extra carries the user_session value from the login.
		assertTrue( player.getStringExtra( "cookie" ).contains( "user_session=" ) );

		// eco mode (served to normal members only) and the session API mode from the menu
		info.onOptionsItemSelected( new RoboMenuItem( R.id.menu_force_eco_mode ) );
		// Eco mode gives the same stream URL with "low" appended.
		assertEquals( "https://smile.nicovideo.jp/smile?m=1000000001.1665low", play( info ).getDataString() );
		// the play-mode submenu marks the chosen mode alone
		Menu menu = shadowOf( info ).getOptionsMenu();
		// Before any change, the old mode alone is checked.
		assertEquals( "true false", modeMarks( info, menu ) );
		info.onOptionsItemSelected( menu.findItem( R.id.menu_play_mode_new ) );
		assertEquals( "false true", modeMarks( info, menu ) );
		player = play( info );
		// The new mode plays a generated data URL on the session host. The player also gets the
		// session URL and an XML session body.
		assertTrue( player.getDataString(), player.getDataString().matches( "https://dmc\\.nicovideo\\.jp/data/[^/]+/video\\.mp4" ) );
		assertTrue( player.getStringExtra( "session_url" ).startsWith( "https://dmc.nicovideo.jp/api/sessions/" ) );
		assertTrue( player.getStringExtra( "session_data" ).startsWith( "<session>" ) );
		// sm3's description, in the page's data, holds a percent sign
		player = play( open( "sm3" ) );
		assertTrue( player.getDataString(), player.getDataString().matches( "https://dmc\\.nicovideo\\.jp/data/[^/]+/video\\.mp4" ) );
	}

	@Test
	public void commentDownloadSavesTheCommentsAndToastsTheCount() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		// tap() returns once the confirmation dialog is showing.
		tap( info, R.id.button_comment_download );
		AlertDialog confirm = alert();
		assertEquals( info.getString( R.string.message_download_comment_confirm ), shadowOf( confirm ).getMessage().toString() );
		// After OK the download runs in the background, and the test waits for the toast that ends
		// it.
		confirm.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		SiteTestSupport.waitForToast();
		// The toast carries the comment count: 4, the same as the comment count row of sm1's info.
		assertEquals( "コメントを保存しました [コメント:4件]", ShadowToast.getTextOfLatestToast() );
		// The comments are saved as <title>.xml in the work directory.
		String saved = FileUtil.readFile( FileUtil.getWorkDir( info ) + "/テスト動画その1 オープニング.xml" );
		assertTrue( saved, saved.contains( ">最初のコメント</chat>" ) );
	}

	@Test
	public void favouriteCopiesTheInfoIntoTheChosenTagAndIsOffForAVideoFromTheFavourites() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		File favorite = new File( info.getFilesDir(), "favorite" );

		// Tapping favourite shows the tag choice; item 0 saves at once, so no wait is needed
		// before the checks.
		info.findViewById( R.id.button_favorite_entry ).performClick();
		AlertDialog tags = alert();
		shadowOf( tags ).clickOnItem( 0 );	// no tag
		assertEquals( "お気に入り（タグなし）に登録しました", ShadowToast.getTextOfLatestToast() );
		assertTrue( new File( favorite, "テスト動画その1 オープニング.hdp" ).exists() );

		info.findViewById( R.id.button_favorite_entry ).performClick();
		shadowOf( alert() ).clickOnItem( 1 );	// a new tag
		// Idles so the tag-name dialog opened by the item click shows before alert() reads it.
		SiteTestSupport.idle();
		AlertDialog create = alert();
		( (EditText)create.findViewById( R.id.text_tag_name ) ).setText( "好きな曲" );
		SiteTestSupport.click( create, AlertDialog.BUTTON_POSITIVE );
		assertEquals( "お気に入り（タグ：好きな曲）に登録しました", ShadowToast.getTextOfLatestToast() );
		// A tagged favourite is stored in a subfolder named after the tag.
		assertTrue( new File( favorite, "好きな曲/テスト動画その1 オープニング.hdp" ).exists() );

		// opened from the favourites screen, the button is off
		FavoriteListTabActivity favourites = SiteTestSupport.openFromMainMenu( mMain, 2, FavoriteListTabActivity.class );
		ListView list = (ListView)favourites.findViewById( R.id.list_view_main );
		// Clicks the last row of the favourites list, which this test treats as the saved sm1
		// file.
		int file = list.getAdapter().getCount() - 1;
		shadowOf( list ).performItemClick( file );
		MovieInfoActivity_nico saved = SiteTestSupport.openStarted( favourites, MovieInfoActivity_nico.class );
		// An info screen opened from a favourite file cannot be added to the favourites again.
		assertFalse( saved.findViewById( R.id.button_favorite_entry ).isEnabled() );
	}

	@Test
	public void mylistEntryAddsTheVideoOrShowsTheSitesReason() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		// Two rounds add sm1 to the same group: the first gets the success toast, and the second
		// gets the site's refusal.
		for( int round = 0; round < 2; round++ ){
			final AlertDialog before = alert();
			info.findViewById( R.id.button_mylist_entry ).performClick();
			SiteTestSupport.idleUntil( () -> alert() != before );
			final AlertDialog groups = alert();
			ListAdapter names = groups.getListView().getAdapter();
			int later = 0;
			// Looks the group up by its name rather than by a fixed index. If the name is missing,
			// getItem runs past the end and the test fails there.
			while( !"あとで見る".equals( names.getItem( later ).toString() ) ){
				later++;
			}
			// Reset so round 0's success toast cannot end round 1's wait.
			ShadowToast.reset();
			shadowOf( groups ).clickOnItem( later );
			// Ends on a toast (success) or on an alert other than the group list (failure).
			SiteTestSupport.idleUntil( () -> ShadowToast.getLatestToast() != null || alert() != groups );
			if( round == 0 ){
				assertEquals( "[あとで見る]に登録しました", ShadowToast.getTextOfLatestToast() );
			}
		}
		String failure = shadowOf( alert() ).getMessage().toString();
		// The failure message is the generic text, a blank line, then the site's reason in
		// brackets.
		assertEquals( info.getString( R.string.message_fail_entry ) + "\n\n[すでに登録されています]", failure );

		// without the session the site gives no token: the wait closes and the failure shows
		final AlertDialog shown = alert();
		info.findViewById( R.id.button_mylist_entry ).performClick();
		SiteTestSupport.idleUntil( () -> alert() != shown );
		final AlertDialog groups = alert();
		// The cookie is cleared after the group list has loaded, so only the entry request runs
		// without a session.
		ComApplication.getNicoLoginContext().setCookie( null );
		shadowOf( groups ).clickOnItem( 0 );
		Dialog wait = ShadowDialog.getLatestDialog();
		// Checked right after the click, before the looper runs, so the wait dialog is caught
		// while it is shown.
		assertTrue( wait instanceof ProgressDialog );
		SiteTestSupport.idleUntil( () -> alert() != groups );
		assertTrue( shadowOf( alert() ).getMessage().toString().startsWith( info.getString( R.string.message_fail_entry ) ) );
		// The wait dialog must be closed once the failure shows.
		assertFalse( wait.isShowing() );
	}

	@Test
	public void menuOpensTheThumbnailRelatedVideosShareAndTheMainMenu() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		Menu menu = shadowOf( info ).getOptionsMenu();
		info.onPrepareOptionsMenu( menu );
		MenuItem thumbnailItem = menu.findItem( R.id.menu_thumbnail );
		// For sm1 the thumbnail item is visible once the menu has been prepared.
		assertTrue( thumbnailItem.isVisible() );
		info.onOptionsItemSelected( thumbnailItem );
		// The thumbnail screen gets the image URL as its data and loads an HTML page that shows
		// it.
		ThumbnailActivity thumbnail = SiteTestSupport.openStarted( info, ThumbnailActivity.class );
		String image = "https://nicovideo.cdn.nimg.jp/thumbnails/1000000001/1000000001";
		assertEquals( image, thumbnail.getIntent().getDataString() );
		WebView webView = (WebView)thumbnail.findViewById( R.id.webView1 );
		String page = shadowOf( webView ).getLastLoadData().data;
		assertTrue( page, page.contains( "<img src=\"" + image + "\"" ) );
		// loaded as a URI: '#' and '%' escaped
		assertTrue( page, page.contains( "background-color: %23000000;" ) && page.contains( "width=\"90%25\"" ) );
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, image );
		Intent viewer = shadowOf( thumbnail ).getNextStartedActivity();
		assertEquals( image, viewer.getDataString() );
		assertEquals( "image/*", viewer.getType() );

		info.onOptionsItemSelected( new RoboMenuItem( R.id.menu_relation_video ) );
		Intent related = shadowOf( info ).getNextStartedActivity();
		assertEquals( RelationVideoActivity.class.getName(), related.getComponent().getClassName() );
		// The related-videos screen is started with the relation API URL for this id.
		assertEquals( "https://www.nicovideo.jp/api/getrelation?video=sm1", related.getDataString() );

		info.onOptionsItemSelected( new RoboMenuItem( R.id.menu_share ) );
		// The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
		Intent share = shadowOf( info ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		// The share text is the title, the short URL and the id as a hashtag.
		assertEquals( "テスト動画その1 オープニング https://nico.ms/sm1 #sm1", share.getStringExtra( Intent.EXTRA_TEXT ) );

		info.onOptionsItemSelected( new RoboMenuItem( R.id.menu_back_to_main_menu ) );
		Intent main = shadowOf( info ).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), main.getComponent().getClassName() );
		// CLEAR_TOP brings back the existing main screen, and the info screen finishes itself.
		assertTrue( ( main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 );
		assertTrue( info.isFinishing() );
	}

	@Test
	public void playLogsInByItselfWithoutACookieAndBackOnTheWaitDialogClosesTheScreen() throws Exception {
		MovieInfoActivity_nico info = open( "sm1" );
		// The cookie is cleared after the info has loaded, so play must log in again before it can
		// get the stream URL.
		ComApplication.getNicoLoginContext().setCookie( null );
		assertEquals( "https://smile.nicovideo.jp/smile?m=1000000001.1665", play( info ).getDataString() );
		// The new cookie is stored back into the shared login context.
		assertNotNull( ComApplication.getNicoLoginContext().getCookie() );

		// Only searches; the started intent is then built into an activity by hand.
		SearchActivity search = searchId( "sm2" );
		// Back while the info still loads (created only, so that no reply has been handled yet)
		info = Robolectric.buildActivity( MovieInfoActivity_nico.class, shadowOf( search ).getNextStartedActivity() ).create().get();
		Dialog wait = ShadowDialog.getLatestDialog();
		// While the info loads, its wait dialog is showing.
		assertTrue( wait instanceof ProgressDialog && wait.isShowing() );
		wait.onBackPressed();
		// Idling lets the cancel take effect before the dialog and the screen are checked.
		SiteTestSupport.idle();
		assertFalse( wait.isShowing() );
		assertTrue( info.isFinishing() );
	}
}
