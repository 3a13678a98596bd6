package com.apptracker.android.module;

import static com.apptracker.android.TestSupport.find;
import static com.bradevo.headphonecontroller.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class AppModuleDisplayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInAdServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppModuleActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StandInAdServer(folder.getRoot().toPath());
        AppModuleCache.init(app);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private AppAd ad(String extra) throws Exception {
        String base = server.address();
        return AppAd.createWithJsonData(new JSONObject("{positionX:0,positionY:0,fullScreen:1,html:'<p>ad</p>',"
                + "closeTrackingUrls:['" + base + "/close'],clickTrackingUrls:['" + base + "/click']" + extra + "}"));
    }

    /** Hands the ad to its controller, as the loader does, and opens the activity the controller starts. */
    private List<AppWebView> show(AppModuleControllerBase controller, AppAd ad) {
        controller.loadingModule(app, "inapp", ad);
        Intent started = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(AppModuleActivity.class, started).setup().get();
        List<AppWebView> webViews = new ArrayList<AppWebView>();
        find(activity.getWindow().getDecorView(), AppWebView.class, webViews);
        return webViews;
    }

    private void click(AppWebView view) throws Exception {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/app");
        await(() -> server.requests().contains("/click"));
        assertEquals("http://example.com/app", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void htmlAdIsShownAndAClickGoesOut() throws Exception {
        AppWebView view = show(new AppModuleController(app, new AppModuleLoader()), ad("")).get(0);
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        // the page is loaded from the cache folder: it must not reach other origins from there
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());

        click(view);
    }

    @Test
    public void adWhoseVideoHasNoMediaIsShownAsHtml() throws Exception {
        AppAd ad = ad(",video:{overlayHtml:'<p>overlay</p>'}");
        assertFalse(ad.isVideo());
        AppWebView view = show(new AppModuleController(app, new AppModuleLoader()), ad).get(0);
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void cacheIsClearedEvenWhenItsFolderIsGone() {
        new File(AppModuleCache.getCacheRoot()).delete();
        assertTrue(new AppModuleCache().deleteAllCacheFiles());
    }

    @Test
    public void javaScriptCloseClosesTheHtmlAd() throws Exception {
        AppWebView view = show(new AppModuleController(app, new AppModuleLoader()), ad("")).get(0);

        ((AppJSInterface) shadowOf(view).getJavascriptInterface("")).close();
        await(() -> server.requests().contains("/close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoAdPlaysItsFileThenShowsItsEndingWhoseClickGoesOut() throws Exception {
        String video = ",video:{mediaUrl:'" + server.address() + "/v.mp4',overlayHtml:'<p>overlay</p>',"
                + "endingHtml:'<p>end</p>',mediaEndUrls:['" + server.address() + "/end']}";
        AppAd ad = ad(video);
        ad.setMediaLocalPath("/cache/v.mp4");
        List<AppWebView> views = show(new AppVideoModuleController(app, new AppModuleLoader()), ad);
        assertEquals("<p>overlay</p>", shadowOf(views.get(0)).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, views.get(0).getVisibility());
        List<AppVideoView> videos = new ArrayList<AppVideoView>();
        find(activity.getWindow().getDecorView(), AppVideoView.class, videos);
        assertEquals("/cache/v.mp4", shadowOf(videos.get(0)).getVideoPath());

        shadowOf(videos.get(0)).getOnCompletionListener().onCompletion(null);
        await(() -> server.requests().contains("/end"));
        views.clear();
        find(activity.getWindow().getDecorView(), AppWebView.class, views);
        AppWebView ending = views.get(views.size() - 1);
        assertEquals("<p>end</p>", shadowOf(ending).getLastLoadDataWithBaseURL().data);

        click(ending);
    }
}
