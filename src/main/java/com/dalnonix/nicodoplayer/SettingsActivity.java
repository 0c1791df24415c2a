/*
 * Builds the settings screen from the preference XML, opens the NG word editor when that entry is
 * tapped, and swaps the comment speed entry's normal editor for a SeekBar dialog. The entry's
 * summary shows the saved speed and is refreshed only when the dialog's OK is pressed.
 */
package com.dalnonix.nicodoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 設定画面。項目は res/xml/preferences.xml にあり、各画面が読むキー・型・既定値と同じ。
 * comment_speed だけは getInt で読まれるので、ここで SeekBar のダイアログを出して int で保存する。
 */
@SuppressWarnings( "deprecation" )
public class SettingsActivity extends PreferenceActivity {
	// comment_speed の既定値と上限（PlayerActivity は読んだ値に 100 を足して使う）
	private static final int COMMENT_SPEED_DEFAULT = 300;
	/**
	 * The SeekBar runs from 0 to this value, so a speed saved through the dialog always lies
	 * within 0 to 600.
	 */
	private static final int COMMENT_SPEED_MAX = 600;

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// This must run before the findPreference calls below, which look up keys defined in this
		// resource.
		addPreferencesFromResource( R.xml.preferences );

		// NGワードの編集画面を開く
		findPreference( "ng_word_setting" ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick( Preference preference ){
				startActivity( new Intent( SettingsActivity.this, NgWordSettingActivity.class ) );
				// Returning true marks the click as handled.
				return true;
			}
		} );

		// コメント速度
		final Preference speed = findPreference( "comment_speed" );
		// This shows the stored int, or 300 when nothing has been saved yet.
		speed.setSummary( String.valueOf( getCommentSpeed( speed ) ) );
		speed.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick( Preference preference ){
				showCommentSpeedDialog( preference );
				return true;
			}
		} );
	}

	private int getCommentSpeed( Preference preference ){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		// The value is read fresh on every call, so each dialog starts from the last saved value.
		return pref.getInt( preference.getKey(), COMMENT_SPEED_DEFAULT );
	}

	/**
	 * SeekBar で comment_speed を選ばせ、OK で int として保存する。
	 */
	private void showCommentSpeedDialog( final Preference preference ){
		final TextView valueView = new TextView( this );
		final SeekBar seekBar = new SeekBar( this );
		seekBar.setMax( COMMENT_SPEED_MAX );
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ){
				valueView.setText( String.valueOf( progress ) );
			}
			// つまみを動かしている間の値は onProgressChanged で表示する
			@Override
			public void onStartTrackingTouch( SeekBar bar ){
			}
			@Override
			public void onStopTrackingTouch( SeekBar bar ){
			}
		} );
		int value = getCommentSpeed( preference );
		seekBar.setProgress( value );
		// The text is set here as well, because setProgress only reports a change. A saved 0 on a
		// fresh bar fires no onProgressChanged, and the text would otherwise stay empty.
		valueView.setText( String.valueOf( value ) );

		// This converts 16dp to pixels, so a density of 2.0 gives 32 px.
		int padding = (int)( 16 * getResources().getDisplayMetrics().density );
		LinearLayout layout = new LinearLayout( this );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setPadding( padding, padding, padding, padding );
		layout.addView( valueView );
		layout.addView( seekBar );

		new AlertDialog.Builder( this )
			.setTitle( preference.getTitle() )
			.setView( layout )
			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ){
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt( preference.getKey(), seekBar.getProgress() );
					// Cancel writes nothing. commit stores the value synchronously before the
					// summary is updated to match it.
					editor.commit();
					preference.setSummary( String.valueOf( seekBar.getProgress() ) );
				}
			} )
			.setNegativeButton( android.R.string.cancel, null )
			.show();
	}
}
