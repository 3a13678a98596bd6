/*
 * Robolectric tests for the ad tag WebViews and the waterfall manager. Each tag test calls the
 * tag's bridge callbacks (onReady, onSuccess, onClick, onClose, onFail) directly. It then drains
 * the main looper with idle() and checks the JavaScript URL last loaded into the WebView, the
 * tracker counts, the logs or the hosting activity. The waterfall test checks the hand-off to the
 * listener and that a video URL is rewritten to a local proxy, which fetches the file from
 * StandInAdServer.
 */
package com.bravotra.sdk.tags;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravotra.sdk.d.WaterfallListener;
import com.bravotra.sdk.g.AdParams;
import com.bravotra.sdk.i.MoatHelper;
import com.moat.analytics.mobile.mat.WebAdTracker;

import adserver.StandInAdServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs everything queued on the paused main looper. Each tag callback is asserted only after
     * this, so any work it posts to the main thread has run by then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records the URL last passed to loadUrl on the tag, which is a WebView, so the
     * tags' javascript: calls are read back this way.
     */
    private static String lastUrl(BaseTag tag) {
        return shadowOf(tag).getLastLoadedUrl();
    }

    /**
     * True when any message logged under that log tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Replaces the logging stub's start and stop with counters, so a test can check that each ran
     * exactly once; the stub's tracking flag is bypassed.
     */
    private static final class CountingTracker extends WebAdTracker {
        int started, stopped;
        CountingTracker(BaseTag tag) { super(tag); }
        @Override public void startTracking() { started++; }
        @Override public void stopTracking() { stopped++; }
    }

    @Test
    public void bannerSetsParamsAndBridgeStartsMoatOnlyWhenAsked() {
        BannerTag tag = new BannerTag(RuntimeEnvironment.getApplication());
        AdParams params = new AdParams();
        params.addParams(java.util.Map.of("zone", "7"));
        tag.setParams(params);
        tag.setSecure(true);
        // setSecure(true) lands in the same params map as the string "1", beside the caller's
        // zone.
        assertEquals("7", tag.params.getParams().get("zone"));
        assertEquals("1", tag.params.getParams().get("secure"));

        // A response with moat 0 must leave no tracker. The same tag, given moat 1, then gets one,
        // and its start shows up in the stub's log line.
        tag.onSuccess("{\"moat\":0}");
        idle();
        assertNull(tag.tracker);
        tag.onSuccess("{\"moat\":1}");
        idle();
        assertNotNull(tag.tracker);
        assertTrue(logged("WebAdTracker", "start tracking"));

        // onFail logs its reason under the log tag "onFail", with an "onFail: " prefix.
        tag.onFail("No Ad Available");
        idle();
        assertTrue(logged("onFail", "onFail: No Ad Available"));
    }

    @Test
    public void interstitialRendersTracksAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialTag tag = new InterstitialTag(activity);
        tag.width = 320;
        tag.height = 480;
        tag.adParams = "{\"moat\":1}";
        tag.moatEnabled = true;
        tag.moatPartnerCode = "partner";
        CountingTracker tracker = new CountingTracker(tag);
        tag.tracker = tracker;

        // onReady builds renderAd from width, height and the raw adParams JSON, then false; 320,
        // 480 and {"moat":1} give the URL below.
        tag.onReady();
        idle();
        assertEquals("javascript:window.renderAd(320, 480,{\"moat\":1},false );", lastUrl(tag));

        // With Moat enabled, onSuccess starts the tracker set above, counted once. It then calls
        // moat_init with the partner code, MoatHelper's bid id and the ad params.
        tag.onSuccess();
        idle();
        assertEquals(1, tracker.started);
        assertEquals("javascript:window.moat_init('partner', '" + MoatHelper.getBidId() + "' ,{\"moat\":1} );",
                lastUrl(tag));

        // onClose stops that tracker once and finishes the hosting activity.
        tag.onClose();
        idle();
        assertEquals(1, tracker.stopped);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlaysOpensClicksAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTag tag = new VideoTag(activity);
        tag.videoUrl = "https://ads.example/v.mp4";

        // playVideoAd gets the video URL as a quoted JSON string, with each / escaped as \/.
        tag.onReady();
        idle();
        assertEquals("javascript:window.playVideoAd(\"https:\\/\\/ads.example\\/v.mp4\");", lastUrl(tag));
        // Moat is switched on only after onReady. For video, moat_init's third argument is the
        // quoted video URL instead of ad params.
        tag.moatEnabled = true;
        tag.moatPartnerCode = "partner";
        tag.tracker = new CountingTracker(tag);
        tag.onSuccess();
        idle();
        assertEquals("javascript:window.moat_init('partner', '" + MoatHelper.getBidId()
                + "' ,\"https:\\/\\/ads.example\\/v.mp4\" );", lastUrl(tag));

        // This is checked without idle(), so the browser intent starts on this thread; it is an
        // ACTION_VIEW for the clicked URL.
        tag.onClick("https://ads.example/landing");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ads.example/landing", browser.getDataString());

        tag.onClose();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waterfallHandsOnResponsesAndProxiesVideo() throws Exception {
        WaterfallManager manager = new WaterfallManager(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        manager.listener = new WaterfallListener() {
            @Override public void onAdResponse(String response) { got.add("ad:" + response); }
            @Override public void onErrorResponse(String response) { got.add("error:" + response); }
        };
        // Both responses reach the listener in call order, but only after the looper runs.
        manager.onAdResponse("{\"id\":1}");
        manager.onErrorResponse("timeout");
        idle();
        assertEquals(List.of("ad:{\"id\":1}", "error:timeout"), got);

        Files.write(folder.getRoot().toPath().resolve("v.mp4"), new byte[]{1, 2, 3});
        try (StandInAdServer server = new StandInAdServer(folder.getRoot().toPath())) {
            String proxied = manager.cacheVideoURL(server.address() + "/v.mp4");
            assertTrue(proxied, proxied.startsWith("http://127.0.0.1:"));
            HttpURLConnection conn = (HttpURLConnection) new URL(proxied).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
            }
            assertEquals(List.of("/v.mp4"), server.requests());
        }
    }
}
