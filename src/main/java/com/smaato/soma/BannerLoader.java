package com.smaato.soma;

import android.util.Log;

import com.smaato.soma.bannerutilities.RichMediaBanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches banners from the ad server named in the view's ad settings.
 */
public class BannerLoader {

    private final BaseView view;

    BannerLoader(BaseView view) {
        this.view = view;
    }

    /**
     * Requests a banner of the view's ad dimension on a background thread; a banner received is handed to the
     * view, on its main thread, as its next package.
     */
    public void asyncLoadNewBanner() throws MalformedURLException {
        AdSettings settings = view.getAdSettings();
        final URL url = new URL(settings.getServerAddress() + "?dimension=" + settings.getAdDimension());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return;
                        }
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        InputStream in = connection.getInputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        final RichMediaBanner banner = new RichMediaBanner(body.toString("UTF-8"));
                        view.getBannerAnimatorHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.setNextPackage(banner);
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.w("SOMA", "Banner load failed", e);
                }
            }
        }).start();
    }
}
