/*
 * Decodes a Base64 string to bytes, the bytes to a Bitmap, and wraps the Bitmap in a Drawable tied
 * to the given Resources.
 */
package com.belvovik.mobileads;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public final class Base64Drawables {

    public static Drawable decodeBase64Drawable(final Resources resources, final String resourceString) {
        final byte[] decodedBytes = Base64.decode(resourceString, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a supported image format.
        final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        return new BitmapDrawable(resources, decodedBitmap);
    }
}
