package com.apptracker.android.track;

import android.content.Context;

/**
 * Placeholder for the app's build: the calls the app makes, doing nothing; no ad is ever ready.
 * The SDK issue supplies the full class.
 */
public class AppTracker {
	public static final boolean ENABLE_AUTO_CACHE = true;

	public static void startSession(Context context, String apiKey, boolean autoCache) {
	}

	public static void loadModuleToCache(Context context, String placement) {
	}

	public static boolean isAdReady(String placement) {
		return false;
	}

	public static void loadModule(Context context, String placement) {
	}
}
