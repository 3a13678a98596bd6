package com.belvovik.mobileads;

import com.belvovik.mobileads.models.BelvovikError;

/**
 * Result of one ad load, delivered on the main thread.
 */
public interface AdLoadCallback {

    <T extends TypedParcelable> void onAdReceived(T value);

    void onError(BelvovikError error);
}
