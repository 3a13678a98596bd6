package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;

import java.io.File;

/** What the HTML and the video module controllers share: their state, the app's callbacks and the pings. */
public abstract class AppModuleControllerBase implements AppModuleControllerListener {
    protected static String placementId;
    protected AppModuleListener listener;
    protected AppAd ad;
    protected AppModuleActivity activity;
    protected Handler handler;
    protected String moduleName;
    protected String loadingUrl;
    /** Whether the module was asked for to be cached only, not shown. */
    protected boolean cacheOnly;
    protected boolean adClosed, moduleLoaded, moduleReady, closing;
    protected boolean started, loaded, ready, destroyed, rewardNotified;
    private boolean failed;

    public abstract void setListener(AppModuleListener listener);

    public abstract void loadingModule(Context context, String placement, AppAd ad);

    public abstract void destroyModule();

    public abstract boolean deleteModuleLocalCache();

    /** Builds the module's views in the activity that shows it. */
    public abstract boolean displayModuleInCurrentActivity(Activity activity);

    public abstract void updateLayout(int orientation);

    public void resume() {
    }

    public void pause() {
    }

    private String placement() {
        return moduleName != null ? moduleName : placementId;
    }

    public void setModuleToCacheRequest(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
    }

    /** Drops an ad that is not to be shown from the cache. */
    public void abortLoadModule(Context context, String placement, AppAd ad) {
        this.ad = ad;
        moduleName = placement;
        placementId = placement;
        deleteModuleLocalCache();
    }

    @Override
    public void onAppModuleFailed(Context context, String reason) {
        failed = true;
        AppModuleLoader.onFailed(listener, placement(), reason, cacheOnly, false);
    }

    public boolean isModuleFailed() {
        return failed;
    }

    /** Caches the placement again, silently, when the session asked for it. */
    @Override
    public void autoCacheModule(Context context) {
        if (AppTracker.isAutoCacheEnabled() && placement() != null) {
            AppTracker.loadModuleToCache(context, placement(), true);
        }
    }

    /**
     * Would start AppTrackerService to watch for the clicked ad's app (marketplaceAppId, appDetected* values). The
     * service's six extra names are hidden (blank), so they can't be handed over apart: nothing is started.
     */
    public void handleClick() {
    }

    public void closeAd() {
        destroyModule();
    }

    @Override
    public void onReward() {
        rewardNotified = true;
    }

    /** Puts the close button (the resource zip's close image) on the ad, shown after the ad's close delay. */
    public void positionCloseButton(int closePosition, final WebView view, RelativeLayout layout) {
        ImageView close = new ImageView(layout.getContext());
        close.setImageBitmap(BitmapFactory.decodeFile(AppModuleCache.getResourceFolder() + File.separator + AppModuleCache.CLOSE_IMAGE));
        int size = (int) (ad.getCloseSize() * layout.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(closePosition % 2 == 1 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(closePosition >= 2 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick(view, true);
            }
        });
        close.setVisibility(View.INVISIBLE);
        layout.addView(close, params);
        final ImageView shown = close;
        close.postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.setVisibility(View.VISIBLE);
            }
        }, ad.getCloseDelay() * 1000L);
    }

    public static void onCached(AppModuleListener listener, String placement, boolean silent) {
        if (listener != null && !silent) {
            listener.onModuleCached(placement);
        }
    }

    public static void onLoaded(AppModuleListener listener, String placement) {
        if (listener != null) {
            listener.onModuleLoaded(placement);
        }
    }

    public static void onClicked(AppModuleListener listener, String placement, String url) {
        if (listener != null) {
            listener.onModuleClicked(placement, url);
        }
    }

    public static void onClosed(AppModuleListener listener, String placement) {
        if (listener != null) {
            listener.onModuleClosed(placement);
        }
    }

    /** Pings a tracking URL in the background. */
    public static void trackUrl(String url) {
        if (url != null && url.length() > 0) {
            AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] {url});
        }
    }
}
