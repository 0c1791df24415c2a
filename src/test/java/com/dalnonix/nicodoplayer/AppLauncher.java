/*
 * Boots MainActivity, runs the main looper's pending work, prints each visible text of the window
 * and then of the latest dialog if it is showing, and renders both into one 720x1280 bitmap saved
 * as PNG. The window is laid out to fill the whole bitmap, while the dialog is measured on its own
 * and drawn centred over it.
 */
package com.dalnonix.nicodoplayer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/**
 * The app's start command (README): launches MainActivity under Robolectric, its host here, writes a
 * screenshot of the screen to target/screenshot-main.png and prints the texts shown. Run only on
 * demand (-Dtest=AppLauncher); the pom leaves it out of the test run.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppLauncher {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Runs tasks posted during startup, such as a dialog shown from a posted runnable, before
		// any text is read.
		shadowOf( Looper.getMainLooper() ).idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println( "== " + activity.getTitle() );
		printTexts( screen );
		// The latest dialog may have been created earlier and already closed, hence the isShowing
		// check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogView = null;
		if( dialog != null && dialog.isShowing() ){
			dialogView = dialog.getWindow().getDecorView();
			System.out.println( "== dialog" );
			printTexts( dialogView );
		}
		int width = 720, height = 1280;
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		draw( screen, canvas, width, height );
		if( dialogView != null ){
			// 720 − 40 = 680, capped to 640, so the dialog is 640 wide and its left offset is (720
			// − 640) / 2 = 40.
			int w = Math.min( width - 40, 640 );
			dialogView.measure( View.MeasureSpec.makeMeasureSpec( w, View.MeasureSpec.EXACTLY ),
					View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.AT_MOST ) );
			dialogView.layout( 0, 0, w, dialogView.getMeasuredHeight() );
			// save and restore limit the translation to the dialog, leaving the canvas as it was
			// afterwards.
			canvas.save();
			canvas.translate( ( width - w ) / 2f, ( height - dialogView.getMeasuredHeight() ) / 2f );
			canvas.drawARGB( 0, 0, 0, 0 );
			dialogView.draw( canvas );
			canvas.restore();
		}
		// The relative path resolves against the test JVM's working directory.
		File out = new File( "target/screenshot-main.png" );
		try( FileOutputStream fos = new FileOutputStream( out ) ){
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, fos );
		}
		System.out.println( "screenshot: " + out.getAbsolutePath() );
	}

	private static void draw( View view, Canvas canvas, int width, int height ){
		view.measure( View.MeasureSpec.makeMeasureSpec( width, View.MeasureSpec.EXACTLY ),
				View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.EXACTLY ) );
		view.layout( 0, 0, width, height );
		view.draw( canvas );
	}

	private static void printTexts( View view ){
		// Any view that is not VISIBLE is skipped together with all of its children.
		if( view.getVisibility() != View.VISIBLE ){
			return;
		}
		// Buttons and similar widgets extend TextView, so their labels are printed too.
		if( view instanceof TextView ){
			CharSequence text = ( (TextView)view ).getText();
			if( text != null && text.length() > 0 ){
				System.out.println( text );
			}
		}
		if( view instanceof ViewGroup ){
			ViewGroup group = (ViewGroup)view;
			for( int i = 0; i < group.getChildCount(); i++ ){
				printTexts( group.getChildAt( i ) );
			}
		}
	}
}
