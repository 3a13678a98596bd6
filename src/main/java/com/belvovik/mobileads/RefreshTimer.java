package com.belvovik.mobileads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ticks a listener on a fixed-rate background executor. After pause and start, the next tick lands
 * where the interrupted interval would have ended.
 */
public final class RefreshTimer
{
    long lastRunTime = -1L;
    final OnTickListener listener;
    private final long                 refreshRate;
    private final long                 initialDelay;
    private final String               TAG      = getClass().getSimpleName();
    private       long                 pauseTime = -1L;
    private ScheduledExecutorService executor;

    private RefreshTimer( final OnTickListener listener, long refreshRate, long initialDelay )
    {
        if( refreshRate <= 0 )
        {
            throw new IllegalArgumentException( "refresh rate is " + refreshRate + " which is <= 0" );
        }
        if( initialDelay < 0 )
        {
            throw new IllegalArgumentException( "initial delay " + initialDelay + " which is < 0" );
        }

        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.listener = listener;
        this.refreshRate = refreshRate;
        this.initialDelay = initialDelay;
    }

    public RefreshTimer( final OnTickListener listener, final int rate )
    {
        // The first tick waits one full rate, in milliseconds.
        this( listener, rate, rate );
    }

    public final void start()
    {
        // A timer that is already running is left alone. Only a new, reset or paused timer is
        // scheduled.
        if( lastRunTime <= 0 || executor.isShutdown() )
        {
            long delay;
            if( lastRunTime != -1 )
            {
                // time left until the next tick, since part of the interval
                // already elapsed between the last tick and the pause
                long elapsed = pauseTime - lastRunTime;
                // For example, with a rate of 30000 ms and a pause 10000 ms after the last tick,
                // the next tick comes 20000 ms after start.
                delay = refreshRate - elapsed;
            } else
            {
                // first start, use initial delay
                delay = initialDelay;
            }
            final Runnable tick = new Runnable()
            {

                @Override
                public void run()
                {
                    lastRunTime = System.currentTimeMillis();
                    listener.onTick();

                }
            };

            // Setting this at start means a pause before the first tick still counts the time
            // already elapsed. It is set back by the part of the interval that passed before a
            // pause, so a second pause measures the whole interval.
            lastRunTime = System.currentTimeMillis() - ( refreshRate - delay );

            // A shut-down executor cannot be reused, so each start builds a new one.
            this.executor = Executors.newSingleThreadScheduledExecutor();

            this.executor.scheduleAtFixedRate( tick, delay, refreshRate, TimeUnit.MILLISECONDS );
        }

    }

    public final void pause()
    {
        // shutdownNow interrupts a running tick and drops pending ones.
        this.executor.shutdownNow();

        pauseTime = System.currentTimeMillis();
    }

    public final void reset()
    {
        this.executor.shutdownNow();
        // -1 makes the next start use the initial delay instead of resuming the interrupted
        // interval.
        lastRunTime = -1;
    }

    public interface OnTickListener
    {
        void onTick();
    }


}
