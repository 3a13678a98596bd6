/*
 * Load lifecycle callbacks: start, then success with the view and a JSON response, or failure with
 * an exception.
 */
package com.bravotra.sdk.webview;

import org.json.JSONObject;

public interface WebViewLoadListener {
    void onLoadStart();

    void onLoadSuccess(BravoTraWebView bravoTraWebView, JSONObject response);

    void onLoadError(Exception e);
}
