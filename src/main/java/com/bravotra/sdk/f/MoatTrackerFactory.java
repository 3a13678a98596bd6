package com.bravotra.sdk.f;

import android.webkit.WebView;

import com.moat.analytics.mobile.mat.WebAdTracker;

public class MoatTrackerFactory {

    public static WebAdTracker createTracker(WebView adView) {
        return new WebAdTracker(adView);
    }

}
