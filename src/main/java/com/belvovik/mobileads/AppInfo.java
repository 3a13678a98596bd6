package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Reports this app's own identity (package, version name, label) and the device type for ad
 * requests, read from the context BelvovikContext holds.
 */
public final class AppInfo {

    public static String getPackageName() {
        return BelvovikContext.getContext().getPackageName();
    }

    public static String getAppVersion() {
        Context context = BelvovikContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName() {
        Context context = BelvovikContext.getContext();
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * The device type: "tablet" for a large or extra-large screen, otherwise "phone".
     */
    public static String getDeviceType() {
        int size = BelvovikContext.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }
}
