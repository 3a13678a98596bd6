/*
 * Immutable value holding a rewarded video's currency name, the amount granted per view and an
 * image for that currency, all set once by the constructor.
 */
package com.belvovik.mobileads.models;

/**
 * The reward a rewarded video grants per view.
 */
public final class BelvovikReward {
    public final String virtualCurrency;
    public final int rewardPerView;
    public final String virtualCurrencyImage;

    public BelvovikReward(String virtualCurrency, int rewardPerView, String virtualCurrencyImage) {
        this.virtualCurrency = virtualCurrency;
        this.rewardPerView = rewardPerView;
        this.virtualCurrencyImage = virtualCurrencyImage;
    }
}
