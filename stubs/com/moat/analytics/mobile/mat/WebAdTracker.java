/*
 * Stand-in for Moat's WebAdTracker (the Moat viewability SDK is not served by Maven Central). It tracks one ad
 * WebView: startTracking() and stopTracking() log the start and end of tracking with whether the view is shown.
 */
package com.moat.analytics.mobile.mat;

import android.util.Log;
import android.webkit.WebView;

public class WebAdTracker {

    private final WebView adView;
    private boolean tracking;

    public WebAdTracker(WebView adView) {
        this.adView = adView;
    }

    public void startTracking() {
        tracking = true;
        Log.i("WebAdTracker", "start tracking, shown=" + adView.isShown());
    }

    public void stopTracking() {
        if (!tracking) return;
        tracking = false;
        Log.i("WebAdTracker", "stop tracking, shown=" + adView.isShown());
    }
}
