package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (not available here): the app only holds one.
 */
public class AdRequest {
}
