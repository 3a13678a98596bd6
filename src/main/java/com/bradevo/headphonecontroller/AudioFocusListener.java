package com.bradevo.headphonecontroller;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * Tracks audio focus and, after a permanent loss, tries to take the media buttons back.
 */
public final class AudioFocusListener implements
	AudioManager.OnAudioFocusChangeListener {
    boolean   enabled    = false;
    public boolean  hasFocus   = false;
    public boolean  focusEvent = false;
    public boolean  focusLost  = false;
    private Context context;
    public AudioFocusListener(Context c) {
	this.context = c;
	focusEvent = false;
    }
    /*
     * on a permanent focus loss, try to take the headset back after a short
     * wait
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
	focusEvent = true;

	// Reset on every event; nothing here sets it to true.
	focusLost = false;
	switch (focusChange) {
	case AudioManager.AUDIOFOCUS_LOSS:
	    hasFocus = false;
	    // Runs on a thread because it sleeps 2 s. A silent sound plays first, and resuming happens
	    // only if alwaysResume is still set after the wait.
	    Thread t = new Thread(new Runnable() {
		@Override
		public void run() {
		    HeadSetController.playSilentSound();
		    SystemClock.sleep(2000);
		    if (!HeadSetController.alwaysResume)
			return;
		    resumeHeadset();
		}
	    });
	    t.start();
	    break;

	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	    hasFocus = false;
	    break;

	case AudioManager.AUDIOFOCUS_GAIN:
	    hasFocus = true;
	    break;

	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	    hasFocus = false;
	    break;
	default:
	    focusLost = false;
	    hasFocus = false;
	}
    }
    /**
     * Does nothing unless the service is active. Otherwise it waits 500 ms, then waits while a
     * click is pending, polling every clickSpeedMs.
     */
    public void resumeHeadset() {
	if (!HeadSetController.bradeVoService.isActive())
	    return;
	{
	    SystemClock.sleep(500);
	    while (HeadSetController.pressWindow)
		SystemClock.sleep(HeadSetController.clickSpeedMs);
	    boolean stolen = false;
	    // a pending skip flag cancels this resume once
	    if (HeadSetController.bradeVoService.skipNextResume) {
		stolen = true;
		HeadSetController.bradeVoService.skipNextResume = false;
	    }

	    if (stolen) {
		// resume skipped
	    } else {
		// Re-registers the media button receiver only when a component is known, then resumes
		// playback off the calling thread.
		Thread t = new Thread(new Runnable() {

		    @Override
		    public void run() {

			if (HeadSetController.mediaButtonComponent != null) {
			    HeadSetController.bradeVoService.registerMediaButtonReceiver();
			}
			HeadSetController.bradeVoService.resumePlayback();
		    }

		});
		t.start();
	    }
	}
    }
}
