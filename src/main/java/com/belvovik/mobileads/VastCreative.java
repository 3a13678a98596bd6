package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One parsed VAST creative, with fields in the shape the player needs.
 */
public class VastCreative implements Parcelable {

    public static final Parcelable.Creator<VastCreative> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new VastCreative(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new VastCreative[size];
        }
    };
    public final Integer[] offsets;
    public final int duration;
    public final int skipOffset;
    public final Companion companion;
    public final String clickThroughUrl;
    public final String clickTrackingUrl;
    public final String adParameters;
    public final String apiFramework;
    public final String[] trackingUrls;
    public final TrackingEvent[] events;

    public VastCreative(Integer[] offsets, int duration, int skipOffset, Companion companion, String clickThroughUrl,
                        String clickTrackingUrl, String adParameters, String apiFramework,
                        String[] trackingUrls, TrackingEvent[] events) {
        this.offsets = offsets;
        this.duration = duration;
        this.skipOffset = skipOffset;
        this.companion = companion;
        this.clickThroughUrl = clickThroughUrl;
        this.clickTrackingUrl = clickTrackingUrl;
        this.adParameters = adParameters;
        this.apiFramework = apiFramework;
        this.trackingUrls = trackingUrls;
        this.events = events;
    }

    protected VastCreative(Parcel in) {
        // Integer[] has no typed Parcel method, so it goes through Serializable. The read must
        // stay in the same position as the write in writeToParcel.
        this.offsets = (Integer[]) in.readSerializable();
        this.duration = in.readInt();
        this.skipOffset = in.readInt();
        this.companion = in.readParcelable(Companion.class.getClassLoader());
        this.clickThroughUrl = in.readString();
        this.clickTrackingUrl = in.readString();
        this.adParameters = in.readString();
        this.apiFramework = in.readString();
        this.trackingUrls = in.createStringArray();
        this.events = in.createTypedArray(TrackingEvent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeSerializable(this.offsets);
        dest.writeInt(this.duration);
        dest.writeInt(this.skipOffset);
        dest.writeParcelable(this.companion, flags);
        dest.writeString(this.clickThroughUrl);
        dest.writeString(this.clickTrackingUrl);
        dest.writeString(this.adParameters);
        dest.writeString(this.apiFramework);
        dest.writeStringArray(this.trackingUrls);
        dest.writeTypedArray(this.events, flags);
    }

    /**
     * Collects values while parsing. The lists grow as elements are found, and duration and
     * skipOffset are boxed so they can stay null until set.
     */
    public static final class VastCreativeBuilder {

        List<Integer> offsets = new ArrayList<>();
        List<String> trackingUrls = new ArrayList<>();
        List<TrackingEvent> events = new ArrayList<>();

        Integer duration, skipOffset;
        Companion companion;
        String clickThroughUrl, clickTrackingUrl, adParameters, apiFramework;

    }

    public static class Companion implements Parcelable {

        public static final Parcelable.Creator<Companion> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new Companion(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new Companion[size];
            }
        };
        public final String creativeType;
        public final String staticResourceUrl;

        public Companion(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The parser must stand on a StaticResource start tag, or require throws.
            parser.require(XmlPullParser.START_TAG, null, "StaticResource");

            // The attribute is read before the text because reading the text moves the parser off
            // the start tag, where attributes are no longer available.
            creativeType = XmlUtils.getStringAttribute(parser, "creativeType");
            staticResourceUrl = XmlUtils.readString(parser, "StaticResource");

            // A companion parsed from XML always has a resource URL. One read from a Parcel is not
            // checked.
            if (TextUtils.isEmpty(staticResourceUrl)) {
                throw new IllegalStateException("Error parsing CompanionAd tag: companion ad static resource not found");
            }
        }

        protected Companion(Parcel in) {
            this.creativeType = in.readString();
            this.staticResourceUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.creativeType);
            dest.writeString(this.staticResourceUrl);
        }
    }
}
