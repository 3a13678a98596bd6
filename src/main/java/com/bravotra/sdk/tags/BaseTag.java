/*
 * Shared base for the ad WebViews. It keeps the Context, a Handler on the main looper for posting
 * JavaScript bridge callbacks to the UI thread, the AdParams that subclasses add to, an adapter
 * name and a size.
 */
package com.bravotra.sdk.tags;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.bravotra.sdk.g.AdParams;

public abstract class BaseTag extends WebView {

    Context context;
    Handler handler;
    AdParams params;
    String adapter;
    int width;
    int height;

    public void setAdapter(String adapter) {
        // A null or empty adapter is ignored, keeping the earlier value.
        if (adapter == null || adapter.isEmpty()) return;
        this.adapter = adapter;
    }

    public void setSecure(boolean secure) {
        params.setSecure(secure);
    }

    protected BaseTag(Context context) {
        super(context);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        params = new AdParams();
    }

}
