/*
 * Stand-in for the Google Mobile Ads request (not available here): the app only holds one.
 */
package com.google.android.gms.ads;

public class AdRequest {
}
