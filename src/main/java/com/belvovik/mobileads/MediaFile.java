/*
 * Media file entry built from a MediaFile XML element or restored from a parcel. It holds the
 * delivery method, MIME type, size, bitrate and URL. Instances compare by bitrate, so a list of
 * them sorts from lowest to highest bitrate.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile implements Parcelable, Comparable {

    public static final Parcelable.Creator<MediaFile> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new MediaFile(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new MediaFile[size];
        }
    };
    public final int mediaId;
    public final String delivery;
    public final String mimeType;
    public final int width;
    public final int height;
    public final int bitrate;
    public final String url;

    @Override
    public int compareTo(Object another) {
        MediaFile file = (MediaFile) another;
        if (this.bitrate < file.bitrate) {
            return -1;
        }
        if (this.bitrate > file.bitrate) {
            return 1;
        }
        return 0;
    }

    public MediaFile(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser must sit on a MediaFile start tag. The attributes are read first because
        // XmlPullParser exposes them only at the start tag; the element text holding the URL is
        // read last.
        parser.require(XmlPullParser.START_TAG, null, "MediaFile");

        mediaId = XmlUtils.getIntAttribute(parser, "id");
        delivery = XmlUtils.getStringAttribute(parser, "delivery");
        mimeType = XmlUtils.getStringAttribute(parser, "type");
        width = XmlUtils.getIntAttribute(parser, "width");
        height = XmlUtils.getIntAttribute(parser, "height");
        bitrate = XmlUtils.getIntAttribute(parser, "bitrate");
        url = XmlUtils.readString(parser, "MediaFile");

        // A MediaFile with no URL is rejected, so every instance built from XML has one.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("Error parsing MediaFile tag: wrapper redirect link not found");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mediaId);
        dest.writeString(this.delivery);
        dest.writeString(this.mimeType);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.bitrate);
        dest.writeString(this.url);
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    protected MediaFile(Parcel in) {
        this.mediaId = in.readInt();
        this.delivery = in.readString();
        this.mimeType = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.bitrate = in.readInt();
        this.url = in.readString();
    }
}
