package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Simply provides battery information.
 */
public final class BatteryStatus
{

    private static boolean        registered   = false;
    private static String         batteryState = "";
    /**
     * Takes one reading and then unregisters itself, so each register call yields at most one
     * update.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            // Missing extras give -1, so the state can read "nch,-1".
            int     level    = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
            int     status   = intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            // For example, charging at level 80 gives "ch,80". A full battery counts as charging.
            // The level is the raw EXTRA_LEVEL value, not scaled.
            batteryState = ( charging ? "ch" : "nch" ) + "," + level;

            if( context != null )
            {
                context.unregisterReceiver( batteryReceiver );
                registered = false;
            }
        }
    };

    public static void register( Context context )
    {
        if( context != null )
        {
            // Skips a second registration while a reading is still pending.
            if( !registered )
            {
                context.registerReceiver( batteryReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
            }

            registered = true;
        }
    }

    public static String getState()
    {
        return batteryState;
    }
}
