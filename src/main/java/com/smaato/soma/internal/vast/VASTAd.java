/*
 * Holds one parsed VAST ad: its video URL, duration, companion ad, click-through and lists of
 * tracking URLs. Tracking events are grouped by event name in a map, and each name collects its
 * URLs in insertion order. The duration is kept as text and converted to seconds only when
 * requested.
 */
package com.smaato.soma.internal.vast;

import android.net.Uri;

import com.smaato.soma.CrashReportTemplate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class represents one VAST Ad and the included Ads
 *
 */
public class VASTAd {

    private String videoURL;
    private String duration;
    private CompanionAd companionAd;
    /**
     * Maps an event name to its URLs. A name gets a key only when addTrackingEvent is first called
     * for it.
     */
    private Map<String, Vector<String>> trackingEvents = new HashMap<String, Vector<String>>();
    private String videoClickThrough;
    private Vector<String> videoClickTracking = new Vector<String>();
    private Vector<String> impressionTracker = new Vector<String>();

    public CompanionAd getCompanionAd() {
        return companionAd;
    }

    public void setCompanionAd(final CompanionAd companionAd) {
        this.companionAd = companionAd;
    }

    /**
     * Uri.parse rejects a null string, so setVideoURL should be called before this.
     */
    public Uri getVideoURL() {
        return Uri.parse(videoURL);
    }

    public void setVideoURL(final String url) {
        videoURL = url;
    }

    public void setDuration(final String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Reads the duration as HH:mm:ss by putting it after the UTC epoch date. For example,
     * "00:01:30" becomes "1970-01-01 00:01:30", which is 90000 ms and returns 90. Formatting and
     * parsing run inside a CrashReportTemplate.
     */
    public long getDurationInSeconds() {
        return new CrashReportTemplate<Long>() {

            @Override
            public Long process() throws ParseException {
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // UTC keeps the local time zone offset out of the result. Without it the result
                // would be off by that offset.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Date parsedDate = format.parse("1970-01-01 " + VASTAd.this.getDuration());
                return parsedDate.getTime() / 1000;
            }
        }.execute();
    }

    public void asyncLoadNewBanner() {

    }

    /**
     * URLs are trimmed before storing. Adding the same URL twice keeps both copies, and url must
     * not be null.
     */
    public void addTrackingEvent(final String event, final String url) {
        if (trackingEvents.containsKey(event)) {
            trackingEvents.get(event).add(url.trim());
        } else {
            final Vector<String> urls = new Vector<String>();
            urls.add(url.trim());
            trackingEvents.put(event, urls);
        }
    }

    /**
     * Returns null for an event name that was never added, so callers must check for it.
     */
    public Vector<String> getTrackingEvent(final String event) {
        return trackingEvents.get(event);
    }

    public Vector<String> getErrorUrl() {
    	return null;
    }

    public String getVideoClickThrough() {
        return videoClickThrough;
    }

    public void setVideoClickThrough(final String videoClickThrough) {
        this.videoClickThrough = videoClickThrough;
    }

    /**
     * Unlike tracking event URLs, these are stored without trimming.
     */
    public void addVideoClickTracking(final String url) {
        videoClickTracking.add(url);
    }

    public Vector<String> getVideoClickTracking() {
        return videoClickTracking;
    }

    public Vector<String> getImpressionTracker() {
        return impressionTracker;
    }

    public void addImpressionTracker(final String url) {
        impressionTracker.add(url);
    }
}
