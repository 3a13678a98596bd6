package com.smaato.soma.bannerutilities;

import android.webkit.WebView;

/**
 * Bridge between the SDK and an ORMMA banner page's script.
 */
public class OrmmaConnector {

    private final WebView page;

    OrmmaConnector(WebView page) {
        this.page = page;
    }

    /** Tells the page's script that the banner is ready, through the ORMMAReady() hook an ORMMA ad defines. */
    public void bannerHasBeenLoaded() {
        page.evaluateJavascript("if (window.ORMMAReady) ORMMAReady();", null);
    }
}
