package com.apptracker.android.nativead;

/**
 * Placeholder for the app's build: the decoder holder AppLog calls. Hidden strings stay as given.
 * The SDK issue supplies the full class.
 */
public class ATNativeAdCollection {
	public static String decodeString(String s) {
		return s;
	}
}
