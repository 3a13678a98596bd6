package com.bradevo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows a notification that opens an activity of the app, optionally removed again after some seconds.
 */
public class NotificationHelper {
	private static int nextId = 1000;
	private final Context context;
	private final int id = nextId++;
	private String title;
	private String text;
	private int iconRes;
	private Class<?> target;

	public NotificationHelper(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setup(int titleRes, int textRes, int iconRes, Class<?> target) {
		this.title = context.getString(titleRes);
		this.text = context.getString(textRes);
		this.iconRes = iconRes;
		this.target = target;
	}

	public void show(String title, String text, int iconRes, Class<?> target) {
		this.title = title;
		this.text = text;
		this.iconRes = iconRes;
		this.target = target;
		show();
	}

	public void show() {
		PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, target)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
		AdUtils.createNotificationChannel(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		Notification.Builder builder = (Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, context.getPackageName()) : new Notification.Builder(context))
				.setSmallIcon(iconRes).setContentTitle(title).setContentText(text)
				.setContentIntent(open).setAutoCancel(true);
		manager().notify(id, builder.build());
	}

	// Removes the shown notification after the given number of seconds.
	public void setDuration(int seconds) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				manager().cancel(id);
			}
		}, seconds * 1000L);
	}

	private NotificationManager manager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
