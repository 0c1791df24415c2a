/*
 * Tests the search screen, which is opened from main menu entry 1 after a premium login. Each
 * search picks a radio mode, types the text, clicks the button and runs the looper. It then reads
 * the intent the screen started, or null when the screen refused the input and showed a toast. The
 * tests cover keyword and tag searches, the history kept by SearchHistoryRegistry and shown in the
 * keyword field's drop-down, the id and mylist modes, the delete dialogs, and site links received
 * as intent data.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SearchActivityTest {
	private MainActivity mMain;
	/**
	 * Reassigned when a test reopens the screen, so field(), mode() and search() always act on the
	 * screen opened last.
	 */
	private SearchActivity mSearch;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		// Menu position 1 is the entry that starts SearchActivity; openFromMainMenu asserts the
		// started class.
		mSearch = SiteTestSupport.openFromMainMenu( mMain, 1, SearchActivity.class );
	}

	private AutoCompleteTextView field(){
		return (AutoCompleteTextView)mSearch.findViewById( R.id.text_search_keyword );
	}

	/** Picks the mode, types the text, taps the search button and returns the screen it started (or null). */
	private Intent search( int mode, String text ){
		( (RadioGroup)mSearch.findViewById( R.id.radiogroup_search ) ).check( mode );
		field().setText( text );
		mSearch.findViewById( R.id.button_search ).performClick();
		// Runs whatever the click posted to the main looper before the started intent is read.
		SiteTestSupport.idle();
		// getNextStartedActivity consumes the intent, so the next call sees only screens started
		// after this one.
		return shadowOf( mSearch ).getNextStartedActivity();
	}

	private void assertToast( int resId ){
		// Compares only the newest toast, so an earlier toast with the same text cannot satisfy a
		// later check.
		assertEquals( mSearch.getString( resId ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void keywordAndTagSearchOpenTheResultsForEverySortKind() throws Exception {
		Spinner type = (Spinner)mSearch.findViewById( R.id.spinner_search_type );
		Spinner target = (Spinner)mSearch.findViewById( R.id.spinner_search_target );
		// 13 types times 2 targets gives 26 searches below, one for every pairing.
		assertEquals( 13, type.getAdapter().getCount() );
		assertEquals( 2, target.getAdapter().getCount() );
		for( int t = 0; t < 2; t++ ){
			for( int i = 0; i < 13; i++ ){
				type.setSelection( i );
				target.setSelection( t );
				// The surrounding spaces must be trimmed away before the keyword is passed on, as
				// the "テスト" check below shows.
				Intent intent = search( R.id.radiobutton_search_word, " テスト " );
				assertEquals( MovieListActivity_nico.class.getName(), intent.getComponent().getClassName() );
				assertEquals( i, intent.getIntExtra( "search_type", -1 ) );
				assertEquals( t, intent.getIntExtra( "search_target", -1 ) );
				assertEquals( "テスト", intent.getStringExtra( "search_keyword" ) );
			}
		}
		// Input of blanks alone starts nothing and shows the keyword hint as a toast.
		assertNull( search( R.id.radiobutton_search_word, " " ) );
		assertToast( R.string.description_search_keyword );
	}

	@Test
	public void historyKeepsNewestFirstWithoutDuplicatesUpToTheLimitAndDropsDownOnTheNextVisit() throws Exception {
		int max = mSearch.getResources().getInteger( R.integer.pref_max_search_history );
		// The loop runs max + 1 times (kw0 to kwmax), one past the limit, so the oldest entry,
		// kw0, has to drop out.
		for( int i = 0; i <= max; i++ ){
			search( R.id.radiobutton_search_word, "kw" + i );
		}
		// Searching an existing keyword again moves it to the front instead of adding a copy.
		search( R.id.radiobutton_search_word, "kw5" );
		mSearch.finish();

		// The history is read on the new visit, which is why the screen is finished and reopened.
		mSearch = SiteTestSupport.openFromMainMenu( mMain, 1, SearchActivity.class );
		ListAdapter adapter = field().getAdapter();
		// With a limit of 10 the list reads kw5, kw10, kw9, kw8, kw7, kw6, kw4, kw3, kw2, kw1:
		// newest first, kw0 gone, kw5 moved up.
		assertEquals( max, adapter.getCount() );
		assertEquals( "kw5", adapter.getItem( 0 ) );
		assertEquals( "kw" + max, adapter.getItem( 1 ) );
		assertEquals( "kw1", adapter.getItem( max - 1 ) );
		field().performClick();
		assertTrue( field().isPopupShowing() );
	}

	@Test
	public void idModeOpensTheInfoScreenAndRejectsAWrongId() throws Exception {
		// Both the sm and so prefixes are accepted; the data becomes the site URL plus "watch/"
		// and the id.
		for( String id : new String[]{ "sm1", "so1" } ){
			Intent intent = search( R.id.radiobutton_movie_id, id );
			assertEquals( MovieInfoActivity_nico.class.getName(), intent.getComponent().getClassName() );
			assertEquals( mSearch.getString( R.string.nico_url ) + "watch/" + id, intent.getDataString() );
		}
		// Digits without a prefix are refused with the wrong-id toast, while empty input gets the
		// separate no-input toast.
		assertNull( search( R.id.radiobutton_movie_id, "12345" ) );
		assertToast( R.string.message_fail_movie_id );
		assertNull( search( R.id.radiobutton_movie_id, "" ) );
		assertToast( R.string.message_no_input_movie_id );
	}

	@Test
	public void listModeOpensThePublicMylistAndRejectsZeroOrText() throws Exception {
		Intent intent = search( R.id.radiobutton_my_list, "3" );
		assertEquals( MovieListActivity_nico.class.getName(), intent.getComponent().getClassName() );
		assertEquals( mSearch.getString( R.string.nico_url ) + "mylist/3", intent.getDataString() );
		// An 11-digit id, beyond the int maximum of 2147483647, is still accepted and passed on
		// unchanged.
		assertEquals( mSearch.getString( R.string.nico_url ) + "mylist/12345678901", search( R.id.radiobutton_my_list, "12345678901" ).getDataString() );
		for( String wrong : new String[]{ "0", "abc" } ){
			// Clearing the toasts keeps the second case from passing on the first case's toast.
			ShadowToast.reset();
			assertNull( search( R.id.radiobutton_my_list, wrong ) );
			assertToast( R.string.message_no_input_data );
		}
	}

	private AlertDialog openDeleteDialog(){
		mSearch.onOptionsItemSelected( new RoboMenuItem( R.id.menu_delete_history ) );
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deleteHistoryRemovesTheTickedOrAllKeywordsAfterTheConfirm() throws Exception {
		// The history is now newest first: c, b, a.
		for( String keyword : new String[]{ "a", "b", "c" } ){
			search( R.id.radiobutton_search_word, keyword );
		}
		AlertDialog choose = openDeleteDialog();
		assertEquals( 3, choose.getListView().getAdapter().getCount() );
		// Row 1 is "b" because the dialog lists the newest keyword first.
		shadowOf( choose.getListView() ).performItemClick( 1 );     // "b"
		// The neutral button deletes only the ticked rows; the positive one at the second round
		// deletes all rows.
		SiteTestSupport.click( choose, AlertDialog.BUTTON_NEUTRAL );
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( mSearch.getString( R.string.message_confirm_delete ), shadowOf( confirm ).getMessage().toString() );
		SiteTestSupport.click( confirm, AlertDialog.BUTTON_POSITIVE );
		assertToast( R.string.message_complete_delete );
		// Only "b" is gone; the order of the rest is kept.
		assertEquals( "[c, a]", SearchHistoryRegistry.getInstance( mSearch ).getList().toString() );

		choose = openDeleteDialog();
		SiteTestSupport.click( choose, AlertDialog.BUTTON_POSITIVE );
		// The delete-all path also goes through the confirm dialog before anything is removed.
		SiteTestSupport.click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE );
		assertEquals( 0, SearchHistoryRegistry.getInstance( mSearch ).getSize() );
		// The field's adapter is emptied too, so no stale keyword drops down.
		assertEquals( 0, field().getAdapter().getCount() );
	}

	/** Opens the search screen with a site link as its data; tag and search links reach it from outside. */
	private SearchActivity openLink( String url ){
		Intent link = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		// Only tag and search links are checked against the manifest's filters; every link then
		// gets the explicit class.
		if( url.contains( "/tag/" ) || url.contains( "/search/" ) ){
			ResolveInfo target = mMain.getPackageManager().resolveActivity( link, 0 );
			assertEquals( SearchActivity.class.getName(), target.activityInfo.name );
		}
		link.setClass( mMain, SearchActivity.class );
		mSearch = Robolectric.buildActivity( SearchActivity.class, link ).setup().get();
		// Lets the screen apply the link's data to the mode and the field before the test reads
		// them.
		SiteTestSupport.idle();
		return mSearch;
	}

	private int mode(){
		return ( (RadioGroup)mSearch.findViewById( R.id.radiogroup_search ) ).getCheckedRadioButtonId();
	}

	@Test
	public void incomingSiteLinksFillTheModeAndTheKeyword() throws Exception {
		// A watch link selects id mode and puts the id in the field.
		openLink( "https://www.nicovideo.jp/watch/sm2" );
		assertEquals( R.id.radiobutton_movie_id, mode() );
		assertEquals( "sm2", field().getText().toString() );

		openLink( "https://www.nicovideo.jp/mylist/3" );
		assertEquals( R.id.radiobutton_my_list, mode() );
		assertEquals( "3", field().getText().toString() );

		// The percent-encoded keyword in the path arrives decoded in the field.
		openLink( "https://www.nicovideo.jp/search/%E3%83%8D%E3%82%B3" );
		assertEquals( R.id.radiobutton_search_word, mode() );
		assertEquals( "ネコ", field().getText().toString() );

		openLink( "https://www.nicovideo.jp/tag/%E3%83%8D%E3%82%B3" );
		assertEquals( "ネコ", field().getText().toString() );
		Intent intent = search( R.id.radiobutton_search_word, field().getText().toString() );
		// A tag link keeps target 1 for the search that follows, while a search link leaves
		// keyword mode.
		assertEquals( 1, intent.getIntExtra( "search_target", -1 ) );
		assertEquals( "ネコ", intent.getStringExtra( "search_keyword" ) );
	}
}
