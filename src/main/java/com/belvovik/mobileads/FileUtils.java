package com.belvovik.mobileads;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File caching and etc.
 */
public final class FileUtils
{
    /**
     * Both streams are closed even when copying fails, so callers must not reuse them.
     */
    public static void copyStream( InputStream is, OutputStream os ) throws IOException
    {
        byte[] buffer = new byte[4096];
        try
        {
            int i = 0;
            while( ( i = is.read( buffer ) ) != -1 )
                os.write( buffer, 0, i );
            os.flush();

        } finally
        {
            is.close();
            os.close();
        }
    }

    /**
     * Every line, including the last, gets a trailing '\n' whatever the original line endings
     * were. An empty file gives an empty string.
     */
    public static String readFile( File file ) throws IOException
    {
        BufferedReader reader   = null;
        String         contents = null;
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            reader = new BufferedReader( new FileReader( file ) );
            String line;
            while( ( line = reader.readLine() ) != null )
            {
                stringBuilder.append( line ).append( '\n' );
            }
            contents = stringBuilder.toString();
        } finally
        {
            if( reader != null )
            {
                reader.close();
            }
        }
        return contents;
    }

    /**
     * mkdir creates only the last directory level. The File is returned whether or not creation
     * succeeded.
     */
    public static File getTempDir( Context context )
    {
        File tempDir = new File( context.getCacheDir(), "belvovikTemp" );
        if( !tempDir.exists() )
        {
            tempDir.mkdir();
        }

        return tempDir;
    }
}
