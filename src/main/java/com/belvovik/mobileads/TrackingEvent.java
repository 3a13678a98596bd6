/*
 * Holds one VAST tracking element's event name, optional offset and URL, either parsed from an XML
 * pull parser or restored from a Parcel. The XML constructor reads both attributes before the
 * element text, since reading the text moves the parser to the end tag.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A VAST {@code <Tracking event="..." [offset="..."]>url</Tracking>} element.
 */
public class TrackingEvent implements Parcelable {

    /**
     * Lets Android rebuild TrackingEvent objects and arrays when they travel inside a Parcel, such
     * as Intent extras.
     */
    public static final Parcelable.Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {
        @Override
        public TrackingEvent createFromParcel(Parcel source) {
            return new TrackingEvent(source);
        }

        @Override
        public TrackingEvent[] newArray(int size) {
            return new TrackingEvent[size];
        }
    };
    public final String event;
    public final String offset;
    public final String url;

    /**
     * Starts on the Tracking START_TAG and leaves the parser on its END_TAG.
     */
    public TrackingEvent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Tracking");
        event = XmlUtils.getStringAttribute(parser, "event");
        offset = XmlUtils.getStringAttribute(parser, "offset");
        // The element's text content becomes the URL.
        url = XmlUtils.readString(parser, "Tracking");
    }

    /**
     * Reads the three strings in the order writeToParcel wrote them; changing one order without
     * the other swaps the fields.
     */
    protected TrackingEvent(Parcel in) {
        this.event = in.readString();
        this.offset = in.readString();
        this.url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.event);
        dest.writeString(this.offset);
        dest.writeString(this.url);
    }
}
