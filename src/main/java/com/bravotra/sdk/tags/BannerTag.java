/*
 * Banner ad view driven by its page's JavaScript, which calls onSuccess or onFail; each call posts
 * its work to the main-looper handler from the base class. onSuccess(String) parses a JSON string,
 * sets moatEnabled when key "moat" equals 1, and then on the main thread creates a Moat web
 * tracker for this view and starts it. App code supplies the listener and extra ad parameters
 * through setListener and setParams.
 */
package com.bravotra.sdk.tags;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.f.MoatTrackerFactory;
import com.bravotra.sdk.g.AdParams;
import com.bravotra.sdk.h.ContextTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerTag extends BaseTag {

    /**
     * Created and started only inside the task posted by onSuccess(String), and only when
     * moatEnabled is set.
     */
    WebAdTracker tracker;
    BannerListener listener;
    boolean moatEnabled;

    public BannerTag(Context context) {
        super(context);
    }

    @JavascriptInterface
    public void onSuccess() {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {
            }
        });

    }

    @JavascriptInterface
    public void onSuccess(String adParams) {

        JSONObject params;
        try {
            params = new JSONObject(adParams);
            // Only a "moat" value of 1 turns tracking on: {"moat":1} sets the flag, while
            // {"moat":0} or a missing key leaves it as it was. Malformed JSON is only printed, so
            // the flag also stays unchanged.
            if (params.has("moat") && params.getInt("moat") == 1) {
                moatEnabled = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured because inside the anonymous task `this` is the task, and the factory needs the
        // view itself.
        final BannerTag tag = this;

        // Posted because JavascriptInterface methods run on a WebView background thread, and the
        // tracker is built for this view.
        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                //Start Moat tracking of this banner
                if (moatEnabled) {
                    tracker = MoatTrackerFactory.createTracker(tag);
                    tracker.startTracking();
                }

            }
        });

    }

    @JavascriptInterface
    public void onFail(String error) {

        Log.w("onFail", "onFail: " + error);

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {

                if (error.equals("No Ad Available")) {
                    return;
                }

            }
        });
    }


    public void setParams(AdParams params) {
        // Null or empty params are ignored; other params are added to the AdParams created in the
        // base constructor, so repeated calls accumulate.
        if (params == null || params.getParams().size() <= 0) return;
        this.params.addParams(params.getParams());
    }



    public void setListener(BannerListener listener) {
        // A null argument becomes a no-op listener, so the field is never null after this call.
        if (listener == null) {
            this.listener = new NoOpBannerListener();
        } else {
            this.listener = listener;
        }
    }

    public interface BannerListener {

    }

    private final class NoOpBannerListener implements BannerListener { }

}
