/*
 * Holds the parsed linear part of a VAST ad (duration, skip offset, media files, tracking events
 * and click data) and carries it through a Parcel. VastModel fills the nested LinearBuilder while
 * reading XML and then builds the immutable Linear from it.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Linear implements Parcelable {
    public final TrackingEvent[] trackingEvents;
    /**
     * Milliseconds, from parseTimeOffset in VastModel, which rejects a value of 1 or less.
     */
    public final int duration;
    /**
     * Milliseconds, or -1 when the Linear tag had no skipoffset attribute.
     */
    public final int skipOffset;
    public final MediaFile[] mediaFiles;
    public final VideoClicks videoClicks;


    public Linear(int duration, int skipOffset, MediaFile[] mediaFiles, TrackingEvent[] trackingEvents, VideoClicks videoClicks) {
        this.duration = duration;
        this.skipOffset = skipOffset;
        this.mediaFiles = mediaFiles;
        this.trackingEvents = trackingEvents;
        this.videoClicks = videoClicks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them, so changing one
        // order without the other corrupts every later field.
        dest.writeInt(this.duration);
        dest.writeInt(this.skipOffset);
        dest.writeTypedArray(this.mediaFiles, flags);
        dest.writeTypedArray(this.trackingEvents, flags);
        dest.writeParcelable(this.videoClicks, flags);
    }


    protected Linear(Parcel in) {
        this.duration = in.readInt();
        this.skipOffset = in.readInt();
        this.mediaFiles = in.createTypedArray(MediaFile.CREATOR);
        this.trackingEvents = in.createTypedArray(TrackingEvent.CREATOR);
        this.videoClicks = in.readParcelable(VideoClicks.class.getClassLoader());
    }

    public static final Creator<Linear> CREATOR = new Creator<Linear>() {
        @Override
        public Linear createFromParcel(Parcel source) {
            return new Linear(source);
        }

        @Override
        public Linear[] newArray(int size) {
            return new Linear[size];
        }
    };

    /**
     * Mutable holder filled during XML parsing; duration and skipOffset stay raw strings until
     * VastModel converts them.
     */
    public static final class LinearBuilder {

        List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
        List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
        String duration;
        String skipOffset;
        VideoClicks.VideoClicksBuilder videoClicks = new VideoClicks.VideoClicksBuilder();
    }
}
