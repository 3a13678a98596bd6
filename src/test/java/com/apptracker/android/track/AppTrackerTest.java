package com.apptracker.android.track;

import static com.bradevo.headphonecontroller.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.apptracker.android.request.AppRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sessionThenCachingAndShowingAPlacementGoThroughTheServer() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("session"), "S1\n".getBytes());
        try (StandInAdServer server = new StandInAdServer(folder.getRoot().toPath())) {
            AppRequest.serverUrl = server.address();
            Application app = RuntimeEnvironment.getApplication();

            AppTracker.startSession(app, "key", AppTracker.ENABLE_AUTO_CACHE);
            AppTracker.loadModuleToCache(app, "inapp");
            await(() -> server.requests().size() == 3);

            // the session id goes with the "ac" and module requests; the server has no module, so caching fails
            assertEquals(Arrays.asList("/session?apikey=key", "/module/ac?apikey=key&plid=inapp&sid=S1",
                    "/module/request?apikey=key&plid=inapp&cacheOnly=true&sid=S1"), server.requests());
            assertFalse(AppTracker.isAdReady("inapp"));

            // nothing cached: showing fails at once, without asking the server (the next request is the session's)
            AppTracker.loadModule(app, "inapp");

            // a second session (the app starts one in every onCreate): the requests made after it carry its id
            Files.write(folder.getRoot().toPath().resolve("session"), "S2\n".getBytes());
            AppTracker.startSession(app, "key", AppTracker.ENABLE_AUTO_CACHE);
            AppTracker.loadModuleToCache(app, "second");
            await(() -> server.requests().size() == 6);
            assertEquals(Arrays.asList("/session?apikey=key", "/module/ac?apikey=key&plid=second&sid=S2",
                    "/module/request?apikey=key&plid=second&cacheOnly=true&sid=S2"), server.requests().subList(3, 6));
        } finally {
            // the SDK's server address is static: later tests must not reach this (closed) server
            AppRequest.serverUrl = "";
        }
    }

    @Test
    public void receiverKeepsTheReferrerAndServiceStopsOnceThePackageIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // the extra, preference file and key names are hidden (blank) in the code
        new AppTrackerReceiver().onReceive(app, new Intent().putExtra("", "utm_source=test"));
        assertEquals("utm_source=test", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));

        ServiceController<AppTrackerService> service = Robolectric.buildService(AppTrackerService.class,
                new Intent().putExtra("", "com.example.watched")).create().startCommand(0, 7);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        PackageInfo watched = new PackageInfo();
        watched.packageName = "com.example.watched";
        shadowOf(app.getPackageManager()).installPackage(watched);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
