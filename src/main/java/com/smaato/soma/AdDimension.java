package com.smaato.soma;

/**
 * Size of the ad a banner view asks the ad server for.
 */
public enum AdDimension {
    NOT_SET, DEFAULT, INTERSTITIAL_LANDSCAPE
}
