/*
 * Robolectric tests for the ad SDK's banner views, its loading-state delegate and its VAST video
 * pieces. The loading tests drive LoadingStateDelegateImp by hand through its triggers and state
 * entries. The load-XML trigger fetches from the server address into the view's next package, and
 * entering banner loading puts the package's HTML into its WebView. Finishing makes the package
 * current and shows it. The blocked and idle states drop a pending package, and a BannerView or a
 * package that is not rich media changes what finishing does. The rest check the skip/close button
 * at hdpi and VASTAd's duration parsing and tracking lists.
 */
package com.smaato.soma;

import static com.bradevo.headphonecontroller.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import adserver.StandInAdServer;

import com.smaato.soma.bannerutilities.AbstractBannerPackage;
import com.smaato.soma.bannerutilities.RichMediaBanner;
import com.smaato.soma.exception.TransitionLoadXMLFailedException;
import com.smaato.soma.internal.vast.CompanionAd;
import com.smaato.soma.internal.vast.SkipAdButtonView;
import com.smaato.soma.internal.vast.VASTAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SomaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application context from Robolectric; every view in these tests is built on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void videoBannerViewHasNoDimensionAndHandsItsCallbacksOn() {
        // The constructor used in code and the one taking XML attributes both leave the ad
        // dimension NOT_SET.
        VideoBannerView inCode = new VideoBannerView(context);
        VideoBannerView fromLayout = new VideoBannerView(context, Robolectric.buildAttributeSet().build());
        assertEquals(AdDimension.NOT_SET, inCode.getAdSettings().getAdDimension());
        assertEquals(AdDimension.NOT_SET, fromLayout.getAdSettings().getAdDimension());

        final List<String> calls = new ArrayList<>();
        inCode.setVideoListener(new VideoListener() {
            @Override
            public void onVideoFinished(VideoInterface videoInterface) {
                calls.add("finished");
            }

            @Override
            public void onVideoPrepared(VideoInterface videoInterface) {
                calls.add("prepared");
            }
        });
        // The view's own video callbacks pass straight on to the listener it was given, in call
        // order; null is accepted as the video interface.
        inCode.onVideoPrepared(null);
        inCode.onVideoFinished(null);
        assertEquals(Arrays.asList("prepared", "finished"), calls);
    }

    @Test
    public void loadingStatesFetchBuildAndShowABanner() throws Exception {
        Path dir = folder.getRoot().toPath();
        Files.write(dir.resolve("banner.html"), "<p>ad</p>".getBytes("UTF-8"));
        try (StandInAdServer server = new StandInAdServer(dir)) {
            BaseView view = new BaseView(context);
            // The server address is the full URL of the banner file, and the load appends its own
            // query to it.
            view.getAdSettings().setServerAddress(server.address() + "/banner.html");
            LoadingStateDelegateImp delegate = new LoadingStateDelegateImp(view);

            // Starts the fetch. The test then waits until a package appears in the view, so the
            // fetch completes after this call returns.
            delegate.transitionLoadXmlTriggered();
            await(() -> view.getNextPackage() != null);
            // Exactly one request was made, with dimension=DEFAULT added as its query.
            assertEquals(Arrays.asList("/banner.html?dimension=DEFAULT"), server.requests());
            AbstractBannerPackage banner = view.getNextPackage();
            // An HTML answer becomes a RichMediaBanner.
            assertTrue(banner instanceof RichMediaBanner);

            // Entering banner loading puts the fetched HTML into the package's WebView with
            // loadDataWithBaseURL.
            delegate.stateBannerLoadingEntered();
            WebView page = banner.getPage();
            assertEquals("<p>ad</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

            // Finishing tells a rich-media page it is ready through ORMMAReady. It then makes the
            // next package current, clears next and shows the package's page as the view's first
            // child.
            delegate.transitionFinishLoadingTriggered();
            assertEquals("if (window.ORMMAReady) ORMMAReady();", shadowOf(page).getLastEvaluatedJavascript());
            assertSame(banner, view.getCurrentPackage());
            assertNull(view.getNextPackage());
            assertSame(page, view.getChildAt(0));
        }
    }

    @Test
    public void statesDropPackagesShowOnlyOutsideBannerViewAndTellOnlyRichMedia() {
        BannerView bannerView = new BannerView(context);
        final LoadingStateDelegateImp delegate = new LoadingStateDelegateImp(bannerView);
        // Entering either the blocked or the idle state discards the pending package and clears
        // its banner.
        for (Runnable state : new Runnable[]{delegate::stateBlockedEntered, delegate::stateIdleEntered}) {
            RichMediaBanner pending = new RichMediaBanner("<p>a</p>");
            bannerView.setNextPackage(pending);
            state.run();
            assertNull(bannerView.getNextPackage());
            assertNull(pending.getBanner());
        }

        RichMediaBanner rich = new RichMediaBanner("<p>r</p>");
        bannerView.setNextPackage(rich);
        // In a BannerView, finishing still signals the rich-media page, but the package stays next
        // and nothing becomes current.
        delegate.stateBannerLoadingEntered();
        delegate.transitionFinishLoadingTriggered();
        assertTrue(shadowOf(rich.getPage()).getLastEvaluatedJavascript() != null);
        assertSame(rich, bannerView.getNextPackage());
        assertNull(bannerView.getCurrentPackage());

        BaseView view = new BaseView(context);
        LoadingStateDelegateImp plainDelegate = new LoadingStateDelegateImp(view);
        // The anonymous subclass gives a package that is not rich media.
        AbstractBannerPackage plain = new AbstractBannerPackage("<p>p</p>") {
        };
        view.setNextPackage(plain);
        plainDelegate.stateBannerLoadingEntered();
        // Here the swap to current happens, yet no JavaScript runs, because the package is not a
        // RichMediaBanner.
        plainDelegate.transitionFinishLoadingTriggered();
        assertSame(plain, view.getCurrentPackage());
        assertNull(shadowOf(plain.getPage()).getLastEvaluatedJavascript());

        // Loading with no server address fails with TransitionLoadXMLFailedException, whose cause
        // is a MalformedURLException.
        try {
            plainDelegate.transitionLoadXmlTriggered(); // no server address set
            fail();
        } catch (TransitionLoadXMLFailedException e) {
            assertTrue(e.getCause() instanceof MalformedURLException);
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void skipAdButtonShowsTheCloseOrSkipImageAtItsSize() {
        SkipAdButtonView close = new SkipAdButtonView(context, true);
        SkipAdButtonView skip = new SkipAdButtonView(context, false);
        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) close.getLayoutParams();
        assertEquals(60, closeParams.width);
        assertEquals(60, closeParams.height);
        assertEquals(RelativeLayout.TRUE, closeParams.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        assertEquals(RelativeLayout.TRUE, closeParams.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(225, skip.getLayoutParams().width);
        assertEquals(75, skip.getLayoutParams().height);

        // Both top-left pixels are opaque and they differ, which tells the close image from the
        // skip image.
        int closeColour = ((BitmapDrawable) close.getDrawable()).getBitmap().getPixel(0, 0);
        int skipColour = ((BitmapDrawable) skip.getDrawable()).getBitmap().getPixel(0, 0);
        assertEquals(255, Color.alpha(closeColour));
        assertEquals(255, Color.alpha(skipColour));
        assertNotEquals(closeColour, skipColour);
    }

    @Test
    public void vastAdHoldsAndReportsAVideoAd() {
        VASTAd ad = new VASTAd();
        // 01:02:03.500 is 1*3600 + 2*60 + 3 = 3723 seconds; the .500 fraction is dropped.
        ad.setDuration("01:02:03.500");
        assertEquals(3723, ad.getDurationInSeconds());
        // Tracking URLs are trimmed, and a repeated event keeps both URLs in order. An event never
        // added gives null, not an empty list.
        ad.addTrackingEvent("start", " http://t/1 ");
        ad.addTrackingEvent("start", "http://t/2");
        assertEquals(Arrays.asList("http://t/1", "http://t/2"), ad.getTrackingEvent("start"));
        assertNull(ad.getTrackingEvent("complete"));
        ad.addVideoClickTracking("http://c");
        ad.addImpressionTracker("http://i");
        assertEquals(Arrays.asList("http://c"), ad.getVideoClickTracking());
        assertEquals(Arrays.asList("http://i"), ad.getImpressionTracker());
        // Adding to the list from getEvents changes what the companion ad later reports.
        CompanionAd companion = new CompanionAd();
        companion.getEvents().add("http://e");
        ad.setCompanionAd(companion);
        assertEquals(Arrays.asList("http://e"), ad.getCompanionAd().getEvents());

        // A bad duration is accepted when set. The parse fails only when the duration is read, as
        // a RuntimeException wrapping the ParseException.
        ad.setDuration("soon");
        try {
            ad.getDurationInSeconds();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
    }
}
