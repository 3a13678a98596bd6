/*
 * Turns one ad's JSON object into an AppAd bean, which the rest of the code then reads through
 * plain getters and setters. createWithJsonData reads the top-level layout, close-button, tracking
 * and app-detection keys. It then reads an optional video object holding the media URL, the HTML
 * layers and the playback tracking arrays, fills defaults for anything absent, and builds the bean
 * only through its setters. The method returns null when the input is null or when any
 * JSONException is raised, for example by a missing required key. jsonArrayToArrayList turns each
 * tracking array into a list, and every field is serialized except the transient list of HTML
 * resources.
 */
package com.apptracker.android.module;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.ATTriple;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * An ad parsed from server JSON. It holds either html content or a video url.
 * </pre>
 */
public class AppAd implements Serializable {

    /**
     * JSON key names looked up by createWithJsonData. The keys from autoPlay through
     * displayOnComplete are read partly from the top level and partly from the nested video
     * object, as the parsing code shows.
     */
    private static final String AUTO_PLAY_KEY = "autoPlay";
    private static final String KEEP_ASPECT_RATIO_KEY = "keepAspectRatio";
    private static final String IMPRESSION_URLS_KEY = "impressionUrls";
    private static final String FULL_SCREEN_KEY = "fullScreen";
    private static final String CACHE_KEY = "cache";
    private static final String VIDEO_KEY = "video";
    private static final String MASK_ALPHA_KEY = "maskAlpha";
    private static final String ALLOW_SKIP_KEY = "allowSkip";
    private static final String DISPLAY_ON_COMPLETE_KEY = "displayOnComplete";

    /**
     * Media keys from mediaExpiry through mediaUrl are read only inside the video object, and the
     * others in this group only at the top level.
     */
    private static final String EXPIRY_KEY = "expiry";
    private static final String APP_DETECTED_OPEN_KEY = "appDetectedOpen";
    private static final String APP_DETECTED_TIME_KEY = "appDetectedTime";
    private static final String APP_DETECTED_TRACKING_URL_KEY = "appDetectedTrackingUrl";
    private static final String MEDIA_EXPIRY_KEY = "mediaExpiry";
    private static final String HTML_KEY = "html";
    private static final String MEDIA_START_URLS_KEY = "mediaStartUrls";
    private static final String MEDIA_END_URLS_KEY = "mediaEndUrls";
    private static final String MEDIA_SKIP_URLS_KEY = "mediaSkipUrls";
    private static final String MEDIA_REPLAY_URLS_KEY = "mediaReplayUrls";
    private static final String MEDIA_MUTE_URLS_KEY = "mediaMuteUrls";
    private static final String MEDIA_UNMUTE_URLS_KEY = "mediaUnmuteUrls";
    private static final String MEDIA_PAUSE_URLS_KEY = "mediaPauseUrls";
    private static final String MEDIA_RESUME_URLS_KEY = "mediaResumeUrls";
    private static final String MEDIA_FULLSCREEN_URLS_KEY = "mediaFullscreenUrls";
    private static final String MEDIA_EXIT_FULLSCREEN_URLS_KEY = "mediaExitFullscreenUrls";
    private static final String MEDIA_ACCEPT_INVITATION_URLS_KEY = "mediaAcceptInvitationUrls";
    private static final String MEDIA_PROGRESS_25_URLS_KEY = "mediaProgress25Urls";
    private static final String MEDIA_PROGRESS_50_URLS_KEY = "mediaProgress50Urls";
    private static final String MEDIA_PROGRESS_75_URLS_KEY = "mediaProgress75Urls";
    private static final String MEDIA_ID_KEY = "mediaId";
    private static final String MEDIA_URL_KEY = "mediaUrl";

    /**
     * HTML layer keys, each read from the video object only when present, otherwise left null.
     */
    private static final String BACKGROUND_HTML_KEY = "backgroundHtml";
    private static final String STARTING_HTML_KEY = "startingHtml";
    private static final String OVERLAY_HTML_KEY = "overlayHtml";
    private static final String ENDING_HTML_KEY = "endingHtml";
    private static final String INVITATION_HTML_KEY = "invitationHtml";

    private static final String CLICK_OPEN_NATIVE_KEY = "clickOpenNative";
    private static final String CLOSE_DELAY_KEY = "closeDelay";
    private static final String MARKETPLACE_APP_ID_KEY = "marketplaceAppId";
    private static final String POSITION_X_KEY = "positionX";
    private static final String POSITION_Y_KEY = "positionY";
    private static final String REWARD_NOTIFIER_PERCENT_KEY = "rewardNotifierPercent";
    private static final String ALLOW_REWARD_NOTIFIER_KEY = "allowRewardNotifier";

    private static final String EMPTY_KEY = "";
    private static final String ORIENTATION_KEY = "orientation";
    private static final String CLICK_TRACKING_URLS_KEY = "clickTrackingUrls";
    private static final String CLOSE_TRACKING_URLS_KEY = "closeTrackingUrls";
    private static final String CLOSE_POSITION_KEY = "closePosition";
    private static final String CLOSE_SIZE_KEY = "closeSize";
    private static final String HTML_RESOURCE_URLS_KEY = "htmlResourceUrls";

    private static final String EMPTY_STRING = "";
    private static final String RESOURCE_URL_KEY = "resourceUrl";

    private static final long SERIAL_ID = 6143504164927898177L;

    /**
     * Values for the cache field. The factory uses 2 (CACHE_DISPLAY_OR_CACHE) when the ad has no
     * video object or the video object has no cache key.
     */
    public static final int CACHE_CACHE_ONLY = 1;
    public static final int CACHE_DISPLAY_ONLY = 0;
    public static final int CACHE_DISPLAY_OR_CACHE = 2;

    private boolean autoPlay;
    private boolean fullScreen;
    private boolean video;
    private boolean keepAspectRatio;

    private long timeStamp;
    /**
     * Same number as the factory's default for a missing or unreadable expiry key;
     * createWithJsonData always overwrites it through setCacheExpiry.
     */
    private long cacheExpiry = 259200;
    private long mediaExpiry;

    private int height;
    private int positionX;
    private int positionY;
    private int width;
    /**
     * Compared against the CACHE_* constants; only the video object can change it from its default
     * of 2.
     */
    private int cache;
    /**
     * Kept as a raw int from the video object's allowSkip value, 0 when absent; it is not turned
     * into a boolean here.
     */
    private int allowSkip;
    private int orientation;
    private float maskAlpha;

    private String html;
    private String mediaUrl;
    private String mediaLocalPath;
    private String backgroundHtml;
    private String startingHtml;
    private String overlayHtml;
    private String endingHtml;
    private String invitationHtml;
    /**
     * Either the server-given id or a SHA-1 of mediaUrl, so two ads with the same media URL and no
     * explicit id get the same id.
     */
    private String mediaId;
    private String sdkVersion;

    private ArrayList<String> clickTrackingUrls;
    private ArrayList<String> closeTrackingUrls;
    private ArrayList<String> mediaStartUrls;
    private ArrayList<String> mediaEndUrls;
    private ArrayList<String> mediaSkipUrls;
    private ArrayList<String> mediaReplayUrls;
    private ArrayList<String> mediaMuteUrls;
    private ArrayList<String> mediaUnmuteUrls;
    private ArrayList<String> mediaPauseUrls;
    private ArrayList<String> mediaResumeUrls;
    private ArrayList<String> mediaFullscreenUrls;
    private ArrayList<String> mediaExitFullscreenUrls;
    private ArrayList<String> mediaAcceptInvitationUrls;
    private ArrayList<String> mediaProgress25Urls;
    private ArrayList<String> mediaProgress50Urls;
    private ArrayList<String> mediaProgress75Urls;
    /**
     * Set by the factory only when the JSON value is exactly 1; any other number gives false.
     */
    private boolean displayOnComplete = false;
    private int rewardNotifierPercent;
    private int allowRewardNotifier;

    private boolean clickOpenNative = false;
    private String resourceUrl;
    private List<String> impressionUrls;
    /**
     * Transient, so it is not written during Java serialization and reads back as null after
     * deserialization; it can also be null straight from the factory when the key was absent.
     */
    private transient List<ATTriple<URL, String, String>> htmlResourceUrls;

    private int closeSize;
    private int closeDelay;
    private int closePosition;
    private String marketplaceAppId;

    private boolean appDetectedOpen;
    private String appDetectedTrackingUrl;
    /**
     * The factory stores 2592000 here when appDetectedTime is absent, while a bean created with
     * new AppAd() starts at 0.
     */
    private int appDetectedTimeWindow;

    public static AppAd createWithJsonData (JSONObject data) {

        if (data == null) {
            // A null object is logged and rejected before any parsing starts, so the caller always
            // has to handle a null result.
            AppLog.e(EMPTY_KEY, ATNativeAdCollection.decodeString(EMPTY_KEY));
            return null;
        }

        AppAd bean = null;

        // Read in its own try so a missing or non-numeric expiry only falls back to 259200 and
        // never aborts the whole parse.
        long expiry = 259200;
        try {
            expiry = data.getLong(EXPIRY_KEY);
        } catch (Exception e) {

        }

        // Only JSONException is caught by this block; when one is raised, bean is still null and
        // that null is returned.
        try {
            // Defaults for the video settings, kept when there is no video object or when the
            // video object lacks the matching key.
            int cache = 2;
            int allowSkip = 0;

            //Auto Play
            boolean autoPlay = true;
            boolean keepAspectRatio = true;
            boolean video = false;

            //Content
            String html = (data.has(HTML_KEY)) ? (String)data.get(HTML_KEY) : EMPTY_STRING;
            // Set only from the video object's mediaUrl; whether it ends up null later decides the
            // video flag.
            String mediaUrl = null;
            String backgroundHtml = null;
            String startingHtml = null;
            String overlayHtml = null;
            String endingHtml = null;
            String invitationHtml = null;

            //Fullscreen
            int orientation = data.has(ORIENTATION_KEY) ? data.getInt(ORIENTATION_KEY) : 0;
            int width = data.has(EMPTY_KEY) ? data.getInt(EMPTY_KEY) : 0;
            int height = data.has(EMPTY_KEY) ? data.getInt(EMPTY_KEY) : 0;
            // Only the integer 1 turns this on; a missing key or any other value leaves it false.
            boolean displayOnComplete = data.has(DISPLAY_ON_COMPLETE_KEY) ? (data.getInt(DISPLAY_ON_COMPLETE_KEY) == 1) : false;

            //Position
            int positionX = data.getInt(POSITION_X_KEY);
            // Both position keys are required, like the two tracking arrays and fullScreen below:
            // getInt and getJSONArray throw JSONException when a key is missing, and the ad is
            // then rejected as null.
            int positionY = data.getInt(POSITION_Y_KEY);

            //Tracking
            JSONArray closeTrackingUrls = data.getJSONArray(CLOSE_TRACKING_URLS_KEY);
            // Unlike the media arrays below, which stay null when absent, these two arrays must be
            // present for the ad to parse at all.
            JSONArray clickTrackingUrls = data.getJSONArray(CLICK_TRACKING_URLS_KEY);
            JSONArray mediaStartUrls = null;
            JSONArray mediaEndUrls = null;
            JSONArray mediaSkipUrls = null;
            JSONArray mediaReplayUrls = null;
            JSONArray mediaMuteUrls = null;
            JSONArray mediaUnmuteUrls = null;
            JSONArray mediaPauseUrls = null;
            JSONArray mediaResumeUrls = null;
            JSONArray mediaFullScreenUrls = null;
            JSONArray mediaExitFullScreenUrls = null;
            JSONArray mediaAcceptInvitationUrls = null;

            JSONArray mediaProgress25Urls = null;
            JSONArray mediaProgress50Urls = null;
            JSONArray mediaProgress75Urls = null;
            String mediaId = null;
            // Stays 0 unless the video object has a mediaExpiry key.
            long mediaExpiry = 0;
            // Default of 100 used unless the video object has its own rewardNotifierPercent.
            int rewardNotifierPercent = 100;

            //Misc
            boolean fullScreen = data.getInt(FULL_SCREEN_KEY) == 1;
            // Kept at 0.5 unless the JSON value is a string that parses as a float. For example,
            // "0.8" gives 0.8f, while a JSON number 0.8 fails the String cast inside the try and
            // leaves 0.5.
            float maskAlpha = 0.5f;
            try {
                maskAlpha = Float.parseFloat((String) data.get(MASK_ALPHA_KEY));
            } catch (Exception e) {
            }

            boolean clickOpenNative = false;
            int closeDelay = 0;
            int closePosition = 0;
            // Each default here is repeated in the has() checks below, so the key-present and
            // key-absent paths agree; change both places together.
            int closeSize = 30;

            String resourceUrl = null;
            String marketplaceAppId = null;

            boolean appDetectedOpen = false;
            String appDetectedTrackingUrl = EMPTY_STRING;
            int appDetectedTimeout = 2592000;
            List<ATTriple<URL, String, String>> htmlResourceUrls = null;

            // Each optional top-level key falls back to the same default as its declaration when
            // absent. The boolean flags are true only for the exact value 1.
            resourceUrl = data.has(RESOURCE_URL_KEY) ? data.getString(RESOURCE_URL_KEY) : null;
            clickOpenNative = data.has(CLICK_OPEN_NATIVE_KEY) ? (data.getInt(CLICK_OPEN_NATIVE_KEY) == 1) : false;
            closeDelay = data.has(CLOSE_DELAY_KEY) ? data.getInt(CLOSE_DELAY_KEY) : 0;
            closePosition = data.has(CLOSE_POSITION_KEY) ? data.getInt(CLOSE_POSITION_KEY) : 0;
            closeSize = data.has(CLOSE_SIZE_KEY) ? data.getInt(CLOSE_SIZE_KEY) : 30;
            marketplaceAppId = data.has(MARKETPLACE_APP_ID_KEY) ? data.getString(MARKETPLACE_APP_ID_KEY) : null;
            appDetectedTrackingUrl = data.has(APP_DETECTED_TRACKING_URL_KEY) ? data.getString(APP_DETECTED_TRACKING_URL_KEY) : EMPTY_STRING;
            appDetectedOpen = data.has(APP_DETECTED_OPEN_KEY) ? (data.getInt(APP_DETECTED_OPEN_KEY) == 1) : false;
            // The default 2592000 is used unless appDetectedTime is present; a present but
            // non-integer value throws and rejects the ad.
            appDetectedTimeout = data.has(APP_DETECTED_TIME_KEY) ? data.getInt(APP_DETECTED_TIME_KEY) : 2592000;

            // The list is created only when the key exists, so htmlResourceUrls is null, not
            // empty, for ads without resources.
            if (data.has(HTML_RESOURCE_URLS_KEY)) {
                JSONArray resources = data.getJSONArray(HTML_RESOURCE_URLS_KEY);
                htmlResourceUrls = new ArrayList<ATTriple<URL, String, String>>();
                for (int i=0;i<resources.length();i++) {
                    // getJSONObject sits outside the inner try, so an entry that is not an object
                    // throws JSONException and rejects the whole ad rather than just skipping the
                    // entry.
                    JSONObject resource = resources.getJSONObject(i);
                    try {
                        // The entry's type field is compared against two decoded values, and each
                        // match reads the URL and two strings from differently named fields. An
                        // entry matching neither is dropped.
                        if (AppWakeLock.decodeString(EMPTY_KEY).equals(resource.getString(ATNativeAdCollection.decodeString(EMPTY_KEY)))) {
                            // A malformed URL or a missing field throws inside the inner try,
                            // which drops only this entry and goes on with the next.
                            htmlResourceUrls.add(new ATTriple<URL, String, String>(new URL(resource.getString(AppWakeLock.decodeString(EMPTY_KEY))), resource.getString(ATNativeAdCollection.decodeString(EMPTY_KEY)), resource.getString(AppWakeLock.decodeString(EMPTY_KEY))));
                        }
                        else if (ATNativeAdCollection.decodeString(EMPTY_KEY).equals(resource.getString(AppWakeLock.decodeString(EMPTY_KEY)))) {
                            htmlResourceUrls.add(new ATTriple<URL, String, String>(new URL(resource.getString(ATNativeAdCollection.decodeString(EMPTY_KEY))), resource.getString(AppWakeLock.decodeString(EMPTY_KEY)), resource.getString(ATNativeAdCollection.decodeString(EMPTY_KEY))));
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            // Unlike the tracking lists, impressionUrls stays null when the key is absent, so
            // readers of getImpressionUrls must check for null.
            ArrayList<String> impressionUrls = data.has(IMPRESSION_URLS_KEY) ? jsonArrayToArrayList(data.getJSONArray(IMPRESSION_URLS_KEY)) : null;
            // Read from the top level, while rewardNotifierPercent is read from the video object.
            int allowRewardNotifier = data.has(ALLOW_REWARD_NOTIFIER_KEY) ? data.getInt(ALLOW_REWARD_NOTIFIER_KEY) : 0;

            //Video header
            if (data.has(VIDEO_KEY)) {
                // A present but non-object video value throws JSONException here and rejects the
                // ad.
                JSONObject video_data = data.getJSONObject(VIDEO_KEY);
                cache = video_data.has(CACHE_KEY) ? video_data.getInt(CACHE_KEY) : 2;
                allowSkip = video_data.has(ALLOW_SKIP_KEY) ? video_data.getInt(ALLOW_SKIP_KEY) : 0;
                // Playback flags default to true when absent, but a present value other than 1
                // turns them off.
                autoPlay = video_data.has(AUTO_PLAY_KEY) ? (video_data.getInt(AUTO_PLAY_KEY) == 1) : true;
                keepAspectRatio = video_data.has(KEEP_ASPECT_RATIO_KEY) ? (video_data.getInt(KEEP_ASPECT_RATIO_KEY) == 1) : true;
                if (video_data.has(MEDIA_START_URLS_KEY))
                    mediaStartUrls = video_data.getJSONArray(MEDIA_START_URLS_KEY);
                if (video_data.has(MEDIA_END_URLS_KEY))
                    mediaEndUrls = video_data.getJSONArray(MEDIA_END_URLS_KEY);
                if (video_data.has(MEDIA_SKIP_URLS_KEY))
                    mediaSkipUrls = video_data.getJSONArray(MEDIA_SKIP_URLS_KEY);
                if (video_data.has(MEDIA_REPLAY_URLS_KEY))
                    mediaReplayUrls = video_data.getJSONArray(MEDIA_REPLAY_URLS_KEY);
                // Without this key the ad keeps its video settings but is still treated as
                // non-video, since the flag below depends only on mediaUrl.
                if (video_data.has(MEDIA_URL_KEY)) {
                    mediaUrl = video_data.getString(MEDIA_URL_KEY);
                }

                if(video_data.has(BACKGROUND_HTML_KEY))backgroundHtml = video_data.getString(BACKGROUND_HTML_KEY);
                if(video_data.has(STARTING_HTML_KEY))startingHtml = video_data.getString(STARTING_HTML_KEY);
                if(video_data.has(OVERLAY_HTML_KEY))overlayHtml = video_data.getString(OVERLAY_HTML_KEY);
                if(video_data.has(ENDING_HTML_KEY))endingHtml = video_data.getString(ENDING_HTML_KEY);
                if(video_data.has(INVITATION_HTML_KEY))invitationHtml = video_data.getString(INVITATION_HTML_KEY);

                if (video_data.has(MEDIA_PROGRESS_25_URLS_KEY))
                    mediaProgress25Urls = video_data.getJSONArray(MEDIA_PROGRESS_25_URLS_KEY);
                if (video_data.has(MEDIA_PROGRESS_50_URLS_KEY))
                    mediaProgress50Urls = video_data.getJSONArray(MEDIA_PROGRESS_50_URLS_KEY);
                if (video_data.has(MEDIA_PROGRESS_75_URLS_KEY))
                    mediaProgress75Urls = video_data.getJSONArray(MEDIA_PROGRESS_75_URLS_KEY);
                rewardNotifierPercent = video_data.has(REWARD_NOTIFIER_PERCENT_KEY) ? video_data.getInt(REWARD_NOTIFIER_PERCENT_KEY) : 100;
                if (video_data.has(MEDIA_MUTE_URLS_KEY))
                    mediaMuteUrls = video_data.getJSONArray(MEDIA_MUTE_URLS_KEY);
                if (video_data.has(MEDIA_UNMUTE_URLS_KEY))
                    mediaUnmuteUrls = video_data.getJSONArray(MEDIA_UNMUTE_URLS_KEY);
                if (video_data.has(MEDIA_PAUSE_URLS_KEY))
                    mediaPauseUrls = video_data.getJSONArray(MEDIA_PAUSE_URLS_KEY);
                if (video_data.has(MEDIA_RESUME_URLS_KEY))
                    mediaResumeUrls = video_data.getJSONArray(MEDIA_RESUME_URLS_KEY);
                if (video_data.has(MEDIA_FULLSCREEN_URLS_KEY))
                    mediaFullScreenUrls = video_data.getJSONArray(MEDIA_FULLSCREEN_URLS_KEY);
                if (video_data.has(MEDIA_EXIT_FULLSCREEN_URLS_KEY))
                    mediaExitFullScreenUrls = video_data.getJSONArray(MEDIA_EXIT_FULLSCREEN_URLS_KEY);
                if (video_data.has(MEDIA_ACCEPT_INVITATION_URLS_KEY))
                    mediaAcceptInvitationUrls = video_data.getJSONArray(MEDIA_ACCEPT_INVITATION_URLS_KEY);

                // An explicit mediaId wins. Otherwise the id is the SHA-1 of the URL's bytes in
                // the platform's default charset, or null when there is no URL either.
                mediaId = video_data.has(MEDIA_ID_KEY) ?
                        video_data.getString(MEDIA_ID_KEY) :
                        mediaUrl == null ? null : AppEncryption.sha1(mediaUrl.getBytes());

                // Read with getInt and widened to long, so a value beyond the int range throws
                // JSONException here.
                mediaExpiry = video_data.has(MEDIA_EXPIRY_KEY) ?
                        video_data.getInt(MEDIA_EXPIRY_KEY) :
                        0;

                // Debug log of the three progress arrays, each of which may still be null at this
                // point.
                AppLog.d(EMPTY_KEY, ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaProgress25Urls + AppWakeLock.decodeString(EMPTY_KEY) + mediaProgress50Urls + ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaProgress75Urls);
            }

            //An ad is a video only when a media url is present.
            video = (mediaUrl != null);

            //Construct ad object
            bean = new AppAd();
            // All values go through the setters, so any logic a setter gains also applies to
            // parsed ads.
            bean.setWidth(width);
            bean.setHeight(height);
            bean.setFullScreen(fullScreen);
            bean.setPositionX(positionX);
            bean.setPositionY(positionY);
            bean.setMaskAlpha(maskAlpha);
            // jsonArrayToArrayList never returns null, so both tracking lists and all media lists
            // below are non-null, and empty when their arrays were absent.
            bean.setCloseTrackingUrls(jsonArrayToArrayList(closeTrackingUrls));
            bean.setClickTrackingUrls(jsonArrayToArrayList(clickTrackingUrls));
            bean.setHtml(html);
            bean.setVideo(video);
            bean.setCache(cache);
            bean.setCacheExpiry(expiry);
            bean.setAllowSkip(allowSkip);
            bean.setAutoPlay(autoPlay);
            bean.setKeepAspectRatio(keepAspectRatio);
            bean.setOrientation(orientation);

            bean.setMediaUrl(mediaUrl);
            // No local file exists yet for the media; a parsed ad starts with a null path and a
            // zero timestamp.
            bean.setMediaLocalPath(null);
            bean.setBackgroundHtml(backgroundHtml);
            bean.setStartingHtml(startingHtml);
            bean.setOverlayHtml(overlayHtml);
            bean.setEndingHtml(endingHtml);
            bean.setInvitationHtml(invitationHtml);
            bean.setTimeStamp(0);

            bean.setMediaStartUrls(jsonArrayToArrayList(mediaStartUrls));
            bean.setMediaEndUrls(jsonArrayToArrayList(mediaEndUrls));
            bean.setMediaSkipUrls(jsonArrayToArrayList(mediaSkipUrls));
            bean.setMediaReplayUrls(jsonArrayToArrayList(mediaReplayUrls));
            bean.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrls));
            bean.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrls));
            bean.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrls));
            bean.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrls));
            bean.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullScreenUrls));
            bean.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullScreenUrls));
            bean.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrls));
            bean.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25Urls));
            bean.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50Urls));
            bean.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75Urls));
            bean.setRewardNotifierPercent(rewardNotifierPercent);
            bean.setMediaId(mediaId);
            bean.setMediaExpiry(mediaExpiry);
            bean.setDisplayOnComplete(displayOnComplete);

            bean.setMarketplaceAppId(marketplaceAppId);
            bean.setOpenNative(clickOpenNative);
            bean.setResourceUrl(resourceUrl);
            bean.setCloseDelay(closeDelay);
            bean.setClosePosition(closePosition);
            bean.setCloseSize(closeSize);
            bean.setAppDetectedAutoOpen(appDetectedOpen);
            bean.setAppDetectedTimeWindow(appDetectedTimeout);
            bean.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
            // May be null, as set up in the resource loop above; it is the only list besides
            // impressionUrls that can be null here.
            bean.setHtmlResourceUrls(htmlResourceUrls);
            bean.setImpressionUrls(impressionUrls);
            // Records the SDK version at parse time, not the version running when a stored bean is
            // later read back.
            bean.setSdkVersion(AppConstants.getSdkVersion());
            bean.setAllowRewardNotifier(allowRewardNotifier);

        } catch (JSONException e) {
            // Logs the parse failure, after which bean is still null.
            AppLog.e(EMPTY_KEY, AppWakeLock.decodeString(EMPTY_KEY)+e);
        }

        // Either a fully populated bean or null; a partly filled bean is never returned, because
        // it is created only after every read succeeds.
        return bean;
    }

    public void setMaskAlpha (float maskAlpha) {
        this.maskAlpha = maskAlpha;
    }

    public void setMediaResumeUrls (ArrayList<String> mediaResumeUrls) {
        this.mediaResumeUrls = mediaResumeUrls;
    }

    public boolean isFullScreen () {
        return fullScreen;
    }

    public ArrayList<String> getMediaFullscreenUrls () {
        return mediaFullscreenUrls;
    }

    public void setMediaFullscreenUrls (ArrayList<String> mediaFullscreenUrls) {
        this.mediaFullscreenUrls = mediaFullscreenUrls;
    }

    public ArrayList<String> getMediaEndUrls () {
        return mediaEndUrls;
    }

    public void setCloseTrackingUrls (ArrayList<String> closeUrls) {
        this.closeTrackingUrls = closeUrls;
    }

    public String getOverlayHtml () {
        return overlayHtml;
    }

    public ArrayList<String> getMediaMuteUrls () {
        return mediaMuteUrls;
    }

    public void setKeepAspectRatio (boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setPositionY (int positionY) {
        this.positionY = positionY;
    }

    /**
     * Setting this alone does not update the video flag or mediaId, which the factory derives from
     * the URL only while parsing.
     */
    public void setMediaUrl (String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * Null for every freshly parsed ad until setMediaLocalPath is called.
     */
    public String getMediaLocalPath () {
        return mediaLocalPath;
    }

    public String getStartingHtml () {
        return startingHtml;
    }

    public void setAutoPlay (boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHtml (String html) {
        this.html = html;
    }

    public int getOrientation () {
        return orientation;
    }

    public void setOrientation (int orientation) {
        this.orientation = orientation;
    }

    public float getMaskAlpha () {
        return maskAlpha;
    }

    /**
     * The factory passes null, so a parsed ad has no local path until this is called.
     */
    public void setMediaLocalPath (String localPath) {
        this.mediaLocalPath = localPath;
    }

    public int getPositionX () {
        return positionX;
    }


    public ArrayList<String> getMediaUnmuteUrls () {
        return mediaUnmuteUrls;
    }

    public void setClickTrackingUrls (ArrayList<String> clickUrls) {
        this.clickTrackingUrls = clickUrls;
    }

    public void setBackgroundHtml(String backgroundHtml) {
        this.backgroundHtml = backgroundHtml;
    }

    public void setMediaStartUrls (ArrayList<String> mediaStartUrls) {
        this.mediaStartUrls = mediaStartUrls;
    }

    public ArrayList<String> getMediaPauseUrls () {
        return mediaPauseUrls;
    }

    public ArrayList<String> getClickTrackingUrls () {
        return clickTrackingUrls;
    }

    public String getBackgroundHtml() {
        return backgroundHtml;
    }

    public void setMediaReplayUrls (ArrayList<String> mediaReplayUrls) {
        this.mediaReplayUrls = mediaReplayUrls;
    }

    public boolean isKeepAspectRatio () {
        return keepAspectRatio;
    }

    /**
     * Overwrites the field's initial 259200; the factory passes the parsed expiry or that same
     * default.
     */
    public void setCacheExpiry (long expiry) {
        this.cacheExpiry = expiry;
    }

    public ArrayList<String> getMediaStartUrls () {
        return mediaStartUrls;
    }

    /**
     * The factory sets this to true only when a media URL was parsed; calling it directly does not
     * check mediaUrl.
     */
    public void setVideo (boolean video) {
        this.video = video;
    }

    public void setMediaPauseUrls (ArrayList<String> mediaPauseUrls) {
        this.mediaPauseUrls = mediaPauseUrls;
    }

    public void setMediaEndUrls (ArrayList<String> mediaEndUrls) {
        this.mediaEndUrls = mediaEndUrls;
    }

    public void setMediaAcceptInvitationUrls (ArrayList<String> mediaAcceptInvitationUrls) {
        this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
    }

    public void setMediaUnmuteUrls (ArrayList<String> mediaUnmuteUrls) {
        this.mediaUnmuteUrls = mediaUnmuteUrls;
    }

    public ArrayList<String> getMediaSkipUrls () {
        return mediaSkipUrls;
    }

    public boolean isAutoPlay () {
        return autoPlay;
    }

    public void setPositionX (int positionX) {
        this.positionX = positionX;
    }

    public void setMediaExitFullscreenUrls (ArrayList<String> mediaExitFullscreenUrls) {
        this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
    }

    public void setMediaSkipUrls (ArrayList<String> mediaSkipUrls) {
        this.mediaSkipUrls = mediaSkipUrls;
    }

    public long getCacheExpiry () {
        return cacheExpiry;
    }

    public ArrayList<String> getMediaReplayUrls () {
        return mediaReplayUrls;
    }

    public ArrayList<String> getMediaExitFullscreenUrls () {
        return mediaExitFullscreenUrls;
    }

    public void setStartingHtml(String startingHtml) {
        this.startingHtml = startingHtml;
    }

    /**
     * True only when the parsed ad had a media URL, unless setVideo was called afterwards.
     */
    public boolean isVideo () {
        return video;
    }

    public void setMediaMuteUrls (ArrayList<String> mediaMuteUrls) {
        this.mediaMuteUrls = mediaMuteUrls;
    }

    public int getHeight () {
        return height;
    }

    public ArrayList<String> getMediaAcceptInvitationUrls () {
        return mediaAcceptInvitationUrls;
    }

    public void setAllowSkip (int allowSkip) {
        this.allowSkip = allowSkip;
    }

    public void setHeight (int height) {
        this.height = height;
    }

    /**
     * Returns the raw int from the video object, 0 when absent or when the ad had no video object.
     */
    public int getAllowSkip () {
        return allowSkip;
    }

    public ArrayList<String> getMediaResumeUrls () {
        return mediaResumeUrls;
    }

    public int getPositionY () {
        return positionY;
    }

    public void setCache (int cache) {
        this.cache = cache;
    }

    public void setWidth (int width) {
        this.width = width;
    }

    public int getWidth () {
        return width;
    }

    public String getMediaUrl () {
        return mediaUrl;
    }

    /**
     * Compare against the CACHE_* constants; 2 unless the video object set another value.
     */
    public int getCache () {
        return cache;
    }

    public void setFullScreen (boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public String getHtml () {
        return html;
    }

    public ArrayList<String> getCloseTrackingUrls () {
        return closeTrackingUrls;
    }

    /**
     * Either the server id, a SHA-1 of the media URL, or null when the ad has neither.
     */
    public String getMediaId () {
        return mediaId;
    }

    public void setMediaProgress50Urls (ArrayList<String> mediaProgress50Urls) {
        this.mediaProgress50Urls = mediaProgress50Urls;
    }

    @Override
    public String toString () {
        // Builds a debug string by joining decoded labels with field values in a fixed order.
        String s = ATNativeAdCollection.decodeString(EMPTY_KEY) + width;
        s += AppWakeLock.decodeString(EMPTY_KEY) + height;
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + positionX;
        s += AppWakeLock.decodeString(EMPTY_KEY) + positionY;
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + fullScreen;
        s += AppWakeLock.decodeString(EMPTY_KEY) + maskAlpha;
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + cacheExpiry;
        s += AppWakeLock.decodeString(EMPTY_KEY) + closeTrackingUrls;
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + clickTrackingUrls;
        s += AppWakeLock.decodeString(EMPTY_KEY) + cacheExpiry;
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + timeStamp;
        s += AppWakeLock.decodeString(EMPTY_KEY) + html;
        // Calling toString() on these list fields throws NullPointerException when any of them is
        // null. After createWithJsonData they are all non-null lists, but after direct setter
        // calls they may not be.
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaProgress25Urls.toString();
        s += AppWakeLock.decodeString(EMPTY_KEY) + mediaProgress50Urls.toString();
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaProgress75Urls.toString();
        s += AppWakeLock.decodeString(EMPTY_KEY) + mediaMuteUrls.toString();
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaUnmuteUrls.toString();
        s += AppWakeLock.decodeString(EMPTY_KEY) + mediaFullscreenUrls.toString();
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaExitFullscreenUrls.toString();
        s += AppWakeLock.decodeString(EMPTY_KEY) + mediaAcceptInvitationUrls.toString();
        s += ATNativeAdCollection.decodeString(EMPTY_KEY) + mediaPauseUrls.toString();
        s += AppWakeLock.decodeString(EMPTY_KEY) + mediaResumeUrls.toString();

        return s;
    }

    /**
     * Converts JSONArray containing list of urls to an ArrayList of Strings.
     *
     * @param jsonArray - JSONArray with urls to convert to strings.
     * @return Arraylist of url strings, empty when the array is null or empty.
     */
    public static ArrayList<String> jsonArrayToArrayList (JSONArray jsonArray) {
        // A fresh list is returned on every call, so callers can change it without affecting the
        // JSONArray.
        ArrayList<String> arrayList = new ArrayList<String>();

        // A null array gives an empty list rather than null, which is what keeps the bean's
        // tracking lists non-null.
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i=0; i<jsonArray.length(); i++){
                try {
                    // An entry that getString rejects is skipped, so the list can be shorter than
                    // the array: a three-entry array with one rejected entry yields two strings.
                    arrayList.add(jsonArray.getString(i));
                } catch (Exception e) {

                }
            }
        }

        return arrayList;
    }

    /**
     * The factory stores 0 here, so a parsed ad reads 0 until setTimeStamp is called.
     */
    public long getTimeStamp () {
        return timeStamp;
    }

    public void setDisplayOnComplete (boolean displayOnComplete) {
        this.displayOnComplete = displayOnComplete;
    }

    public void setMediaProgress25Urls (ArrayList<String> mediaProgress25Urls) {
        this.mediaProgress25Urls = mediaProgress25Urls;
    }

    public String getEndingHtml () {
        return endingHtml;
    }

    public ArrayList<String> getMediaProgress50Urls () {
        return mediaProgress50Urls;
    }

    public void setMediaId (String mediaId) {
        this.mediaId = mediaId;
    }

    public void setInvitationHtml (String invitationHtml) {
        this.invitationHtml = invitationHtml;
    }

    public void setMediaExpiry (long mediaExpiry) {
        this.mediaExpiry = mediaExpiry;
    }

    public String getInvitationHtml () {
        return invitationHtml;
    }

    /**
     * createWithJsonData passes 0.
     */
    public void setTimeStamp (long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setOverlayHtml (String overlayHtml) {
        this.overlayHtml = overlayHtml;
    }

    public void setRewardNotifierPercent (int rewardNotifierPercent) {
        this.rewardNotifierPercent = rewardNotifierPercent;
    }

    public void setEndingHtml (String endingHtml) {
        this.endingHtml = endingHtml;
    }

    public void setMediaProgress75Urls (ArrayList<String> mediaProgress75Urls) {
        this.mediaProgress75Urls = mediaProgress75Urls;
    }

    public boolean isDisplayOnComplete () {
        return displayOnComplete;
    }

    /**
     * Stores the raw allowRewardNotifier value, 0 by default, not a percentage taken from
     * rewardNotifierPercent.
     */
    public void setAllowRewardNotifier (int percent) {
        this.allowRewardNotifier = percent;
    }

    /**
     * Read from the video object, 100 when absent or when the ad has no video object.
     */
    public int getRewardNotifierPercent () {
        return rewardNotifierPercent;
    }

    public ArrayList<String> getMediaProgress75Urls () {
        return mediaProgress75Urls;
    }

    public int getAllowRewardNotifier () {
        return allowRewardNotifier;
    }

    /**
     * 0 unless the video object gave mediaExpiry.
     */
    public long getMediaExpiry () {
        return mediaExpiry;
    }

    public ArrayList<String> getMediaProgress25Urls () {
        return mediaProgress25Urls;
    }

    public void setResourceUrl (String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setImpressionUrls (List<String> impressionUrls) {
        this.impressionUrls = impressionUrls;
    }

    /**
     * 2592000 for parsed ads lacking appDetectedTime, but 0 for a bean built without the factory.
     */
    public int getAppDetectedTimeWindow () {
        return appDetectedTimeWindow;
    }

    public int getCloseDelay () {
        return closeDelay;
    }

    /**
     * 30 by default for parsed ads.
     */
    public int getCloseSize () {
        return closeSize;
    }

    public void setMarketplaceAppId (String marketplaceAppId) {
        this.marketplaceAppId = marketplaceAppId;
    }

    public void setHtmlResourceUrls (List<ATTriple<URL, String, String>> htmlResourceUrls) {
        this.htmlResourceUrls = htmlResourceUrls;
    }

    /**
     * May return null when the ad JSON had no impressionUrls key.
     */
    public List<String> getImpressionUrls () {
        return impressionUrls;
    }

    public void setAppDetectedTimeWindow (int appDetectedTimeWindow) {
        this.appDetectedTimeWindow = appDetectedTimeWindow;
    }

    public String getMarketplaceAppId () {
        return marketplaceAppId;
    }

    public void setClosePosition (int closePosition) {
        this.closePosition = closePosition;
    }

    /**
     * Backed by the appDetectedOpen field, which is true only when the JSON value was exactly 1.
     */
    public boolean isAppDetectedAutoOpen () {
        return appDetectedOpen;
    }

    public void setAppDetectedAutoOpen (boolean appDetectedOpen) {
        this.appDetectedOpen = appDetectedOpen;
    }

    /**
     * Null when the key was absent, and always null after Java deserialization because the field
     * is transient.
     */
    public List<ATTriple<URL, String, String>> getHtmlResourceUrls () {
        return htmlResourceUrls;
    }

    /**
     * Writes the clickOpenNative field, which the factory sets to true only for the JSON value 1.
     */
    public void setOpenNative (boolean openNative) {
        this.clickOpenNative = openNative;
    }

    /**
     * Holds the parsed URL, or EMPTY_STRING when the key was absent, so it is not null for parsed
     * ads.
     */
    public String getAppDetectedTrackingUrl () {
        return appDetectedTrackingUrl;
    }

    public void setSdkVersion (String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setCloseSize (int closeSize) {
        this.closeSize = closeSize;
    }

    /**
     * Holds AppConstants.getSdkVersion() as it was when the ad was parsed.
     */
    public String getSdkVersion () {
        return sdkVersion;
    }

    public int getClosePosition () {
        return closePosition;
    }

    public void setAppDetectedTrackingUrl (String appDetectedTrackingUrl) {
        this.appDetectedTrackingUrl = appDetectedTrackingUrl;
    }

    public boolean isOpenNative () {
        return clickOpenNative;
    }

    public void setCloseDelay (int closeDelay) {
        this.closeDelay = closeDelay;
    }

    public String getResourceUrl () {
        return resourceUrl;
    }

    /**
     * Decodes an obfuscated string, walking from the end and XOR-ing
     * characters alternately with 9 and 0x5f.
     */
    public static String decodeString (String encoded) {
        // A null argument throws NullPointerException at length().
        int length = encoded.length();
        char[] decoded = new char[length];
        int index = length - 1;
        // Walks backwards in pairs: the character at index gets XOR 9 and the one before it gets
        // XOR 0x5f. For length 4, indexes 3 and 1 take 9 and indexes 2 and 0 take 0x5f; for length
        // 3, indexes 2 and 0 take 9 and index 1 takes 0x5f.
        while (index >= 0) {
            char current = encoded.charAt(index);
            int next = index - 1;
            decoded[index] = (char) (current ^ 9);
            // For odd lengths the first character is reached as the XOR 9 half of a pair with
            // nothing before it, and the loop stops here.
            if (next < 0) {
                break;
            }
            index = next - 1;
            decoded[next] = (char) (encoded.charAt(next) ^ 0x5f);
        }
        // XOR with a fixed value undoes itself, so running the same walk on the output with the
        // same length gives back the input.
        return new String(decoded);
    }
}
