package com.apptracker.android;

/** Decoder holder of the SDK's hidden strings; the hidden text is not restored, so each decoder hands its argument back unchanged. */
public class BuildConfig {
    public static String decode(String s) {
        return s;
    }
}
