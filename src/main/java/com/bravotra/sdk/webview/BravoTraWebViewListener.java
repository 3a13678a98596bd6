/*
 * Callbacks from a BravoTraWebView for init, load completion, errors, URL loads, messages and
 * JavaScript calls; every callback except onInit receives the view.
 */
package com.bravotra.sdk.webview;

public interface BravoTraWebViewListener {

    void onInit();

    void onLoaded(BravoTraWebView webView);

    void onError(BravoTraWebView webView, Exception error);

    void onUrlLoading(BravoTraWebView webView, String url);

    void onMessage(BravoTraWebView webView, String message);

    void onJsCall(BravoTraWebView webView, String callFunction);

}
