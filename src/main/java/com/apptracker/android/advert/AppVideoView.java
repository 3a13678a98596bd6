package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.apptracker.android.module.AppAd;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppLog;

/**
 * 
 * AppVideoView has extended VideoView. It keeps the last paused position
 * and the allowed skip time of the ad.
 * 
 * 
 */
public class AppVideoView extends VideoView
{
	static final int DEFAULT_TIMEOUT = 400;

	protected MediaPlayer mediaPlayer;

	int skipAllowTime;
	
	public int getSkipAllowTime()
    {
        return skipAllowTime;
    }

    boolean      notStarted = true;
	
	boolean resumed = false;
	
	int lastPausedPosition = 0;
	
	public void setLastPausedPosition(int lastPausedPosition)
    {
        this.lastPausedPosition = lastPausedPosition;
    }

    public MediaPlayer getMediaPlayer()
    {
        return mediaPlayer;
    }

    /**
     * The constructor to map a video view with app module.
     * @param context
     * @param module
     */
    public AppVideoView( Context context, AppAd module ) 
    {
		super(context);
		
		skipAllowTime = module.getAllowSkip();
	}

	public void onResume()
	{
		AppLog.d("",ATNativeAdOptions.decode("")+lastPausedPosition);
		seekTo(lastPausedPosition);
		start();
	}
	
	public void setMediaPlayer(MediaPlayer player)
	{
		this.mediaPlayer = player;
	}
	
	/**
	 * Start the video
	 */
	@Override
	public void start()
	{
		super.start();
		AppLog.d("",AppJSInterface.decode(""));
		
		resumed = false;
	}

	/**
	 * Pause the video.
	 */
	public void onPause()
	{
		lastPausedPosition = this.getCurrentPosition();
		AppLog.d("",AppJSInterface.decode("")+lastPausedPosition);
		this.pause();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		SurfaceHolder holder = getHolder();
		holder.setSizeFromLayout();
		
	}

	
	public int getLastPausedPosition()
	{
		return lastPausedPosition;
	}
}
