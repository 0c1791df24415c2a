/*
 * Checks the settings screen, opened from main menu entry 4 after login, against the preferences
 * the app reads. READ lists, per header, each key and the default its reader uses. One test walks
 * the preference screen's root adapter to match titles, widget types, stored defaults and list
 * values. Other tests tap rows, fill the dialogs that appear, then build the movie list and the
 * player to see the new values applied. The NG word screen, reached from its row, is tested for
 * add, edit, delete, its size limit, and export and import of NGWORD.conf in the work folder.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnonix.nicodoplayer.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class SettingsActivityTest {
	/** Per header: each key the code reads and its default there (getBoolean, getString, or getInt for comment_speed). */
	private static final Object[][] READ = {
		{ R.string.pref_header_general, "enable_hardware_accelerated", false, "message_antialias", false },
		{ R.string.pref_header_comment, "comment_count", "50000", "comment_max_disp_count", "30", "comment_share", "2",
				"comment_font_size_big", "32", "comment_font_size_medium", "24", "comment_font_size_small", "16",
				"comment_auto_get", true, "enable_lawn_mowers", false, "lawn_mowers_string", "w", "comment_speed", 300 },
		{ R.string.pref_header_share_ng, "share_ng", true, "share_ng_word", "5", "share_ng_id", "5" },
		{ R.string.pref_header_share_ng_nico, "share_ng_level", "0" },
		{ R.string.pref_header_ng, "disable_command", false, "ng_id_auto_add", false, "ng_word_length", "30",
				"aa_optimisation", false, "ng_word_length_aa", true },
		{ R.string.pref_header_player, "player_resume", true, "player_touch_volume", true, "player_touch_brightness", true,
				"player_touch_seek", true, "player_complete_acttion", "1", "player_seek_interval", "10",
				"player_screen_orientation", "1", "player_brightness", "0", "force_eco_mode", false, "play_mode", "0" },
		{ R.string.pref_header_environment, "browsing_history_period", "7", "thumbnail_enable", true, "titlebar_hide", false,
				"filer_default_path", null },
	};

	private MainActivity mMain;
	private SettingsActivity mSettings;

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
		mMain = SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		// Menu position 4 must start SettingsActivity; the idle lets the preference screen finish
		// posting its work.
		mSettings = SiteTestSupport.openFromMainMenu( mMain, 4, SettingsActivity.class );
		SiteTestSupport.idle();
	}

	private SharedPreferences prefs(){
		// Uses the application's default preferences, the same file the screen writes and the
		// other screens read.
		return PreferenceManager.getDefaultSharedPreferences( mMain.getApplicationContext() );
	}

	private int row( String key ){
		// The root adapter flattens categories and preferences in display order, so an index here
		// is the ListView position that tap() clicks.
		ListAdapter rows = mSettings.getPreferenceScreen().getRootAdapter();
		for( int i = 0; i < rows.getCount(); i++ ){
			if( key.equals( ( (Preference)rows.getItem( i ) ).getKey() ) ){
				return i;
			}
		}
		// fail() throws, so the -1 is reached only to satisfy the compiler.
		fail( key );
		return -1;
	}

	/** Taps the preference's row on the settings screen. */
	private void tap( String key ){
		shadowOf( mSettings.getListView() ).performItemClick( row( key ) );
		SiteTestSupport.idle();
	}

	/** The text shown under the preference's title. */
	private String summaryShown( String key ){
		// Builds a fresh row view through the adapter, so the summary is read as the screen would
		// display it.
		View view = mSettings.getPreferenceScreen().getRootAdapter().getView( row( key ), null, mSettings.getListView() );
		return ( (TextView)view.findViewById( android.R.id.summary ) ).getText().toString();
	}

	private int id( String name, String type ){
		// Returns 0 when no resource of that name and type exists, which the list-preference
		// branch below relies on.
		return mSettings.getResources().getIdentifier( name, type, mSettings.getPackageName() );
	}

	@Test
	public void everyPreferenceTheCodeReadsIsShownUnderItsHeaderWithTheReadersDefault() throws Exception {
		// Counts every key and value pair across all headers, for the final row total.
		int count = 0;
		for( Object[] group : READ ){
			// Pairs start at index 1 because group[0] is the header's string id.
			for( int i = 1; i < group.length; i += 2, count++ ){
				String key = (String)group[ i ];
				Object value = group[ i + 1 ];
				Preference preference = mSettings.findPreference( key );
				assertNotNull( key, preference );
				// The parent's title must be the header's title, so each key sits under its own
				// category.
				assertEquals( key, mSettings.getString( (Integer)group[ 0 ] ), preference.getParent().getTitle() );
				// Each title comes from a resource named pref_title_ plus the key, e.g.
				// pref_title_comment_count.
				assertEquals( key, mSettings.getString( id( "pref_title_" + key, "string" ) ), preference.getTitle() );
				if( value instanceof Boolean ){
					assertTrue( key, preference instanceof CheckBoxPreference );
					// Asking with the opposite default makes the check fail when the key was never
					// stored, so the default must be written out.
					assertEquals( key, value, prefs().getBoolean( key, !(Boolean)value ) );
				}else if( value instanceof Integer ){
					// Only comment_speed has an Integer default; its summary must show it as text,
					// "300".
					assertEquals( key, value.toString(), summaryShown( key ) );
				}else if( value == null ){
					// A null default marks the folder preference, which stores nothing until a
					// folder is picked.
					assertTrue( key, preference instanceof DirectorySelectPreference );
					assertFalse( key, prefs().contains( key ) );
				}else if( id( "pref_" + key + "_values", "array" ) != 0 ){
					ListPreference list = (ListPreference)preference;
					assertEquals( key, Arrays.asList( mSettings.getResources().getStringArray( id( "pref_" + key + "_values", "array" ) ) ),
							Arrays.asList( list.getEntryValues() ) );
					assertEquals( key, mSettings.getResources().getStringArray( id( "pref_" + key + "_titles", "array" ) ).length,
							list.getEntries().length );
					assertEquals( key, value, prefs().getString( key, "" ) );
					// The stored default must also be one of the list's entry values.
					assertTrue( key, list.findIndexOfValue( (String)value ) >= 0 );
				}else{
					assertTrue( key, preference instanceof EditTextPreference );
					assertEquals( key, value, prefs().getString( key, "" ) );
				}
			}
		}
		// Nothing else stores a value: only the NG word entry is extra
		int shown = 0;
		for( int i = 0; i < mSettings.getPreferenceScreen().getRootAdapter().getCount(); i++ ){
			shown += mSettings.getPreferenceScreen().getRootAdapter().getItem( i ) instanceof PreferenceCategory ? 0 : 1;
		}
		// READ holds 35 keys (2, 10, 3, 1, 5, 10 and 4 per header), so the screen must show
		// exactly 36 rows outside categories.
		assertEquals( count + 1, shown );
	}

	@Test
	public void changedValuesReachTheListsAndThePlayer() throws Exception {
		// Tapping the checkbox row flips the stored true to false.
		tap( "thumbnail_enable" );
		assertFalse( prefs().getBoolean( "thumbnail_enable", true ) );

		tap( "comment_font_size_big" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditTextPreference)mSettings.findPreference( "comment_font_size_big" ) ).getEditText().setText( "40" );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
		assertEquals( "40", prefs().getString( "comment_font_size_big", "" ) );

		tap( "comment_speed" );
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (SeekBar)( (ViewGroup)shadowOf( dialog ).getView() ).getChildAt( 1 ) ).setProgress( 500 );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );
		assertEquals( 500, prefs().getInt( "comment_speed", 0 ) );
		assertEquals( "500", summaryShown( "comment_speed" ) );

		// A list (the public mylist from the search screen) no longer loads the thumbnails
		Intent mylist = new Intent( mMain, MovieListActivity_nico.class ).setData( Uri.parse( mMain.getString( R.string.nico_url ) + "mylist/3" ) );
		MovieListActivity_nico list = Robolectric.buildActivity( MovieListActivity_nico.class, mylist ).setup().get();
		// With thumbnails off, the list's WebView blocks network images.
		assertTrue( ( (WebView)list.findViewById( R.id.webView ) ).getSettings().getBlockNetworkImage() );

		// The player takes the font size and the speed (plus its offset of 100)
		Intent play = new Intent( mMain, PlayerActivity.class ).setData( Uri.parse( "https://smile.nicovideo.jp/smile?m=1" ) );
		// create() alone is enough here, since the player copies the settings into ComApplication
		// while it is created.
		Robolectric.buildActivity( PlayerActivity.class, play ).create();
		assertEquals( 40, ComApplication.getFontSizeBig() );
		// 500 from the seek bar plus the offset of 100 gives 600.
		assertEquals( 600, ComApplication.getCommentSpeed() );
	}

	@Test
	public void theWorkFolderIsPickedInTheFolderDialogAndShownAsTheSummary() throws Exception {
		String work = FileUtil.getWorkDir( mSettings );
		File folder = new File( work, "NicoDo" );
		assertTrue( folder.mkdirs() );
		// With no stored path, the summary shows the work folder itself.
		assertEquals( work, summaryShown( "filer_default_path" ) );

		tap( "filer_default_path" );
		// Picking the subfolder in the file list leads to a dialog titled with its full path.
		SiteTestSupport.pickFile( "NicoDo" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( folder.getAbsolutePath(), shadowOf( dialog ).getTitle().toString() );
		SiteTestSupport.click( dialog, AlertDialog.BUTTON_POSITIVE );

		// The positive button stores the absolute path and updates the summary to match.
		assertEquals( folder.getAbsolutePath(), prefs().getString( "filer_default_path", "" ) );
		assertEquals( folder.getAbsolutePath(), summaryShown( "filer_default_path" ) );
	}

	private NgWordSettingActivity openNgWords(){
		tap( "ng_word_setting" );
		// openStarted asserts that the tap started NgWordSettingActivity and then builds that
		// screen.
		return SiteTestSupport.openStarted( mSettings, NgWordSettingActivity.class );
	}

	private static String shown( NgWordSettingActivity ng ){
		ListAdapter rows = ( (ListView)ng.findViewById( R.id.listViewNg ) ).getAdapter();
		String text = "";
		for( int i = 0; i < rows.getCount(); i++ ){
			// Joins the rows with commas, so an empty list reads as "".
			text += ( i == 0 ? "" : "," ) + rows.getItem( i );
		}
		return text;
	}

	/** Types the word into the NG word dialog that is showing and taps the button. */
	private static void enter( String word, int button ){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.text_ng_word ) ).setText( word );
		SiteTestSupport.click( dialog, button );
	}

	private static void add( NgWordSettingActivity ng, String word ){
		ng.findViewById( R.id.button_ng_add ).performClick();
		SiteTestSupport.idle();
		// The add dialog is filled only after idle() has let the click show it.
		enter( word, AlertDialog.BUTTON_POSITIVE );
	}

	private static void deleteAll( NgWordSettingActivity ng ){
		ng.findViewById( R.id.button_ng_all_delete ).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( ng.getString( R.string.message_confirm_delete ), shadowOf( confirm ).getMessage().toString() );
		SiteTestSupport.click( confirm, AlertDialog.BUTTON_POSITIVE );
	}

	@Test
	public void ngWordScreenAddsEditsDeletesAndClearsTheWordsUpToTheLimit() throws Exception {
		NgWordSettingActivity ng = openNgWords();
		add( ng, "赤い" );
		add( ng, "ねこ" );
		add( ng, "赤い" );
		// Adding an existing word shows the duplicate toast and leaves the list at two words.
		assertEquals( ng.getString( R.string.message_duplicate_data ), ShadowToast.getTextOfLatestToast() );
		assertEquals( "赤い,ねこ", shown( ng ) );

		ListView list = (ListView)ng.findViewById( R.id.listViewNg );
		shadowOf( list ).performItemClick( 1 );
		SiteTestSupport.idle();
		// The positive button replaces the tapped word, row 1 "ねこ", with "ネコ".
		enter( "ネコ", AlertDialog.BUTTON_POSITIVE );
		shadowOf( list ).performItemClick( 0 );
		SiteTestSupport.idle();
		// The neutral button deletes the tapped row 0 whatever the field holds.
		enter( "", AlertDialog.BUTTON_NEUTRAL );
		assertEquals( "ネコ", shown( ng ) );
		// The registry must match what the list shows.
		assertEquals( "[ネコ]", NgWordRegistry.getInstance( ng ).getList().toString() );

		deleteAll( ng );
		assertEquals( "", shown( ng ) );
		assertEquals( 0, NgWordRegistry.getInstance( ng ).getSize() );

		int max = ng.getResources().getInteger( R.integer.pref_max_ng );
		// Fills the registry directly up to the limit without going through the dialog.
		for( int i = 0; i < max; i++ ){
			NgWordRegistry.getInstance( ng ).addData( "w" + i );
		}
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		ng.findViewById( R.id.button_ng_add ).performClick();
		SiteTestSupport.idle();
		assertEquals( ng.getString( R.string.message_max_data ), ShadowToast.getTextOfLatestToast() );
		// The same dialog instance as before shows that a full list opens no new add dialog.
		assertTrue( last == ShadowAlertDialog.getLatestAlertDialog() );
	}

	@Test
	public void exportWritesNgwordConfToTheWorkFolderAndImportReadsItBackForThePlayer() throws Exception {
		File folder = new File( FileUtil.getWorkDir( mMain ), "ng" );
		assertTrue( folder.mkdirs() );
		// Pointing filer_default_path at the new folder makes export write there and the import
		// list start there.
		prefs().edit().putString( "filer_default_path", folder.getAbsolutePath() ).commit();
		NgWordSettingActivity ng = openNgWords();
		add( ng, "赤い" );
		add( ng, "ねこ" );

		ng.onOptionsItemSelected( new RoboMenuItem( R.id.menu_export ) );
		SiteTestSupport.click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE );
		File conf = new File( folder, "NGWORD.conf" );
		// Only the start of the toast is checked, after which the toast may hold more text.
		assertTrue( ShadowToast.getTextOfLatestToast().startsWith( ng.getString( R.string.message_export_complete ) ) );
		assertTrue( FileUtil.readFile( conf.getAbsolutePath() ).contains( "赤い" ) );

		deleteAll( ng );
		ng.onOptionsItemSelected( new RoboMenuItem( R.id.menu_import ) );
		// Import starts from an empty list, so the two words shown afterwards must come from the
		// file.
		SiteTestSupport.pickFile( "NGWORD.conf" );
		assertEquals( ng.getString( R.string.message_import_complete ), ShadowToast.getTextOfLatestToast() );
		assertEquals( "赤い,ねこ", shown( ng ) );

		// The player leaves out sm1's chat "赤いコメント" (3 of its 4)
		PlayerActivity player = PlayerActivityTest.start( PlayerActivityTest.playIntent( "sm1" ), 95000 );
		// The subtitle counts only the comments that pass the imported NG words, followed by the
		// video's watch URL in brackets.
		assertEquals( "コメント:3件[https://www.nicovideo.jp/watch/sm1]", PlayerActivityTest.subtitle( player ) );
	}
}
