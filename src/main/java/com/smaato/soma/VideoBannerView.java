package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;

/**
 * BannerView that stores a VideoListener and resets its ad dimension to NOT_SET in every
 * constructor.
 */
public class VideoBannerView extends BannerView {

    /**
     * Stays null until setVideoListener is called, and getVideoListener returns it unchanged.
     */
    private VideoListener videoListener;

    /**
     * Inline view class for displaying media content.
     * <p>
     * The publisher must ensure proper layout of the View instance.
     */
    public VideoBannerView(Context context) {
        super(context);
        // This runs after the superclass constructor, so any dimension set there is overwritten;
        // each constructor repeats the call.
        resetAdDimension();
    }

    public VideoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetAdDimension();
    }

    public VideoBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetAdDimension();
    }

    /**
     * Sets a {@link VideoListener} to this instance of BannerView.
     *
     * @param listener A VideoListener for callback.
     */
    public void setVideoListener(VideoListener listener) {
        // Replaces any earlier listener; only one is held at a time.
        videoListener = listener;
    }

    /**
     * Reset AdDimension to {@code NOT_SET}.
     */
    private void resetAdDimension() {
        this.getAdSettings().setAdDimension(AdDimension.NOT_SET);
    }

    /**
     * Given implementation for video callback.
     * It will get called when video content finished.
     *
     * @param videoInterface VideoInterface of finished video.
     */
    public void onVideoFinished(VideoInterface videoInterface) {
        if (videoListener != null) videoListener.onVideoFinished(videoInterface);
    }

    /**
     * Given implementation for video callback.
     * It will get called when video content prepared.
     *
     * @param videoInterface VideoInterface of prepared video.
     */
    public void onVideoPrepared(VideoInterface videoInterface) {
        if (videoListener != null) videoListener.onVideoPrepared(videoInterface);
    }

    /**
     * Read-only: Returns the VideoListener instance for this BannerView.
     *
     * @return The VideoListener instance for this BannerView.
     */
    public VideoListener getVideoListener() {
        return videoListener;
    }
}
