/*
 * Tests the browsing history screen after a premium login through SiteTestSupport. Each test
 * writes videos into files/history with FavoriteListTest.saveVideo and opens the screen as main
 * menu item 3. One test checks that a file dated 8 days back is removed on opening and that a tap
 * opens the info screen for the file that remains; the other sorts, deletes chosen rows, then
 * deletes everything.
 */
package com.dalnonix.nicodoplayer;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.dalnonix.nicodoplayer.FavoriteListTest.delete;
import static com.dalnonix.nicodoplayer.FavoriteListTest.rows;
import static com.dalnonix.nicodoplayer.FavoriteListTest.saveVideo;
import static com.dalnonix.nicodoplayer.SiteTestSupport.sort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class BrowsingHistoryTest {
	private MainActivity mMain;
	private File mHistory;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		// The directory the screen lists; the tests write their video files here and check it
		// afterwards.
		mHistory = new File( mMain.getFilesDir(), "history" );
	}

	@Test
	public void historyListsRecentVideosPurgesOldOnesAndATapOpensTheInfoScreen() throws Exception {
		File recent = saveVideo( mMain, "sm1", mHistory );
		File old = saveVideo( mMain, "sm2", mHistory );
		// 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, so this file's modification time is 8 days
		// back.
		old.setLastModified( System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000 );
		BrowsingHistoryListActivity screen = SiteTestSupport.openFromMainMenu( mMain, 3, BrowsingHistoryListActivity.class );
		ListView listView = (ListView)screen.findViewById( R.id.list_view_main );
		// Only sm1's title is listed, and the next line checks that sm2's file was deleted when
		// the screen opened.
		assertEquals( "[テスト動画その1 オープニング]", rows( listView ) );
		assertFalse( old.exists() );
		shadowOf( listView ).performItemClick( 0 );
		Intent started = shadowOf( screen ).getNextStartedActivity();
		assertEquals( MovieInfoActivity_nico.class.getName(), started.getComponent().getClassName() );
		assertEquals( "file://" + recent.getAbsolutePath(), started.getDataString() );
	}

	@Test
	public void historySortsAndDeletesTheChosenVideosOrAll() throws Exception {
		saveVideo( mMain, "sm1", mHistory );
		saveVideo( mMain, "sm2", mHistory );
		saveVideo( mMain, "sm3", mHistory );
		BrowsingHistoryListActivity screen = SiteTestSupport.openFromMainMenu( mMain, 3, BrowsingHistoryListActivity.class );
		ListView listView = (ListView)screen.findViewById( R.id.list_view_main );
		// After this sort the three rows read sm3, sm2, sm1, and the chosen kind is stored in the
		// default preferences as "1".
		sort( screen, 0, 1 );
		assertEquals( "[ネコが箱に入る動画, テスト動画その2 エンディング, テスト動画その1 オープニング]", rows( listView ) );
		assertEquals( "1", PreferenceManager.getDefaultSharedPreferences( screen ).getString( "browsing_history_list_sort_kind", "" ) );
		// Afterwards only the middle row of the sorted three remains.
		delete( screen, 0, 2 );
		assertEquals( "[テスト動画その2 エンディング]", rows( listView ) );
		// With no rows given, delete clears the list, and the history directory is left empty as
		// well.
		delete( screen );
		assertEquals( "[]", rows( listView ) );
		assertEquals( 0, mHistory.list().length );
	}
}
