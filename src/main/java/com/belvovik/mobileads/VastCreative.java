/*
 * Holds the data of a VAST creative: ids, size, an optional companion with a static resource,
 * iframe and HTML resources, click-through and click-tracking URLs, and tracking events. The main
 * constructor stores the given arrays as they are, while the builder collects values in lists
 * during parsing. Companion is built straight from a StaticResource XML element. Each class here
 * parcels its fields and reads them back in the same order.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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
    /**
     * This is a boxed Integer array, so it is parceled with writeSerializable rather than an int
     * array method.
     */
    public final Integer[] ids;
    public final int width;
    public final int height;
    public final Companion companion;
    public final String iframeResource;
    public final String htmlResource;
    public final String altText;
    public final String clickThroughUrl;
    public final String[] clickTrackingUrls;
    public final TrackingEvent[] events;

    public VastCreative(Integer[] ids, int width, int height, Companion companion, String iframeResource,
                        String htmlResource, String altText, String clickThroughUrl,
                        String[] clickTrackingUrls, TrackingEvent[] events) {
        this.ids = ids;
        this.width = width;
        this.height = height;
        this.companion = companion;
        this.iframeResource = iframeResource;
        this.htmlResource = htmlResource;
        this.altText = altText;
        this.clickThroughUrl = clickThroughUrl;
        this.clickTrackingUrls = clickTrackingUrls;
        this.events = events;
    }

    protected VastCreative(Parcel in) {
        // The cast is needed because readSerializable returns Serializable. The order of the reads
        // here must stay the same as in writeToParcel.
        this.ids = (Integer[]) in.readSerializable();
        this.width = in.readInt();
        this.height = in.readInt();
        // Null is allowed: writeParcelable writes a missing companion as null, and it reads back
        // as null.
        this.companion = in.readParcelable(Companion.class.getClassLoader());
        this.iframeResource = in.readString();
        this.htmlResource = in.readString();
        this.altText = in.readString();
        this.clickThroughUrl = in.readString();
        this.clickTrackingUrls = in.createStringArray();
        this.events = in.createTypedArray(TrackingEvent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.ids);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeParcelable(this.companion, flags);
        dest.writeString(this.iframeResource);
        dest.writeString(this.htmlResource);
        dest.writeString(this.altText);
        dest.writeString(this.clickThroughUrl);
        dest.writeStringArray(this.clickTrackingUrls);
        dest.writeTypedArray(this.events, flags);
    }

    /**
     * Collects values while parsing. The lists grow as elements are found, and width and
     * height are boxed so they can stay null until set.
     */
    public static final class VastCreativeBuilder {

        List<Integer> ids = new ArrayList<>();
        List<String> clickTrackingUrls = new ArrayList<>();
        List<TrackingEvent> events = new ArrayList<>();

        Integer width, height;
        Companion companion;
        String iframeResource, htmlResource, altText, clickThroughUrl;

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

        /**
         * The parser must be on a StaticResource start tag. creativeType is taken from its
         * attribute before the element text, which holds the resource URL.
         */
        public Companion(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "StaticResource");

            creativeType = XmlUtils.getStringAttribute(parser, "creativeType");
            staticResourceUrl = XmlUtils.readString(parser, "StaticResource");

            // A companion without a URL is rejected with an IllegalStateException, so a Companion
            // parsed from XML always carries one.
            if (TextUtils.isEmpty(staticResourceUrl)) {
                throw new IllegalStateException("Error parsing CompanionAd tag: companion ad static resource not found");
            }
        }

        /**
         * Reads creativeType and then the URL, the order that writeToParcel uses.
         */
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
