package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The public banner view.
 */
public class BannerView extends BaseView {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
