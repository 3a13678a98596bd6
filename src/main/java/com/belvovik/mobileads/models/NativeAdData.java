package com.belvovik.mobileads.models;

/**
 * A native ad as the app shows it: texts, rating, images and the click target.
 */
public final class NativeAdData {
    public final String title;
    public final double rating;
    public final String description;
    public final String[] imageUrls;
    public final String iconUrl;
    public final String buttonText;
    public final String clickUrl;

    public NativeAdData(String title, double rating, String description, String[] imageUrls, String iconUrl,
                        String buttonText, String clickUrl) {
        this.title = title;
        this.rating = rating;
        this.description = description;
        this.imageUrls = imageUrls;
        this.iconUrl = iconUrl;
        this.buttonText = buttonText;
        this.clickUrl = clickUrl;
    }
}
