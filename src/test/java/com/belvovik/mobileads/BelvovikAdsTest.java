/*
 * Tests the ad SDK's parts against a test HTTP server that serves the files written into a
 * temporary folder, with a sibling ".headers" file adding response headers. Before each test,
 * setUp puts the inline VAST document on the server and initialises BelvovikContext with that
 * test's application; afterwards, tearDown closes the server and clears LocationHelper's static
 * fix. The tests cover VAST parsing and wrapper following, sorting server answers by kind, request
 * parameters, loading from the server and then from cache, auto-refresh timing, choosing a
 * location fix, fonts and images, and ad view and playback events. Some statics are reset by
 * reflection because they outlive a test's application.
 */
package com.belvovik.mobileads;

import static com.bradevo.headphonecontroller.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.NativeAdData;

import adserver.StandInAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BelvovikAdsTest {

    /**
     * One inline VAST 3.0 ad: a 30 s linear creative skippable at 5 s, two mp4 files at 800 and
     * 300 kbps, start and 10 s progress tracking, a 300x250 companion and a rewarded-video
     * extension. Other tests derive variants from it by string replacement, so changing this text
     * can quietly stop those replacements from matching.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"in1\"><InLine><AdSystem>S2</AdSystem>"
            + "<AdTitle>Title</AdTitle><Impression>http://i/2</Impression><Creatives><Creative id=\"c\">"
            + "<Linear skipoffset=\"00:00:05\"><Duration>00:00:30</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">http://t/start</Tracking><Tracking event=\"progress\" offset=\"00:00:10\">"
            + "http://t/10</Tracking></TrackingEvents><VideoClicks><ClickThrough>http://c/go</ClickThrough>"
            + "<ClickTracking>http://c/t</ClickTracking></VideoClicks><MediaFiles>"
            + "<MediaFile type=\"video/mp4\" bitrate=\"800\" width=\"640\" height=\"360\">http://m/hi.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" bitrate=\"300\" width=\"320\" height=\"180\">http://m/lo.mp4</MediaFile>"
            + "</MediaFiles></Linear><CompanionAds><Companion id=\"7\" width=\"300\" height=\"250\">"
            + "<StaticResource creativeType=\"image/png\">http://s/c.png</StaticResource></Companion></CompanionAds>"
            + "</Creative></Creatives><Extensions><Extension name=\"RewardedVideo\"><RewardedVideoOn>1</RewardedVideoOn>"
            + "<VirtualCurrency>coins</VirtualCurrency><RewardPerView>5</RewardPerView></Extension></Extensions>"
            + "</InLine></Ad></VAST>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Created in setUp and closed in tearDown, so the request counts asserted below start from
     * zero in each test.
     */
    private StandInAdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInAdServer(folder.getRoot().toPath());
        write("inline.xml", INLINE);
        // Runs for every test because Robolectric gives each test a new application, and the SDK
        // must be set up with the current one.
        BelvovikContext.init(app);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // Clears LocationHelper's statics so that a fix stored in one test cannot answer another.
        forgetLocation();
    }

    private void write(String name, String content) throws Exception {
        // The server answers each path with the file of that name, so inline.xml is reachable at
        // /inline.xml.
        Files.write(folder.getRoot().toPath().resolve(name), content.getBytes("UTF-8"));
    }

    private HttpResponse get(String path) throws Exception {
        // Opens a connection to the given server path and wraps it in the SDK's HttpResponse, the
        // form ParsedResponse.parse reads.
        return new HttpResponse((HttpURLConnection) new URL(server.address() + path).openConnection());
    }

    /**
     * Adapts AdLoadCallback so that every ad and every error is appended to one list, which lets
     * tests wait on its size and check what arrived in which order.
     */
    private static AdLoadCallback collect(final List<Object> results) {
        return new AdLoadCallback() {
            @Override
            public <T extends TypedParcelable> void onAdReceived(T value) {
                results.add(value);
            }

            @Override
            public void onError(BelvovikError error) {
                results.add(error);
            }
        };
    }

    @Test
    public void vastWrapperIsFetchedAndParsedIntoTheModel() throws Exception {
        // The wrapper points at inline.xml on the server, so parse must fetch that document and
        // merge both levels; each array lists the wrapper's value first, then the inline's.
        VastModel model = VastModel.parse("<VAST version=\"2.0\"><Ad id=\"w1\"><Wrapper><AdSystem>S1</AdSystem>"
                + "<Impression>http://i/1</Impression><VASTAdTagURI>" + server.address() + "/inline.xml"
                + "</VASTAdTagURI></Wrapper></Ad></VAST>");

        assertArrayEquals(new String[]{"2.0", "3.0"}, model.versions);
        assertArrayEquals(new String[]{"w1", "in1"}, model.adIds);
        assertArrayEquals(new String[]{"http://i/1", "http://i/2"}, model.impressions);
        // Times become milliseconds: a duration of 00:00:30 gives 30000, and a skip offset of
        // 00:00:05 gives 5000.
        assertEquals(30000, model.linear.duration);
        assertEquals(5000, model.linear.skipOffset);
        // Media files come out ordered by ascending bitrate: the 300 kbps lo.mp4 is first, and the
        // 800 kbps file is second.
        assertEquals("http://m/lo.mp4", model.linear.mediaFiles[0].url);
        assertEquals(800, model.linear.mediaFiles[1].bitrate);
        // Index 1 is the progress event; its offset is kept as the raw time string, while duration
        // and skip offset are numbers.
        assertEquals("progress", model.linear.trackingEvents[1].event);
        assertEquals("00:00:10", model.linear.trackingEvents[1].offset);
        assertEquals("http://t/10", model.linear.trackingEvents[1].url);
        assertEquals("http://c/go", model.linear.videoClicks.clickThrough);
        assertArrayEquals(new String[]{"http://c/t"}, model.linear.videoClicks.clickTrackings);
        assertEquals("http://s/c.png", model.companion.companion.staticResourceUrl);
        assertEquals(300, model.companion.width);
        // The RewardedVideo extension, with RewardedVideoOn set to 1, marks the model as rewarded
        // and supplies the currency and the amount per view.
        assertTrue(model.isRewarded());
        assertEquals("coins", model.rewardedVideo.toBelvovikReward().virtualCurrency);
        assertEquals(5, model.rewardedVideo.toBelvovikReward().rewardPerView);

        try {
            // An inline ad with an empty MediaFiles element must make parse throw
            // IllegalStateException.
            VastModel.parse(INLINE.replaceAll("<MediaFiles>.*</MediaFiles>", "<MediaFiles/>"));
            fail("no media files");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void vastInLineWithSeveralCreativesCompanionsAndStandardTimesParses() throws Exception {
        // Variant of INLINE with a fractional-second duration, a percentage skip offset, an extra
        // empty Creative after the linear one, and a second, 728x90 companion.
        VastModel model = VastModel.parse(INLINE.replace("00:00:30<", "00:00:30.500<")
                .replace("\"00:00:05\"", "\"25%\"").replace("</Linear>", "</Linear></Creative><Creative>")
                .replace("</Companion>", "</Companion><Companion width=\"728\" height=\"90\">"
                        + "<StaticResource creativeType=\"image/png\">http://s/w.png</StaticResource></Companion>"));

        // 00:00:30.500 gives 30500 ms, and the 25% skip offset is taken of that duration: 30500 *
        // 0.25 = 7625 ms.
        assertEquals(30500, model.linear.duration);
        assertEquals(7625, model.linear.skipOffset);
        // Even with the extra creative and the second companion, the model keeps the 300x250
        // companion.
        assertEquals("http://s/c.png", model.companion.companion.staticResourceUrl);
        assertEquals(300, model.companion.width);
    }

    @Test
    public void parsedResponseSortsEachKindOfAnswer() throws Exception {
        // A native ad whose name holds an HTML entity and whose description holds markup; of its
        // two images, only one has the icon flag.
        write("native.json", "[{\"button\":\"Get\",\"click_url\":\"http://c\",\"description\":\"<b>Fun</b>\","
                + "\"impression_urls\":[\"http://i\"],\"name\":\"Game &amp; more\",\"rating\":4.5,\"rating_pc\":90,"
                + "\"show_rating\":1,\"images\":[{\"file\":\"http://img/1\",\"is_icon\":0},"
                + "{\"file\":\"http://img/icon\",\"is_icon\":1}]}]");
        write("banner.html", "<a>ad</a>");
        // The server sends this line as a response header; the refresh interval asserted below
        // keeps the value as given, 30.
        write("banner.html.headers", "HTTP-X-ADS-REFRESH-RATE: 30");
        write("url.txt", "http://ad/page");
        write("legacy.txt", "// legacy");
        write("broken.xml", "<VAST version=\"3.0\"><Ad>");

        // ParsedResponse tells each kind of answer apart by its body: VAST XML, a native JSON
        // array, an HTML banner and a plain URL each become content, while a body starting with
        // "// legacy" and a missing file each become a typed error.
        assertEquals(30000, ((VastModel) ParsedResponse.parse(get("/inline.xml")).content).linear.duration);
        NativeAdData nativeAd = ((NativeAdContent) ParsedResponse.parse(get("/native.json")).content).toNativeAd();
        // The entity &amp; is unescaped and the <b> tags are stripped; the image flagged as icon
        // goes to iconUrl, and only the other image goes to imageUrls.
        assertEquals("Game & more", nativeAd.title);
        assertEquals("Fun", nativeAd.description);
        assertEquals("http://img/icon", nativeAd.iconUrl);
        assertArrayEquals(new String[]{"http://img/1"}, nativeAd.imageUrls);
        assertEquals(4.5, nativeAd.rating, 0);
        AdContent banner = (AdContent) ParsedResponse.parse(get("/banner.html")).content;
        assertEquals(30, banner.refreshInterval);
        // Banner and URL bodies come back with a newline after the file's text.
        assertEquals("<a>ad</a>\n", banner.content);
        assertEquals("http://ad/page\n", ((UrlAd) ParsedResponse.parse(get("/url.txt")).content).url);
        assertTrue(ParsedResponse.parse(get("/legacy.txt")).error.exception instanceof BelvovikError.LegacyError);
        assertTrue(ParsedResponse.parse(get("/none")).error.exception instanceof BelvovikError.EmptyResponseError);
        // Truncated XML does not throw out of parse; the result instead has no content and an
        // error holding the exception.
        ParsedResponse<?> broken = ParsedResponse.parse(get("/broken.xml"));
        assertNull(broken.content);
        assertNotNull(broken.error.exception);
    }

    @Test
    public void requestParamsCarryDeviceAppAndLocationValues() throws Exception {
        // Fixed device values: an ANDROID_ID, the operator code 310260 (expected below as mcc 310
        // and mnc 260), a carrier name, and one GPS fix set for every provider so that whichever
        // provider the SDK asks returns it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkOperatorName("Carrier");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(System.currentTimeMillis());
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, here);
        }

        // BatteryStatus keeps its registration in statics, which outlive an earlier test's application.
        java.lang.reflect.Field registered = BatteryStatus.class.getDeclaredField("registered");
        // Clearing BatteryStatus.registered lets the next buildParams register its battery
        // receiver with this test's application.
        registered.setAccessible(true);
        registered.set(null, false);
        // On the main thread the advertising id is refused, so the hashed ANDROID_ID is sent.
        Map<String, String> onMain = AdRequestParams.buildParams("42");
        // On the main thread, udid is the hashed ANDROID_ID with a "sha:" prefix, because no
        // advertising id is given there.
        assertEquals("sha:87f7ff9d1e933e7b40a6b46cc6a3c6663247d915", onMain.get("udid"));
        // The broadcast is delivered when the main looper idles; the receiver registered by the
        // first buildParams then holds charging at level 80, which becomes sdk_btl "ch,80".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();

        // Run off the main thread, buildParams gets the advertising id, so udid becomes "ifa:"
        // followed by 36 hex digits and dashes.
        FutureTask<Map<String, String>> task = new FutureTask<>(() -> AdRequestParams.buildParams("42"));
        new Thread(task).start();
        Map<String, String> params = task.get(10, TimeUnit.SECONDS);
        assertTrue(params.get("udid"), params.get("udid").matches("ifa:[0-9a-f-]{36}"));
        assertEquals("42", params.get("r"));
        assertEquals("2.4.1", params.get("sdk"));
        assertEquals("0", params.get("dnt"));
        assertEquals("phone", params.get("did"));
        assertEquals(app.getPackageName(), params.get("sdk_bn"));
        assertEquals("1.0", params.get("sdk_appv"));
        assertEquals(app.getString(com.bradevo.headphonecontroller.R.string.app_name), params.get("sdk_appn"));
        assertEquals("310", params.get("mcc"));
        assertEquals("260", params.get("mnc"));
        assertEquals("Carrier", params.get("cn"));
        assertEquals("mobile", params.get("ct"));
        assertEquals("ch,80", params.get("sdk_btl"));
        assertEquals("48.5,2.25", params.get("sdk_geo"));
        // sdk_ss is built as "x,y" from AdUtils.getScreenSize, and o is "p" when the screen is
        // taller than it is wide, otherwise "l".
        android.graphics.Point screen = AdUtils.getScreenSize(app);
        assertEquals(screen.x + "," + screen.y, params.get("sdk_ss"));
        assertEquals(screen.y > screen.x ? "p" : "l", params.get("o"));
    }

    @Test
    public void vastLoadTaskLoadsFromServerThenFromCache() throws Exception {
        // Every load is sent to inline.xml, and the zone id travels as the query parameter r.
        BelvovikContext.setServerUrl(server.address() + "/inline.xml");
        List<Object> results = new ArrayList<>();
        // Two loads of zone 5: the first fetches from the server and stores the VAST as 5vst in
        // the temp dir; the second is answered from that file, so only one request reaches the
        // server.
        for (int i = 1; i <= 2; i++) {
            VastLoadTask task = new VastLoadTask(app);
            task.zoneId = "5";
            task.zoneReady = true;
            task.listener = collect(results);
            task.execute();
            final int loads = i;
            // loads copies i into an effectively final local so the lambda can use it.
            await(() -> results.size() == loads);
            assertEquals(30000, ((VastModel) results.get(i - 1)).linear.duration);
        }
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0), server.requests().get(0).startsWith("/inline.xml?"));
        assertTrue(server.requests().get(0).contains("r=5"));
        assertTrue(new File(FileUtils.getTempDir(app), "5vst").exists());

        // A task with no listener must still run through to FINISHED.
        VastLoadTask unheard = new VastLoadTask(app);
        unheard.zoneId = "5";
        unheard.zoneReady = true;
        unheard.execute();
        await(() -> unheard.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void locationKeepsTheMoreAccurateOfTwoRecentFixes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        forgetLocation();
        // The first call, made after forgetLocation, readies the helper to receive the fixes
        // simulated below; idling the main looper completes that setup.
        LocationHelper.getLastLocation(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            // A GPS fix accurate to 5 m arrives first, followed by a newer network fix accurate to
            // 500 m; the helper must keep the 5 m fix even though the other is later.
            fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 500);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, LocationHelper.getLastLocation(app).getAccuracy(), 0);
    }

    /** LocationHelper keeps its fix in statics, which outlive a test's application. */
    private static void forgetLocation() throws Exception {
        // lastLocation goes back to null and needsUpdate to true, so the next getLastLocation call
        // starts as it would on first use.
        for (String name : new String[]{"lastLocation", "needsUpdate"}) {
            java.lang.reflect.Field field = LocationHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("needsUpdate") ? (Object) true : null);
        }
    }

    @Test
    public void autoRefreshAdReloadsOnServerIntervalAndRetriesAfterError() throws Exception {
        // A refresh-rate header of 1 makes the ad load again from the server one second after each
        // load.
        write("banner.html", "<a>ad</a>");
        write("banner.html.headers", "HTTP-X-ADS-REFRESH-RATE: 1");
        BelvovikContext.setServerUrl(server.address() + "/banner.html");
        List<Object> results = new ArrayList<>();
        AutoRefreshAd ad = newAd("9", results);
        // Waits for two deliveries, the second of which must be the banner content.
        await(() -> results.size() == 2);
        assertEquals("<a>ad</a>\n", ((AdContent) results.get(1)).content);
        // the 1 s timer keeps ticking, so a slow machine may already have sent the next request
        assertTrue(server.requests().size() >= 2);
        ad.destroy();

        // A path the server lacks yields NO_AD, and a lastRunTime above zero shows that the
        // refresh timer still ran, ready to retry after the error.
        BelvovikContext.setServerUrl(server.address() + "/nothing");
        List<Object> failed = new ArrayList<>();
        AutoRefreshAd empty = newAd("10", failed);
        await(() -> failed.size() == 1);
        assertEquals(BelvovikError.NO_AD, failed.get(0));
        assertTrue(empty.refreshTimer.lastRunTime > 0);
        empty.destroy();
    }

    @Test
    public void autoRefreshFollowsTheServerSwitchingItOffAndOnAgain() throws Exception {
        BelvovikContext.setServerUrl(server.address() + "/banner.html");
        List<Object> results = new ArrayList<>();
        // Built without resume, then loaded first with rate 1 and then with rate 0, each time
        // waiting for exactly one more result.
        AutoRefreshAd ad = new AutoRefreshAd("11");
        ad.listener = listen(results);
        for (String rate : new String[]{"1", "0"}) {
            write("banner.html", "<a>ad</a>");
            write("banner.html.headers", "HTTP-X-ADS-REFRESH-RATE: " + rate);
            int loads = results.size() + 1;
            ad.loadAd();
            await(() -> results.size() == loads);
        }
        // switched off by the server, so a resume starts no timer
        ad.resume();
        // -1 means the timer never ran: the rate of 0 from the last load switched auto-refresh
        // off, so resume did not start the timer.
        assertEquals(-1, ad.refreshTimer.lastRunTime);

        // A rate of 1 switches refreshing back on; the three explicit loads account for three
        // requests, so a fourth shows that a timer-driven reload has happened.
        write("banner.html.headers", "HTTP-X-ADS-REFRESH-RATE: 1");
        ad.loadAd();
        await(() -> server.requests().size() >= 4);
        ad.destroy();
    }

    @Test
    public void refreshTimerPausedTwiceTicksWhereTheIntervalEnds() throws Exception {
        CountDownLatch tick = new CountDownLatch(1);
        // With a 2000 ms interval, runs of 1000 ms and then 600 ms, each ended by a pause, leave
        // 400 ms; the tick must arrive within 900 ms of the last start, not a full 2000 ms after
        // it.
        RefreshTimer timer = new RefreshTimer(tick::countDown, 2000);
        timer.start();
        Thread.sleep(1000);
        timer.pause();
        timer.start();
        Thread.sleep(600);
        timer.pause();
        timer.start();
        // 400 ms of the interval are left
        assertTrue(tick.await(900, TimeUnit.MILLISECONDS));
        timer.reset();
    }

    /**
     * Builds an ad for the zone, sends its results to the list, resumes it and then starts the
     * first load.
     */
    private static AutoRefreshAd newAd(String zone, final List<Object> results) {
        AutoRefreshAd ad = new AutoRefreshAd(zone);
        ad.listener = listen(results);
        ad.resume();
        ad.loadAd();
        return ad;
    }

    /**
     * The AutoRefreshAd counterpart of collect: loaded content and failure codes go into the same
     * list in the order they arrive.
     */
    private static AutoRefreshAd.AdListener listen(final List<Object> results) {
        return new AutoRefreshAd.AdListener() {
            @Override
            public void onAdLoaded(AdContent content) {
                results.add(content);
            }

            @Override
            public void onAdFailed(BelvovikError errorCode) {
                results.add(errorCode);
            }
        };
    }

    @Test
    public void fontsAndImagesLoad() throws Exception {
        // Each font getter must return a typeface, and the regular font must also leave a copy in
        // the cache dir, named after its raw resource, that is larger than 100000 bytes.
        assertNotNull(FontLoader.getSemiboldFont(app));
        assertNotNull(FontLoader.getLightFont(app));
        assertNotNull(FontLoader.getRegularFont(app));
        File copy = new File(app.getCacheDir() + "/" + app.getResources().getResourceName(R.raw.opensans_regular_ttf));
        assertTrue(copy.length() > 100000);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 3x2 PNG is both served by the server and passed in as Base64, so the width 3 and
        // height 2 checked below confirm both ways of decoding it.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(folder.getRoot().toPath().resolve("img.png"), png.toByteArray());
        Bitmap bitmap = ImageLoader.downloadBitmap(server.address() + "/img.png");
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        BitmapDrawable drawable = (BitmapDrawable) Base64Drawables.decodeBase64Drawable(app.getResources(),
                Base64.getEncoder().encodeToString(png.toByteArray()));
        assertEquals(2, drawable.getBitmap().getHeight());

        ImageView view = new ImageView(app);
        boolean[] called = {false};
        // join waits up to ten seconds for the download, and idling the main looper then lets the
        // view receive its drawable and the callback run.
        ImageLoader.ImageViewLoader loader = new ImageLoader.ImageViewLoader(server.address() + "/img.png", view,
                () -> called[0] = true);
        loader.start();
        loader.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called[0]);
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void adViewAndProgressTrackerFollowTheirEvents() throws Exception {
        StringBuilder log = new StringBuilder();
        BaseAdView view = new BaseAdView(app) {
            public void show() {
            }

            public void pause() {
                log.append("p");
            }

            public void resume() {
                log.append("r");
            }
        };
        // The two size changes followed by GONE must log pause, resume, pause, that is "prp".
        view.onSizeChanged(5, 300, 0, 0);
        view.onSizeChanged(300, 50, 5, 300);
        view.onVisibilityChanged(view, View.GONE);
        assertEquals("prp", log.toString());
        // A blank zone id is stored as null, while a real one is kept as given.
        view.setAdZoneId(" ");
        assertNull(view.getAdZoneId());
        view.setAdZoneId("77");
        assertEquals("77", view.getAdZoneId());

        DataSource clip = DataSource.toDataSource("clip");
        // The shadow player knows "clip" as a 20000 ms medium.
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        player.start();
        List<Integer> seconds = new ArrayList<>();
        PlaybackProgressTracker tracker = new PlaybackProgressTracker() {
            @Override
            public void onProgressChanged(int currentSecond) {
                seconds.add(currentSecond);
            }
        };
        // The fields are set directly, so the test itself drives progressRunnable instead of
        // starting the tracker.
        tracker.mediaPlayer = player;
        tracker.paused = false;
        // At 2600 ms the first run reports second 3 and schedules another run; idling 1400 ms more
        // brings the time to 4000 ms and the report of 4.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
        tracker.progressRunnable.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // After stop, no further run reports, so three more seconds of idling add nothing and only
        // 3 and 4 are recorded.
        tracker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(3, 4), seconds);
    }
}
