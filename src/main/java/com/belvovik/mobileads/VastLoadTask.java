/*
 * Loads a VAST ad for one zone on a background thread and reports it to an AdLoadCallback.
 * doInBackground first tries a cached response file and otherwise requests the ad over the
 * network, caching any VastModel it gets. onPostExecute runs on the main thread and turns a null
 * or failed result into an error callback, passing the parsed content on otherwise. Callers must
 * set zoneId and zoneReady before execute, and a cancelled task drops its zone's cache entry.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.os.AsyncTask;

import com.belvovik.mobileads.models.BelvovikError;

import java.io.File;
import java.lang.ref.WeakReference;

public final class VastLoadTask extends AsyncTask {

    public static final String TAG = VastLoadTask.class.getSimpleName();
    /**
     * Weak, so the task does not keep the Context alive; loadAd and onCancelled give up once it
     * has been cleared.
     */
    private WeakReference<Context> contextRef;

    public AdLoadCallback listener;
    // Zone ID of the resource we want to load
    public String zoneId;
    // Whether zoneId has been set up
    public boolean zoneReady = false;

    @Override
    protected final Object doInBackground(final Object[] params) {
        return loadAd();
    }

    @Override
    protected final void onPostExecute(final Object value) {
        // A null result covers cancellation, a cleared Context, a null parse and any exception
        // caught in loadAd, and all of these are reported as NETWORK_FAILURE.
        final ParsedResponse<?> parsed = (ParsedResponse<?>) value;

        if (parsed == null) {
            if(listener != null) {
                listener.onError(BelvovikError.NETWORK_FAILURE);
            }
        } else {
            boolean hasError = parsed.error != null || parsed.response == null || !parsed.response.isSuccessful();
            if (hasError) {
                new StringBuilder("Result returned with error: ").append(parsed.error != null ? parsed.error.message : null);
                if(listener != null) {
                    // AdBase maps the error's exception, if any, to a BelvovikError; when there is
                    // no error object, null is passed.
                    listener.onError(AdBase.getBelvovikErrorFrom(parsed.error != null ? parsed.error.exception : null));
                }
            } else if(!isCancelled() && listener != null) {
                listener.onAdReceived(parsed.content);
            }
        }
    }

    // Passing the Context as a weak reference means that if that Context gets destroyed, it
    // can still be garbage collected
    public VastLoadTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    private ParsedResponse<?> loadAd() {
        if (isCancelled()) {
            return null;
        }

        // Precondition: zoneReady must be set before execute, and this exception is not caught
        // inside loadAd.
        if (!zoneReady) {
            throw new IllegalStateException("Zone ID has not been set up yet.");
        }

        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try {
            if (VastCache.contains(zoneId, context)) {
                // The cached body sits in the temp directory under the zone id followed by "vst";
                // any read or parse failure falls through to the network request.
                final File resultFile = new File(FileUtils.getTempDir(context), zoneId + "vst");
                if (resultFile.exists()) {
                    final String content = FileUtils.readFile(resultFile);
                    VastModel model = ParsedResponse.parseContent(VastModel.class, content);
                    HttpResponse response = new HttpResponse(content);
                    return new ParsedResponse<VastModel>(response, model, null);
                }
            }
        } catch (Exception e) {
            // Fall back to a fresh request
        }
        try {
            if (isCancelled()) {
                return null;
            } else {
                // The stale entry is removed before the request, so a failed request leaves no
                // cache entry for the zone.
                VastCache.remove(zoneId, context);
                BelvovikContext.init(context);
                final ParsedResponse<?> parsed = ParsedResponse.parse(BelvovikContext.requestAd(zoneId));
                if (!isCancelled() && parsed != null) {
                    if (parsed.content instanceof VastModel) {
                        // Only VastModel content is cached, stored with the raw response body so
                        // the cache path can re-parse it later.
                        VastCache.put(zoneId, (VastModel) parsed.content, parsed.response.body, context);
                    }
                    return parsed;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        Context context = contextRef.get();
        if (context != null) {
            VastCache.remove(zoneId, context);
        }
    }
}
