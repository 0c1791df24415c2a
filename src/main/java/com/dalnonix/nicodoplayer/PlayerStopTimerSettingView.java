/*
 * Inflates a view for choosing when playback should stop, restores the previous choice from the
 * default SharedPreferences, and saves new choices there. The set, release and cancel buttons work
 * with the keys player_stop_timer, player_stop_datetime and timer_set_everyday. They then pass
 * epoch milliseconds, 0 or -1 to the onBtnClickListener. Time conversion uses the Asia/Tokyo zone.
 * setOnBtnClickListener must be called before any button is tapped, because every handler calls
 * _listener directly.
 */
package com.dalnonix.nicodoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PlayerStopTimerSettingView extends RelativeLayout {
	/**
	 * Context used for preferences, string resources and toasts.
	 */
	private Context _parent =null;
	private onBtnClickListener _listener = null;

	public PlayerStopTimerSettingView(Context context, AttributeSet attrs, int defStyleAtt)
	{
		super(context, attrs, defStyleAtt);
		_parent = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.player_stop_timer_setting_view, this);

        mTimePicker = (TimePicker)findViewById(R.id.timepicker_player_stop);
        mTimePicker.setIs24HourView(true);

        mCheckSetEveryday = (CheckBox)findViewById(R.id.check_set_everyday);

        Button btnTimerSet = (Button)findViewById(R.id.button_timer_set);
        btnTimerSet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_parent);
				SharedPreferences.Editor editor = sp.edit();

				// Resolves the picker to its next future occurrence. For example, picking 23:30 at
				// 23:45 gives 23:30 tomorrow.
				long timeInMillis = createTimeInMillis(mTimePicker);

				editor.putBoolean("player_stop_timer", true);
				editor.putLong("player_stop_datetime", timeInMillis);
				editor.putBoolean("timer_set_everyday", mCheckSetEveryday.isChecked());
				// commit writes synchronously, so the new values are stored before the listener
				// runs.
				editor.commit();
				Toast.makeText(_parent, _parent.getString(R.string.message_timer_set, timeInMillisToString(timeInMillis)), Toast.LENGTH_LONG).show();
				_listener.onBtnClick(timeInMillis);
			}
        });

        Button btnTimerRelease = (Button)findViewById(R.id.button_timer_release);
        btnTimerRelease.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_parent);
				SharedPreferences.Editor editor = sp.edit();

				editor.putBoolean("player_stop_timer", false);
				editor.putLong("player_stop_datetime", 0);
				// The everyday flag is still saved on release, so the checkbox state persists.
				editor.putBoolean("timer_set_everyday", mCheckSetEveryday.isChecked());
				editor.commit();
				Toast.makeText(_parent, R.string.message_timer_release, Toast.LENGTH_LONG).show();
				_listener.onBtnClick(0);
			}
        });

        Button btnCancel = (Button)findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// -1 signals cancel, and the preferences are left unchanged.
				_listener.onBtnClick(-1);
			}
        });

        TextView textPlayerStopDateTime = (TextView)findViewById(R.id.text_player_stop_datetime);
        textPlayerStopDateTime.setText(R.string.no_setting);

        // The picker defaults to the current Tokyo time with seconds zeroed. The branches below
        // adjust it.
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar selectCal = Calendar.getInstance(tz);
        selectCal.set(Calendar.SECOND, 0);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mCheckSetEveryday.setChecked(sp.getBoolean("timer_set_everyday", false));

        boolean playerStopTimer = sp.getBoolean("player_stop_timer", false);
        if(!playerStopTimer) {
        	selectCal.add(Calendar.MINUTE, 15);
        } else {
            long playerStopDateTime = sp.getLong("player_stop_datetime", 0);
        	// A stored time more than one minute in the past counts as stale. With daily repeat it
        	// is moved forward by whole days until it is in the future, so 07:00 yesterday read at
        	// 09:00 today becomes 07:00 tomorrow. The > 0 check keeps a cleared value of 0 out of
        	// that loop. Without repeat, the picker falls back to now plus 15 minutes and the
        	// label keeps its no-setting text.
        	if(playerStopDateTime <= System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS) {
                if(mCheckSetEveryday.isChecked() && playerStopDateTime > 0)  {
                    while(playerStopDateTime <= System.currentTimeMillis()) {
                    	playerStopDateTime += DateUtils.DAY_IN_MILLIS;
                    }
                    selectCal.setTimeInMillis(playerStopDateTime);
                    textPlayerStopDateTime.setText(_parent.getString(R.string.setting_player_stop_timer, timeInMillisToString(playerStopDateTime)));
                } else {
                	selectCal.add(Calendar.MINUTE, 15);
                }
        	} else {
        		// A time still ahead, or less than one minute past, is shown unchanged.
        		selectCal.setTimeInMillis(playerStopDateTime);
                textPlayerStopDateTime.setText(_parent.getString(R.string.setting_player_stop_timer, timeInMillisToString(playerStopDateTime)));
        	}
        }
        // API levels above LOLLIPOP_MR1 use setHour and setMinute. Older levels use setCurrentHour
        // and setCurrentMinute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mTimePicker.setHour(selectCal.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(selectCal.get(Calendar.MINUTE));
        } else {
            mTimePicker.setCurrentHour(selectCal.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(selectCal.get(Calendar.MINUTE));
        }
	}

    public PlayerStopTimerSettingView(Context context) {
        this(context, null);
    }

    public PlayerStopTimerSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Applies the picked hour and minute to today's Tokyo date with seconds zeroed. If that moment
     * is before now, the date moves to tomorrow.
     */
    public static long createTimeInMillis(TimePicker timePicker) {
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar nowCal = Calendar.getInstance(tz);

        int selectHour;
        int selectMin;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            selectHour = timePicker.getHour();
            selectMin = timePicker.getMinute();
        } else {
            selectHour = timePicker.getCurrentHour();
            selectMin = timePicker.getCurrentMinute();
        }
        Calendar selectCal = Calendar.getInstance(tz);
        selectCal.set(Calendar.HOUR_OF_DAY, selectHour);
        selectCal.set(Calendar.MINUTE, selectMin);
        selectCal.set(Calendar.SECOND, 0);

        if(selectCal.before(nowCal)) {
            selectCal.add(Calendar.DATE, 1);
        }
        return selectCal.getTimeInMillis();
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm in Tokyo time, whatever the device's own zone
     * is.
     */
    public static String timeInMillisToString(long timeInMillis) {
        Date date = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

	public void setOnBtnClickListener(onBtnClickListener listener)
	{
		_listener = listener;
	}

	public interface onBtnClickListener
	{
		/**
		 * stopTime is the saved epoch milliseconds after set, 0 after release and -1 after cancel.
		 */
		void onBtnClick(long stopTime);
	}

    private TimePicker mTimePicker;
    private CheckBox mCheckSetEveryday;
}
