package com.belvovik.mobileads;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Basically handles loading of fonts from resources rather than from assets folder
 * With a caching layer on top
 */
public class FontLoader
{

    private static final String     tag          = FontLoader.class.getSimpleName();
    private static       Typeface   semiboldFont = null;
    private static       Typeface   lightFont    = null;
    private static       Typeface   regularFont  = null;

    /**
     * Cached in a static after the first load. A failed load returns null and is retried on the
     * next call. The same applies to the other two getters.
     */
    public static Typeface getSemiboldFont( Context context )
    {
        if( semiboldFont == null )
        {
            semiboldFont = loadFont( context, R.raw.opensans_semibold_ttf );
        }

        return semiboldFont;
    }

    public static Typeface getLightFont( Context context )
    {
        if( lightFont == null )
        {
            lightFont = loadFont( context, R.raw.opensans_light_ttf );
        }

        return lightFont;
    }

    public static Typeface getRegularFont( Context context )
    {
        if( regularFont == null )
        {
            regularFont = loadFont( context, R.raw.opensans_regular_ttf );
        }

        return regularFont;
    }

    private static Typeface loadFont( Context context, int resourceID )
    {
        InputStream          in         = null;
        BufferedOutputStream bs         = null;
        Typeface             typeface   = null;
        // The file name is the full resource name, which contains ':' and '/'. That is why the
        // parent directories are created below.
        File                 tempFile   = new File( context.getCacheDir() + "/" + context.getResources().getResourceName( resourceID ) );
        byte[] buff;

        try
        {
            if( !tempFile.exists() )
            {
                tempFile.getParentFile().mkdirs();
            }

            // Read the raw font resource and store it to a temporary File
            in = context.getResources().openRawResource( resourceID );
            // The buffer is sized from available(). The loop below copies as many chunks as read
            // returns.
            buff = new byte[in.available()];
            // The file is rewritten on every load, even when it already exists.
            bs = new BufferedOutputStream( new FileOutputStream( tempFile ) );

            int     readSize;
            while( ( readSize = in.read( buff ) ) > 0 )
            {
                bs.write( buff, 0, readSize );
            }
            bs.flush();

            // Create the actual Typeface from the temp File
            typeface = Typeface.createFromFile( tempFile );
        } catch( Exception ignored )
        {
        } finally
        {
            try
            {
                if( bs != null )
                {
                    bs.close();
                }
                if( in != null )
                {
                    in.close();
                }
            } catch( IOException ignored )
            {
            }
        }

        // Null if any step failed, since every exception is swallowed.
        return typeface;
    }
}
