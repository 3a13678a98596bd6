/*
 * Video ad view whose page JavaScript drives playback. onReady hands videoUrl to
 * window.playVideoAd, onSuccess starts Moat tracking and passes the bid id to window.moat_init,
 * and onClose stops tracking and finishes the Activity. onClick opens a link outside the app.
 * Calls that touch the WebView are posted to the base class's main-looper handler, while onClick
 * starts the Activity directly from the bridge thread.
 */
package com.bravotra.sdk.tags;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.h.ContextTask;
import com.bravotra.sdk.i.MoatHelper;

import org.json.JSONObject;

public class VideoTag extends BaseTag {

    Activity activity;
    /**
     * Always passed through JSONObject.quote before it reaches JavaScript, so quotes and special
     * characters in the URL are escaped into a valid string literal.
     */
    String videoUrl;

    WebAdTracker tracker;
    boolean moatEnabled;
    String moatPartnerCode;

    public VideoTag(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @JavascriptInterface
    public void onReady() {

        final VideoTag tag = this;

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                // Example: a videoUrl of a.mp4 yields javascript:window.playVideoAd("a.mp4");
                String callback = "javascript:window.playVideoAd(" + JSONObject.quote(videoUrl) + ");";
                tag.loadUrl(callback);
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

                activity.finish();

            }
        });

    }

    @JavascriptInterface
    public void onFinished() {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {
            }
        });

    }

    @JavascriptInterface
    public void onSuccess() {

        final VideoTag tag = this;

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                //Start Moat tracking of this video
                if (moatEnabled && tracker != null) {

                    tracker.startTracking();

                    MoatHelper.init(context);

                    String bidid = MoatHelper.getBidId();
                    // Unlike the interstitial, the third argument is the quoted video URL rather
                    // than raw ad parameters.
                    String callbackMoat = "javascript:window.moat_init('" + moatPartnerCode + "', '" + bidid + "' ," + JSONObject.quote(videoUrl) + " );";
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
    public void onClick(String url) {
        // Any Throwable is swallowed, such as a URI that no installed app can handle, so the page
        // gets no signal that the link did not open.
        try {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves Android to choose the target from the
            // action, the BROWSABLE category and the URI alone.
            launchBrowser.setComponent(null);
            launchBrowser.setSelector(null);
            launchBrowser.setData(Uri.parse(url));
            // NEW_TASK starts the viewer in its own task rather than stacking it onto the ad
            // Activity's task.
            launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launchBrowser);
        } catch (Throwable t) {
            //Ignore failures to open the link
        }
    }

}
