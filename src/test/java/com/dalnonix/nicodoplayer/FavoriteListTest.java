/*
 * Robolectric tests for the favourites screen's three tabs: saved videos (tab1, files/favorite),
 * saved mylists (tab2, favorite_mylist) and saved users (tab3, favorite_user). Helpers write the
 * same .hdp files the app writes and open the screen from the main menu. Tests then drive it
 * through the options menu, context menus and dialogs, and compare rows() strings. Several helpers
 * are static and package-visible for other tests; ContinuousPlayTest uses saveVideo. Dialogs show
 * on the main looper, so the helpers idle it before reading the latest one.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class FavoriteListTest {
	private MainActivity mMain;
	/**
	 * Root of the movie tab. Tag folders such as 音楽 are subfolders of it.
	 */
	private File mFavorite;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		mFavorite = new File( mMain.getFilesDir(), "favorite" );
	}

	/** Saves a video as the info screen does: the loader keeps the site's reply in the cache, copied to dir as <title>.hdp. */
	static File saveVideo( Activity activity, String id, File dir ) throws Exception {
		// run() loads in the calling thread and leaves the reply in the cache as <id>.hdp, which
		// is copied below. getFilePath gives the target name inside dir, without the ".hdp"
		// extension.
		MovieInfoLoader_nico loader = new MovieInfoLoader_nico( "https://www.nicovideo.jp/watch/" + id, activity.getCacheDir().getAbsolutePath() );
		loader.run();
		// dir may be a tag folder that does not exist yet, so it is created before the copy.
		dir.mkdirs();
		File file = new File( loader.getFilePath( dir.getAbsolutePath() ) + ".hdp" );
		FileUtil.copyFile( new File( activity.getCacheDir(), id + ".hdp" ), file );
		return file;
	}

	/** Saves a user as the user page does: <name>.hdp in favorite_user holds what the user loader read (thumb_user, else seiga). */
	private void saveUser( String id ) throws Exception {
		NicoUserInfoLoader loader = new NicoUserInfoLoader();
		loader.setUserId( id );
		loader.run();
		// An empty name after the first read means tab 0 found no user, so tab index 1 is read
		// instead.
		if( loader.getUserName().isEmpty() ){
			loader.setTabIndex( 1 );
			loader.run();
		}
		File dir = new File( mMain.getFilesDir(), "favorite_user" );
		dir.mkdirs();
		// The file is named after the user, which is the text tab3 shows for its row.
		FileUtil.writeFile( dir + "/" + loader.getUserName() + ".hdp", loader.getBody() );
	}

	static String rows( ListView listView ){
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = listView.getAdapter();
		// Rows are read in adapter order, so the string reflects the current sort. An empty
		// adapter gives "[]".
		for( int i = 0; i < adapter.getCount(); i++ ){
			rows.add( ( (FilerArrayItem)adapter.getItem( i ) ).getText() );
		}
		return rows.toString();
	}

	/** The dialog shown last, once the main looper has run (dialog fragments show on it). */
	static AlertDialog dialog(){
		SiteTestSupport.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long-presses row `position` and picks `id` from its context menu. */
	static void longPress( ListView listView, int position, int id ){
		SiteTestSupport.idle();
		// Fails the test if the row has no context menu. Position counts the list's child views,
		// which exist only after the looper has laid them out.
		assertTrue( listView.showContextMenuForChild( listView.getChildAt( position ) ) );
		SiteTestSupport.pickMenuItem( id );
	}

	/** Ticks the rows `checked` of the delete dialog that the menu opens and deletes them (all of them when none). */
	static void delete( Activity screen, int... checked ){
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_delete ) );
		AlertDialog select = dialog();
		for( int i : checked ){
			shadowOf( select ).clickOnItem( i );
		}
		// With no rows ticked, the positive button deletes everything; with ticks, the neutral
		// button deletes only those rows. The next dialog is the confirmation that performs the
		// delete.
		SiteTestSupport.click( select, checked.length == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL );
		SiteTestSupport.click( dialog(), AlertDialog.BUTTON_POSITIVE );
	}

	/** The info screen started for result plays and returns: the list screen stops meanwhile and resumes after the result. */
	static Intent played( ActivityController<? extends Activity> controller, Intent play ){
		// Pause and stop, then the result, then restart and resume: the lifecycle the list screen
		// goes through when the info screen it started for a result returns. The next started
		// activity is the following video, or null at the end of the list.
		controller.pause().stop();
		shadowOf( controller.get() ).receiveResult( play, Activity.RESULT_OK, null );
		controller.restart().resume();
		SiteTestSupport.idle();
		return shadowOf( controller.get() ).getNextStartedActivity();
	}

	static void enter( int field, String text ){
		AlertDialog dialog = dialog();
		( (EditText)dialog.findViewById( field ) ).setText( text );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
	}

	private FavoriteListTabActivity open(){
		return SiteTestSupport.openFromMainMenu( mMain, 2, FavoriteListTabActivity.class );
	}

	private ListView list( FavoriteListTabActivity screen, String tab ){
		// Tabs are fragments tagged tab1 to tab3. showTab runs first so that the fragment and its
		// view exist before they are looked up.
		SiteTestSupport.showTab( screen, tab );
		Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag( tab );
		return (ListView)fragment.getView().findViewById( R.id.list_view_main );
	}

	private String started( Activity screen, Class<?> expected ){
		// Takes the next started activity off the queue, so each call sees a new one.
		Intent intent = shadowOf( screen ).getNextStartedActivity();
		assertEquals( expected.getName(), intent.getComponent().getClassName() );
		return intent.getDataString();
	}

	@Test
	public void movieTabListsSavedVideosAndTagsAndATapOpensTheInfoScreen() throws Exception {
		File video = saveVideo( mMain, "sm1", mFavorite );
		new File( mFavorite, "音楽" ).mkdirs();
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab1" );
		assertEquals( "[音楽, テスト動画その1 オープニング]", rows( listView ) );
		// the video's row, which shows no icon, reused for the tag shows the tag's icon
		View row = listView.getAdapter().getView( 0, listView.getAdapter().getView( 1, null, listView ), listView );
		assertEquals( View.VISIBLE, row.findViewWithTag( "icon" ).getVisibility() );
		shadowOf( listView ).performItemClick( 1 );
		// Tapping the video opens the info screen on the saved file, as a file: URI.
		assertEquals( "file://" + video.getAbsolutePath(), started( screen, MovieInfoActivity_nico.class ) );
	}

	@Test
	public void movieTabSortsByNameAndDateAndKeepsTheChoice() throws Exception {
		// sm1 gets the older time and sm2 the newer one, so a date sort orders the two.
		saveVideo( mMain, "sm1", mFavorite ).setLastModified( 1000000000000L );
		saveVideo( mMain, "sm2", mFavorite ).setLastModified( 1100000000000L );
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab1" );
		SiteTestSupport.sort( screen, 0, 1 );
		assertEquals( "[テスト動画その2 エンディング, テスト動画その1 オープニング]", rows( listView ) );
		SiteTestSupport.sort( screen, 1, 1 );
		assertEquals( "[テスト動画その1 オープニング, テスト動画その2 エンディング]", rows( listView ) );
		// The chosen sort is stored under favorite_list_sort_kind, so it persists.
		assertEquals( "3", PreferenceManager.getDefaultSharedPreferences( screen ).getString( "favorite_list_sort_kind", "" ) );

		// many files that share dates and sizes: the newest first, then the largest first
		for( int i = 0; i < 100; i++ ){
			File file = new File( mFavorite, String.format( "%03d.hdp", i ) );
			// By i % 3, each file is 3, 2 or 1 bytes long and dated 0, 1 or 2 minutes after the
			// base, so many files tie on both date and size.
			FileUtil.writeFile( file.getPath(), "123".substring( i % 3 ) );
			file.setLastModified( 1200000000000L + i % 3 * 60000L );
		}
		SiteTestSupport.sort( screen, 1, 0 );
		// The newest files are the i % 3 == 2 ones, at 1200000000000 + 2 * 60000 = 1200000120000.
		assertEquals( 1200000120000L, ( (FilerArrayItem)listView.getAdapter().getItem( 0 ) ).getFile().lastModified() );
		SiteTestSupport.sort( screen, 2, 0 );
		// Sorted by size, index 2 holds a 3-byte file, after the two saved videos.
		assertEquals( 3, ( (FilerArrayItem)listView.getAdapter().getItem( 2 ) ).getFile().length() );
	}

	@Test
	public void movieTabDeletesTheChosenVideosOrAll() throws Exception {
		saveVideo( mMain, "sm1", mFavorite );
		saveVideo( mMain, "sm2", mFavorite );
		saveVideo( mMain, "sm3", mFavorite );
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab1" );
		// Ticking rows 0 and 2 removes sm1 and sm3 from both the list and the disk, leaving sm2.
		delete( screen, 0, 2 );
		assertEquals( "[テスト動画その2 エンディング]", rows( listView ) );
		assertEquals( 1, mFavorite.list().length );
		delete( screen );
		assertEquals( "[]", rows( listView ) );
		assertEquals( 0, mFavorite.list().length );
	}

	@Test
	public void movieTabCreatesRenamesFillsAndDeletesATag() throws Exception {
		File video = saveVideo( mMain, "sm1", mFavorite );
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab1" );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_tag_create ) );
		enter( R.id.text_tag_name, "アニメ" );
		assertEquals( "[アニメ, テスト動画その1 オープニング]", rows( listView ) );
		longPress( listView, 0, R.string.context_menu_tag_name_change );
		enter( R.id.text_tag_name, "映画" );
		assertEquals( "[映画, テスト動画その1 オープニング]", rows( listView ) );
		assertEquals( "映画 " + screen.getString( R.string.message_complete_change ), ShadowToast.getTextOfLatestToast() );
		// Item 1 of the move dialog is the 映画 tag. The video's file moves into that folder and
		// leaves the top level.
		longPress( listView, 1, R.string.context_menu_tag_move );
		shadowOf( dialog() ).clickOnItem( 1 );
		assertEquals( "[映画]", rows( listView ) );
		assertTrue( new File( mFavorite, "映画/" + video.getName() ).isFile() );
		// Deleting the tag removes its folder together with the video inside.
		longPress( listView, 0, R.string.context_menu_tag_delete );
		SiteTestSupport.click( dialog(), AlertDialog.BUTTON_POSITIVE );
		assertEquals( "[]", rows( listView ) );
		assertFalse( new File( mFavorite, "映画" ).exists() );
	}

	@Test
	public void continuousAndRandomPlayOpenTheInfoScreenForEachVideoInTurn() throws Exception {
		String first = "file://" + saveVideo( mMain, "sm1", mFavorite ).getAbsolutePath();
		String second = "file://" + saveVideo( mMain, "sm2", mFavorite ).getAbsolutePath();
		// The screen is built from the intent that main menu item 2 starts, keeping its controller
		// so that played can drive its lifecycle.
		shadowOf( (ListView)mMain.findViewById( R.id.list_view_main ) ).performItemClick( 2 );
		ActivityController<FavoriteListTabActivity> controller =
				Robolectric.buildActivity( FavoriteListTabActivity.class, shadowOf( mMain ).getNextStartedActivity() ).setup();
		FavoriteListTabActivity screen = controller.get();
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_continuous_play ) );
		shadowOf( list( screen, "tab1" ) ).performItemClick( 0 );
		SiteTestSupport.pickMenuItem( R.string.menu_continuous_play );
		Intent play = shadowOf( screen ).getNextStartedActivity();
		assertEquals( first, play.getDataString() );
		assertTrue( play.getBooleanExtra( "continuous_play", false ) );
		play = played( controller, play );
		assertEquals( second, play.getDataString() );
		// After the second video the list is at its end: nothing starts, and the play-again dialog
		// shows.
		assertNull( played( controller, play ) );
		AlertDialog restart = dialog();
		assertEquals( screen.getString( R.string.message_next_play_complete ), shadowOf( restart ).getMessage().toString() );
		SiteTestSupport.click( restart, AlertDialog.BUTTON_POSITIVE );
		play = shadowOf( screen ).getNextStartedActivity();
		assertEquals( first, play.getDataString() );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_random_play ) );
		// Random play is switched on while the first video plays. With two videos, the next one
		// can only be the second.
		assertEquals( second, played( controller, play ).getDataString() );
	}

	@Test
	public void myListTabOpensASavedMyListAndKeepsItsTagsSortAndDelete() throws Exception {
		File dir = new File( mMain.getFilesDir(), "favorite_mylist" );
		dir.mkdirs();
		// Each file is named by the encoded title and holds the mylist number, so tapping ネコ opens
		// mylist 3.
		FileUtil.writeFile( dir + "/" + FileUtil.fileNameEncode( "お気に入り音楽" ) + ".hdp", "1" );
		FileUtil.writeFile( dir + "/" + FileUtil.fileNameEncode( "ネコ" ) + ".hdp", "3" );
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab2" );
		SiteTestSupport.sort( screen, 0, 1 );
		assertEquals( "[ネコ, お気に入り音楽]", rows( listView ) );
		// This tab keeps its own sort choice, under favorite_mylist_sort_kind.
		assertEquals( "1", PreferenceManager.getDefaultSharedPreferences( screen ).getString( "favorite_mylist_sort_kind", "" ) );
		shadowOf( listView ).performItemClick( 0 );
		assertEquals( "https://www.nicovideo.jp/mylist/3", started( screen, MovieListActivity_nico.class ) );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_tag_create ) );
		enter( R.id.text_tag_name, "動物" );
		// The new tag takes row 0, which puts ネコ at row 1 before it is moved into 動物.
		longPress( listView, 1, R.string.context_menu_tag_move );
		shadowOf( dialog() ).clickOnItem( 1 );
		assertEquals( "[動物, お気に入り音楽]", rows( listView ) );
		assertTrue( new File( dir, "動物/ネコ.hdp" ).isFile() );
		// The tag row remains, and row 0 of the delete dialog is the remaining mylist.
		delete( screen, 0 );
		assertEquals( "[動物]", rows( listView ) );
	}

	@Test
	public void userTabOpensTheSavedUsersPageAndSortsAndDeletes() throws Exception {
		saveUser( "1002" );
		saveUser( "1003" );
		FavoriteListTabActivity screen = open();
		ListView listView = list( screen, "tab3" );
		assertEquals( "[一般会員テスト, 投稿者テスト]", rows( listView ) );
		SiteTestSupport.sort( screen, 0, 1 );
		assertEquals( "[投稿者テスト, 一般会員テスト]", rows( listView ) );
		shadowOf( listView ).performItemClick( 1 );
		// The user page is started asynchronously, so the test waits for it.
		SiteTestSupport.idleUntil( () -> shadowOf( screen ).peekNextStartedActivity() != null );
		assertEquals( "https://www.nicovideo.jp/user/1002", started( screen, UserTabActivity.class ) );
		delete( screen, 0 );
		assertEquals( "[一般会員テスト]", rows( listView ) );
	}

	@Test
	public void exportWritesAZipThatImportBringsBackIntoAllTabs() throws Exception {
		File out = new File( mMain.getFilesDir(), "export" );
		out.mkdirs();
		// Export writes to the folder stored under filer_default_path.
		PreferenceManager.getDefaultSharedPreferences( mMain ).edit().putString( "filer_default_path", out.getAbsolutePath() ).commit();
		saveVideo( mMain, "sm1", new File( mFavorite, "音楽" ) );
		File myList = new File( mMain.getFilesDir(), "favorite_mylist/ネコ.hdp" );
		myList.getParentFile().mkdirs();
		FileUtil.writeFile( myList.getPath(), "3" );
		saveUser( "1002" );
		FavoriteListTabActivity screen = open();
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_export ) );
		SiteTestSupport.click( dialog(), AlertDialog.BUTTON_POSITIVE );
		assertTrue( new File( out, "favorite_nico.zip" ).isFile() );
		// All three tabs' saved data is deleted before the import, so the rows that follow can
		// only come from the zip.
		FileUtil.allDeleteFile( new File( mFavorite, "音楽" ), 0 );
		myList.delete();
		FileUtil.allDeleteFile( new File( mMain.getFilesDir(), "favorite_user" ), 0 );
		screen.onOptionsItemSelected( new RoboMenuItem( R.id.menu_import ) );
		SiteTestSupport.pickFile( "favorite_nico.zip" );
		assertEquals( screen.getString( R.string.message_import_complete ), ShadowToast.getTextOfLatestToast() );
		ListView movies = list( screen, "tab1" );
		shadowOf( movies ).performItemClick( 0 );// into the tag: its back row, then the video
		assertEquals( "[音楽, テスト動画その1 オープニング]", rows( movies ) );
		assertEquals( "[ネコ]", rows( list( screen, "tab2" ) ) );
		assertEquals( "[一般会員テスト]", rows( list( screen, "tab3" ) ) );
	}
}
