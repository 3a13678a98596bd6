/*
 * Immutable click data of a linear ad, made of one click-through URL plus click-tracking and
 * custom-click URL lists, that can be sent through a Parcel. VastModel fills the nested
 * VideoClicksBuilder while reading XML and builds a VideoClicks from it only when some value is
 * present.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VideoClicks implements Parcelable{
    public final String clickThrough;
    /**
     * VastModel passes null here instead of an empty array, so readers must check for null; the
     * same holds for customClicks and clickThrough.
     */
    public final String[] clickTrackings;
    public final String[] customClicks;

    public VideoClicks(String clickThrough, String[] clickTrackings, String[] customClicks) {
        this.clickThrough = clickThrough;
        this.clickTrackings = clickTrackings;
        this.customClicks = customClicks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order matches the read order in the Parcel constructor.
        dest.writeString(this.clickThrough);
        dest.writeStringArray(this.clickTrackings);
        dest.writeStringArray(this.customClicks);
    }

    protected VideoClicks(Parcel in) {
        this.clickThrough = in.readString();
        this.clickTrackings = in.createStringArray();
        this.customClicks = in.createStringArray();
    }

    public static final Creator<VideoClicks> CREATOR = new Creator<VideoClicks>() {
        @Override
        public VideoClicks createFromParcel(Parcel source) {
            return new VideoClicks(source);
        }

        @Override
        public VideoClicks[] newArray(int size) {
            return new VideoClicks[size];
        }
    };

    public static final class VideoClicksBuilder {
        String clickThrough = null;
        List<String> clickTrackings = new ArrayList<String>();
        List<String> customClicks = new ArrayList<String>();
    }
}
