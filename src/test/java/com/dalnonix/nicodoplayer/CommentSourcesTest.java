/*
 * Plays site videos and local movies under Robolectric and checks where the player finds their
 * comments, what the subtitle reports, how each comment is drawn, and that a comment posted from
 * the player comes back on the next start. PlayerActivityTest provides the helpers that start the
 * player, seek, send and capture the comments drawn at a position. local builds a view intent for
 * a movie in the work directory, with an optional saved .hdp page beside it. Each test starts from
 * SiteTestSupport.resetSite.
 */
package com.dalnonix.nicodoplayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.dalnonix.nicodoplayer.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import static com.dalnonix.nicodoplayer.PlayerActivityTest.Drawn;
import static com.dalnonix.nicodoplayer.PlayerActivityTest.drawAt;
import static com.dalnonix.nicodoplayer.PlayerActivityTest.only;
import static com.dalnonix.nicodoplayer.PlayerActivityTest.subtitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player's other comment sources: dalnonix, nosub, saymove and momovideo. */
@RunWith( RobolectricTestRunner.class )
public class CommentSourcesTest {

	@Before
	public void setUp() throws Exception {
		SiteTestSupport.resetSite();
	}

	/** Sends a comment from the menu at the position; the comment is sent for 2 s later. */
	static void send( PlayerActivity player, int positionMs, String comment, String command ) throws Exception {
		// Seeking first sets the time the comment is sent at; the tests then look 2100 ms later,
		// so 20000 is checked at 22100.
		PlayerActivityTest.video( player ).seekTo( positionMs );
		PlayerActivityTest.send( player, comment, command );
	}

	// ---- empty site comments are looked up by title on dalnonix, where posts then go

	@Test
	public void emptySiteCommentsAreFoundByTitleOnDalnonixWherePostsGo() throws Exception {
		PlayerActivity player = PlayerActivityTest.play( "sm4", 3725000 );
		// of the title's two groups, only the one shared at level 0 is within comment_share 2
		assertEquals( "コメント:1件（1/2）[http://dalnonix.in/dx3]", subtitle( player ) );
		// 0xff0000ff is opaque blue in ARGB.
		assertEquals( 0xff0000ff, only( drawAt( player, 15100 ), "講義のコメント" ).color );

		send( player, 20000, "ダルノニクスへの投稿", "ue red" );
		Drawn top = only( drawAt( player, 22100 ), "ダルノニクスへの投稿" );
		// Starting again from the same intent reloads the comments, so the count goes from 1 to 2
		// with the post included.
		PlayerActivity again = PlayerActivityTest.start( player.getIntent(), 3725000 );
		assertEquals( "コメント:2件（1/2）[http://dalnonix.in/dx3]", subtitle( again ) );
		Drawn kept = only( drawAt( again, 22100 ), "ダルノニクスへの投稿" );
		// shown at once as the source keeps it: red, at the top
		assertEquals( kept.toString(), 0xffff0000, kept.color );
		// As in the file test below, an x under half the view width tells it apart from a
		// scrolling comment.
		assertTrue( kept.toString(), kept.x < player.findViewById( R.id.message_view ).getWidth() / 2 );
		assertEquals( top.toString(), kept.color, top.color );
		// The reloaded comment sits within 0.5 px of where the sent one was drawn.
		assertEquals( top.toString(), kept.y, top.y, 0.5f );
	}

	// ---- a local movie without comments finds them by its name, or through its saved page (.hdp)

	static Intent local( File dir, String name, String hdp ) throws Exception {
		if( hdp != null ){
			// The page is saved beside the movie under the same base name, such as "nosub.hdp" for
			// "nosub.mp4"; with null nothing is written, so the player has only the file name.
			FileUtil.writeFile( new File( dir, name + ".hdp" ).getAbsolutePath(), hdp );
		}
		// a file manager's view intent reaches the player through its intent filter
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.fromFile( new File( dir, name + ".mp4" ) ), "video/mp4" );
		// Asserts that the intent filter resolves to PlayerActivity before the intent is made
		// explicit.
		ActivityInfo player = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( intent, 0 ).activityInfo;
		assertEquals( PlayerActivity.class.getName(), player.name );
		return intent.setClassName( player.packageName, player.name );
	}

	static String get( String url ) throws Exception {
		// Reads the whole page as UTF-8 so that the .hdp holds what the URL serves.
		InputStream in = new URL( url ).openStream();
		try{
			return new String( in.readAllBytes(), "UTF-8" );
		}finally{
			in.close();
		}
	}

	@Test
	public void localMoviesFindTheirCommentsByNameOrSavedPageAndPostThere() throws Exception {
		File dir = PlayerActivityTest.workDir();
		Intent[] movies = {
				// found on dalnonix by its file name
				local( dir, "テストアニメ #1", null ),
				local( dir, "nosub", get( "http://www.nosub.tv/watch/anime-test-01.html" ) ),
				local( dir, "saymove", "<html><head><meta property=\"og:url\" content=\"http://say-move.org/comeplay.php?comeid=12345\" />"
						+ "<script src=\"http://static.fc2.com/saymove/js/player.js\"></script></head></html>" ),
				local( dir, "momovideo", "<html><head><script src=\"http://momovideo.net/public/js/player.js\"></script>"
						+ "<script>params['video_id'] = 'm1001';</script></head></html>" ) };
		// The subtitle suffix expected for each movie, in the same order as movies.
		String[] sources = { "（2/2）[http://dalnonix.in/dx1]", "[http://www.nosub.tv/watch/anime-test-01]", "[http://say-move.org/comeplay.php?comeid=12345]",
				"[http://momovideo.net/mediaview/playback/m1001]" };
		int[] counts = { 3, 2, 2, 2 };
		// Each entry is "text@ms"; split on "@" gives the text and the position at which it must
		// be drawn.
		String[] first = { "ダルノニクスのコメント@1600", "下の大きな赤@5700", "上のコメント@10100", "モモのコメント@3100" };
		for( int i = 0; i < movies.length; i++ ){
			PlayerActivity player = PlayerActivityTest.start( movies[ i ], 60000 );
			assertEquals( "コメント:" + counts[ i ] + "件" + sources[ i ], subtitle( player ) );
			String[] chat = first[ i ].split( "@" );
			only( drawAt( player, Integer.parseInt( chat[ 1 ] ) ), chat[ 0 ] );

			send( player, 30000, "投稿" + i, "shita" );
			Drawn sent = only( drawAt( player, 32100 ), "投稿" + i );
			// Same bottom check as in the next test: y beyond three quarters of the height
			// recorded in Drawn.
			assertTrue( sent.toString(), sent.y > sent.height * 3 / 4 );
			PlayerActivity again = PlayerActivityTest.start( movies[ i ], 60000 );
			assertEquals( "コメント:" + ( counts[ i ] + 1 ) + "件" + sources[ i ], subtitle( again ) );
			// the source keeps it as it was shown, with its command
			Drawn kept = only( drawAt( again, 32100 ), "投稿" + i );
			// Sizes are compared relative to the height, with 0.001 tolerance, so a different view
			// height between the two runs does not matter.
			assertEquals( sent + " " + kept, sent.size / sent.height, kept.size / kept.height, 0.001f );
			assertEquals( sent + " " + kept, sent.color, kept.color );
			assertTrue( kept.toString(), kept.y > kept.height * 3 / 4 );
		}
	}

	// ---- local comment files of each source

	@Test
	public void localCommentFilesOfEachSourceLoadThroughTheFileMenuAndDraw() throws Exception {
		File dir = PlayerActivityTest.workDir();
		// The three placeholders are vpos, mail (the command) and the text, in that order.
		String chat = "<chat thread=\"1\" no=\"1\" vpos=\"%s\" date=\"1556672400\" mail=\"%s\" user_id=\"u\" premium=\"0\">%s</chat>";
		String[] files = {
				"<packet><movie id=\"dx1\"/>" + String.format( chat, "150", "184 ue red", "ファイルのダルノニクス" ) + "</packet>",
				"<information><data><playTime>2.5</playTime><message fontsize=\"39\" color=\"255\" mode=\"4\">ファイルのノサブ</message>"
						+ "<times>2019-05-02 10:00:00</times></data></information>",
				"<packet><view_counter id=\"12345\" video=\"1\"/>" + String.format( chat, "300", "shita", "ファイルのセイムーブ" ) + "</packet>",
				"<packet><movie_id_momoiro>m1001</movie_id_momoiro>" + String.format( chat, "4.00", "green", "ファイルのモモ" ) + "</packet>" };
		// text, position (ms), colour, and where: top, bottom or scrolling
		String[][] shown = { { "ファイルのダルノニクス", "1600", "ffff0000", "top" }, { "ファイルのノサブ", "2600", "ff0000ff", "bottom" },
				{ "ファイルのセイムーブ", "3100", "ffffffff", "bottom" }, { "ファイルのモモ", "4100", "ff00ff00", "scroll" } };
		// Each expected position is the comment's time plus 100 ms: vpos 150 at 10 ms per unit is
		// 1500, playTime 2.5 s is 2500, vpos 300 is 3000 and "4.00" is 4000; the nosub color 255
		// is 0x0000ff, so blue.
		for( int i = 0; i < files.length; i++ ){
			// Files are named comments0.xml to comments3.xml with an XML declaration prepended,
			// and are picked by name below.
			FileUtil.writeFile( dir + "/comments" + i + ".xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + files[ i ] );
		}
		final PlayerActivity player = PlayerActivityTest.play( "sm2", 200000 );
		int width = player.findViewById( R.id.message_view ).getWidth();
		int height = player.findViewById( R.id.message_view ).getHeight();
		for( int i = 0; i < files.length; i++ ){
			// The file menu opens a picker, and pickFile chooses the file by name.
			player.onOptionsItemSelected( new RoboMenuItem( R.id.menu_comment_file ) );
			SiteTestSupport.pickFile( "comments" + i + ".xml" );
			// One comment, with the local_file string shown as its source.
			String local = "コメント:1件（" + player.getString( R.string.local_file ) + "）";
			final int at = Integer.parseInt( shown[ i ][ 1 ] );
			final String text = shown[ i ][ 0 ];
			// every file holds one comment, so the subtitle alone does not tell them apart
			SiteTestSupport.idleUntil( () -> subtitle( player ).equals( local ) && drawAt( player, at ).toString().contains( text ) );
			Drawn drawn = only( drawAt( player, at ), text );
			assertEquals( shown[ i ][ 0 ], shown[ i ][ 2 ], Integer.toHexString( drawn.color ) );
			// A y beyond three quarters of the view height is "bottom"; otherwise an x beyond half
			// the width is "scroll", and anything else is "top".
			String where = drawn.y > height * 3 / 4 ? "bottom" : drawn.x > width / 2 ? "scroll" : "top";
			assertEquals( shown[ i ][ 0 ], shown[ i ][ 3 ], where );
		}
	}
}
