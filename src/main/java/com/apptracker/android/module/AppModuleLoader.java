/*
 * Loads ad modules for one placement. startLoading either serves an ad already held by
 * AppModuleCache or, for cache loads, may fire tracking URLs and then call requestModule, which
 * fetches, decrypts, verifies and parses the server response into AppAd objects. prepareResources
 * refreshes the shared resource zip, downloadHtmlResources fetches per-ad assets, and processAds
 * decides which ads to show now through a controller and which to save to the cache. Outcomes come
 * back through onModuleCompleted and the static onFailed, which notify the AppModuleListener. The
 * static retryAllowed, pendingRequests, lastTimeStamp and Handler are shared by every loader
 * instance.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATViewWatcher;
import com.apptracker.android.nativead.template.ATNativeAdViewAttributes;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.ATTriple;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AppModuleLoaderListener for the controllers it creates and for
 * AppVideoModuleController.loadVideoFile, so their completion and visibility reports return here;
 * context and placementId come from the most recent startLoading call.
 */
public class AppModuleLoader implements AppModuleLoaderListener {
    /**
     * May stay null; onFailed and the controllers then only log instead of notifying.
     */
    private AppModuleListener listener;
    /**
     * Set by startLoading and read by every later step, so requestModule and the download
     * callbacks assume startLoading has already run on this instance.
     */
    private Context context;
    private String placementId;
    /**
     * Result of the latest parseResponse; replaced on each request and read by prepareResources
     * and processAds.
     */
    private List<AppAd> ads;
    /**
     * Shared by all instances: a display load clears it and no further display load starts while
     * it is false; onFailed and the last branch of onModuleCompleted set it back for display
     * loads.
     */
    private static boolean retryAllowed = true;
    /**
     * Taken from the multi-ad response by parseAds and kept when the key is absent; in cache mode
     * a nonzero value delays a completion report by that many seconds.
     */
    private int delaySeconds;
    private static boolean moduleVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that initializes this class, so
     * posted runnables run there; being static, one loader's removeCallbacksAndMessages clears
     * callbacks posted by all.
     */
    private static Handler handler = new Handler();
    /**
     * Used as a set of placement ids with a module request in flight (key equals value), so
     * requestModule ignores a repeat until the callback removes the entry.
     */
    private static HashMap<String, String> pendingRequests = new HashMap<String, String>();
    private AppModuleControllerBase controller;
    private final boolean enabled = false;
    /**
     * Last timestamp given to a cached ad; cacheAd compares against it so back-to-back ads get
     * distinct values.
     */
    static long lastTimeStamp = 0;
    /**
     * Outstanding-download counter for downloadHtmlResources, including one unit held by the
     * launching loop itself.
     */
    int pendingDownloads = 0;
    /**
     * Last tracking-request time read from preferences for the placement being cache-loaded.
     */
    static long lastRequestTime = 0;

    /**
     * Forwards to the controller of the last displayed module; does nothing before one has been
     * created.
     */
    public void resume() {
        if (controller != null)
            controller.resume();
    }

    public void pause() {
        if (controller != null)
            controller.pause();
    }

    /**
     * Shared entry for display loads (cacheOnly false) and cache loads (cacheOnly true). A display
     * load uses only an ad already cached for the placement and fails otherwise; a cache load
     * reaches the server. silent suppresses listener calls in onFailed, and sid is passed through
     * to AppRequest.requestModule.
     */
    private void startLoading(Context ctx, final String plid, final boolean cacheOnly, final String sid, final boolean silent) {
        context = ctx;
        placementId = plid;
        if (!cacheOnly) {
            // A display load arriving while another has not yet reported back returns at once,
            // with no listener callback.
            if (retryAllowed == false) {
                AppLog.w("", AppFileEncryption.xorChars(""));
                AppLog.uw(ATNativeAdOptions.decode(""));
                return;
            }
            AppLog.w("", AppFileEncryption.xorChars(""));
            // Restored only by onFailed or the last branch of onModuleCompleted, so a display load
            // stays blocked until one of them runs.
            retryAllowed = false;
        }
        // Cancels any watchdog or delayed completion posted by an earlier load before this one
        // starts.
        handler.removeCallbacksAndMessages(null);
        final AppModuleListener moduleListener = listener;
        // Without connectivity both modes fail straight away, even when a cached ad exists.
        if (!AppTracker.isInternetAvailable(context)) {
            AppLog.ue(ATNativeAdOptions.decode(""));
            onFailed(moduleListener, plid, "", cacheOnly, silent);
            return;
        }

        // A cached ad is used in both modes; in cache mode loadAdModule only reports onCached, so
        // a placement that already holds an ad is not fetched again.
        AppAd ad = AppModuleCache.getAvailableAdFromCache(plid);
        if (ad != null) {
            loadAdModule(ad, cacheOnly, silent);
        }
        else {
            if (!cacheOnly) {
                AppLog.uw(AppFileEncryption.xorChars("") + plid + ATNativeAdOptions.decode(""));
                onFailed(moduleListener, plid, "", cacheOnly, silent);
                return;
            }
            // Cache loads run the tracking step at most once per 24 hours (86400000 ms) per
            // placement, using preference keys built from encoded prefixes plus the placement id.
            // For example, a stored time 1000 ms ago gives 1000 ≤ 86400000, so requestModule runs
            // directly.
            SharedPreferences sharedPreferences = context.getSharedPreferences(AppFileEncryption.xorChars(""), Context.MODE_PRIVATE);
            lastRequestTime = sharedPreferences.getLong(ATNativeAdOptions.decode("") + plid, 0);
            if (lastRequestTime != 0 && System.currentTimeMillis() - lastRequestTime <= 86400000L) {
                requestModule(cacheOnly, sid, silent);
                return;
            }
            else {
                // The time is written before the tracking request, so the 24-hour window starts
                // even when that request fails.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(AppFileEncryption.xorChars("") + plid, System.currentTimeMillis());
                editor.commit();
            }
            // The tracking response is decrypted and checked like a module response; its
            // qualifying URLs are fired together in one AppTrackTask, and requestModule runs only
            // after that task reports back.
            AppRequest.requestAc(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), plid, new AppListener() {
                @Override
                public void onServerSync(ArrayList<String> responses) {
                    String content = null;
                    if (responses != null) {
                        content = getContentFromResponse(responses, plid);
                        if (content != null && content.length() != 0) {
                            if (content.length() > 0) {
                                try {
                                    JSONObject json = new JSONObject(content);
                                    List<String> list = parseAcArrayFromServerData(context, json);
                                    if (list != null && list.size() > 0) {
                                        AppRequest.AppTrackTask task = new AppRequest.AppTrackTask();
                                        task.setListener(new AppListener() {

                                            @Override
                                            public void onServerSync(ArrayList<String> responses) {
                                                requestModule(cacheOnly, sid, silent);
                                            }
                                        });
                                        AppRequest.launchTask(task, list.toArray(new String[0]));
                                        // Returns so requestModule is not called a second time
                                        // below.
                                        return;
                                    }
                                    requestModule(cacheOnly, sid, silent);
                                } catch (Exception e) {
                                }
                            }
                        }
                        else {
                            requestModule(cacheOnly, sid, silent);
                        }
                    }
                    else {
                        requestModule(cacheOnly, sid, silent);
                    }
                }
            });
        }
    }

    /**
     * Later callbacks read the field, while startLoading captures the listener at entry for its
     * early failures.
     */
    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    /**
     * Called by controllers, by cacheAd and processAds, and by video downloads. The first two
     * status values tested are failures; the next reports a cached ad only in cache mode; the next
     * is logged and failed; any other value only re-allows display loads.
     */
    @Override
    public void onModuleCompleted(String status, boolean cacheOnly, boolean silent) {
        if (status.equals("") || status.equals("")) {
            onFailed(listener, placementId, status, cacheOnly, silent);
        }
        else if (status.equals("")) {
            if (cacheOnly) {
                AppModuleControllerBase.onCached(listener, placementId, silent);
            }
        }
        else if (status.equals("")) {
            AppLog.e("", AppFileEncryption.xorChars(""));
            onFailed(listener, placementId, "", cacheOnly, silent);
        }
        else if (!cacheOnly) {
            retryAllowed = true;
        }
    }

    /**
     * Display load, never silent; listener callbacks always fire.
     */
    public void loadingModule(Context ctx, String plid, String sid) {
        startLoading(ctx, plid, false, sid, false);
    }

    /**
     * Static, so it reflects the last onModuleDisplayed report from any loader instance.
     */
    public static boolean isModuleVisible() {
        return moduleVisible;
    }

    @Override
    public void onModuleDisplayed(boolean visible) {
        moduleVisible = visible;
    }

    /**
     * Fetches module JSON for placementId unless a request is already pending or a video for it is
     * downloading. Outcomes update AppDeviceParamaters counters: a network error when there is no
     * response, a data error for empty content, unparseable JSON or a null list, and a reset
     * before prepareResources continues the chain.
     */
    public void requestModule(final boolean cacheOnly, final String sid, final boolean silent) {
        if (pendingRequests.get(placementId) != null || AppVideoModuleController.isPlacementDownloading(placementId)) {
            AppLog.uw(AppFileEncryption.xorChars(""));
            return;
        }
        // Marked before the request so a second call during the round trip is skipped.
        pendingRequests.put(placementId, placementId);
        AppRequest.requestModule(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), placementId, cacheOnly, sid, new AppListener() {
            @Override
            public void onServerSync(ArrayList<String> responses) {
                if (responses != null) {
                    String content = getContentFromResponse(responses, placementId);
                    // Null means decryptAndVerify could not parse the payload or found a hash
                    // mismatch.
                    if (content == null) {
                        onFailed(listener, placementId, "", cacheOnly, silent);
                    }
                    else if (content.length() > 0) {
                        try {
                            JSONObject json = new JSONObject(content);
                            ads = parseResponse(json);
                            // A null list comes from parseAds when the ad array is unusable; an
                            // empty list also results when parseResponse stops loading because of
                            // a deeplink or installed app, and that case fails without a
                            // data-error count.
                            if (ads == null) {
                                AppDeviceParamaters.increaseDataError(placementId);
                                onFailed(listener, placementId, "", cacheOnly, silent);
                            }
                            else if (ads.size() == 0) {
                                onFailed(listener, placementId, "", cacheOnly, silent);
                            }
                            else {
                                AppDeviceParamaters.resetErrorCount(placementId);
                                prepareResources(cacheOnly, silent);
                            }
                        } catch (Exception e) {
                            AppDeviceParamaters.increaseDataError(placementId);
                            AppLog.e("", AppWakeLock.decode("") + e.getMessage());
                            AppLog.printStackTrace("", e);
                            onFailed(listener, placementId, "", cacheOnly, silent);
                        }
                    }
                    else {
                        AppDeviceParamaters.increaseDataError(placementId);
                        AppLog.e("", ATNativeAdViewAttributes.decode(""));
                        onFailed(listener, placementId, "", cacheOnly, silent);
                    }
                }
                else {
                    AppDeviceParamaters.increaseNetworkError(placementId);
                    AppLog.e("", AppWakeLock.decode(""));
                    AppLog.ue(ATNativeAdViewAttributes.decode(""));
                    onFailed(listener, placementId, "", cacheOnly, silent);
                }
                // The entry is removed only after the outcome has been dispatched, so a request
                // for this placement started from inside a failure callback is still treated as
                // pending.
                if (pendingRequests.get(placementId) != null) {
                    pendingRequests.remove(placementId);
                }
            }
        });
    }

    /**
     * Handles three optional sections in turn, each in its own try so one bad section does not
     * stop the rest: inspection log, tracking URLs, and session store. Then it builds the ad list
     * with parseAds when the multi-ad key is present, otherwise with parseSingleAd.
     */
    private List<AppAd> parseResponse(JSONObject json) {
        if (json.has(ATNativeAdOptions.decode(""))) {
            try {
                JSONObject inspectLog = json.getJSONObject(AppFileEncryption.xorChars(""));
                String logData = inspectLog.getString(ATNativeAdOptions.decode(""));
                if (logData != null) {
                    AppLog.ui(logData);
                }
                // Inspection is switched on only when the flag is present and equals 1; a missing
                // flag or any parse error switches it off.
                Integer inspect = (inspectLog.has(AppFileEncryption.xorChars("")) ? (inspectLog.getInt(ATNativeAdOptions.decode(""))) : 0);
                if (inspect == 1) {
                    AppLog.inspectLog(true);
                }
                else {
                    AppLog.inspectLog(false);
                }
            } catch (Exception e) {
                AppLog.inspectLog(false);
            }
        }
        if (json.has(AppFileEncryption.xorChars(""))) {
            try {
                JSONArray acArray = json.getJSONArray(ATNativeAdOptions.decode(""));
                for (int i = 0; i < acArray.length(); i++) {
                    JSONObject obj = acArray.getJSONObject(i);
                    String deeplink = obj.getString(AppFileEncryption.xorChars(""));
                    String url = obj.getString(ATNativeAdOptions.decode(""));
                    String packageName = obj.getString("");
                    // Fires the tracking URL for each entry whose deeplink resolves or whose
                    // package is installed; an entry missing a field throws and skips the
                    // remaining entries.
                    if (canOpenDeeplink(context, deeplink) || AppDeviceParamaters.isPackageInstalled(context, packageName)) {
                        trackAppInstall(url);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (json.has(AppFileEncryption.xorChars(""))) {
            try {
                String sessionStore = json.getJSONObject(ATNativeAdOptions.decode("")).getString(AppFileEncryption.xorChars(""));
                if (sessionStore != null) {
                    AppTracker.setSessionStore(sessionStore);
                }
            } catch (Exception e) {
                AppLog.e("", ATNativeAdOptions.decode("") + e);
            }
        }
        List<AppAd> list;
        if (json.has(AppFileEncryption.xorChars(""))) {
            list = parseAds(json);
            // Only the first parsed ad's marketplace id is checked.
            boolean isInstalled = list != null && list.size() > 0
                    && AppDeviceParamaters.isPackageInstalled(context, list.get(0).getMarketplaceAppId());
            // If the first player entry's deeplink resolves, or else the first ad's app is
            // installed, the install is tracked and the list becomes empty, which requestModule
            // reports as a failure. For example, an unresolved deeplink with the app absent keeps
            // exitLoading false and returns the parsed list. A missing player array or field
            // throws and also keeps the parsed list.
            boolean exitLoading = true;
            AppLog.i("", ATNativeAdOptions.decode(""));
            try {
                JSONArray playerArray = json.getJSONArray(AppFileEncryption.xorChars(""));
                JSONObject obj = playerArray.getJSONObject(0);
                String deeplink = obj.getString(ATNativeAdOptions.decode(""));
                AppLog.i("", AppFileEncryption.xorChars("") + deeplink);
                if (canOpenDeeplink(context, deeplink)) {
                    AppLog.d("", ATNativeAdOptions.decode("") + deeplink + AppFileEncryption.xorChars(""));
                }
                else {
                    exitLoading = isInstalled;
                }
                if (exitLoading) {
                    trackAppInstall(obj.getString(ATNativeAdOptions.decode("")));
                    list = new ArrayList<AppAd>();
                }   // exit SDK loading if deeplink is valid or app is already installed.
            } catch (Exception e) {
            }
        }
        else {
            list = parseSingleAd(json);
        }
        return list;
    }

    /**
     * Static so callbacks and controllers without a loader reference can report failures. It
     * re-allows display loads, logs, and calls the listener unless it is null or silent is set.
     */
    public static void onFailed(AppModuleListener listener, String plid, String reason, boolean cacheOnly, boolean silent) {
        if (cacheOnly == false) {
            retryAllowed = true;
        }
        if (cacheOnly) {
            AppLog.ui(ATNativeAdOptions.decode("") + plid + AppFileEncryption.xorChars("") + reason);
        }
        else {
            AppLog.ui(ATNativeAdOptions.decode("") + plid + AppFileEncryption.xorChars("") + reason);
        }
        if (listener != null && silent == false) {
            listener.onModuleFailed(plid, reason, cacheOnly);
        }
    }

    /**
     * Payloads lacking either the hash key or the content key are returned unchanged as plain
     * JSON. Otherwise the content is decrypted and its AppEncryption.sha1 digest must equal the
     * supplied hash; a mismatch counts a decryption error and returns null, and any exception also
     * returns null. A verified or plain payload resets the placement's decryption counter.
     */
    private static String decryptAndVerify(String raw, final String plid) {
        JSONObject json;
        String content;
        String hash = "";
        try {
            json = new JSONObject(raw);
            if (!json.has(AppFileEncryption.xorChars("")) || !json.has(ATNativeAdOptions.decode(""))) {
                AppDeviceParamaters.resetDecryptionCount(plid);
                return raw;
            }
            hash = json.getString(AppFileEncryption.xorChars(""));
            String encryptedContent = json.getString(ATNativeAdOptions.decode(""));
            content = AppEncryption.decrypt(encryptedContent);
            String contentHash = AppEncryption.sha1(content.getBytes());
            if (hash == null || content == null || !hash.equals(contentHash)) {
                AppDeviceParamaters.increaseDecryptionError(plid);
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
        AppDeviceParamaters.resetDecryptionCount(plid);
        return content;
    }

    /**
     * Returns the tracking URLs to fire, never null: empty when the key is absent, and a malformed
     * entry ends the scan keeping URLs gathered so far.
     */
    public static List<String> parseAcArrayFromServerData(Context context, JSONObject json) {
        List<String> list = new ArrayList<String>();
        if (json.has(ATNativeAdOptions.decode(""))) {
            try {
                JSONArray acArray = json.getJSONArray(AppFileEncryption.xorChars(""));
                for (int i = 0; i < acArray.length(); i++) {
                    JSONObject obj = acArray.getJSONObject(i);
                    String deeplinkUrl = obj.getString(ATNativeAdOptions.decode(""));
                    String acUrl = obj.getString(AppFileEncryption.xorChars(""));
                    String packageName = obj.getString("");
                    if (canOpenDeeplink(context, deeplinkUrl) || AppDeviceParamaters.isPackageInstalled(context, packageName)) {
                        list.add(acUrl);
                    }
                }
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Fires one URL in the background through an AppTrackTask; null or empty URLs are ignored and
     * launch errors are only logged.
     */
    public static void trackAppInstall(String url) {
        try {
            if (url == null || url.isEmpty() || url.length() <= 0) {
                return;
            }
            AppLog.d("", AppFileEncryption.xorChars("") + url);
            AppRequest.AppTrackTask task = new AppRequest.AppTrackTask();
            AppRequest.launchTask(task, new String[]{url});
        } catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.decode("") + e.getMessage());
        }
    }

    /**
     * Does nothing when no module has been displayed by this loader.
     */
    public void destroyModule() {
        if (controller != null) {
            controller.destroyModule();
        }
    }

    /**
     * True when at least one activity resolves an intent whose action comes from
     * ATNativeAdOptions.decode and whose data is the URL; a null or empty URL gives false without
     * querying.
     */
    public static boolean canOpenDeeplink(Context ctx, String url) {
        AppLog.i("", AppFileEncryption.xorChars("") + url);
        if (url != null && !url.isEmpty() && url.length() > 0) {
            PackageManager packageManager = ctx.getPackageManager();
            Intent intent = new Intent(ATNativeAdOptions.decode(""));
            intent.setData(Uri.parse(url));
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            AppLog.i("", AppFileEncryption.xorChars("") + list);
            if (list.size() <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Cache load; silent decides whether listener callbacks fire.
     */
    public void loadingModuleToCache(Context ctx, String plid, String sid, boolean silent) {
        startLoading(ctx, plid, true, sid, silent);
    }

    /**
     * Reads one of two asset files line by line and joins the lines with no separator; returns
     * null on any IOException.
     */
    @SuppressWarnings("unused")
    private String readAssetJson(boolean isSDKTest) {
        InputStream input;
        BufferedReader in;
        StringBuilder buf = new StringBuilder();
        try {
            if (!isSDKTest) {
                // read the JSON file from assets
                input = context.getAssets().open(ATNativeAdOptions.decode(""));
            }
            else {
                input = context.getAssets().open(AppFileEncryption.xorChars(""));
            }
            in = new BufferedReader(new InputStreamReader(input));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        }
        catch (IOException e) {
            return null;
        }
        return buf.toString();
    }

    /**
     * Expects at least one response; only the first is decrypted and verified, and null comes back
     * when that fails.
     */
    public static String getContentFromResponse(List<String> responses, String plid) {
        String content = null;
        if (responses != null) {
            content = responses.get(0);
            content = AppModuleLoader.decryptAndVerify(content, plid);
            AppLog.d("", ATNativeAdOptions.decode("") + content);
        }
        return content;
    }

    /**
     * Builds at most one ad from an object stored under a fixed key. A missing object or HTML is
     * only logged, so null may be passed to AppAd.createWithJsonData or the ad may get null HTML.
     * Zero sizes default to the screen in pixels: on a 1080x1920 display an ad with width 0
     * becomes 1080 wide.
     */
    private List<AppAd> parseSingleAd(JSONObject json) {
        String html = null;
        JSONObject adjson = null;
        try {
            adjson = json.getJSONObject("");
        }
        catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.decode("") + e);
        }
        Rect rect = getScreenRect();
        int width = rect.width();
        int height = rect.height();
        try {
            AppLog.d("", AppFileEncryption.xorChars("") + json.toString());
            html = (String) json.get("");
        }
        catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.decode(""));
        }
        List<AppAd> ads = new ArrayList<AppAd>();
        AppAd ad = AppAd.createWithJsonData(adjson);
        if (ad != null) {
            if (ad.getHeight() == 0) {
                ad.setHeight(height);
            }
            if (ad.getWidth() == 0) {
                ad.setWidth(width);
            }
            ad.setHtml(html);
        }
        if (ad != null) {
            ads.add(ad);
        }
        return ads;
    }

    /**
     * Returns null only when the ad array is missing or an entry is not an object, which
     * requestModule counts as a data error; a bad delay value is logged and leaves delaySeconds
     * unchanged.
     */
    private List<AppAd> parseAds(JSONObject json) {
        List<AppAd> ads = new ArrayList<AppAd>();
        String key = AppFileEncryption.xorChars("");
        try {
            if (json.has(ATNativeAdOptions.decode(""))) {
                try {
                    delaySeconds = json.getInt(AppFileEncryption.xorChars(""));
                } catch (JSONException e) {
                    AppLog.e("", ATNativeAdOptions.decode("") + e);
                }
            }
            JSONArray arr = json.getJSONArray(AppFileEncryption.xorChars(""));
            int count = arr.length();
            Rect rect = getScreenRect();
            int width = rect.width();
            int height = rect.height();
            for (int i = 0; i < count; i++) {
                JSONObject obj = arr.getJSONObject(i);
                AppAd ad = AppAd.createWithJsonData(obj);
                AppLog.d("", ATNativeAdOptions.decode("") + ad);

                // Zero dimensions are filled with the screen size, as in parseSingleAd.
                if (ad != null) {
                    if (ad.getHeight() == 0) {
                        ad.setHeight(height);
                    }
                    if (ad.getWidth() == 0) {
                        ad.setWidth(width);
                    }
                }
                if (ad != null) {
                    ads.add(ad);
                }
            }
        } catch (JSONException e) {
            AppLog.e("", key);
            ads = null;
        }
        return ads;
    }

    /**
     * Display mode shows the first non-video ad with cache 0, then visits ads with nonzero cache:
     * while nothing is shown, a non-video ad whose cache is not 1 is shown, and the rest are
     * saved. Example: cache values [1, 2], both non-video, saves the first and shows the second.
     * Cache mode marks every ad cache 1 and saves it.
     */
    private void processAds(final boolean cacheOnly, final boolean silent) {
        // Without the shared resources no ad can render, so the whole batch fails.
        if (!AppModuleCache.isResourceAvailable()) {
            onFailed(listener, placementId, "", cacheOnly, silent);
            return;
        }
        else {
            boolean processed = false;
            boolean isDownloading = AppVideoModuleController.isPlacementDownloading(placementId);
            if (!cacheOnly) {
                for (AppAd ad : ads) {
                    if (ad.getCache() == 0 && !ad.isVideo()) {
                        loadAdModule(ad, cacheOnly, silent);
                        processed = true;
                        break;
                    }
                }
                for (AppAd ad : ads) {
                    if (ad.getCache() != 0) {
                        if (ad.getCache() != 1 && !processed && !ad.isVideo()) {
                            loadAdModule(ad, cacheOnly, silent);
                            processed = true;
                        }
                        else
                            cacheAd(ad, isDownloading, cacheOnly, silent);
                    }
                }
                // Nothing shown, so a status is reported that onModuleCompleted treats according
                // to its branches.
                if (!processed)
                    onModuleCompleted("", cacheOnly, silent);
                return;
            }
            for (AppAd ad : ads) {
                if (!ad.isVideo())
                    processed = true;
                ad.setCache(1);
                cacheAd(ad, isDownloading, cacheOnly, silent);
            }
            // Completion is reported at once if any ad was non-video. With only videos, completion
            // comes from cacheAd or the video download, and a nonzero delaySeconds also schedules
            // a report, e.g. 5 gives a 5000 ms delay.
            if (processed) {
                onModuleCompleted("", cacheOnly, silent);
            }
            else if (delaySeconds != 0) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onModuleCompleted("", cacheOnly, silent);
                    }
                }, delaySeconds * 1000);
            }
        }
    }

    /**
     * An ad timestamp of 0 is replaced by the current time, and a value equal to the previous one
     * is bumped: two ads stamped 5000 get 5000 and 5001. Videos are skipped while the placement is
     * downloading; a downloaded video is saved and reported, otherwise loadVideoFile fetches it
     * with this loader as listener. Non-video ads are saved without a report.
     */
    private void cacheAd(AppAd ad, boolean isDownloading, boolean cacheOnly, boolean silent) {
        long timeStamp = ad.getTimeStamp() == 0 ? System.currentTimeMillis() : ad.getTimeStamp();
        if (lastTimeStamp == timeStamp)
            timeStamp++;
        lastTimeStamp = timeStamp;
        ad.setTimeStamp(timeStamp);
        if (ad.isVideo()) {
            if (!isDownloading) {
                if (AppModuleCache.isVideoDownloaded(ad)) {
                    AppModuleCache.saveAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
                    onModuleCompleted("", cacheOnly, silent);
                }
                else {
                    AppVideoModuleController.loadVideoFile(ad, placementId, this, cacheOnly, silent);
                }
            }
        }
        else {
            AppModuleCache.saveAd(AppModuleCache.getFileName(placementId, ad, ""), ad);
        }
    }

    /**
     * Video ads get an AppVideoModuleController, all others an AppModuleController, both reporting
     * back to this loader.
     */
    private AppModuleControllerBase createController(AppAd ad) {
        if (ad.isVideo()) {
            return new AppVideoModuleController(context, this);
        }
        else
            return new AppModuleController(context, this);
    }

    /**
     * Current display size in pixels, used as the default ad size.
     */
    private Rect getScreenRect() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new Rect(0, 0, width, height);
    }

    /**
     * Downloads the first ad's assets into a folder for the placement under the cache root,
     * emptying it first. Without asset URLs it goes straight to processAds.
     */
    private void downloadHtmlResources(final AppAd ad, final boolean cacheOnly, final boolean silent) {
        if (ad.getHtmlResourceUrls() == null || ad.getHtmlResourceUrls().size() <= 0) {
            processAds(cacheOnly, silent);
            return;
        }
        final File adDir = new File(AppModuleCache.getCacheRoot() + ATNativeAdOptions.decode("") + placementId);
        if (!adDir.exists()) {
            adDir.mkdir();
        }
        else {
            AppModuleCache.deleteContents(adDir);
        }
        // counts outstanding downloads, and this loop until it ends; the ads are processed once all have finished
        pendingDownloads = 1;
        for (ATTriple<URL, String, String> triple : ad.getHtmlResourceUrls()) {
            URL resourceUrl = triple.first;
            String resourceType = triple.second;
            String url = triple.third;
            final String subFolder;
            final String fileName;
            // Two resource cases are accepted: a URL path with a given suffix, named after its
            // last path segment with the url field as unpack subfolder; or a url field naming the
            // file at the folder root. Anything else is skipped.
            if (AppFileEncryption.xorChars("").equals(resourceType) && resourceUrl.getPath().endsWith(ATNativeAdOptions.decode(""))) {
                fileName = resourceUrl.getPath().substring(resourceUrl.getPath().lastIndexOf('/') + 1);
                subFolder = url;
            }
            else if (AppFileEncryption.xorChars("").equals(resourceType) && url != null && !"".equals(url)) {
                fileName = url;
                subFolder = "";
            }
            else {
                continue;
            }
            // Skips names that would resolve outside the placement folder, such as ones climbing
            // with "..".
            if (!isInsideFolder(adDir, fileName) || !isInsideFolder(adDir, String.valueOf(subFolder))) {
                continue;
            }
            // Counted before the download starts so a fast callback cannot bring the count to zero
            // while the loop is still running.
            pendingDownloads++;
            AppMediaDownloader.getInstance().downloadFileInBackground(resourceUrl.toString(), adDir.getAbsolutePath(), fileName, new AppMediaDownloader.AppMediaDownloaderListener() {

                @Override
                public void onCompleted(String fileName) {
                    boolean success = true;
                    if (fileName != null) {
                        try {
                            // Archive downloads are unpacked into the subfolder and then deleted;
                            // an unpack failure or exception marks the download as failed.
                            if (fileName.endsWith(AppJSInterface.decode(""))) {
                                File zip = new File(fileName);
                                String path = adDir.getAbsolutePath() + ATViewWatcher.decode("") + subFolder;
                                File subFolderDir = new File(path);
                                if (!subFolderDir.exists()) {
                                    subFolderDir.mkdir();
                                }
                                success = AppModuleCache.unzipToPath(fileName, path);
                                zip.delete();
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                    // Each success decrements, and the callback that reaches zero runs processAds.
                    // A failure shuts down the shared downloader and reports without decrementing,
                    // so processAds does not run for this batch.
                    if (success) {
                        if (--pendingDownloads == 0)
                            processAds(cacheOnly, silent);
                    }
                    else {
                        AppMediaDownloader.getInstance().shutdown();
                        onFailed(listener, placementId, "", cacheOnly, silent);
                    }
                }
            });
        }
        // Drops the loop's own unit: with no accepted resources 1 becomes 0 and processAds runs
        // here; with three downloads the count goes 1, 4, then 3, and the last callback brings it
        // to 0.
        if (--pendingDownloads == 0)
            processAds(cacheOnly, silent);
    }


    /**
     * Compares canonical paths: base /c/p with name "../q" resolves to /c/q, which neither equals
     * /c/p nor starts with "/c/p/", so false. An empty name resolves to the base itself and
     * passes. An IOException gives false.
     */
    private static boolean isInsideFolder(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.equals(basePath) || target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the first ad's resource URL is checked; the shared zip is downloaded when that URL
     * changed or resources are missing. Whatever the result, the chain continues to
     * downloadHtmlResources, and processAds fails later if resources are still absent. The stored
     * hash is updated only after a successful unpack, so a failed attempt is repeated next time.
     */
    private void prepareResources(final boolean cacheOnly, final boolean silent) {
        // requestModule calls this only with a non-empty list, so this return never skips a
        // callback there.
        if (ads == null || ads.size() <= 0)
            return;
        final AppAd ad = ads.get(0);
        if (AppModuleCache.isResourceUrlUpdated(context, ad.getResourceUrl()) || !AppModuleCache.isResourceAvailable()) {
            AppMediaDownloader downloader = AppMediaDownloader.getInstance();
            downloader.downloadFileInBackground(ad.getResourceUrl(), AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME, new AppMediaDownloader.AppMediaDownloaderListener() {

                @Override
                public void onCompleted(String zipFile) {
                    if (zipFile != null) {
                        if (!AppModuleCache.unpackZip(AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME) || !AppModuleCache.isResourceAvailable()) {
                            downloadHtmlResources(ad, cacheOnly, silent);
                            return;
                        }
                        AppModuleCache.updateResourceHash(context, ad.getResourceUrl());
                        downloadHtmlResources(ad, cacheOnly, silent);
                        return;
                    }
                    downloadHtmlResources(ad, cacheOnly, silent);
                }
            });
        }
        else {
            downloadHtmlResources(ad, cacheOnly, silent);
        }
    }

    /**
     * Cache mode reports onCached without creating a controller. Display mode creates a controller
     * for the ad type; if the ad's app is installed or resources are missing it aborts, reports
     * failure through the controller, starts auto-caching and returns false. Otherwise it starts
     * loading and posts a watchdog.
     */
    private boolean loadAdModule(AppAd ad, boolean cacheOnly, boolean silent) {
        if (ad == null) {
            AppLog.e("", ATNativeAdOptions.decode(""));
            return false;
        }
        if (cacheOnly) {
            AppModuleControllerBase.onCached(listener, placementId, silent);
            return true;
        }
        controller = createController(ad);
        controller.setModuleToCacheRequest(cacheOnly);
        if (listener != null) {
            controller.setListener(listener);
        }
        if (AppDeviceParamaters.isPackageInstalled(context, ad.getMarketplaceAppId()) || !AppModuleCache.isResourceAvailable()) {
            controller.abortLoadModule(context, placementId, ad);
            controller.onAppModuleFailed(context, "");
            controller.autoCacheModule(context);
            return false;
        }
        controller.loadingModule(context, placementId, ad);
        // After 10000 ms an unloaded module that has not already failed is failed, destroyed and
        // auto-cached; one that already failed is only destroyed. The controller field is read
        // when the runnable runs, and any startLoading cancels the runnable first.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AppLog.i("", AppWakeLock.decode("") + controller.isModuleLoaded());
                if (!controller.isModuleLoaded()) {
                    if (!controller.isModuleFailed()) {
                        controller.onAppModuleFailed(context, "");
                        controller.destroyModule();
                        controller.autoCacheModule(context);
                    }
                    else {
                        controller.destroyModule();
                    }
                }
            }
        }, 10000);
        return true;
    }

    /**
     * Opens the URL with an action from ATNativeAdOptions.decode. NEW_TASK allows launching from a
     * non-activity Context, NO_HISTORY keeps the opened activity out of the back stack, and errors
     * such as no matching activity are ignored.
     */
    public static void openExternalURL(Context context, String url) {
        AppLog.d("", AppFileEncryption.xorChars("") + url);
        if (url != null) {
            try {
                Intent intent = new Intent(ATNativeAdOptions.decode(""), Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
}
