package com.apptracker.android.listener;

/** The app's callbacks about a placement's ad module. */
public interface AppModuleListener {
    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleClicked(String placement, String url);

    void onModuleClosed(String placement);

    void onModuleFailed(String placement, String reason, boolean cacheOnly);
}
