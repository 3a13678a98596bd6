/*
 * Ad payload that is only a URL. getType tags it with its own class so callbacks can tell it apart
 * from other TypedParcelable ads. It is parceled as a single string.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

public class UrlAd implements TypedParcelable {

    public static final Parcelable.Creator<UrlAd> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new UrlAd(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new UrlAd[size];
        }
    };
    public final String url;

    public UrlAd(String url) {
        this.url = url;
    }

    /**
     * Reads back the one string that writeToParcel stores, and a null url comes back as null.
     */
    public UrlAd(Parcel in) {
        this.url = in.readString();
    }

    @Override
    public final Type getType() {
        return UrlAd.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }
}
