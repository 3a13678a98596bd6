package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * General utils
 */
public final class AdUtils
{
    private static final Object LOCK       = new Object();
    private static final Random random = new Random();

    /**
     * Returns the SHA1 hash string in hex for the given string to an unsigned hex string.
     */
    public static String sha1Hex( String plainText )
    {
        String sha1 = null;

        try
        {
            MessageDigest crypt = MessageDigest.getInstance( "SHA-1" );
            crypt.update( plainText.getBytes() );
            byte[] digest = crypt.digest();

            // Java doesn't play well with signed numbers, so we convert to unsigned hex
            StringBuilder sb = new StringBuilder();
            // Each byte gives exactly two hex digits, so the result is always 40 characters. For
            // example, 0x0A becomes 0x10A, which is "10a", and substring(1) leaves "0a".
            for( byte b : digest )
            {
                // convert to unsigned integer
                int unsignedInt = b & 0xFF;
                // add a 1 bit prefix to ensure the String is exactly 2 chars long
                unsignedInt |= 1 << 8;
                // only keep the lowest 8 bits after the conversion
                sb.append( Integer.toHexString( unsignedInt ).substring( 1 ) );
            }
            sha1 = sb.toString();
        } catch( NoSuchAlgorithmException|NullPointerException ignored )
        { }

        return sha1;
    }

    public static float getScreenDensity( Context context )
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    public static String getDeviceType( Context context )
    {
        return AppInfo.getDeviceType();
    }

    public static String getOrientation( Context context )
    {
        DisplayMetrics dm    = context.getResources().getDisplayMetrics();
        String         value = "l";
        // A square screen reports "l". Only a strictly taller display gives "p".
        if( dm.heightPixels > dm.widthPixels )
        {
            value = "p";
        }
        return value;
    }

    public static boolean isEmulator()
    {
        // One matching build property is enough to report an emulator.
        return ( Build.FINGERPRINT.startsWith( "generic/" ) || Build.FINGERPRINT.startsWith( "generic_x86/" ) || Build.MODEL.equals( "google_sdk" ) || Build.MODEL.equals( "Android SDK built for x86" ) || Build.MODEL.contains( "Emulator" ) || Build.DEVICE.equals( "generic_x86" ) || Build.DEVICE.equals( "generic" ) || Build.DEVICE.equals( "vbox86p" ) || Build.BRAND.equals( "generic" ) || Build.BRAND.equals( "generic_x86" ) || Build.HARDWARE.equals( "goldfish" ) || Build.HARDWARE.equals( "vbox86" ) || Build.MANUFACTURER.contains( "Genymotion" ) || Build.PRODUCT.startsWith( "google_sdk" ) || Build.PRODUCT.startsWith( "sdk_" ) );

    }

    public static void runOnMainThread( Runnable runnable )
    {
        // This posts rather than runs, so the runnable executes later even when called from the
        // main thread.
        new Handler( Looper.getMainLooper() ).post( runnable );
    }

    public static Point getScreenSize( Context context )
    {
        Display display =
                ((WindowManager)context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        Point screenSize = new Point();

        // getSize exists from API 13. Older versions fall back to the width and height getters.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
        {
            display.getSize( screenSize );
        } else
        {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }

        return screenSize;
    }

    public static String getBatteryState( Context context )
    {
        // onReceive runs later on the main thread. This call can therefore return the state from
        // an earlier broadcast, or an empty string before the first one.
        BatteryStatus.register( context );
        return BatteryStatus.getState();
    }

    public static String getLocationString( Context context )
    {
        Location location = LocationHelper.getLastLocation( context );
        // Returns an empty string when no location is known or the fix is older than 1800000 ms,
        // which is 30 minutes.
        if( location == null )
            return "";
        else if( System.currentTimeMillis() - location.getTime() > 1800000 )
            return "";
        // The result has the form "lat,lng", using the default double formatting.
        return location.getLatitude() + "," + location.getLongitude();
    }

    public static boolean hasPermission( Context context, String permission )
    {
        return context.checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
    }
}
