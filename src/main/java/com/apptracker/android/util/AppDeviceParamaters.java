/*
 * Keeps three kinds of error counts per placement in static maps and answers a few device
 * questions. A count becomes 1 on its first increase and is removed, not zeroed, on reset.
 * resetErrorCount clears the data and network counts, and only resetDecryptionCount clears the
 * decryption count.
 */
package com.apptracker.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

/** Device facts the SDK asks for, and its per-placement error counts. */
public class AppDeviceParamaters {
    private static final HashMap<String, Integer> dataErrors = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> networkErrors = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> decryptionErrors = new HashMap<String, Integer>();

    /**
     * Synchronized on the class, the same lock the resets use, so counts from different threads
     * don't get lost. A missing entry becomes 1, then 1 becomes 2.
     */
    private static synchronized void increase(HashMap<String, Integer> counts, String plid) {
        Integer count = counts.get(plid);
        counts.put(plid, count == null ? 1 : count + 1);
    }

    public static void increaseDataError(String plid) {
        increase(dataErrors, plid);
    }

    public static void increaseNetworkError(String plid) {
        increase(networkErrors, plid);
    }

    public static void increaseDecryptionError(String plid) {
        increase(decryptionErrors, plid);
    }

    public static synchronized void resetErrorCount(String plid) {
        dataErrors.remove(plid);
        networkErrors.remove(plid);
    }

    public static synchronized void resetDecryptionCount(String plid) {
        decryptionErrors.remove(plid);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names answer false without asking the PackageManager.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The screen's width and height in pixels. */
    public static int[] getScreenWidthHeight(Activity activity) {
        // These pixels follow the current orientation, so width and height swap when the screen
        // turns.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
