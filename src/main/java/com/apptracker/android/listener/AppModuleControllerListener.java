package com.apptracker.android.listener;

import android.content.Context;
import android.webkit.WebView;

/** What the module web views and their JavaScript bridge call on the controller that shows them. */
public interface AppModuleControllerListener {
    void setLoading(WebView view, boolean loading);

    void onCloseClick(WebView view, boolean trackClose);

    void onReward();

    boolean isDisplayOnComplete();

    void controlMedia(WebView view, String event);

    void showElements(WebView view);

    void onAppModuleLoaded(WebView view);

    void onLinkClick(WebView view, String url);

    void hideElements(WebView view);

    boolean isModuleLoaded();

    void onAppModuleFailed(Context context, String reason);

    void destroyAd(WebView view);

    void autoCacheModule(Context context);
}
