package com.belvovik.mobileads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Helper class for getting advertisingID using the Google Play Services
 */
public final class AdvertisingIdHelper
{

    /**
     * Returns false when the info can't be fetched, for example without Play Services.
     * getAdvertisingIdInfo blocks and rejects main-thread calls, so such a call also ends in the
     * catch.
     */
    public static boolean isLimitAdTrackingEnabled( Context context )
    {
        boolean limit = false;

        try
        {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo( context.getApplicationContext() );
            limit = info.isLimitAdTrackingEnabled();
        }
        catch ( Exception e)
        {
        }
        return limit;
    }

    /**
     * Fetch the advertisingID synchronously.
     * @param  context the application context.
     * @return         The GAID(google advertisingID) if
     * Google play services is available on this device
     * null otherwise
     *
     */
    public static String getAdvertisingId(Context context )
    {
        String advertId = null;

        try
        {
            // This is the same blocking call, so any failure, including a main-thread call, yields
            // null.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo( context.getApplicationContext() );
            advertId = info.getId();
        }
        catch( Exception e)
        {

        }
        return advertId;
    }

}
