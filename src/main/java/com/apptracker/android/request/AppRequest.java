package com.apptracker.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's exchanges with its ad server (session, "ac" list and module requests) and its tracking pings. They run
 * one after another on a background thread; listeners are called on the main thread, with null when the server
 * could not be reached.
 */
public class AppRequest {

    /** The kind of content a request is for. */
    public enum TYPE {
        MODULE
    }

    /**
     * The ad server's base address (e.g. http://host:port). A setting, read from the system property
     * com.apptracker.android.server; the server's host is not named in this code, so it is empty until set.
     */
    public static String serverUrl = System.getProperty("com.apptracker.android.server", "");

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Asks the server for a session; the listener gets the session id, on the request thread. */
    public static void requestSession(Context context, final String apiKey, final AppListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                listener.onServerSync(get(serverUrl + "/session?apikey=" + encode(apiKey)));
            }
        });
    }

    public static void requestAc(Context context, TYPE type, Map<String, String> params, String apiKey, String plid,
                                 AppListener listener) {
        request(type, "ac", params, apiKey, plid, null, null, listener);
    }

    public static void requestModule(Context context, TYPE type, Map<String, String> params, String apiKey,
                                     String plid, boolean cacheOnly, String sid, AppListener listener) {
        request(type, "request", params, apiKey, plid, String.valueOf(cacheOnly), sid, listener);
    }

    private static void request(final TYPE type, final String action, final Map<String, String> params,
                                final String apiKey, final String plid, final String cacheOnly, final String sid,
                                final AppListener listener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // the latest session's id: a (new) session may have been answered after the request was made
                String session = AppTracker.getSessionId();
                StringBuilder url = new StringBuilder(serverUrl).append('/').append(type.name().toLowerCase())
                        .append('/').append(action).append("?apikey=").append(encode(apiKey))
                        .append("&plid=").append(encode(plid));
                if (cacheOnly != null) {
                    url.append("&cacheOnly=").append(cacheOnly);
                }
                if (session != null) {
                    url.append("&sid=").append(encode(session));
                }
                if (AppTracker.getSessionStore() != null) {
                    url.append("&store=").append(encode(AppTracker.getSessionStore()));
                }
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                    }
                }
                deliver(listener, get(url.toString()));
            }
        });
    }

    /** Calls each of its URLs in turn, then tells its listener the bodies (null for a call that failed). */
    public static class AppTrackTask implements Runnable {
        private AppListener listener;
        private String[] urls = new String[0];

        public void setListener(AppListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            ArrayList<String> responses = new ArrayList<String>();
            for (String url : urls) {
                ArrayList<String> body = get(url);
                responses.add(body == null ? null : body.get(0));
            }
            deliver(listener, responses);
        }
    }

    public static void launchTask(AppTrackTask task, String[] urls) {
        task.urls = urls;
        executor.submit(task);
    }

    private static void deliver(final AppListener listener, final ArrayList<String> responses) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onServerSync(responses);
                }
            });
        }
    }

    /** GETs the URL; its body as the one response, or null when it failed. */
    private static ArrayList<String> get(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            ArrayList<String> responses = new ArrayList<String>();
            responses.add(out.toString("UTF-8"));
            return responses;
        } catch (Exception e) {
            AppLog.e("", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
