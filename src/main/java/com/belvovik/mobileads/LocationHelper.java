package com.belvovik.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * One location, manager and listener are shared by the whole process. Updates are requested with
 * interval 0 until the first fix, then re-requested with a ten-minute minimum interval.
 */
@SuppressLint( "ResourceType" )
public final class LocationHelper
{
    private static LocationManager locationManager;
    private static Location        lastLocation;
    private static WeakReference<Context>   contextRef;
    private static boolean         needsUpdate = true;

    /*
    Get location with the first good one quicker and then update for a time period after
     */
    private static LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged( Location location )
        {
            if( location != null )
            {
                // On the first fix, re-registering switches the requests from interval 0 to 10
                // minutes.
                if( lastLocation == null )
                {
                    lastLocation = location;

                    Context context = contextRef.get();
                    if( context != null )
                        startLocationUpdates( context );
                }

                // replace locations older than 40 seconds
                if( (System.currentTimeMillis() - lastLocation.getTime() ) > 40000 )
                {
                    lastLocation = location;
                }
                else if( location.getAccuracy() <= lastLocation.getAccuracy() )
                {
                    // Within 40 seconds, a new fix replaces the stored one when its accuracy value
                    // (an error radius) is less than or equal to the stored one's.
                    lastLocation = location;
                }

                location.toString();
            }
        }

        public void onStatusChanged( String provider, int status, Bundle extras )
        {
            // Any provider change makes the next getLastLocation call re-register.
            needsUpdate = true;
        }

        public void onProviderEnabled( String provider )
        {
            needsUpdate = true;
        }

        public void onProviderDisabled( String provider )
        {
            needsUpdate = true;
        }
    };

    public static void startLocationUpdates( Context context )
    {
        // Only fetch location data if either one of these two permissions is granted
        if( AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) || AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) )
        {
            // Drops the previous registration before requesting again with a possibly different
            // interval.
            if( locationManager != null )
            {
                locationManager.removeUpdates( locationListener );
            }

            locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );

            // requestLocationUpdates without a Looper argument needs a Looper on the calling
            // thread, so the requests are posted to the main thread.
            AdUtils.runOnMainThread( new Runnable()
            {
                public void run()
                {
                    if( AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) && locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
                    {
                        // lastLocation is read when the runnable runs. The interval is 0 before
                        // any fix, otherwise 600000 ms, and the distance is always 0.
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, lastLocation == null ? 0 : 10 * 60 * 1000, 0, locationListener );
                    }

                    if( AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) && locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
                    {
                        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, lastLocation == null ? 0 : 10 * 60 * 1000, 0, locationListener );
                    }
                }
            } );

        }
    }

    public static Location getLastLocation( Context context )
    {

        if( AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION ) || AdUtils.hasPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) )
        {
            // Only a weak reference is kept, so the shared listener does not hold the caller's
            // context alive.
            contextRef = new WeakReference<>( context );

            // Registers on first use and again after any provider status change.
            if( locationManager == null || needsUpdate )
            {
                needsUpdate = false;
                startLocationUpdates(context);
            }

            /* Retrieve the last known location, e.g. before any update has arrived
           */
            if( lastLocation == null )
            {
                // Covers the gap before the first callback. It can still be null if no provider
                // has a cached fix.
                lastLocation =
                        locationManager.getLastKnownLocation( locationManager.getBestProvider( new Criteria(), false ) );

            }

            return lastLocation;
        }

        // Null when neither location permission is granted.
        return null;
    }
}
