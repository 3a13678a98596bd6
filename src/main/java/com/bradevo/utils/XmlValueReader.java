package com.bradevo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Values the ad trackers read. Hidden strings are handed back as given.
 */
final class XmlValueReader {

	static String readValue(String value) {
		return value;
	}

	/**
	 * True while the device has no connected network, so the trackers work offline.
	 */
	static boolean readFlag(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}
}
