package com.smaato.soma.toaster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

/**
 * The close and skip-ad images. Placeholders: a solid dark red square (close) and a solid grey bar (skip).
 */
public class CloseButtonImage {

    private static final CloseButtonImage INSTANCE = new CloseButtonImage();

    public static CloseButtonImage getInstance() {
        return INSTANCE;
    }

    public BitmapDrawable getBitmap(Resources resources, Context context) {
        return solid(resources, 40, 40, Color.rgb(0xB0, 0x10, 0x10));
    }

    public BitmapDrawable getSkipAdBitmap(Resources resources, Context context) {
        return solid(resources, 150, 50, Color.GRAY);
    }

    private static BitmapDrawable solid(Resources resources, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(resources, bitmap);
    }
}
