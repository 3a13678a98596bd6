package com.bradevo.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the app: files, dates, services, notifications and permissions.
 * Hidden strings (load, decode) are handed back as given.
 */
public final class AdUtils {

	public static String load(String value) {
		return value;
	}

	public static String decode(String value) {
		return value;
	}

	// Keeps the bound service running after the activity unbinds.
	public static void bindToService(Context service, Intent intent) {
		if (service != null && intent != null) {
			service.startService(intent);
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void prepareFilePath(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	public static void writeFile(String path, String content) {
		prepareFilePath(path);
		try (FileWriter writer = new FileWriter(path)) {
			writer.write(content);
		} catch (IOException e) {
		}
	}

	public static void writeLog(String path, String text) {
		prepareFilePath(path);
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(text + "\n");
		} catch (IOException e) {
		}
	}

	/**
	 * Parses the "MM-dd-yyyy" dates the prompts store; null for an empty or unreadable value.
	 */
	public static Date parseDate(String value) {
		try {
			return new SimpleDateFormat("MM-dd-yyyy", Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public static void runCommand(String command) {
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
		}
	}

	public static void openSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	public static void startServiceCompat(Context context, Class<?> service) {
		Intent intent = new Intent(context, service);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	public static Thread[] listThreads() {
		return Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
	}

	/**
	 * Speech is held back while a call or another voice session uses the audio.
	 */
	public static boolean isSpeechBlocked(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getMode();
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
	}

	// The app's notification channel is named after the app and keyed by the package name.
	public static void createNotificationChannel(Context context, String name) {
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager(context).createNotificationChannel(
					new NotificationChannel(context.getPackageName(), name, NotificationManager.IMPORTANCE_LOW));
		}
	}

	public static Notification buildNotification(Context context, boolean ongoing, PendingIntent contentIntent, String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, context.getPackageName()) : new Notification.Builder(context);
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text).setOngoing(ongoing);
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		return builder.build();
	}

	public static void showNotification(Context context, int id) {
		createNotificationChannel(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		notificationManager(context).notify(id, buildNotification(context, true, null, ""));
	}

	public static boolean isNotificationShown(Context context, int id) {
		for (StatusBarNotification shown : notificationManager(context).getActiveNotifications()) {
			if (shown.getId() == id) {
				return true;
			}
		}
		return false;
	}

	public static void cancelNotification(Context context, int id) {
		notificationManager(context).cancel(id);
	}

	/**
	 * A thread polls once a second until the service's foreground notification is shown, then detaches it
	 * and cancels it, so the service keeps running without a visible notification.
	 */
	public static void hideForegroundNotification(final Service service, final int id) {
		new Thread(new Runnable() {
			public void run() {
				while (!isNotificationShown(service, id)) {
					SystemClock.sleep(1000);
				}
				service.stopForeground(Service.STOP_FOREGROUND_DETACH);
				cancelNotification(service, id);
			}
		}).start();
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
