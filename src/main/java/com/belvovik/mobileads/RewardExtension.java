package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvovik.mobileads.models.BelvovikReward;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains data relating to rewarded video ads
 * The data is gathered from an <Extension></Extension> block
 */
public class RewardExtension implements Parcelable
{

    public static final Creator<RewardExtension> CREATOR = new Creator<RewardExtension>()
    {
        @Override
        public RewardExtension createFromParcel( Parcel in )
        {
            return new RewardExtension( in );
        }

        @Override
        public RewardExtension[] newArray( int size )
        {
            return new RewardExtension[size];
        }
    };
    public final boolean rewardedVideoOn;
    public final String  virtualCurrency;
    public final  int rewardPerView;
    public final String virtualCurrencyImage;
    public final boolean preRollMessageOn;
    public final boolean postRollMessageOn;

    private RewardExtension( boolean rewardedVideoOn, String virtualCurrency, int rewardPerView,
                              String virtualCurrencyImage, boolean preRollMessageOn, boolean postRollMessageOn )
    {
        this.rewardedVideoOn = rewardedVideoOn;
        this.virtualCurrency = virtualCurrency;
        this.rewardPerView = rewardPerView;
        this.virtualCurrencyImage = virtualCurrencyImage;
        this.preRollMessageOn = preRollMessageOn;
        this.postRollMessageOn = postRollMessageOn;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so change both together.
     */
    protected RewardExtension( Parcel in )
    {
        rewardedVideoOn = in.readByte() != 0;
        virtualCurrency = in.readString();
        rewardPerView = in.readInt();
        virtualCurrencyImage = in.readString();
        preRollMessageOn = in.readByte() != 0;
        postRollMessageOn = in.readByte() != 0;
    }

    public static RewardExtension parse( XmlPullParser xmlParser )
            throws IOException, XmlPullParserException
    {
        // The parser must be on the Extension start tag, otherwise require throws.
        xmlParser.require( XmlPullParser.START_TAG, null, "Extension" );
        // Defaults for absent tags: a reward of -1, false flags and null strings.
        int     rewardPerView         = -1;
        boolean rewardedVideoOn       = false;
        boolean preRollMessageOn  = false;
        boolean postRollMessageOn = false;
        String  virtualCurrency       = null;
        String  virtualCurrencyImage  = null;

        // The loop stops at the first END_TAG seen at this level. Each branch must therefore
        // consume its whole child element, or the loop would end early.
        while( xmlParser.next() != XmlPullParser.END_TAG )
        {

            if( xmlParser.getEventType() != XmlPullParser.START_TAG )
            {
                // Skips text and whitespace between child elements.
                continue;
            }

            String name = xmlParser.getName();
            if( name.equals( "RewardedVideoOn" ) )
            {
                rewardedVideoOn = XmlUtils.readBoolean( xmlParser, name );
            } else if( name.equals( "VirtualCurrency" ) )
            {
                virtualCurrency = XmlUtils.readString( xmlParser, name );
            } else if( name.equals( "RewardPerView" ) )
            {
                rewardPerView = XmlUtils.readInt( xmlParser, name );
            } else if( name.equals( "VirtualCurrencyImage" ) )
            {
                virtualCurrencyImage = XmlUtils.readString( xmlParser, name );
            } else if( name.equals( "PreRollMessageOn" ) )
            {
                preRollMessageOn = XmlUtils.readBoolean( xmlParser, name );
            } else if( name.equals( "PostRollMessageOn" ) )
            {
                postRollMessageOn = XmlUtils.readBoolean( xmlParser, name );
            } else
            {
                // Unknown children are skipped with all their nested content so their end tags
                // don't end the loop.
                XmlUtils.skipTag( xmlParser );
            }
        }

        return new RewardExtension( rewardedVideoOn, virtualCurrency, rewardPerView, virtualCurrencyImage,
                preRollMessageOn, postRollMessageOn );
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Each boolean is written as one byte, 1 or 0. The order must match the Parcel
        // constructor.
        dest.writeByte( (byte)( rewardedVideoOn ? 1 : 0 ) );
        dest.writeString( virtualCurrency );
        dest.writeInt( rewardPerView );
        dest.writeString( virtualCurrencyImage );
        dest.writeByte( (byte)( preRollMessageOn ? 1 : 0 ) );
        dest.writeByte( (byte)( postRollMessageOn ? 1 : 0 ) );
    }

    public final BelvovikReward toBelvovikReward(){
        // Only the currency, amount and image carry over into the reward. The on and roll-message
        // flags are dropped.
        return new BelvovikReward( this.virtualCurrency, this.rewardPerView, this.virtualCurrencyImage );
    }
}
