/*
 * Ad payload holding content text and a refresh interval. getType lets a load callback check the
 * payload's class before casting it. The parcel constructor reads the fields in the order
 * writeToParcel writes them: content, then refreshInterval.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

public class AdContent implements TypedParcelable {

    public static final Parcelable.Creator<AdContent> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new AdContent(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new AdContent[size];
        }
    };
    public final String content;
    /**
     * The interval is in seconds. AutoRefreshAd applies it only when it is zero or more, and zero
     * switches auto refresh off there.
     */
    public final int refreshInterval;

    public AdContent(String content, int refreshInterval) {
        this.content = content;
        this.refreshInterval = refreshInterval;
    }

    public AdContent(Parcel in) {
        this.content = in.readString();
        this.refreshInterval = in.readInt();
    }

    @Override
    public final Type getType() {
        return AdContent.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(refreshInterval);
    }
}
