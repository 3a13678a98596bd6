/*
 * Full-screen interstitial ad view driven by page JavaScript: onReady renders the ad, onSuccess
 * starts Moat tracking and reports to the page, and onClose stops tracking and finishes the
 * hosting Activity. Each bridge call posts to the base class's main-looper handler before it
 * touches the WebView. Moat steps run only while moatEnabled is set and tracker is non-null.
 */
package com.bravotra.sdk.tags;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.h.ContextTask;
import com.bravotra.sdk.i.MoatHelper;

public class InterstitialTag extends BaseTag {

    Activity activity;
    boolean fullscreen;

    /**
     * Inserted into the JavaScript text as-is, not quoted, so it must hold a valid JavaScript
     * expression such as a JSON object literal.
     */
    String adParams;

    WebAdTracker tracker;
    boolean moatEnabled;
    String moatPartnerCode;

    public InterstitialTag(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public void onReady() {

        final InterstitialTag tag = this;

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                // Example: width 320, height 480, adParams {"a":1} and fullscreen true give
                // javascript:window.renderAd(320, 480,{"a":1},true );
                String callback = "javascript:window.renderAd(" + width + ", " + height + "," + adParams + ","+ fullscreen + " );";
                tag.loadUrl(callback);

            }
        });

    }

    @JavascriptInterface
    public void onSuccess() {

        final InterstitialTag tag = this;

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                //Start Moat tracking of this interstitial
                if (moatEnabled && tracker != null) {

                    tracker.startTracking();

                    // The bid id passed to the page is read after the helper is initialised with
                    // this context.
                    MoatHelper.init(context);

                    String bidid = MoatHelper.getBidId();
                    // The partner code and bid id go in as single-quoted JavaScript strings, and
                    // adParams goes in raw, as in onReady.
                    String callbackMoat = "javascript:window.moat_init('" + moatPartnerCode + "', '" + bidid + "' ," + adParams + " );";
                    tag.loadUrl(callbackMoat);
                }

            }
        });
    }

    @JavascriptInterface
    public void onFail(String error) {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

            }
        });
    }

    @JavascriptInterface
    public void onClose() {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                if (moatEnabled && tracker != null)
                    tracker.stopTracking();

                // Tracking is stopped first, and then finishing the hosting Activity closes the
                // interstitial.
                activity.finish();

            }
        });

    }

}
