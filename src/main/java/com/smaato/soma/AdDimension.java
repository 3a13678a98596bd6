package com.smaato.soma;

/**
 * Placeholder for the app's build: the ad sizes the app names. The SDK issue supplies the full class.
 */
public enum AdDimension {
	NOT_SET, DEFAULT, INTERSTITIAL_LANDSCAPE
}
