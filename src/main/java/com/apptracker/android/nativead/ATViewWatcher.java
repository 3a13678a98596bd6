package com.apptracker.android.nativead;

/** Decoder holder of the SDK's hidden strings; the hidden text is not restored, so each decoder hands its argument back unchanged. */
public class ATViewWatcher {
    public static String decode(String s) {
        return s;
    }
    public static String decodeString(String s) {
        return s;
    }
    public static String i(String s) {
        return s;
    }
}
