package com.bravotra.sdk.webview;

import android.content.Context;
import android.webkit.WebView;

public class BravoTraWebView extends WebView {

    public BravoTraWebView(Context context) {
        super(context);
    }

}
