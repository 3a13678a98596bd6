package com.bradevo.headphonecontroller;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One-time start-up step, run at the end of every SettingsLoader.loadSettings: on the first launch it
 * stores the install date the prompts count from and marks the first launch as done.
 */
final class AppInitializer {
	private final Context context;

	AppInitializer(Context context) {
		this.context = context;
	}

	void initialize() {
		SharedPreferences settings = context.getSharedPreferences(context.getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
		if (!settings.getBoolean("FirstLaunch", true)) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (!settings.contains("date")) {
			editor.putString("date", new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date()));
		}
		editor.putBoolean("FirstLaunch", false);
		editor.commit();
	}
}
