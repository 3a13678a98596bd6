package com.belvovik.mobileads;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;

/*
    Tracks the current video progress in seconds
 */
public abstract class PlaybackProgressTracker
{
    private static final String tag = PlaybackProgressTracker.class.getSimpleName();
    public              MediaPlayer mediaPlayer;
    /**
     * new Handler() binds to the constructing thread's Looper, so the tracker must be created on a
     * Looper thread.
     */
    private Handler handler = new Handler();
    public int currentSecond = -1;

    public boolean paused = true;

    public Runnable progressRunnable = new Runnable()
    {
        int delay, position;
        @Override
        public void run()
        {
            if( !paused && mediaPlayer != null )
            {
                try
                {
                    position = mediaPlayer.getCurrentPosition();
                } catch( IllegalStateException e )
                {
                    // The player cannot report a position in its current state. Polling stops
                    // until progressRunnable is posted again.
                    return;
                }

                // Until playback reports a position, this polls again at once without reporting a
                // second.
                if( currentSecond == -1 && position <= 0 )
                {
                    handler.post( this );
                } else
                {
                    // The next run lands on the following whole second of playback. For example,
                    // position 2600 gives second 3 and delay 1400, and position 2400 gives second
                    // 2 and delay 600.
                    currentSecond = Math.round( position / 1000f );
                    delay = 1000 - (position - ( currentSecond * 1000 ));
                    handler.postAtTime( this, SystemClock.uptimeMillis() + delay );

                    onProgressChanged( currentSecond );
                }
            }
        }
    };

    public abstract void onProgressChanged( int currentSecond );

    public final void stop()
    {
        paused = true;
        handler.removeCallbacks( progressRunnable );
    }

    public final void release()
    {
        paused = true;

        if( handler != null )
        {
            handler.removeCallbacks( progressRunnable );
            handler = null;
        }

        if( mediaPlayer != null )
        {
            mediaPlayer = null;
        }

        // After release, handler and progressRunnable are null, so the tracker cannot be
        // restarted.
        progressRunnable = null;
    }
}
