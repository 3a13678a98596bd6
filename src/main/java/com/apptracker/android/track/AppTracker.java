/*
 * Keeps the SDK's process-wide state in static fields: the API key, the session id, a server store
 * value and the auto-cache flag. startSession must run first: it records the key, prepares the
 * module cache and asks the server for a session in the background. Each placement gets one
 * AppModuleLoader, made on first use and reused for caching and showing. Both load calls pass the
 * session id as it stands when called, so it is null before the session answer arrives.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.request.AppRequest;

import java.util.ArrayList;
import java.util.HashMap;

/** The SDK's entry point: starts a session, caches a placement's ad module, tells whether one is ready and shows it. */
public class AppTracker {

    /** Flag for startSession: re-cache a placement by itself after its ad failed or was aborted. */
    public static final boolean ENABLE_AUTO_CACHE = true;

    private static String apiKey;
    /**
     * Volatile because the session listener writes it on the request thread while the app reads it
     * on other threads.
     */
    private static volatile String sessionId;
    private static String sessionStore;
    private static boolean autoCache;
    private static final HashMap<String, AppModuleLoader> loaders = new HashMap<String, AppModuleLoader>();

    public static void startSession(Context context, String key, boolean enableAutoCache) {
        apiKey = key;
        autoCache = enableAutoCache;
        // Passes the application context, not the caller's, which may be an activity.
        AppModuleCache.init(context.getApplicationContext());
        AppModuleCache.deleteInvalidVideos();
        AppRequest.requestSession(context.getApplicationContext(), key, new AppListener() {
            @Override
            public void onServerSync(ArrayList<String> responses) {
                // A null list means the server could not be reached. A blank body keeps the
                // previous id. A body of " abc\n" is stored as "abc".
                if (responses != null && responses.get(0).trim().length() > 0) {
                    sessionId = responses.get(0).trim();
                }
            }
        });
    }

    /**
     * Lazily filled, so repeated calls for one placement share a loader and its state.
     */
    private static AppModuleLoader getLoader(String placement) {
        AppModuleLoader loader = loaders.get(placement);
        if (loader == null) {
            loader = new AppModuleLoader();
            loaders.put(placement, loader);
        }
        return loader;
    }

    public static void loadModuleToCache(Context context, String placement) {
        loadModuleToCache(context, placement, false);
    }

    /** Caches the placement's module; a silent request tells the app nothing. */
    public static void loadModuleToCache(Context context, String placement, boolean silent) {
        getLoader(placement).loadingModuleToCache(context.getApplicationContext(), placement, sessionId, silent);
    }

    /**
     * False for every placement while any module is on screen, even when that placement's ad is
     * cached.
     */
    public static boolean isAdReady(String placement) {
        return !AppModuleLoader.isModuleVisible() && AppModuleCache.getAvailableAdFromCache(placement) != null;
    }

    public static void loadModule(Context context, String placement) {
        getLoader(placement).loadingModule(context.getApplicationContext(), placement, sessionId);
    }

    public static boolean isAutoCacheEnabled() {
        return autoCache;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Also false when the device gives no ConnectivityManager.
        return info != null && info.isConnected();
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** Keeps a value the server hands out; it goes back with the next requests. */
    public static void setSessionStore(String store) {
        sessionStore = store;
    }

    public static String getSessionStore() {
        return sessionStore;
    }
}
