/*
 * Parses a VAST XML document into an immutable, Parcelable ad model. parse starts parseVast, which
 * checks the VAST root and walks its Error and Ad elements, handing each InLine or Wrapper to
 * ParseState.parseAd, which records titles, impressions, creatives and extensions into shared
 * lists and builders. When a Wrapper supplies a VASTAdTagURI, parseVast fetches that document and
 * parses it with the same parser and ParseState, so the wrapper's data and the inner document's
 * data merge. The collected state is then turned into arrays, a Linear, an optional VastCreative
 * and the reward extension. The ad is rejected if the duration is 1 ms or less or no media file
 * was found.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastModel implements TypedParcelable {
    public final Linear linear;
    /**
     * Holds one id per Ad element read across the whole wrapper chain; versions, adSystems,
     * impressions and errors collect the same way.
     */
    public final String[] adIds;
    public final String[] adSystems;
    /**
     * adTitle, description and advertiser keep the last value read, so an inner document's value
     * replaces a wrapper's.
     */
    public final String adTitle;
    public final String[] errors;
    public final String[] impressions;
    public final String[] versions;
    public final String advertiser;
    /**
     * Null when no Extension named RewardedVideo was found.
     */
    public final RewardExtension rewardedVideo;
    /**
     * Null unless the companion had a static resource URL, IFrameResource text or HTMLResource
     * text.
     */
    public final VastCreative companion;
    public final String description;

    /**
     * Starts a chain with a fresh parser and empty state. Besides the declared exceptions, it
     * throws IllegalStateException when required linear data is missing or a time value is
     * malformed.
     */
    public static VastModel parse(final String responseString) throws IOException, XmlPullParserException {
        return parseVast(responseString, /* xmlPullParser= */ null, /* parseState= */ null);
    }

    private VastModel(String[] versions, String[] adSystems, String[] adIds, String adTitle,
                      String description, String advertiser, String[] impressions,
                      String[] errors, Linear linear, VastCreative companion, RewardExtension rewardedVideo) {
        this.versions = versions;
        this.adSystems = adSystems;
        this.adIds = adIds;
        this.adTitle = adTitle;
        this.description = description;
        this.advertiser = advertiser;
        this.impressions = impressions;
        this.errors = errors;
        this.linear = linear;
        this.companion = companion;
        this.rewardedVideo = rewardedVideo;
    }

    private static VastModel parseVast(final String responseString, XmlPullParser xmlPullParser, ParseState parseState) throws IOException, XmlPullParserException {
        // Only the outermost call creates the parser; wrapper calls pass it in, and setInput
        // restarts it on the new text.
        if (xmlPullParser == null) {
            xmlPullParser = Xml.newPullParser();
            // With namespace processing off, getName returns a prefixed name such as "vast:Ad" as
            // written, and such a name would not match the comparisons below.
            xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        }
        xmlPullParser.setInput(new StringReader(responseString));
        // nextTag moves past leading whitespace to the root start tag, and require throws
        // XmlPullParserException unless that tag is named VAST.
        xmlPullParser.nextTag();

        xmlPullParser.require(XmlPullParser.START_TAG, null, "VAST");

        if (parseState == null) {
            parseState = new ParseState();
        }

        // Get ad versions
        String version = XmlUtils.getStringAttribute(xmlPullParser, "version");
        // Adds one version per document read, so a chain of a wrapper and an inline document gives
        // two entries, the outer one first.
        parseState.versions.add(version);

        String uri = null;
        // Parse ad bodies
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            // Only start tags are handled; whitespace text between elements is passed over.
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlPullParser.getName();
            if (tagName.equalsIgnoreCase("Error")) {
                // Get ad errors
                final String error = XmlUtils.readString(xmlPullParser, tagName);
                // Document-level Error URLs share the errors list with those found inside Ad
                // elements.
                parseState.errors.add(error);
            } else if (tagName.equalsIgnoreCase("Ad")) {
                // Get ad id
                final String adId = XmlUtils.getStringAttribute(xmlPullParser, "id");
                parseState.adIds.add(adId);

                // Parse ad body
                xmlPullParser.nextTag();
                // Stays null unless the element contained a VASTAdTagURI.
                uri = parseState.parseAd(xmlPullParser);
            } else {
                // Any other element under VAST is skipped whole.
                XmlUtils.skipTag(xmlPullParser);
            }
        }

        // Try to go on in case of Wrapper
        if (uri != null) {
            // The document at the URI is fetched and parsed; the return value is discarded, the
            // model is built below from the shared state once the inner call returns. Any
            // exception from the fetch or the inner call propagates.
            parseVast(new HttpResponse((HttpURLConnection) new URL(uri).openConnection()).body, xmlPullParser, parseState);
        }

        // For a wrapper followed by an inline document, the outer call's arrays hold both
        // documents' entries, the wrapper's first.
        String[] versions = parseState.versions.toArray(new String[parseState.versions.size()]);
        String[] adSystems = parseState.adSystems.toArray(new String[parseState.adSystems.size()]);
        String[] adIds = parseState.adIds.toArray(new String[parseState.adIds.size()]);
        String adTitle = parseState.adTitle;
        String description = parseState.description;
        String advertiser = parseState.advertiser;
        String[] impressions = parseState.impressions.toArray(new String[parseState.impressions.size()]);
        String[] errors = parseState.errors.toArray(new String[parseState.errors.size()]);

        // Parse linear
        Linear.LinearBuilder linearBuilder = parseState.linear;
        // -1 marks a missing Duration or skipoffset; a missing or too short duration is rejected
        // further down.
        int duration = -1;
        // Example: duration "00:00:20" gives 20000, and skipoffset "25%" then gives (int) (20000 *
        // 25.0 / 100) = 5000; "00:00:05" gives 5000 directly.
        int skipOffset = -1;
        // A duration that parseTimeOffset rejects, such as "30s", throws IllegalStateException or
        // NumberFormatException out of parse.
        if(linearBuilder.duration != null)
            duration = parseTimeOffset(linearBuilder.duration);
        // A percentage skipoffset, e.g. "25%", is that share of the duration.
        if(linearBuilder.skipOffset != null)
            skipOffset = linearBuilder.skipOffset.endsWith("%")
                    ? (int) (duration * Double.parseDouble(linearBuilder.skipOffset.substring(0, linearBuilder.skipOffset.length() - 1)) / 100)
                    : parseTimeOffset(linearBuilder.skipOffset);

        // Guarded because the MediaFiles branch replaces the list with whatever readList returns.
        MediaFile[] mediaFiles = linearBuilder.mediaFiles == null ? null : linearBuilder.mediaFiles.toArray(new MediaFile[linearBuilder.mediaFiles.size()]);
        // trackingEvents starts empty and only grows through addAll, so it is never null here.
        TrackingEvent[] trackingEvents = linearBuilder.trackingEvents.toArray(new TrackingEvent[linearBuilder.trackingEvents.size()]);

        VideoClicks.VideoClicksBuilder videoClicksBuilder = linearBuilder.videoClicks;
        String videoClickThrough = videoClicksBuilder.clickThrough;
        String[] videoClickTrackings = new String[videoClicksBuilder.clickTrackings.size()];
        String[] videoCustomClicks = new String[videoClicksBuilder.customClicks.size()];
        videoClickTrackings = videoClicksBuilder.clickTrackings.toArray(videoClickTrackings);
        videoCustomClicks = videoClicksBuilder.customClicks.toArray(videoCustomClicks);

        // Empty click data is set to null so that VideoClicks itself can be left out when all
        // three parts are empty.
        if(TextUtils.isEmpty(videoClickThrough))
            videoClickThrough = null;
        if(videoClickTrackings.length == 0)
            videoClickTrackings = null;
        if(videoCustomClicks.length == 0)
            videoCustomClicks = null;

        VideoClicks videoClicks = videoClickThrough == null &&
                videoClickTrackings == null &&
                videoCustomClicks == null ?
                null : new VideoClicks(videoClickThrough, videoClickTrackings, videoCustomClicks);

        if(mediaFiles != null && mediaFiles.length == 0)
            mediaFiles = null;

        // The linear creative is required: a duration of 1 ms or less, including the -1 for no
        // Duration, or a lack of media files rejects the whole ad.
        if (duration <= 1 || mediaFiles == null) {
            throw new IllegalStateException("Error parsing Linear tag: all companion ad info is empty");
        }

        // Sorts by MediaFile's natural ordering, so mediaFiles[0] is the first in that order.
        Arrays.sort(mediaFiles);
        Linear linear = new Linear(duration, skipOffset, mediaFiles, trackingEvents, videoClicks);

        // Parse companion info
        VastCreative.VastCreativeBuilder vastCreativeBuilder = parseState.companion;
        // Companion ids accumulate across the wrapper chain, while width, height and the resources
        // keep the last companion read.
        Integer[] ids = vastCreativeBuilder.ids.toArray(new Integer[vastCreativeBuilder.ids.size()]);
        String[] clickTrackingUrls = vastCreativeBuilder.clickTrackingUrls.toArray(new String[vastCreativeBuilder.clickTrackingUrls.size()]);
        TrackingEvent[] companionTrackingEvents = vastCreativeBuilder.events.toArray(new TrackingEvent[vastCreativeBuilder.events.size()]);

        VastCreative vastCreative = null;
        // && binds tighter than ||. A companion is built if it has a static resource URL,
        // IFrameResource text or HTMLResource text.
        if(vastCreativeBuilder.companion != null && !TextUtils.isEmpty(vastCreativeBuilder.companion.staticResourceUrl) ||
                !TextUtils.isEmpty(vastCreativeBuilder.iframeResource) ||
                !TextUtils.isEmpty(vastCreativeBuilder.htmlResource)) {

            vastCreative = new VastCreative(ids, vastCreativeBuilder.width,
                    vastCreativeBuilder.height, vastCreativeBuilder.companion,
                    vastCreativeBuilder.iframeResource, vastCreativeBuilder.htmlResource,
                    vastCreativeBuilder.altText, vastCreativeBuilder.clickThroughUrl,
                    clickTrackingUrls, companionTrackingEvents);
        }

        // Taken as parsed; null when no RewardedVideo extension appeared.
        RewardExtension rewardedVideo = parseState.rewardedVideo;

        if(linear.mediaFiles == null) {
            throw new IllegalStateException("Empty video file information");
        }

        return new VastModel(versions, adSystems, adIds, adTitle, description, advertiser,
                impressions, errors, linear, vastCreative, rewardedVideo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor below; writeParcelable also records a
        // null Linear, VastCreative or RewardExtension.
        dest.writeStringArray(this.versions);
        dest.writeStringArray(this.adSystems);
        dest.writeStringArray(this.adIds);
        dest.writeString(this.adTitle);
        dest.writeString(this.description);
        dest.writeString(this.advertiser);
        dest.writeStringArray(this.impressions);
        dest.writeStringArray(this.errors);
        dest.writeParcelable(this.linear, flags);
        dest.writeParcelable(this.companion, flags);
        dest.writeParcelable(this.rewardedVideo, flags);
    }

    /**
     * Reads fields back in writeToParcel's order, passing each nested type's class loader so that
     * its CREATOR can be found.
     */
    protected VastModel(Parcel in) {
        this.versions = in.createStringArray();
        this.adSystems = in.createStringArray();
        this.adIds = in.createStringArray();
        this.adTitle = in.readString();
        this.description = in.readString();
        this.advertiser = in.readString();
        this.impressions = in.createStringArray();
        this.errors = in.createStringArray();
        this.linear = in.readParcelable(Linear.class.getClassLoader());
        this.companion = in.readParcelable(VastCreative.class.getClassLoader());
        this.rewardedVideo = in.readParcelable(RewardExtension.class.getClassLoader());
    }

    public static final Parcelable.Creator<VastModel> CREATOR = new Parcelable.Creator<VastModel>() {
        @Override
        public VastModel createFromParcel(Parcel source) {
            return new VastModel(source);
        }

        @Override
        public VastModel[] newArray(int size) {
            return new VastModel[size];
        }
    };

    @Override
    public final Type getType() {
        return VastModel.class;
    }

    public final boolean isRewarded() {
        // False both when no RewardedVideo extension was parsed and when the extension has
        // rewardedVideoOn set to false.
        return rewardedVideo != null && rewardedVideo.rewardedVideoOn;
    }

    /**
     * Accepts "H:M:S", "H:M:S.mmm" or "H:M:S:ms" and returns milliseconds. For example, "00:01:05"
     * gives 65000, and "00:00:10.500" and "00:00:10:500" give 10500. A percentage such as "25%" has
     * only one part and throws IllegalStateException. The int overflows past about 596 hours.
     */
    private static int parseTimeOffset(final String timeOffset) {
        String timeParts[] = timeOffset.split(":");
        if (timeParts == null || timeParts.length < 3 || timeParts.length > 4) {
            throw new IllegalStateException("Wrong number of arguments - expecting 3-4 numbers separated with ':'");
        }

        int hours = Integer.parseInt(timeParts[0]);
        int minutes = Integer.parseInt(timeParts[1]);
        // Seconds may be fractional, as in "10.500"; hours and minutes must be whole numbers, or
        // parseInt throws NumberFormatException.
        double seconds = Double.parseDouble(timeParts[2]);

        double timeSeconds = seconds + minutes * 60 + hours * 60 * 60;
        // Rounded to the nearest millisecond, so a fraction below half a millisecond, as in
        // "00:00:01.0004", is dropped, giving 1000.
        int timeMillis = (int) Math.round(timeSeconds * 1000);

        // The fourth part is added as whole milliseconds, so "00:00:10.2:300" gives 10200 + 300 =
        // 10500.
        if (timeParts.length > 3) {
            final int milliseconds = Integer.parseInt(timeParts[3]);
            timeMillis += milliseconds;
        }

        return timeMillis;
    }

    /**
     * Mutable accumulator shared by every parseVast call in one wrapper chain. List fields append
     * and single-value fields are overwritten, while the Linear and companion builders hold raw
     * values until parseVast converts them.
     */
    public static final class ParseState {

        List<String> versions = new ArrayList<String>();
        List<String> adSystems = new ArrayList<String>();
        List<String> adIds = new ArrayList<String>();
        String adTitle;
        String description;
        String advertiser;
        List<String> impressions = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();
        /**
         * Shared builder: a later Duration or skipoffset replaces an earlier one, tracking events
         * append, and a later MediaFiles list replaces the earlier list.
         */
        Linear.LinearBuilder linear = new Linear.LinearBuilder();
        VastCreative.VastCreativeBuilder companion = new VastCreative.VastCreativeBuilder();
        RewardExtension rewardedVideo;

        /**
         * Requires the parser to be on an InLine or Wrapper start tag, matched with exact case
         * unlike the child tags. It reads the children into this state and returns the
         * VASTAdTagURI text, or null if there was none.
         */
        public final String parseAd(final XmlPullParser parser) throws IOException, XmlPullParserException {

            final boolean isStartTagEvent = (XmlPullParser.START_TAG == parser.getEventType());
            final String validWrapper = "Wrapper";
            final String validInLine = "InLine";

            final String tagName = parser.getName();
            final boolean isValidTagName = (tagName != null &&
                    (tagName.equals(validWrapper) || tagName.equals(validInLine)));

            if (!isStartTagEvent || !isValidTagName) {
                throw new XmlPullParserException("expected START_TAG of '" +
                        validWrapper + "' or '" + validInLine + "'");
            }

            String uri = null;
            // The loop ends at the InLine or Wrapper end tag once each child has been consumed by
            // its branch.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                // Child tags match regardless of case; AdSystem values append, while AdTitle,
                // Description and Advertiser overwrite.
                if (name.equalsIgnoreCase("AdSystem")) {
                    final String adSystem = XmlUtils.readString(parser, name);
                    adSystems.add(adSystem);
                } else if (name.equalsIgnoreCase("AdTitle")) {
                    adTitle = XmlUtils.readString(parser, name);
                } else if (name.equalsIgnoreCase("Description")) {
                    description = XmlUtils.readString(parser, name);
                } else if (name.equalsIgnoreCase("Advertiser")) {
                    advertiser = XmlUtils.readString(parser, name);
                } else if (name.equalsIgnoreCase("Error")) {
                    final String error = XmlUtils.readString(parser, name);
                    errors.add(error);
                } else if (name.equalsIgnoreCase("Impression")) {
                    final String impression = XmlUtils.readString(parser, name);
                    impressions.add(impression);
                } else if (name.equalsIgnoreCase("VASTAdTagURI")) {
                    // With several VASTAdTagURI elements the last one wins, and an empty one
                    // aborts parsing with IllegalStateException.
                    uri = XmlUtils.readString(parser, name);
                    if(TextUtils.isEmpty(uri)) {
                        throw new IllegalStateException("Empty " + name);
                    }
                } else if (name.equalsIgnoreCase("Creatives")) {
                    parseCreatives(parser);
                } else if (name.equalsIgnoreCase("Extensions")) {
                    parseExtensions(parser);
                } else {
                    XmlUtils.skipTag(parser);
                }
            }
            return uri;
        }

        /**
         * Handles any number of Creative siblings; each adds to the same builders.
         */
        private void parseCreatives(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Creatives");
            // Moves to the first Creative; an empty Creatives element lands on its end tag, so the
            // loop below does not run.
            parser.nextTag();

            // Each pass handles one Creative and leaves the parser on the next Creative start tag
            // or on the Creatives end tag; any other sibling element fails the require.
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "Creative");
                XmlUtils.getStringAttribute(parser, "id");

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("Linear")) {
                        // Parse Linear
                        parser.require(XmlPullParser.START_TAG, null, "Linear");
                        // Replaced on every Linear read, including by the result for a missing
                        // attribute, so the last Linear's attribute is the one used.
                        linear.skipOffset = XmlUtils.getStringAttribute(parser, "skipoffset");

                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            String linearTag = parser.getName();
                            if (linearTag.equalsIgnoreCase("Duration")) {
                                linear.duration = XmlUtils.readString(parser, linearTag);
                            } else if (linearTag.equalsIgnoreCase("TrackingEvents")) {
                                // Tracking entries are appended, so events from wrapper and inline
                                // documents are all kept.
                                List<TrackingEvent> trackingEvents = XmlUtils.readList(parser, "Tracking", TrackingEvent.class);
                                if(trackingEvents != null)
                                    linear.trackingEvents.addAll(trackingEvents);
                            } else if (linearTag.equalsIgnoreCase("MediaFiles")) {
                                // Assigned, not appended: a later MediaFiles element replaces
                                // earlier media files, so a wrapper's list is replaced by the
                                // inline one.
                                linear.mediaFiles = XmlUtils.readList(parser, "MediaFile", MediaFile.class);
                            } else if (linearTag.equalsIgnoreCase("VideoClicks")) {
                                VideoClicks.VideoClicksBuilder videoClicks = linear.videoClicks;
                                parser.require(XmlPullParser.START_TAG, null, "VideoClicks");

                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }

                                    String clickTag = parser.getName();
                                    if (clickTag.equalsIgnoreCase("ClickThrough")) {
                                        // The last ClickThrough wins, while ClickTracking and
                                        // CustomClick values append in document order.
                                        videoClicks.clickThrough = XmlUtils.readString(parser, clickTag);
                                    } else if (clickTag.equalsIgnoreCase("ClickTracking")) {
                                        final String clickTracking = XmlUtils.readString(parser, clickTag);
                                        videoClicks.clickTrackings.add(clickTracking);
                                    } else if (clickTag.equalsIgnoreCase("CustomClick")) {
                                        final String customClick = XmlUtils.readString(parser, clickTag);
                                        videoClicks.customClicks.add(customClick);
                                    } else {
                                        XmlUtils.skipTag(parser);
                                    }
                                }
                            } else {
                                XmlUtils.skipTag(parser);
                            }
                        }
                    } else if (name.equalsIgnoreCase("CompanionAds")) {
                        // Only the first Companion is read; any after it inside CompanionAds are
                        // skipped.
                        parser.nextTag();
                        // The first child of CompanionAds must be a Companion element, or require
                        // throws.
                        parser.require(XmlPullParser.START_TAG, null, "Companion");
                        companion.ids.add(Integer.valueOf(XmlUtils.getIntAttribute(parser, "id")));
                        companion.width = XmlUtils.getIntAttribute(parser, "width");
                        companion.height = XmlUtils.getIntAttribute(parser, "height");

                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            String companionTag = parser.getName();
                            if (companionTag.equalsIgnoreCase("CompanionClickTracking")) {
                                companion.clickTrackingUrls.add(XmlUtils.readString(parser, companionTag));
                            } else if (companionTag.equalsIgnoreCase("TrackingEvents")) {
                                List<TrackingEvent> trackingEvents = XmlUtils.readList(parser, "Tracking", TrackingEvent.class);
                                if(trackingEvents != null)
                                    companion.events.addAll(trackingEvents);
                            } else if (companionTag.equalsIgnoreCase("StaticResource")) {
                                // The StaticResource element is handed to the Companion
                                // constructor, which reads it from the parser.
                                companion.companion = new VastCreative.Companion(parser);
                            } else if (companionTag.equalsIgnoreCase("IFrameResource")) {
                                companion.iframeResource = XmlUtils.readString(parser, companionTag);
                            } else if (companionTag.equalsIgnoreCase("HTMLResource")) {
                                companion.htmlResource = XmlUtils.readString(parser, companionTag);
                            } else if (companionTag.equalsIgnoreCase("AltText")) {
                                companion.altText = XmlUtils.readString(parser, companionTag);
                            } else if (companionTag.equalsIgnoreCase("CompanionClickThrough")) {
                                companion.clickThroughUrl = XmlUtils.readString(parser, companionTag);
                            } else {
                                XmlUtils.skipTag(parser);
                            }
                        }
                        parser.require(XmlPullParser.END_TAG, null, "Companion");

                        // After the Companion end tag, nextTag steps over whitespace, and each
                        // later sibling is skipped until the CompanionAds end tag.
                        while (parser.nextTag() != XmlPullParser.END_TAG) {
                            XmlUtils.skipTag(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, null, "CompanionAds");
                    } else {
                        XmlUtils.skipTag(parser);
                    }
                }
                parser.require(XmlPullParser.END_TAG, null, "Creative");
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, "Creatives");
        }

        private void parseExtensions(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Extensions");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                parser.getName();
                // Every child must be an Extension, or require throws XmlPullParserException; only
                // name="RewardedVideo", in any letter case, is parsed, and the rest are skipped.
                parser.require(XmlPullParser.START_TAG, null, "Extension");
                final String attributeName = XmlUtils.getStringAttribute(parser, "name");
                if ("RewardedVideo".equalsIgnoreCase(attributeName)) {
                    // A later RewardedVideo extension replaces an earlier one, including one from
                    // a wrapper.
                    rewardedVideo = RewardExtension.parse(parser);
                } else {
                    XmlUtils.skipTag(parser);
                }
            }
        }
    }
}
