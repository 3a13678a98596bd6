/*
 * Native ad built from a JSON array by parse, or restored from a parcel, and converted into
 * NativeAdData for display. parse reads only the first object of the array, strips HTML from the
 * name and the description, and builds an ImageAsset for each image. toNativeAd splits those
 * images into one icon and a list of other image URLs. Parceling writes and reads the fields in
 * the same order, with each boolean stored as a single byte.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.belvovik.mobileads.models.NativeAdData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdContent implements TypedParcelable {

    public static final Parcelable.Creator<NativeAdContent> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new NativeAdContent(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new NativeAdContent[size];
        }
    };
    public final String buttonText;
    public final String clickUrl;
    public final String description;
    public final String[] impressionUrls;
    public final String title;
    public final double rating;
    public final int ratingCount;
    public final boolean showRating;
    public final ImageAsset[] images;
    /**
     * This flag is not written to the parcel, so a restored copy always starts as false.
     */
    public boolean tracked = false;

    private NativeAdContent(String buttonText, String clickUrl, String description, String[] impressionUrls, String title,
                            double rating, int ratingCount, boolean showRating, ImageAsset[] images) {
        this.buttonText = buttonText;
        this.clickUrl = clickUrl;
        this.description = description;
        this.impressionUrls = impressionUrls;
        this.title = title;
        this.rating = rating;
        this.ratingCount = ratingCount;
        this.showRating = showRating;
        this.images = images;
    }

    public NativeAdContent(Parcel in) {
        this.buttonText = in.readString();
        this.clickUrl = in.readString();
        this.description = in.readString();
        this.impressionUrls = in.createStringArray();
        this.title = in.readString();
        this.rating = in.readDouble();
        this.ratingCount = in.readInt();
        // showRating is written as 1 or 0, so only 1 reads back as true.
        this.showRating = in.readByte() == 1;
        this.images = in.createTypedArray(ImageAsset.CREATOR);
    }

    @Override
    public final Type getType() {
        return NativeAdContent.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.buttonText);
        dest.writeString(this.clickUrl);
        dest.writeString(this.description);
        dest.writeStringArray(this.impressionUrls);
        dest.writeString(this.title);
        dest.writeDouble(this.rating);
        dest.writeInt(this.ratingCount);
        dest.writeByte((byte) (this.showRating ? 1 : 0));
        dest.writeTypedArray(this.images, flags);
    }

    public final NativeAdData toNativeAd() {
        String icon = null;
        List<String> imageUrls = new ArrayList<>();
        // Only the first icon is kept. Later icons are dropped, and all non-icon images keep their
        // order. For images icon A, banner B, icon C and banner D, the result is icon A and images
        // [B, D]. With no icon at all, icon stays null.
        for (ImageAsset image : images) {
            if (image.isIcon) {
                if (icon == null) {
                    icon = image.url;
                }
            } else {
                imageUrls.add(image.url);
            }
        }

        return new NativeAdData(title, rating, description, imageUrls.toArray(new String[imageUrls.size()]),
                icon, buttonText, clickUrl);
    }

    /**
     * Throws JSONException if the text is not a JSON array, if the array is empty, or if any
     * required key is missing or has the wrong type, since every field is read with a get method.
     */
    public static NativeAdContent parse(String content) throws JSONException {
        JSONArray rootArray = new JSONArray(content);
        JSONObject jsonAd = rootArray.getJSONObject(0);
        String buttonText = jsonAd.getString("button");
        String clickUrl = jsonAd.getString("click_url");
        // Html.fromHtml renders tags and entities, so the stored description and title are plain
        // text.
        String description = Html.fromHtml(jsonAd.getString("description")).toString();
        String[] impressionUrls = JsonUtils.toStringArray(jsonAd.getJSONArray("impression_urls"));
        String title = Html.fromHtml(jsonAd.getString("name")).toString();
        double rating = jsonAd.getDouble("rating");
        int ratingCount = jsonAd.getInt("rating_pc");
        // Any value other than 1, such as 0 or 2, means the rating is hidden.
        boolean showRating = jsonAd.getInt("show_rating") == 1;
        ImageAsset[] images = JsonUtils.parseImages(jsonAd.getJSONArray("images"));
        return new NativeAdContent(buttonText, clickUrl, description, impressionUrls, title, rating, ratingCount, showRating, images);
    }

    public static final class ImageAsset implements Parcelable {

        public static final Parcelable.Creator<ImageAsset> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new ImageAsset(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new ImageAsset[size];
            }
        };
        public final String url;
        public final boolean isIcon;

        /**
         * is_icon must be exactly 1 to mark an icon, and an empty file link throws JSONException.
         */
        public ImageAsset(JSONObject jsonObject) throws JSONException {
            url = jsonObject.getString("file");
            isIcon = jsonObject.getInt("is_icon") == 1;

            if (TextUtils.isEmpty(url)) {
                throw new JSONException("image link can't be empty");
            }
        }

        /**
         * Reads the url and then the icon byte, the order that writeToParcel uses.
         */
        protected ImageAsset(Parcel in) {
            this.url = in.readString();
            this.isIcon = in.readByte() != 0;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeByte((byte) (this.isIcon ? 1 : 0));
        }
    }
}
