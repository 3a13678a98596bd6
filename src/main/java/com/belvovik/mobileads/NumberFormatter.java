package com.belvovik.mobileads;

public final class NumberFormatter
{

    /**
     * Pads the number with leading zeros to at least places digits. For example, places 4 and
     * number 42 give "0042". Longer numbers are appended whole.
     */
    public static void appendPadded( StringBuilder result, String prefix, int places, long number )
    {
        result.append( prefix );

        if( places > 1 )
        {
            places--;

            // Effectively pad the number with leading zeros equal to the number of places we specified
            for( long val = number; val > 9 && places > 0; val /= 10 )
            {
                places--;
            }

            for( int i = 0; i < places; ++i )
            {
                result.append( '0' );
            }

        }
        // append the number itself after the padding zeros
        result.append( number );

    }
}
