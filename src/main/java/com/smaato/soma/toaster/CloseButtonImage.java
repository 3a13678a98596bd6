package com.smaato.soma.toaster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.smaato.soma.R;

/**
 * The close and skip-ad images. Placeholders (res/drawable): a dark red square with the word "Close" (close) and a
 * blue bar with the word "Skip" (skip), both in white.
 */
public class CloseButtonImage {

    private static final CloseButtonImage INSTANCE = new CloseButtonImage();

    public static CloseButtonImage getInstance() {
        return INSTANCE;
    }

    public BitmapDrawable getBitmap(Resources resources, Context context) {
        return image(resources, R.drawable.smaato_close_button);
    }

    public BitmapDrawable getSkipAdBitmap(Resources resources, Context context) {
        return image(resources, R.drawable.smaato_skip_ad_button);
    }

    private static BitmapDrawable image(Resources resources, int id) {
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, id));
    }
}
