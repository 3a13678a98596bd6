package com.belvovik.mobileads;

import android.text.TextUtils;

import com.belvovik.mobileads.models.BelvovikError;

import java.io.IOException;

/**
 * Base of the ad types: holds the zone id and runs its ad requests off the main thread.
 */
public abstract class AdBase {

    private final String zoneId;
    private VastLoadTask task;

    public AdBase(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getAdZoneId() {
        return zoneId;
    }

    /**
     * Requests an ad for this zone with the context BelvovikContext holds; the callback runs on
     * the main thread.
     */
    protected void requestAd(AdLoadCallback callback) {
        VastLoadTask loadTask = new VastLoadTask(BelvovikContext.getContext());
        loadTask.zoneId = zoneId;
        loadTask.zoneReady = true;
        loadTask.listener = callback;
        task = loadTask;
        loadTask.execute();
    }

    public void destroy() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public static boolean isZoneIdValid(String zoneId) {
        return zoneId != null && !TextUtils.isEmpty(zoneId.trim());
    }

    /**
     * Maps the exception of a ParseError: no ad for an empty answer, an invalid zone for the
     * legacy marker, a network failure for a transport error, and no ad for a body that could not
     * be parsed.
     */
    static BelvovikError getBelvovikErrorFrom(Exception exception) {
        if (exception instanceof BelvovikError.EmptyResponseError) {
            return BelvovikError.NO_AD;
        } else if (exception instanceof BelvovikError.LegacyError) {
            return BelvovikError.INVALID_ZONE;
        } else if (exception == null || exception instanceof IOException) {
            return BelvovikError.NETWORK_FAILURE;
        }
        return BelvovikError.NO_AD;
    }
}
