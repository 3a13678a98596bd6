package com.smaato.soma.internal.utilities;

import android.content.Context;

public class Converter {

    private static final Converter INSTANCE = new Converter();

    public static Converter getInstance() {
        return INSTANCE;
    }

    /**
     * Turns a size in density-independent pixels into screen pixels (callers use the result as a pixel size).
     */
    public int dpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
