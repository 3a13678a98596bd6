package com.apptracker.android.util;

/** Constants of the SDK. */
public class AppConstants {
    /** Version of this SDK build; cached ads written by another version are dropped. */
    private static final String SDK_VERSION = "1.0";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
