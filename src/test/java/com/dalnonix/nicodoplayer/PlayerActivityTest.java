/*
 * Drives the player screen end to end under Robolectric. Each test logs in through
 * SiteTestSupport, gets the start intent by tapping play on the info screen and builds
 * PlayerActivity. It then fakes the platform's prepared callback and checks drawing, the portrait
 * list, NG, posting, controls, turning, comment files, the stop timer, continuous play and
 * cancelling. The helpers share the static fields sMediaPlayer and sController, which every
 * start() overwrites, so position() and the lifecycle calls act on the player started last.
 * Comments on the message view are captured by drawing it into a Canvas whose drawText records the
 * filled text.
 */
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.dalnonix.nicodoplayer.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class PlayerActivityTest {

	/**
	 * Runs before every test, so each one starts from the site fake's reset state and not from
	 * what the previous test left behind.
	 */
	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
	}

	/** Opens the info screen on the video and taps its play button: the intent that starts the player. */
	static Intent playIntent( String id ) throws Exception {
		MovieInfoActivity_nico info = SiteTestSupport.openInfo( id );
		info.findViewById( R.id.button_movie_play ).performClick();
		// The play tap does not start the next activity at once, so the main looper is idled until
		// a started activity shows up.
		SiteTestSupport.idleUntil( () -> shadowOf( info ).peekNextStartedActivity() != null );
		Intent intent = shadowOf( info ).getNextStartedActivity();
		// Checks that the tap targets the player, so a wrong screen fails here and not later in
		// start().
		assertEquals( PlayerActivity.class.getName(), intent.getComponent().getClassName() );
		return intent;
	}

	/** Logs in, starts the player on the video, reports the stream prepared and waits until it plays. */
	static PlayerActivity play( String id, int durationMs ) throws Exception {
		login();
		// The login runs first, before the info screen is opened.
		return start( playIntent( id ), durationMs );
	}

	/** Logs in through the main screen, and forgets its toast. */
	static void login() throws InterruptedException {
		SiteTestSupport.startLoggedIn( SiteTestSupport.PREMIUM_MAIL, SiteTestSupport.PREMIUM_PASSWORD );
		// Clears the login toast, so later toast checks such as the assertNull in the first test
		// see only what the player showed.
		ShadowToast.reset();
	}

	static PlayerActivity start( Intent intent, int durationMs ) throws Exception {
		// setup() takes the activity through create, start and resume; the controller is kept so
		// tests can later pause, resume or change the configuration of this same player.
		sController = Robolectric.buildActivity( PlayerActivity.class, intent ).setup();
		final PlayerActivity player = sController.get();
		// The video only reaches the started state after the faked prepared callback, so prepare
		// must come before the wait.
		prepare( player, durationMs );
		waitForStart( player );
		return player;
	}

	static void waitForStart( final PlayerActivity player ) throws InterruptedException {
		// The wait also ends when the player is finishing, so a start that closes the player does
		// not keep the loop idling.
		SiteTestSupport.idleUntil( () -> shadowOf( video( player ) ).getCurrentVideoState() == ShadowVideoView.START || player.isFinishing() );
	}

	/** The platform player reports the stream prepared, with the given length. */
	static void prepare( PlayerActivity player, int durationMs ) throws Exception {
		// Registers the "stream" source with the shadow media player, with the given duration and
		// no preparation delay, so the prepare() call below succeeds and reports durationMs.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "stream" ), new ShadowMediaPlayer.MediaInfo( durationMs, 0 ) );
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource( "stream" );
		mp.prepare();
		// what VideoView's own prepared listener sets for a seekable stream
		for( String flag : new String[]{ "mCanPause", "mCanSeekBack", "mCanSeekForward" } ){
			// The flags are private fields of VideoView, so reflection sets them; without them the
			// view would treat the stream as not pausable or seekable.
			Field field = VideoView.class.getDeclaredField( flag );
			field.setAccessible( true );
			field.set( video( player ), true );
		}
		// Calls the prepared listener the activity set on the VideoView, handing it the prepared
		// player, as the platform would.
		shadowOf( video( player ) ).getOnPreparedListener().onPrepared( mp );
		// Kept so position() and the completion test can fire callbacks on the player of the
		// latest start.
		sMediaPlayer = mp;
	}

	/**
	 * The media player prepared by the latest prepare(); each start replaces it.
	 */
	static MediaPlayer sMediaPlayer;
	/**
	 * Controller of the latest started player, used for pause, resume and configurationChange.
	 */
	static ActivityController<PlayerActivity> sController;

	static VideoView video( PlayerActivity player ){
		return (VideoView)player.findViewById( R.id.video_view );
	}

	static String subtitle( PlayerActivity player ){
		// String.valueOf turns a null subtitle into "null" instead of throwing, so a missing
		// subtitle fails the comparison cleanly.
		return String.valueOf( player.getActionBar().getSubtitle() );
	}

	/**
	 * Booleans are stored as booleans and every other value as its string, so 5 is saved as "5";
	 * commit writes synchronously, so the next start reads the new value.
	 */
	static void setPref( String key, Object value ){
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit();
		if( value instanceof Boolean ){
			editor.putBoolean( key, (Boolean)value );
		}else{
			editor.putString( key, String.valueOf( value ) );
		}
		editor.commit();
	}

	/** A comment drawn on the message view: its text, where, in which colour and size. */
	static class Drawn {
		String text;
		float x, y, size, height;
		int color;
		/**
		 * Used as the assertion message, so a failure shows every drawn comment with its place,
		 * size and colour.
		 */
		public String toString(){ return text + "@" + x + "," + y + " size " + size + " color " + Integer.toHexString( color ); }
	}

	/** Moves the video to the position and draws the message view as the screen would. */
	static List<Drawn> drawAt( PlayerActivity player, int positionMs ){
		// The seek comes first, so the draw below uses the chats due at positionMs.
		video( player ).seekTo( positionMs );
		final List<Drawn> drawn = new ArrayList<Drawn>();
		View view = player.findViewById( R.id.message_view );
		// A Canvas backed by a bitmap the size of the message view; drawText is overridden to
		// record each call instead of painting.
		Canvas canvas = new Canvas( Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 ) ) {
			@Override
			public void drawText( String text, float x, float y, Paint paint ){
				// Text painted with any other style, such as a stroke, is left out of the list.
				if( paint.getStyle() == Paint.Style.FILL ){
					Drawn d = new Drawn();
					d.text = text; d.x = x; d.y = y; d.size = paint.getTextSize(); d.color = paint.getColor();
					d.height = getHeight();
					drawn.add( d );
				}
			}
		};
		// draw() runs the view's own drawing into the recording canvas.
		view.draw( canvas );
		return drawn;
	}

	static Drawn only( List<Drawn> drawn, String text ){
		// Fails unless exactly one comment was drawn, printing the whole list as the message.
		assertEquals( drawn.toString(), 1, drawn.size() );
		assertEquals( text, drawn.get( 0 ).text );
		return drawn.get( 0 );
	}

	/** The rows of the portrait comment list: "time user_id text". */
	static List<String> commentList( PlayerActivity player ){
		ListView list = (ListView)player.findViewById( R.id.comment_list_view );
		List<String> rows = new ArrayList<String>();
		for( int i = 0; i < list.getAdapter().getCount(); i++ ){
			// Each row is built fresh from the adapter with no view to reuse, so the rows do not
			// depend on what the list has laid out.
			View row = list.getAdapter().getView( i, null, list );
			rows.add( ( (TextView)row.findViewWithTag( "time" ) ).getText() + " " + ( (TextView)row.findViewWithTag( "user_id" ) ).getText()
					+ " " + ( (TextView)row.findViewWithTag( "text" ) ).getText() );
		}
		return rows;
	}

	// ---- the video starts and the site's comments load

	@Test
	public void channelVideoPlaysWithTheCommentsOfItsKeyedThread() throws Exception {
		PlayerActivity player = play( "so1", 610000 );
		assertEquals( ShadowVideoView.START, shadowOf( video( player ) ).getCurrentVideoState() );
		assertEquals( "チャンネル動画 第1話", player.getTitle().toString() );
		assertEquals( "コメント:2件[https://www.nicovideo.jp/watch/so1]", subtitle( player ) );
		assertTrue( player.findViewById( R.id.seek_bar ).isEnabled() );
		assertNull( ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast() );
		only( drawAt( player, 20500 ), "チャンネルのコメント" );
	}

	// ---- the chats due at the position are drawn and listed

	@Test
	public void drawsTheChatsDueAtThePositionAndListsThemInPortrait() throws Exception {
		// At most one chat may be on screen at once.
		setPref( "comment_max_disp_count", 1 );
		PlayerActivity player = play( "sm1", 95000 );
		int width = player.findViewById( R.id.message_view ).getWidth();
		int height = player.findViewById( R.id.message_view ).getHeight();
		// at 2.6 s two chats are due, but only one may show at once
		Drawn first = only( drawAt( player, 2600 ), "最初のコメント" );
		// A chat with no colour command is drawn opaque white.
		assertEquals( 0xffffffff, first.color );
		Drawn later = only( drawAt( player, 3000 ), "最初のコメント" );
		// The later x is smaller, so the chat moves left, and the first x is already inside the
		// width, so it had entered the screen.
		assertTrue( first + " " + later, later.x < first.x && first.x < width );
		// it crosses the screen in the comment speed (300 + 100 = 4 s), then the top one shows, centred
		Drawn top = only( drawAt( player, 5200 ), "上に出るコメント" );
		// A top chat sits in the top quarter and starts left of the middle, as centred text does.
		assertTrue( top.toString(), top.y < height / 4 && top.x < width / 2 );
		// The same x 2.3 s later shows the top chat does not move.
		assertEquals( top.x, only( drawAt( player, 7500 ), "上に出るコメント" ).x, 0 );
		Drawn bottom = only( drawAt( player, 40500 ), "下の大きい文字 & 記号 <test>" );
		// The bottom chat sits in the lowest quarter and is drawn larger than the plain one.
		assertTrue( bottom.toString(), bottom.y > height * 3 / 4 && bottom.size > first.size );

		// portrait: the list shows the chats on screen with their time and user id
		player.findViewById( R.id.button_screen_orientation ).performClick();
		// At 40.5 s only the bottom chat is on screen, so the list holds just that row.
		assertEquals( "[00:40 u3ccccccccccccccccccccccccc 下の大きい文字 & 記号 <test>]", commentList( player ).toString() );
		// the comment button hides them
		player.findViewById( R.id.button_comment_onoff ).performClick();
		// A position still inside the bottom chat's time now draws nothing.
		assertTrue( drawAt( player, 40600 ).isEmpty() );
		assertEquals( View.INVISIBLE, player.findViewById( R.id.comment_list_view ).getVisibility() );
	}

	// ---- NG

	/** Long-presses the row of the portrait list, picks the context menu item and confirms the NG dialog. */
	static void ngFromList( PlayerActivity player, String rowText, int menuItem ){
		ListView list = (ListView)player.findViewById( R.id.comment_list_view );
		// Idles first so the list has laid out its rows; only laid-out children are searched, and
		// every row with matching text is long-pressed.
		SiteTestSupport.idle();
		for( int i = 0; i < list.getChildCount(); i++ ){
			if( ( (TextView)list.getChildAt( i ).findViewWithTag( "text" ) ).getText().toString().equals( rowText ) ){
				list.getChildAt( i ).performLongClick();
			}
		}
		// Picks the NG item from the context menu, then confirms the NG dialog with its positive
		// button.
		SiteTestSupport.pickMenuItem( menuItem );
		SiteTestSupport.click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE );
	}

	@Test
	public void ngIdOrWordFromTheCommentListTakesTheChatsAwayAndStaysSaved() throws Exception {
		PlayerActivity player = play( "sm1", 95000 );
		Intent intent = player.getIntent();
		// Two chats are on screen at 5.2 s before any NG.
		assertEquals( 2, drawAt( player, 5200 ).size() );
		player.findViewById( R.id.button_pause ).performClick();
		player.findViewById( R.id.button_screen_orientation ).performClick();
		assertEquals( "[00:02 u2bbbbbbbbbbbbbbbbbbbbbbbbb 赤いコメント, 00:05 u1aaaaaaaaaaaaaaaaaaaaaaaaa 上に出るコメント]", commentList( player ).toString() );

		// NG by word takes the red chat away, leaving only the top one at 5.2 s.
		ngFromList( player, "赤いコメント", R.string.context_menu_ng_word );
		only( drawAt( player, 5200 ), "上に出るコメント" );
		// Turns to landscape and back to portrait before the second NG.
		player.findViewById( R.id.button_screen_orientation ).performClick();
		player.findViewById( R.id.button_screen_orientation ).performClick();
		ngFromList( player, "上に出るコメント", R.string.context_menu_ng_id );
		// the user's other chat goes too
		assertTrue( drawAt( player, 2600 ).isEmpty() );
		// The NG id list is kept in the default preferences under ng_id_list.
		String saved = PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).getString( "ng_id_list", "" );
		assertTrue( saved, saved.contains( "u1aaaaaaaaaaaaaaaaaaaaaaaaa" ) );

		// the next start leaves them out as it loads
		PlayerActivity again = start( intent, 95000 );
		// Of the video's four chats, the word takes one and the id takes u1's two, so one is left
		// as the new start loads.
		assertEquals( "コメント:1件[https://www.nicovideo.jp/watch/sm1]", subtitle( again ) );
	}

	@Test
	public void savedNgCommandsShareScoreLengthAndLawnMowerSettingsFilterTheLoadedChats() throws Exception {
		setPref( "ng_command_list", "{\"registory\":[\"red\"]}" );
		setPref( "share_ng_level", 2 );
		setPref( "ng_word_length", 10 );
		setPref( "disable_command", true );
		setPref( "enable_lawn_mowers", true );
		setPref( "lawn_mowers_string", "い" );
		PlayerActivity player = play( "sm1", 95000 );
		// red: an NG command; the first chat: NG share score -5000; the bottom one: longer than 10
		assertEquals( "コメント:1件[https://www.nicovideo.jp/watch/sm1]", subtitle( player ) );
		// commands off: the "ue" chat scrolls in from the right like a plain one
		Drawn plain = only( drawAt( player, 5100 ), "上に出るコメント" );
		// Starting right of the middle shows it scrolls in and is not centred.
		assertTrue( plain.toString(), plain.x > player.findViewById( R.id.message_view ).getWidth() / 2 );

		// A second start replaces sController and sMediaPlayer with the new player's.
		PlayerActivity cat = start( playIntent( "sm3" ), 45000 );
		only( drawAt( cat, 2100 ), "ねこかわい" );
	}

	// ---- post a comment

	/** Opens the send dialog from the menu, types the comment and command and sends it. */
	static void send( final PlayerActivity player, String comment, String command ) throws InterruptedException {
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_send ) );
		// Opening the send menu pauses the video.
		assertEquals( ShadowVideoView.PAUSE, shadowOf( video( player ) ).getCurrentVideoState() );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)dialog.findViewById( R.id.text_comment_send ) ).setText( comment );
		( (EditText)dialog.findViewById( R.id.text_comand_send ) ).setText( command );
		// The dialog's positive button sends the typed comment and command.
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// once sent, the video plays on
		waitForStart( player );
	}

	@Test
	public void postedCommentShowsAtOnceAndTheSiteKeepsIt() throws Exception {
		final PlayerActivity player = play( "sm1", 95000 );
		// The menu is opened at 10 s, so the posted chat is expected at 12 s.
		video( player ).seekTo( 10000 );
		// The menu is prepared first, so the visibility check reflects the player's current state.
		player.onPrepareOptionsMenu( shadowOf( player ).getOptionsMenu() );
		assertTrue( shadowOf( player ).getOptionsMenu().findItem( R.id.menu_comment_send ).isVisible() );
		send( player, "A&B<C>+D 100%", "red" );
		// sent for 2 s after the position where the menu was opened, shown as typed
		assertEquals( 0xffff0000, only( drawAt( player, 12100 ), "A&B<C>+D 100%" ).color );
		assertEquals( ShadowVideoView.START, shadowOf( video( player ) ).getCurrentVideoState() );

		PlayerActivity again = start( player.getIntent(), 95000 );
		// The four loaded chats plus the posted one give five on the next start.
		assertEquals( "コメント:5件[https://www.nicovideo.jp/watch/sm1]", subtitle( again ) );
		assertEquals( 0xffff0000, only( drawAt( again, 12100 ), "A&B<C>+D 100%" ).color );
	}

	// ---- controls

	static void touch( View view, int action, float x, float y ){
		// Down and event times are 0 and meta state is 0; only the action and point matter to the
		// player.
		view.dispatchTouchEvent( MotionEvent.obtain( 0, 0, action, x, y, 0 ) );
	}

	/** A finger drag on the video from one point to the next ones. */
	static void drag( PlayerActivity player, float... xy ){
		View view = player.findViewById( R.id.message_view );
		touch( view, MotionEvent.ACTION_DOWN, xy[ 0 ], xy[ 1 ] );
		for( int i = 2; i < xy.length; i += 2 ){
			touch( view, MotionEvent.ACTION_MOVE, xy[ i ], xy[ i + 1 ] );
		}
		touch( view, MotionEvent.ACTION_UP, xy[ xy.length - 2 ], xy[ xy.length - 1 ] );
	}

	static int position( PlayerActivity player ){
		// Fires the seek-complete callback for the last seek before reading the position, so the
		// read sees where the seek landed.
		shadowOf( sMediaPlayer ).invokeSeekCompleteListener();
		return video( player ).getCurrentPosition();
	}

	@Test
	public void controlsAndTouchGesturesMoveThePlayerAsTheSettingsAllow() throws Exception {
		// A 5 s interval: fast forward from 20000 ms gives 25000 ms.
		setPref( "player_seek_interval", 5 );
		// System brightness 128 of 255 is the base for the brightness drag below.
		Settings.System.putInt( RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128 );
		PlayerActivity player = play( "sm1", 95000 );
		ShadowVideoView video = shadowOf( video( player ) );
		player.findViewById( R.id.button_pause ).performClick();
		assertEquals( ShadowVideoView.PAUSE, video.getCurrentVideoState() );
		player.findViewById( R.id.button_pause ).performClick();
		assertEquals( ShadowVideoView.START, video.getCurrentVideoState() );

		video( player ).seekTo( 20000 );
		player.findViewById( R.id.button_ff ).performClick();
		assertEquals( 25000, position( player ) );
		player.findViewById( R.id.button_rew ).performClick();
		// Rewind from 25000 would give 20000 with the interval alone, but the test expects 19000,
		// a second further back.
		assertEquals( 19000, position( player ) );
		SeekBar seekBar = (SeekBar)player.findViewById( R.id.seek_bar );
		SeekBar.OnSeekBarChangeListener bar = shadowOf( seekBar ).getOnSeekBarChangeListener();
		// Start tracking, progress, stop tracking: the order of a user drag, so the seek happens
		// on release.
		bar.onStartTrackingTouch( seekBar );
		seekBar.setProgress( 60000 );
		bar.onStopTrackingTouch( seekBar );
		assertEquals( 60000, position( player ) );
		player.findViewById( R.id.button_from_begin ).performClick();
		assertEquals( 0, position( player ) );

		// a drag to the right seeks 100 ms a pixel; up and down change the volume, at the left edge the brightness
		// (a tap shows the controls, whose seek bar then follows the position)
		drag( player, 100, 200 );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		drag( player, 100, 200, 200, 201 );
		// 100 px to the right at 100 ms a pixel moves from 0 to 10000 ms.
		assertEquals( 10000, position( player ) );
		AudioManager audio = (AudioManager)player.getSystemService( Context.AUDIO_SERVICE );
		int volume = audio.getStreamVolume( AudioManager.STREAM_MUSIC );
		// Down at y 300, then up to 220 and 195: a rise of 105 px that the test expects to add two
		// volume steps.
		drag( player, 200, 300, 201, 220, 201, 195 );
		assertEquals( volume + 2, audio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		drag( player, 30, 300, 31, 220 );
		// The window brightness starts from 128/255, about 0.502, and the 80 px rise at the left
		// edge adds 0.04, about 0.542.
		assertEquals( 128 / 255.0f + 0.04f, player.getWindow().getAttributes().screenBrightness, 0.001f );

		// locked, keys and drags do nothing
		player.findViewById( R.id.button_screen_lock_on ).performClick();
		// the system reports the locked show: only the unlock button shows
		View screen = player.findViewById( R.id.message_view );
		// Reports the view's own flags back as the system would, so the player reacts to the
		// locked state.
		screen.dispatchSystemUiVisibilityChanged( screen.getSystemUiVisibility() );
		assertEquals( View.VISIBLE, player.findViewById( R.id.button_screen_lock_off ).getVisibility() );
		// While locked the menu key is consumed, so dispatch returns true.
		assertTrue( player.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU ) ) );
		drag( player, 100, 200, 200, 201 );
		// The same 100 px drag that seeked before now leaves the position at 10000.
		assertEquals( 10000, position( player ) );
		player.findViewById( R.id.button_screen_lock_off ).performClick();
		player.findViewById( R.id.button_screen_orientation ).performClick();
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation() );
		player.findViewById( R.id.button_screen_orientation ).performClick();
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation() );

		// with touch seek and brightness off, a side drag does nothing and the left edge changes the volume
		setPref( "player_touch_seek", false );
		setPref( "player_touch_brightness", false );
		// A new player starts from 0 with both touch settings off.
		PlayerActivity other = start( player.getIntent(), 95000 );
		drag( other, 100, 200, 200, 201 );
		// The sideways drag no longer seeks, so the position stays 0.
		assertEquals( 0, position( other ) );
		drag( other, 30, 300, 31, 220 );
		// The left-edge drag now changes the volume, one step past the earlier +2.
		assertEquals( volume + 3, audio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		// A negative screenBrightness is the window default, so the drag left the brightness
		// alone.
		assertTrue( other.getWindow().getAttributes().screenBrightness < 0 );
	}

	@Test
	public void turningTheScreenKeepsThePlayerAtItsPositionWithTheCommentList() throws Exception {
		// The test begins in landscape, so the orientation button can turn it to portrait.
		RuntimeEnvironment.setQualifiers( "+land" );
		PlayerActivity player = play( "sm1", 95000 );
		drawAt( player, 40500 );
		player.findViewById( R.id.button_screen_orientation ).performClick();
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation() );
		RuntimeEnvironment.setQualifiers( "+port" );
		// The same instance after configurationChange shows the activity handles the change itself
		// instead of being recreated.
		sController.configurationChange();
		assertSame( player, sController.get() );
		// The position set by drawAt before the turn is kept.
		assertEquals( 40500, position( player ) );
		assertEquals( View.VISIBLE, player.findViewById( R.id.comment_list_view ).getVisibility() );
		assertEquals( "[00:40 u3ccccccccccccccccccccccccc 下の大きい文字 & 記号 <test>]", commentList( player ).toString() );
	}

	// ---- comment shift, comment save, comment file

	static List<String> texts( List<Drawn> drawn ){
		List<String> texts = new ArrayList<String>();
		for( Drawn d : drawn ){
			texts.add( d.text );
		}
		return texts;
	}

	static File workDir() throws Exception {
		// A work folder under the app's files dir, set as the filer's default path, so saves and
		// picks use it.
		File dir = new File( RuntimeEnvironment.getApplication().getFilesDir(), "work" );
		dir.mkdirs();
		setPref( "filer_default_path", dir.getAbsolutePath() );
		// The shadow MimeTypeMap has no extensions until told, so xml is mapped to text/xml here.
		shadowOf( MimeTypeMap.getSingleton() ).addExtensionMimeTypeMapping( "xml", "text/xml" );
		return dir;
	}

	@Test
	public void commentShiftMovesTheChatsAndSavedCommentsLoadBackThroughTheFileMenu() throws Exception {
		File dir = workDir();
		final PlayerActivity player = play( "sm1", 95000 );
		assertEquals( "[最初のコメント, 赤いコメント]", texts( drawAt( player, 3000 ) ).toString() );
		// a lone minus sign: OK moves nothing, and a step takes it as 0
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_shift ) );
		AlertDialog shift = ShadowAlertDialog.getLatestAlertDialog();
		( (EditText)shift.findViewById( R.id.text_comment_shift ) ).setText( "-" );
		SiteTestSupport.click( shift, AlertDialog.BUTTON_POSITIVE );
		assertEquals( "[最初のコメント, 赤いコメント]", texts( drawAt( player, 3000 ) ).toString() );
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_shift ) );
		shift = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText)shift.findViewById( R.id.text_comment_shift );
		field.setText( "-" );
		// The steps read "-" as 0 and each plus adds one: "-" to 0, then 1, then 2.
		shift.findViewById( R.id.button_plus ).performClick();
		assertEquals( "0", field.getText().toString() );
		shift.findViewById( R.id.button_plus ).performClick();
		shift.findViewById( R.id.button_plus ).performClick();
		SiteTestSupport.click( shift, AlertDialog.BUTTON_POSITIVE );
		// 2 s ahead: at 3 s the chats of 5 s
		assertEquals( "[赤いコメント, 上に出るコメント]", texts( drawAt( player, 3000 ) ).toString() );

		// save: the comments go beside the movie, as the movie's name
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_save ) );
		assertEquals( player.getString( R.string.message_comment_save_complete ), ShadowToast.getTextOfLatestToast() );
		// The file sits in the work folder and is named after the video's title.
		String saved = FileUtil.readFile( dir + "/テスト動画その1 オープニング.xml" );
		assertTrue( saved, saved.contains( "<movie_id_nico>sm1</movie_id_nico>" ) && saved.contains( "上に出るコメント" ) );
		// One chat's text is changed in the file, so the reload below can show that the chats come
		// from the file.
		FileUtil.writeFile( dir + "/テスト動画その1 オープニング.xml", saved.replace( "上に出るコメント", "ファイルのコメント" ) );

		// file: the saved comments load back from the file list
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_file ) );
		SiteTestSupport.pickFile( "テスト動画その1 オープニング.xml" );
		SiteTestSupport.idleUntil( () -> subtitle( player ).contains( player.getString( R.string.local_file ) ) );
		// The four chats of the file load, and the subtitle names the local file.
		assertEquals( "コメント:4件（" + player.getString( R.string.local_file ) + "）", subtitle( player ) );
		// With the 2 s shift still in effect, 3 s shows the 5 s chats, now with the file's text.
		assertEquals( "[赤いコメント, ファイルのコメント]", texts( drawAt( player, 3000 ) ).toString() );
	}

	// ---- stop timer

	/** Opens the stop timer from the menu; sets it to the next minute, or releases it. */
	static void stopTimer( PlayerActivity player, boolean set ){
		player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_player_stop_timer ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if( set ){
			// The picker's hour and minute are taken in Tokyo time for the next minute, so the set
			// time lies at most 60 s ahead.
			Calendar next = Calendar.getInstance( TimeZone.getTimeZone( "Asia/Tokyo" ) );
			next.add( Calendar.MINUTE, 1 );
			TimePicker picker = (TimePicker)dialog.findViewById( R.id.timepicker_player_stop );
			picker.setHour( next.get( Calendar.HOUR_OF_DAY ) );
			picker.setMinute( next.get( Calendar.MINUTE ) );
			dialog.findViewById( R.id.button_timer_set ).performClick();
		}else{
			dialog.findViewById( R.id.button_timer_release ).performClick();
		}
		// Both the set and release buttons close the dialog.
		assertFalse( dialog.isShowing() );
	}

	@Test
	public void stopTimerClosesThePlayerAtItsTimeUnlessReleased() throws Exception {
		PlayerActivity player = play( "sm1", 95000 );
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() );
		stopTimer( player, true );
		long at = prefs.getLong( "player_stop_datetime", 0 );
		assertTrue( prefs.getBoolean( "player_stop_timer", false ) );
		// Setting the next minute gives a time after now and at most 60 s ahead.
		assertTrue( at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 60000 );
		assertEquals( player.getString( R.string.message_timer_set, PlayerStopTimerSettingView.timeInMillisToString( at ) ),
				ShadowToast.getTextOfLatestToast() );
		stopTimer( player, false );
		assertFalse( prefs.getBoolean( "player_stop_timer", true ) );

		// set again; its time comes while the player is in the background
		stopTimer( player, true );
		sController.pause();
		// While paused, the stop time is moved 1 s into the past, so it has already passed when
		// the player resumes.
		prefs.edit().putLong( "player_stop_datetime", System.currentTimeMillis() - 1000 ).commit();
		sController.resume();
		// (it resumes a little before where it left off)
		shadowOf( sMediaPlayer ).invokeSeekCompleteListener();
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		Dialog countdown = ShadowDialog.getLatestDialog();
		// After resume a countdown progress dialog shows and the player is not yet finishing.
		assertTrue( countdown instanceof ProgressDialog && countdown.isShowing() );
		assertFalse( player.isFinishing() );
		// 5 s later the countdown has run out and the player is closing.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
		assertTrue( player.isFinishing() );
		// a one-time timer is used up
		assertFalse( prefs.getBoolean( "player_stop_timer", true ) );
	}

	// ---- continuous play

	@Test
	public void continuousPlayReturnsToTheInfoScreenWhichPassesTheMovieIdBack() throws Exception {
		login();
		// as a list's continuous play starts the info screen, which starts the player by itself
		Intent toInfo = new Intent( RuntimeEnvironment.getApplication(), MovieInfoActivity_nico.class );
		toInfo.setData( Uri.parse( "https://www.nicovideo.jp/watch/sm1" ) );
		toInfo.putExtra( "continuous_play", true );
		final MovieInfoActivity_nico info = Robolectric.buildActivity( MovieInfoActivity_nico.class, toInfo ).setup().get();
		SiteTestSupport.idleUntil( () -> shadowOf( info ).peekNextStartedActivityForResult() != null );
		// The info screen starts the player for a result and passes continuous_play on.
		Intent toPlayer = shadowOf( info ).getNextStartedActivityForResult().intent;
		assertTrue( toPlayer.getBooleanExtra( "continuous_play", false ) );
		PlayerActivity player = start( toPlayer, 95000 );

		// Calls the activity's completion listener as if the video ended.
		shadowOf( video( player ) ).getOnCompletionListener().onCompletion( sMediaPlayer );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		// A dialog shows at the end; after 5 s the player finishes with RESULT_OK.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 5 ) );
		assertTrue( player.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( player ).getResultCode() );

		// Hands the player's result back to the info screen, which then finishes and passes on sm1
		// as movie_id.
		shadowOf( info ).receiveResult( toPlayer, shadowOf( player ).getResultCode(), shadowOf( player ).getResultIntent() );
		assertTrue( info.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( info ).getResultCode() );
		assertEquals( "sm1", shadowOf( info ).getResultIntent().getStringExtra( "movie_id" ) );
	}

	// ---- Back on the wait dialog

	@Test
	public void backOnTheWaitDialogStopsTheLoadsAndClosesThePlayer() throws Exception {
		login();
		// No prepare is faked, so the player stays on its wait dialog.
		PlayerActivity player = Robolectric.buildActivity( PlayerActivity.class, playIntent( "sm1" ) ).setup().get();
		ProgressDialog wait = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue( wait.isShowing() );
		// cancel() is what Back does on a cancelable dialog.
		wait.cancel();
		SiteTestSupport.idle();
		assertFalse( wait.isShowing() );
		assertTrue( player.isFinishing() );
		// The player finishes without the video ever reaching the started state.
		assertFalse( shadowOf( video( player ) ).getCurrentVideoState() == ShadowVideoView.START );
	}
}
