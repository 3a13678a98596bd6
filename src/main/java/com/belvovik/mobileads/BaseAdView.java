package com.belvovik.mobileads;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * this is a just a backbone class that contains general utility/behavior for extending
 * views in the ad package
 */
public abstract class BaseAdView extends FrameLayout
{


    protected final String tag = getClass().getSimpleName();
    protected String mZoneId;
    private   boolean    mDestroyed = false;
    private   VastLoadTask mTask;

    public BaseAdView( Context context )
    {
        this( context, null );
    }

    public BaseAdView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public BaseAdView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        if( attrs != null )
        {
            mZoneId = extractZoneId( attrs );
        }
    }

    /**
     * Returns the value of the first attribute named zone_id, or null when there is none.
     */
    public static String extractZoneId( AttributeSet attrs )
    {
        if( attrs != null )
        {
            for( int index = 0; index < attrs.getAttributeCount(); index++ )
            {
                if( "zone_id".equals( attrs.getAttributeName( index ) ) )
                {
                    return attrs.getAttributeValue( index );
                }
            }
        }

        return null;
    }

    public void setAdZoneId( String zoneId )
    {
        // In test mode any zone ID is accepted, even null. Otherwise an invalid ID clears the
        // current one.
        if( Belvovik.isTestMode() || AdBase.isZoneIdValid( zoneId ) )
            mZoneId = zoneId;
        else
        {
            Log.e( "[Belvovik_SDK]", "Zone ID is not valid." );
            mZoneId = null;
        }
    }

    public String getAdZoneId()
    {
        return this.mZoneId;
    }

    public abstract void show();

    public abstract void pause();

    public abstract void resume();

    public void destroy()
    {
        if( mTask != null )
        {
            // cancel(true) interrupts a load that is already running before the view is marked
            // destroyed.
            mTask.cancel( true );
            mTask = null;
        }

        mDestroyed = true;
    }

    public boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public void onVisibilityChanged( View changedView, int visibility )
    {
        // Visibility, size, focus and attach callbacks all drive pause and resume. Subclasses must
        // therefore tolerate repeated calls in any order.
        if( visibility != VISIBLE )
        {
            pause();
        } else
        {
            resume();
        }
    }


    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        // A size below 10 px in either dimension counts as hidden.
        if( w >= 10 && h >= 10 )
        {
            resume();
        } else
        {
            pause();
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasWindowFocus )
    {
        // The super call keeps FrameLayout's own focus handling before the ad reacts.
        super.onWindowFocusChanged( hasWindowFocus );
        if( hasWindowFocus )
        {
            resume();
        } else
        {
            pause();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        resume();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        pause();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState( Parcelable state )
    {
        super.onRestoreInstanceState( state );
    }
}
