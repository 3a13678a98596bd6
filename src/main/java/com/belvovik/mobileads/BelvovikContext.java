package com.belvovik.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Process-wide SDK state: the application context, the device's network info and the ad request.
 */
public final class BelvovikContext {

    private static Context context;
    /**
     * The ad server's address, a setting: ad requests go here with the AdRequestParams query.
     */
    private static String serverUrl;

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * MCC followed by MNC, e.g. "310260"; empty when no network is registered.
     */
    public static String getNetworkOperator() {
        return getTelephonyManager().getNetworkOperator();
    }

    /**
     * The active network's type: "wifi", "mobile", "other", or "none" when not connected.
     */
    public static String getConnectivityType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    /**
     * Sends the request parameters for zoneId to the ad server. Blocks, so call it off the main
     * thread. Parameters without a value are left out.
     */
    public static HttpResponse requestAd(String zoneId) throws IOException {
        if (TextUtils.isEmpty(serverUrl)) {
            throw new IOException("No ad server address set");
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : AdRequestParams.buildParams(zoneId).entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        URL url = new URL(serverUrl + (serverUrl.contains("?") ? "&" : "?") + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            return new HttpResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One "name: value[,value]" line per header; empty for no headers.
     */
    public static String mapToString(Map<String, List<String>> map) {
        StringBuilder result = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                result.append(entry.getKey()).append(": ").append(TextUtils.join(",", entry.getValue())).append('\n');
            }
        }
        return result.toString();
    }
}
