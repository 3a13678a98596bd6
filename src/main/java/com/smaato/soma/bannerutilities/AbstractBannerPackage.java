package com.smaato.soma.bannerutilities;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.smaato.soma.BaseView;

/**
 * One loaded banner: its markup and, once built, the page that shows it and the page's ORMMA connector.
 */
public abstract class AbstractBannerPackage {

    private String banner;
    private WebView page;
    private OrmmaConnector ormmaConnector;

    protected AbstractBannerPackage(String banner) {
        this.banner = banner;
    }

    public String getBanner() {
        return banner;
    }

    public WebView getPage() {
        return page;
    }

    public OrmmaConnector getOrmmaConnector() {
        return ormmaConnector;
    }

    /** Builds the page showing the banner markup, relative to the view's ad server address. */
    public void createBannerPage(Context context, BaseView view, ViewGroup.LayoutParams pageSettings,
                                 Handler animatorHandler) {
        page = new WebView(context);
        page.setLayoutParams(pageSettings);
        page.getSettings().setJavaScriptEnabled(true);
        page.loadDataWithBaseURL(view.getAdSettings().getServerAddress(), banner, "text/html", "UTF-8", null);
        ormmaConnector = new OrmmaConnector(page);
    }

    /** Releases the page and drops the banner. */
    public void clear() {
        if (page != null) {
            page.destroy();
        }
        page = null;
        ormmaConnector = null;
        banner = null;
    }
}
