/*
 * Robolectric tests that drive continuous, random and popup play from the info screen, a mylist
 * screen, the favourites screen and the service's notification, against the player registered by
 * PopupPlayer.register. Each test resets the site and logs in as the premium account in setUp.
 * Tests that need the player install its package through the shadow package manager first. They
 * then use idleUntil to wait for the player to record start requests, and check each request by
 * its 1-based position. tearDown unregisters the player so that no registration carries into the
 * next test.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonix.popupplayer.PopupPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ContinuousPlayTest {
	/**
	 * The stream URL for sm1. Both the info screen's play intent data and the mylist start
	 * request's "url" extra must equal it.
	 */
	private static final String SM1_STREAM = "https://smile.nicovideo.jp/smile?m=1000000001.1665";
	private MainActivity mMain;
	/**
	 * Stays null until startPlayerApp runs, which is why tearDown checks it before unregistering.
	 */
	private PopupPlayer mPlayer;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
	}

	@After
	public void tearDown(){
		if( mPlayer != null ){
			mPlayer.unregister();
		}
	}

	/** Installs and starts the popup player stand-in (stubs/popupplayer). */
	private void startPlayerApp(){
		// The package has to be installed before the player registers, because until then the info
		// screen reports the player as missing and offers its store page instead.
		PackageInfo info = new PackageInfo();
		info.packageName = PopupPlayer.PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PopupPlayer.PACKAGE;
		shadowOf( mMain.getPackageManager() ).installPackage( info );
		mPlayer = PopupPlayer.register( mMain );
	}

	/** Waits until the player has taken `count` videos and returns the last request. */
	private Intent started( final int count, String movieId ) throws InterruptedException {
		// The started list grows over the whole test and is never cleared, so count keeps rising:
		// started(3, ...) waits until a third request exists. A count below 1 would make get(count
		// - 1) throw.
		SiteTestSupport.idleUntil( () -> mPlayer.getStarted().size() >= count );
		Intent start = mPlayer.getStarted().get( count - 1 );
		assertEquals( movieId, start.getStringExtra( "movie_id" ) );
		return start;
	}

	private String nextService( boolean started ){
		Application app = mMain.getApplication();
		// Each call takes the next intent off the shadow application's started or stopped service
		// queue, so repeated calls see successive events. It returns null once that queue is
		// empty.
		Intent intent = started ? shadowOf( app ).getNextStartedService() : shadowOf( app ).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Mylist 1 (sm1, sm2) as a link to it opens it, with continuous play on. */
	private MovieListActivity_nico openMylist() throws InterruptedException {
		Intent link = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.nicovideo.jp/mylist/1" ) );
		// setup() runs the activity up to resumed. waitForList then waits until the sm2 link
		// appears, so both videos are loaded before the menu is used.
		MovieListActivity_nico list = Robolectric.buildActivity( MovieListActivity_nico.class, link ).setup().get();
		SiteTestSupport.waitForList( list, "watch/sm2" );
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_continuous_play ) );
		return list;
	}

	/** Taps the video's link and picks the popup play from the menu that follows. */
	private static void popupPlay( MovieListActivity_nico list, String id, int choice ){
		WebView webView = (WebView)list.findViewById( R.id.webView );
		// A tap on a video link reaches the list through the WebView client's
		// shouldOverrideUrlLoading. That call opens the menu that pickMenuItem answers with
		// choice.
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, "https://www.nicovideo.jp/watch/" + id );
		SiteTestSupport.pickMenuItem( choice );
	}

	@Test
	public void infoScreenPopupPlaysTheStreamOrOffersThePlayersStorePage() throws Exception {
		MovieInfoActivity_nico info = SiteTestSupport.openInfo( "sm1" );
		info.findViewById( R.id.button_movie_popup_play ).performClick();
		// With no player installed, the button shows this offer dialog. Its positive button starts
		// a view intent on the player's store page.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( info.getString( R.string.message_not_install ), shadowOf( offer ).getMessage().toString() );
		SiteTestSupport.click( offer, AlertDialog.BUTTON_POSITIVE );
		assertEquals( "https://play.google.com/store/apps/details?id=com.dalnonix.popupplayer", shadowOf( info ).getNextStartedActivity().getDataString() );

		startPlayerApp();
		info.findViewById( R.id.button_movie_popup_play ).performClick();
		// The play intent is started asynchronously, so the test waits for it instead of reading
		// the queue at once.
		SiteTestSupport.idleUntil( () -> shadowOf( info ).peekNextStartedActivity() != null );
		Intent play = shadowOf( info ).getNextStartedActivity();
		assertEquals( "com.dalnonix.popupplayer.PlayerActivity", play.getComponent().getClassName() );
		assertEquals( SM1_STREAM, play.getDataString() );
		assertEquals( "テスト動画その1 オープニング", play.getStringExtra( "movie_name" ) );
		assertTrue( play.getStringExtra( "cookie" ).contains( "user_session=" ) );
	}

	@Test
	public void mylistPopupPlayFollowsTheListOrARandomVideoUntilTheEndOrCancel() throws Exception {
		startPlayerApp();
		MovieListActivity_nico list = openMylist();
		// Clearing the cookie before play checks that the saved account logs in again by itself.
		// The start request below must still carry user_session.
		ComApplication.getNicoLoginContext().setCookie( null );// the saved account logs in by itself
		popupPlay( list, "sm1", R.string.menu_continuous_popup_play );
		Intent start = started( 1, "sm1" );
		assertEquals( SM1_STREAM, start.getStringExtra( "url" ) );
		assertTrue( start.getBooleanExtra( "continuous_play", false ) );
		assertTrue( start.getStringExtra( "cookie" ).contains( "user_session=" ) );
		// Starting continuous play also starts ContinuousPlayService. A progress dialog with the
		// confirm message stays up while videos play.
		assertEquals( ContinuousPlayService.class.getName(), nextService( true ) );
		ProgressDialog playing = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals( list.getString( R.string.message_continuous_play_confirm ), shadowOf( playing ).getMessage().toString() );

		// complete() reports that the current video ended. The list moves on to sm2, and after sm2
		// the end of the list shows the play-again dialog and stops the service.
		mPlayer.complete();
		started( 2, "sm2" );
		mPlayer.complete();
		SiteTestSupport.idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( list.getString( R.string.message_next_play_complete ), shadowOf( again ).getMessage().toString() );
		assertEquals( ContinuousPlayService.class.getName(), nextService( false ) );
		SiteTestSupport.click( again, AlertDialog.BUTTON_POSITIVE );
		started( 3, "sm1" );

		// Cancelling the progress dialog asks the player to stop exactly once, and the service is
		// stopped.
		SiteTestSupport.click( (ProgressDialog)ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE );
		SiteTestSupport.idleUntil( () -> mPlayer.getStopCount() == 1 );
		assertEquals( ContinuousPlayService.class.getName(), nextService( false ) );

		// Random play: the other video follows
		list.onOptionsItemSelected( new RoboMenuItem( R.id.menu_random_play ) );
		// With random play on and only two videos in the list, the video after sm1 can only be
		// sm2.
		popupPlay( list, "sm1", R.string.menu_random_popup_play );
		started( 4, "sm1" );
		mPlayer.complete();
		started( 5, "sm2" );
		// close() ends play from the player's side. After the looper runs, no dialog is left
		// showing.
		mPlayer.close();
		SiteTestSupport.idle();
		assertFalse( ShadowDialog.getLatestDialog().isShowing() );
	}

	@Test
	public void favouritesPopupPlayFollowsTheSavedVideosOrARandomOne() throws Exception {
		startPlayerApp();
		// Both videos go into files/favorite, the folder the movie tab lists. The favourites
		// screen is opened as main menu item 2.
		File favorite = new File( mMain.getFilesDir(), "favorite" );
		FavoriteListTest.saveVideo( mMain, "sm1", favorite );
		FavoriteListTest.saveVideo( mMain, "sm2", favorite );
		FavoriteListTabActivity screen = SiteTestSupport.openFromMainMenu( mMain, 2, FavoriteListTabActivity.class );
		SiteTestSupport.idle();
		ListView videos = (ListView)screen.findViewById( R.id.list_view_main );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_continuous_play ) );
		shadowOf( videos ).performItemClick( 0 );
		SiteTestSupport.pickMenuItem( R.string.menu_continuous_popup_play );
		started( 1, "sm1" );
		mPlayer.complete();
		started( 2, "sm2" );
		mPlayer.complete();
		SiteTestSupport.idleUntil( () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		assertEquals( screen.getString( R.string.message_next_play_complete ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );
		SiteTestSupport.click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE );
		started( 3, "sm1" );
		mPlayer.close();
		SiteTestSupport.idle();

		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_random_play ) );
		// Random play starting from row 1 (sm2) can only continue with sm1.
		shadowOf( videos ).performItemClick( 1 );
		SiteTestSupport.pickMenuItem( R.string.menu_random_popup_play );
		started( 4, "sm2" );
		mPlayer.complete();
		started( 5, "sm1" );
	}

	@Test
	public void theNotificationStopsPlayAndOpensTheMainMenuOnlyWhenThePlayerIsGone() throws Exception {
		startPlayerApp();
		popupPlay( openMylist(), "sm1", R.string.menu_continuous_popup_play );
		started( 1, "sm1" );
		Intent service = shadowOf( mMain.getApplication() ).getNextStartedService();
		// The service is built from the intent the app started and its start command is run, so
		// the foreground notification it posts can be read.
		Notification notification = shadowOf( Robolectric.buildService( ContinuousPlayService.class, service ).create()
				.startCommand( 0, 1 ).get() ).getLastForegroundNotification();
		// The notification's content intent opens ContinuousPlayActivity, which the rest of the
		// test starts twice with that same intent.
		Intent open = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( ContinuousPlayActivity.class.getName(), open.getComponent().getClassName() );

		// the wait shows while the player is asked
		final ContinuousPlayActivity alive = Robolectric.buildActivity( ContinuousPlayActivity.class, open ).create().get();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		// While the player answers, the activity shows the wait dialog and then only finishes: it
		// starts no activity and stops no service.
		SiteTestSupport.idleUntil( alive::isFinishing );
		assertNull( shadowOf( alive ).getNextStartedActivity() );
		assertNull( nextService( false ) );

		// With the player unregistered, nothing answers. The same intent then opens MainActivity
		// and stops the service.
		mPlayer.unregister();
		final ContinuousPlayActivity gone = Robolectric.buildActivity( ContinuousPlayActivity.class, open ).create().get();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		SiteTestSupport.idleUntil( gone::isFinishing );
		assertEquals( MainActivity.class.getName(), shadowOf( gone ).getNextStartedActivity().getComponent().getClassName() );
		assertEquals( ContinuousPlayService.class.getName(), nextService( false ) );
	}
}
