package com.apptracker.android.listener;

/** Told by the module controllers how loading and display went. */
public interface AppModuleLoaderListener {
    void onModuleCompleted(String status, boolean cacheOnly, boolean silent);

    void onModuleDisplayed(boolean visible);
}
