package com.belvovik.mobileads;

import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Parcelable that exposes its type
 */
public interface TypedParcelable extends Parcelable
{
    /**
     * Exposes the implementing object's type alongside its parcel form.
     */
    Type getType();
}
