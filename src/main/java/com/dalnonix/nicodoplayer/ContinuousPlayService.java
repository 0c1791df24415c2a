/*
 * Holds a foreground notification for as long as the service runs. Each start command builds the
 * notification and promotes the service with it. Tapping the notification reopens
 * ContinuousPlayActivity. Nothing binds to the service.
 */
package com.dalnonix.nicodoplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * 連続再生中であることを示すサービス。
 * 外部プレーヤーで連続再生している間、常駐通知を出してアプリを残す。通知を選ぶと
 * ContinuousPlayActivity が extra "notification"=true で開き、プレーヤーが生きているか確かめる。
 * MovieInfoSendReceiver が明示インテントで開始・停止する（止まれば通知も消える）。
 */
public class ContinuousPlayService extends Service {
	private static final int NOTIFICATION_ID = 1;
	/**
	 * The same id names the channel created on API 26 and above and is passed to the builder,
	 * which older versions ignore.
	 */
	private static final String CHANNEL_ID = "continuous_play";

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so it returns no binder.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 開始が重なっても通知は同じ ID で置き換わるだけ
		startForeground(NOTIFICATION_ID, createNotification());
		// プロセスが落ちたら連続再生の状態も失われるので、再起動はしない
		return START_NOT_STICKY;
	}

	private Notification createNotification() {
		Intent intent = new Intent(this, ContinuousPlayActivity.class);
		intent.putExtra("notification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With FLAG_UPDATE_CURRENT, a pending intent that already exists for request code 0 takes
		// this intent's extra. From API 23 it is also marked immutable.
		int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

		// Channels exist only from API 26. Creating an id that already exists does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.menu_continuous_play), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.drawable.nico);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.menu_continuous_play));
		builder.setContentIntent(pendingIntent);
		// Ongoing, so the user cannot swipe it away while the service runs.
		builder.setOngoing(true);
		return builder.build();
	}
}
