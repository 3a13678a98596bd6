/*
 * Converts JSON arrays from a native ad response into Java arrays of the same length and order:
 * plain strings, or ImageAsset objects built one per element.
 */
package com.belvovik.mobileads;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON helpers for native ad responses. Any bad element throws, failing the whole ad.
 */
public final class JsonUtils {

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public static NativeAdContent.ImageAsset[] parseImages(JSONArray array) throws JSONException {
        NativeAdContent.ImageAsset[] images = new NativeAdContent.ImageAsset[array.length()];
        for (int i = 0; i < images.length; i++) {
            // getJSONObject throws when an element is not a JSON object, so a string or number in
            // the image list fails the parse.
            images[i] = new NativeAdContent.ImageAsset(array.getJSONObject(i));
        }
        return images;
    }
}
