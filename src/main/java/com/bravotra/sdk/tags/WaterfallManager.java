/*
 * WebView that runs the waterfall page and relays its results. onAdResponse and onErrorResponse
 * post the page's response string to the main looper and pass it to the listener if one is set.
 * cacheVideoURL answers the page synchronously with a local HttpProxyCacheServer URL, so the video
 * is streamed through that cache.
 */
package com.bravotra.sdk.tags;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.danikula.videocache.HttpProxyCacheServer;
import com.bravotra.sdk.d.WaterfallListener;
import com.bravotra.sdk.h.ContextTask;

public class WaterfallManager extends WebView {

    Context context;
    Handler handler;
    WaterfallListener listener;
    /**
     * One proxy cache server per manager, created in the constructor.
     */
    HttpProxyCacheServer proxyServer;
    
    @JavascriptInterface
    public void onAdResponse(String response) {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {
                // With no listener set, the response is dropped.
                if (listener != null) {
                    listener.onAdResponse(response);
                }
            }
        });

    }

    @JavascriptInterface
    public void onErrorResponse(String response) {

        handler.post(new ContextTask(context) {
            @Override
            public void execute() {
                if (listener != null) {
                    listener.onErrorResponse(response);
                }
            }
        });

    }

    @JavascriptInterface
    public String cacheVideoURL(String videoURL) {

        // Runs on the bridge thread and returns straight to JavaScript. With false, the library
        // gives the proxy http URL even for a fully cached file, not a file URI.
        return proxyServer.getProxyUrl(videoURL, false);

    }

    /**
     * Protected, so instances are created by a subclass or from within this package.
     */
    protected WaterfallManager(Context context) {
        super(context);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        proxyServer = new HttpProxyCacheServer(context);
    }

}
