/*
 * Builds the main screen with Robolectric and checks two things: a login dialog opens with it, and
 * each of the five list rows shows its label and starts its screen. The names and screens arrays
 * are parallel, so index i of each must match row i of the adapter. Each started intent is then
 * built into a real activity, to check that the target screen does not finish at once.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnonix.nicodoplayer.util.IconArrayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
	@Test
	public void mainMenuShowsFiveEntriesThatOpenTheirScreens() throws Exception {
		SiteTestSupport.resetSite();
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();

		// getLatestAlertDialog returns the dialog shown last, so the login dialog must be the last
		// one shown during setup().
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( login.isShowing() );
		assertEquals( activity.getString( R.string.menu_login ), shadowOf( login ).getTitle().toString() );

		ListView listView = (ListView)activity.findViewById( R.id.list_view_main );
		ListAdapter adapter = listView.getAdapter();
		int[] names = { R.string.nico, R.string.search, R.string.favorite, R.string.browsing_history, R.string.setting };
		Class<?>[] screens = { MovieListActivity_nico.class, SearchActivity.class, FavoriteListTabActivity.class,
				BrowsingHistoryListActivity.class, SettingsActivity.class };
		// The count is checked first, so a missing row fails here rather than in getItem inside
		// the loop.
		assertEquals( 5, adapter.getCount() );
		for( int i = 0; i < names.length; i++ ){
			assertEquals( activity.getString( names[ i ] ), ( (IconArrayItem)adapter.getItem( i ) ).getText() );
			shadowOf( listView ).performItemClick( i );
			Intent started = shadowOf( activity ).getNextStartedActivity();
			assertEquals( screens[ i ].getName(), started.getComponent().getClassName() );
			// asSubclass turns the Class<?> entry into a Class of Activity for buildActivity. The
			// screen gets the started intent, so it sees what the main screen sent.
			Activity screen = Robolectric.buildActivity( screens[ i ].asSubclass( Activity.class ), started ).setup().get();
			assertFalse( screen.isFinishing() );
		}
	}
}
