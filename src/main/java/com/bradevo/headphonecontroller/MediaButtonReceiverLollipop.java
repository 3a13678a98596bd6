/*
 * Runs a foreground service that owns a MediaSession, receives headset button events through its
 * callback, and turns them into actions on the preferred media player. A key-down can start a hold
 * loop that steps the music volume. A release adds one to a shared click count and, if no counting
 * window is open, starts handleKeyUp on a worker thread. handleKeyUp waits until clicks stop
 * arriving within clickSpeedMs, then maps the count through selectAction to playback, spoken time
 * or caller, player switching, volume mode, or data and Wi-Fi toggles. The callback, hold loops
 * and action threads share nearly all state through static HeadSetController fields and coordinate
 * through those flags and fixed sleeps.
 */
package com.bradevo.headphonecontroller;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.bradevo.utils.AdUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Started service that registers itself in HeadSetController.mediaButtonReceiver on creation and
 * clears that reference on destruction, so other code reaches it through that static field.
 */
public class MediaButtonReceiverLollipop extends Service {
	private static final String TAGBASE = "HeadSetController.MediaButtonReceiverLollipop.Service";
	Notification notification;
	Context context = null;
	private final String threadName = "DOWN THREAD";
	private final Integer sleepDelay = 1000;
	ContactNameResolver contactResolver = null;
	private ResolveInfo preferredPlayerInfo = null;
	private boolean initFlag = false;
	private boolean previousPending = false; // Focus for Previous() - allows sync attempt before proceed to previous to ensure force prev
	private boolean rwcActivationPending = false;
	/**
	 * Set true by handleKeyUp while it counts clicks, so the polling loops of an action still
	 * running on an earlier worker thread stop waiting early; cleared again once counting ends.
	 */
	private boolean interrupted = false;
	/**
	 * Key code the action methods forward to the player; selectAction resets it to HEADSETHOOK
	 * before each dispatch, and playNext and playPrevious overwrite it with their own key.
	 */
	int mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
	/**
	 * Click count chosen by handleKeyUp; it indexes HeadSetController.actionIds in selectAction
	 * and is passed to bradeVoService.performAction.
	 */
	int pressType = -1;
	protected MediaSession mediaSession = null;
	private AudioFocusListener audioFocusHandler = null;
	private boolean switchInProgress = false;
	private boolean actionPending = true;
	/**
	 * Key code of the last event seen by the callback; handleKeyUp reads it so a single NEXT or
	 * PREVIOUS press maps to next or previous instead of play/pause.
	 */
	private int keyCode;

	/**
	 * Only records the intent for later use by stopService; returning null means binders get no
	 * interface.
	 */
	@Override  public IBinder onBind(Intent intent) { HeadSetController.serviceIntent = intent; return null; }

	@Override public void onCreate()  { super.onCreate();

		context = this;

		// Publishing the instance before anything else lets other code reach this service while
		// the rest of onCreate is still running.
		HeadSetController.mediaButtonReceiver = this;
		contactResolver = new ContactNameResolver(context);
		audioFocusHandler = new AudioFocusListener(context);





		// API 26+ starts in the foreground with a notification on the app's channel. Below 26 the
		// service starts itself so onStartCommand runs.
		if(Build.VERSION.SDK_INT >= 26){
			AdUtils.createNotificationChannel(context, getResources().getString(R.string.app_name));
			notification = AdUtils.buildNotification(context,false, null,"is Running..");
				// The same id 987654321 is used again in onStartCommand and
				// hideForegroundNotification, so all three must stay in step.
				startForeground(987654321,notification);
		}else{
			// An empty Notification is enough below API 26 because onStartCommand passes it to
			// startForeground again.
			notification = new Notification();
			startService(new Intent(this, MediaButtonReceiverLollipop.class));
		}
	}

	/**
	 * Deactivates and releases the session created in onStartCommand before dropping the static
	 * reference.
	 */
	@Override public void onDestroy() {
		mediaSession.setActive(false);
		mediaSession.release();
		mediaSession = null; 
		HeadSetController.mediaButtonReceiver = null;
		super.onDestroy();		
	}

	/**
	 * Receiver whose onReceive ignores every broadcast; button events reach this service through
	 * mediaCallback instead.
	 */
	public class MediaButtonIntentReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context _context, Intent _intent) {}

	}  

  @Override
  public int onStartCommand(Intent intent,int flags,int startId){
	  try {
		  // The first start with no app context records this service and starts BradeVoService,
		  // which the action methods later reach through HeadSetController.bradeVoService.
		  if (HeadSetController.appContext == null) {
			  HeadSetController.appContext = this;
			  AdUtils.startServiceCompat(this, BradeVoService.class);
		  }
		  HeadSetController.serviceIntent = intent;
		  // Called on every start command, on all API levels, so the service runs in the
		  // foreground even below 26.
		  startForeground(987654321, notification);
		  if (HeadSetController.bradeVoService != null) HeadSetController.bradeVoService.notificationShown = true;
		  // On API 26+ without keep-running, the foreground notification is detached and cancelled once
		  // shown, so the service keeps running without a visible notification.
		  if(Build.VERSION.SDK_INT>=26  && (!HeadSetController.keepServiceRunningEnabled)){
			  AdUtils.hideForegroundNotification(this, 987654321);
		  }


		  // Each start command replaces the session, so the previous one is released first and
		  // only one session is ever live for this service.
		  if (mediaSession != null) mediaSession.release();
		  mediaSession = new MediaSession(context, "TAG");

		  // Both flags plus the callback make this session receive media button events;
		  // setActive(true) must follow setCallback so no event arrives without a handler.
		  mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		  mediaSession.setCallback(mediaCallback);
		  mediaSession.setActive(true);
		  PlaybackState.Builder statebuilder = (new PlaybackState.Builder()).setActions(PlaybackState.ACTION_PLAY_FROM_URI | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY);
		  // The session reports STATE_PLAYING at position 0 and speed 1.0 with the action mask
		  // above, presenting itself as an active player for those transport actions.
		  PlaybackState state = statebuilder.setState(PlaybackState.STATE_PLAYING, 0, (float) 1.00, SystemClock.elapsedRealtime()).build();
		  mediaSession.setPlaybackState(state);
		  // sticky means keep running . . . shutdown by killing service
		  return super.onStartCommand(intent, flags, startId);
	  }catch(Exception ignored){}
	  // Reached only when the block above throws; the exception is dropped and the service still
	  // asks to be restarted.
	  return START_STICKY;
  }


	final Boolean stopped = false;
	Boolean paused = false;
	/**
	 * Session callback on the main thread; long work such as click counting and volume stepping is
	 * moved onto new threads so this method can return at once.
	 */
	MediaSession.Callback mediaCallback = new MediaSession.Callback() {


	@Override
	public final boolean onMediaButtonEvent(Intent mediaButtonIntent) {
		// A pending session reset restarts BradeVoService once and then clears the flag, so later
		// events skip it.
		if(HeadSetController.sessionReset){
			context.startService(new Intent(context, BradeVoService.class));
			HeadSetController.sessionReset = false;
		}
		// With restartServiceOnChange off, the session steps back by going inactive and the event
		// gets the default MediaSession handling.
		if(!HeadSetController.restartServiceOnChange) {

			if(mediaSession != null)
				mediaSession.setActive(false);
			return super.onMediaButtonEvent(mediaButtonIntent);
		} else {
			KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if(event != null) {
				keyCode = event.getKeyCode();
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					// While a directed volume ramp is running, key-downs are ignored here so a
					// click can stop the ramp without also starting a hold loop.
					if(!HeadSetController.rampPending) {
						HeadSetController.keyHeld = true;
						// holdLoopRunning guards against starting a second hold loop while one is
						// still stepping.
						if(!HeadSetController.holdLoopRunning) {
							// The worker prepares a Looper before running the loop and quits it
							// before loop() is entered.
							new Thread(new Runnable(){
								public void run() {
									Looper.prepare();
									holdVolumeLoop();
									Looper.myLooper().quitSafely();
									Looper.loop();
								}
							}).start();
						}
					}
				} else {
					// Release ends any hold stepping and zeroes holdTime before the click is
					// counted.
					HeadSetController.volumeLoopActive = false;
					HeadSetController.keyHeld = false;
					HeadSetController.holdTime = 0;
					HeadSetController.clickCount++;
					// While handleKeyUp's counting window is open the release only raises
					// clickCount; that running handleKeyUp then sees the larger count and waits
					// longer.
					if(!HeadSetController.pressWindow) {
						try{
							new Thread(new Runnable(){
								public void run() {
									Looper.prepare();
									handleKeyUp();
									Looper.myLooper().quitSafely();
									Looper.loop();
								}
							}).start();
						} catch (OutOfMemoryError e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		return false;
	}
};

	/**
	 * Listener with an empty handler; requestAudioFocus registers audioFocusHandler, not this one.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		private final String focusName = new StringBuilder(TAGBASE).append(".OnAudioFocusChangeListener").toString();

		@Override
		public void onAudioFocusChange(int focusChange) {

		}
	};

  // while the button is held down, steps the music volume up (no prior click) or down (one prior click)
  public static void holdVolumeLoop() {

		// Set before the first sleep so a second key-down arriving within 100 ms does not start
		// another loop.
		HeadSetController.holdLoopRunning = true;
		SystemClock.sleep(100);
		while(HeadSetController.keyHeld) {
			// holdTime grows by clickSpeedMs every 100 ms tick but must exceed clickSpeedMs, so
			// the first tick never changes volume. With clickSpeedMs 300: first tick 300, no step;
			// second tick 600, one step; then one step per tick. Key-up resets it to 0, so each
			// new hold starts with that skipped tick.
			HeadSetController.holdTime = HeadSetController.holdTime + HeadSetController.clickSpeedMs;
			if(HeadSetController.holdTime > HeadSetController.clickSpeedMs) {
				HeadSetController.volumeStepped = true;
				int vol = HeadSetController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// clickCount picks the direction: a hold with no earlier click raises the volume,
				// a hold after one click lowers it, and any other count only marks volumeStepped.
				if(HeadSetController.clickCount == 0) HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol + 1, 0);
				if(HeadSetController.clickCount == 1) HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol - 1, 0);
			}
			SystemClock.sleep(100);
		}

		// Clearing holdLoopRunning last lets resetPressState and handleKeyUp clear the click
		// counters again.
		HeadSetController.holdTime = 0;
		HeadSetController.holdLoopRunning = false;
	}

	/**
	 * Counters are kept while a hold loop runs, because that loop reads clickCount to choose its
	 * direction.
	 */
	private static void resetPressState() {
		if (!HeadSetController.holdLoopRunning){
			HeadSetController.clickCount = 0;
			HeadSetController.clickIndex = 0;
		}
	}



	/**
	 * Says the current time; in volume mode it only speaks the warning message instead.
	 */
	private void announceTime(){
		actionPending = false;
		resetPressState();
		if(HeadSetController.volumeWarningMode) {
			resetPressState();
			HeadSetController.volumeLoopActive = false;
			speakMessage(context.getResources().getString(R.string.warningVolumeMode));
		} else {

			// before speaking, get the current time
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			// DateFormat.SHORT gives the locale's short time form without seconds.
			String now = timeFormat.format(new Date());

			// if speech is enabled, do it
			if(HeadSetController.speechEnabled) {
				// make sure to track currently playing state
				boolean wasPlaying = HeadSetController.audioManager.isMusicActive();
				// temporarily pause music if it's playing
				if(wasPlaying) MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
				// speak the time
				HeadSetController.speakText(now);
				// wait a moment for the tts to engage
				SystemClock.sleep(sleepDelay * 2);
				// resume music if it was playing
				if(wasPlaying) MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
				// The shared wasPlaying flag is cleared here, separately from the local copy used
				// to resume music.
				HeadSetController.wasPlaying = false;
			}
		}
	}

	/**
	 * Looks up the most recent call, speaks the resolved caller name through the calling string,
	 * then dials that number.
	 */
	private void announceCaller(){
		actionPending = false;
		resetPressState();
		if(HeadSetController.volumeWarningMode) {
			resetPressState();
			HeadSetController.volumeLoopActive = false;
			speakMessage(context.getResources().getString(R.string.warningVolumeMode));
		} else {
			CallLogHelper call = new CallLogHelper(context);
			CallLogHelper.CallInfo currentCall = call.getLastCall();
			String name = contactResolver.resolveCallerName(currentCall.number);

			HeadSetController.speakText(String.format(context.getResources().getString(R.string.calling), name));
			call.dial(currentCall.number);	
		}		
	}

	/**
	 * Flips mobile data through notifier based on its current state and, with speech on, announces
	 * the new state.
	 */
	private void toggleMobileData(){
		actionPending = false;
		resetPressState();
		if(HeadSetController.volumeWarningMode) {
			resetPressState();
			HeadSetController.volumeLoopActive = false;
			speakMessage(context.getResources().getString(R.string.warningVolumeMode));
		} else {
			if(HeadSetController.notifier.isMobileDataEnabled()) {
				HeadSetController.notifier.disableMobileData();
				if(HeadSetController.speechEnabled) HeadSetController.speakText(context.getString(R.string.disableData));
			} else {
				HeadSetController.notifier.enableMobileData();
				if(HeadSetController.speechEnabled) HeadSetController.speakText(context.getString(R.string.enableData));
			}
		}
	}

	/**
	 * Flips Wi-Fi the same way as toggleMobileData, announcing the new state when speech is
	 * enabled.
	 */
	private void toggleWifi(){
		actionPending = false;
		resetPressState();
		if(HeadSetController.volumeWarningMode) {
			resetPressState();
			HeadSetController.volumeLoopActive = false;
			speakMessage(context.getResources().getString(R.string.warningVolumeMode));
		} else {
			if(HeadSetController.notifier.isWifiEnabled()) {
				HeadSetController.notifier.disableWifi();
				if(HeadSetController.speechEnabled) HeadSetController.speakText(context.getString(R.string.disableWifi));
			} else {
				HeadSetController.notifier.enableWifi();
				if(HeadSetController.speechEnabled) HeadSetController.speakText(context.getString(R.string.enableWifi));
			}
		}
	}

	/**
	 * Moves to the next visible player in resolvedPlayers, saves the choice, announces it and
	 * tries to start playback there.
	 */
	private void switchNextReceiver(){
		{
			int t = 0;
			switchInProgress = true;
			actionPending = true;
			rwcActivationPending = true;
			if(HeadSetController.volumeWarningMode) {
				HeadSetController.clickCount = 0;
				HeadSetController.clickIndex = 0;
				HeadSetController.volumeLoopActive = false;
			}
			mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
			if(HeadSetController.audioManager.isMusicActive()){
				if(rwcActivationPending)HeadSetController.bradeVoService.skipFastRegister = true;
				MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
				// Polls up to 9 times at 50 ms, about 450 ms, for the old player to stop after the
				// pause key.
				for(t = 0; t <= 8; t++) {
					SystemClock.sleep(50);
					if (interrupted) break;
					if (!HeadSetController.audioManager.isMusicActive()) break;
				}
			}
			if(HeadSetController.audioManager.isMusicActive()){
				rwcActivationPending = true;
				requestAudioFocus();
				// When focus was granted the check inside succeeds on the first pass, so this adds
				// one 25 ms pause.
				if(audioFocusGranted){
					for(t = 0; t <= 16; t++) {
						SystemClock.sleep(25);
						if (audioFocusGranted) break;
					}
				}
			}

			// Requires searching to be true on entry. Each pass moves one step and wraps, e.g.
			// with 3 players index 2 becomes 3, then 0; the loop stops at the first player whose
			// class name is not in hiddenAppsList.
			while(HeadSetController.searching)
			{
				HeadSetController.preferredPlayerIndex++;
				if(HeadSetController.preferredPlayerIndex >= HeadSetController.resolvedPlayers.size()){
					HeadSetController.preferredPlayerIndex = 0;
				}
				preferredPlayerInfo = HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex);
				HeadSetController.preferredPlayerParts[0] = preferredPlayerInfo.activityInfo.packageName;
				HeadSetController.preferredPlayerParts[1] = preferredPlayerInfo.activityInfo.name;
				if(HeadSetController.hiddenAppsList.indexOf(HeadSetController.preferredPlayerParts[1].toString()) == -1)
				{
					HeadSetController.searching=false;
				}
			}
			// Restored to true so the next switch can run the search loop again.
			HeadSetController.searching=true;
			HeadSetController.preferredPlayerLabel = MediaButtonHelper.getAppLabel(HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex), context.getPackageManager());

			// suppressPrefsSave skips saving for a single switch and is cleared at once.
			if(HeadSetController.suppressPrefsSave) { HeadSetController.suppressPrefsSave = false; } else {
				SharedPreferences prefs = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CurrentReceiver", HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex).toString());
				editor.putInt("SwitchIndex", HeadSetController.preferredPlayerIndex);
				if(HeadSetController.fromUnplug==false){
					editor.putInt("audioRingerMode", HeadSetController.savedRingerMode);
					editor.putBoolean("wasPlayingBeforeUnplug", HeadSetController.wasPlaying);
				}
				// fromUnplug only keeps ringer mode and the unplug play state from being saved
				// this once; it is cleared on every save.
				HeadSetController.fromUnplug = false;
				editor.commit();
			}

		
			// Waits 500 ms for speech to begin, then polls every 500 ms until the label has been
			// spoken, so play is not sent over it.
			if(HeadSetController.speechEnabled) {
				HeadSetController.speakText(HeadSetController.preferredPlayerLabel);
				SystemClock.sleep(500);
				while(HeadSetController.tts.isSpeaking()) {SystemClock.sleep(500);}
			}
			// Play is sent only when nothing is playing, followed by a fixed 2 s wait for the new
			// player to start.
			if(!HeadSetController.audioManager.isMusicActive())
			{
				// if trying to start, send play and wait


				MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]),  false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
				SystemClock.sleep(2000);
			}
			// Then polls up to 9 times at 100 ms and, if retryLaunch is set, sends play once more.
			if(!HeadSetController.audioManager.isMusicActive())
			{
				for(int i = 0; i <= 8; i++) {
					SystemClock.sleep(100);
					if(interrupted) break;
					if(HeadSetController.audioManager.isMusicActive()) break;
				}
				if(HeadSetController.retryLaunch)
					if(!HeadSetController.audioManager.isMusicActive())
						MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
			}
		}


	}

	/**
	 * Pauses anything playing, lets BradeVoService perform the action, then starts the preferred
	 * player if it was idle or still playing, with a service restart as a fallback.
	 */
	private void playPause(){
		{


			int t;
			actionPending  = true;
			// True when nothing was playing at entry; it decides whether play is sent after
			// performAction.
			rwcActivationPending = !HeadSetController.audioManager.isMusicActive();
			HeadSetController.wasPlaying = true;
			if(HeadSetController.audioManager.isMusicActive()) {
				if(rwcActivationPending)HeadSetController.bradeVoService.skipFastRegister = true;
				MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
				for(t = 0; t <= 8; t++) {
					SystemClock.sleep(50);
					if (interrupted) break;
					if (!HeadSetController.audioManager.isMusicActive()) break;
				}
			}
			if(HeadSetController.audioManager.isMusicActive()) {
				rwcActivationPending = true;
				requestAudioFocus();
				if (audioFocusGranted) {
					for (t = 0; t <= 16; t++) {
						SystemClock.sleep(25);
						if (audioFocusGranted) break;
					}
				}
			}


			// Only the performAction call is guarded; skipPlayerSync is cleared every time, so it
			// suppresses a single sync.
			if (!HeadSetController.skipPlayerSync)
				HeadSetController.bradeVoService.performAction(pressType);
				HeadSetController.skipPlayerSync = false;

				if(rwcActivationPending)MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);


			// if trying to start, send play and wait
				if(rwcActivationPending) {
					// After play, 500 ms is allowed for audio to appear before the fallback below.
					SystemClock.sleep(500);

					if (!HeadSetController.audioManager.isMusicActive())
					  {
						// Fallback: stops the service named by serviceIntent, rebinds
						// BradeVoService, then polls up to 9 times at 500 ms, about 4.5 s, before
						// a final retry.
						if(HeadSetController.serviceIntent != null)HeadSetController.bradeVoService.stopService(HeadSetController.serviceIntent);
							HeadSetController.bradeVoService.bindBradeVoService();
							SystemClock.sleep(500);
							for (int i = 0; i <= 8; i++) {
								SystemClock.sleep(500);
								if (interrupted) break;
								if (HeadSetController.audioManager.isMusicActive()) break;
							}
							if (HeadSetController.retryLaunch) {
								if (!HeadSetController.audioManager.isMusicActive())
									MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_MEDIA_PLAY, null);
							}
							return;

					}
				}
			}

	}

	/**
	 * Pauses the player, performs the action, sends NEXT and then escalates: play, a retried play,
	 * and finally a service restart, until audio is active.
	 */
	protected final void playNext() {
		{
			actionPending = true;
			if(!HeadSetController.volumeWarningMode) {
				rwcActivationPending = true;
				int t;
				if(HeadSetController.volumeWarningMode) {
					HeadSetController.clickCount = 0;
					HeadSetController.clickIndex = 0;
					HeadSetController.volumeLoopActive = false;
				}
				mediaKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
				// skipFastRegister is set before pausing, which happens only when music is active.
				if(HeadSetController.audioManager.isMusicActive()){
					HeadSetController.bradeVoService.skipFastRegister = true;
					MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
					for(t = 0; t <= 8; t++) {
						SystemClock.sleep(50);
						if (interrupted) break;
						if (!HeadSetController.audioManager.isMusicActive()) break;
					}
				}
				if(HeadSetController.audioManager.isMusicActive()){
					rwcActivationPending = true;
					requestAudioFocus();
					if(audioFocusGranted){
						for(t = 0; t <= 16; t++) {
							SystemClock.sleep(25);
							if (audioFocusGranted) break;
						}
					}
				}
				// performAction runs before the NEXT key is sent to the preferred player
				// component.
				HeadSetController.bradeVoService.performAction(pressType);
				MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, mediaKeyCode, null);
				// Waits up to 21 polls at 100 ms, about 2.1 s, for playback to resume after NEXT.
				for(t = 0; t <= 20; t++) {
					SystemClock.sleep(100);
					if(interrupted) break;
					if(HeadSetController.audioManager.isMusicActive()) break;
				}
				if(!HeadSetController.audioManager.isMusicActive()) {
					MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
				}
				if(!HeadSetController.audioManager.isMusicActive()) {
					for(t = 0; t <= 8; t++) {
						SystemClock.sleep(100);
						if (interrupted) break;
						if (HeadSetController.audioManager.isMusicActive()) break;
					}
					if (HeadSetController.retryLaunch) {
						if (!HeadSetController.audioManager.isMusicActive())
							MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_MEDIA_PLAY, null);
					}
				}
				// Last resort, as in playPause: stop the service, rebind, poll about 4.5 s and
				// retry play.
				if(!HeadSetController.audioManager.isMusicActive()) {
					if(HeadSetController.serviceIntent != null) HeadSetController.bradeVoService.stopService(HeadSetController.serviceIntent);
					HeadSetController.bradeVoService.bindBradeVoService();
					SystemClock.sleep(500);
					for(t = 0; t <= 8; t++) {
						SystemClock.sleep(500);
						if(interrupted) break;
						if(HeadSetController.audioManager.isMusicActive()) break;
					}
					if(HeadSetController.retryLaunch) {
						if (!HeadSetController.audioManager.isMusicActive())
							MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_MEDIA_PLAY, null);
					}
				}
				// Records whether music ended up active, for the unplug handling that reads
				// wasPlayingBeforeUnplug.
				savePlaybackState();
			} else {
				HeadSetController.volumeLoopActive = false;
				speakMessage(context.getResources().getString(R.string.warningVolumeMode));
			}
		}

	}

	/**
	 * Stops or pauses the current player, performs the action and sends PREVIOUS, then restarts
	 * playback with retries that depend on the player package.
	 */
	protected final void playPrevious(){{

		actionPending = true;
		if(HeadSetController.volumeWarningMode) {
			HeadSetController.volumeLoopActive = false;
			speakMessage(context.getResources().getString(R.string.warningVolumeMode));
		} else {		
			// Captures the play state at entry; PREVIOUS is sent only if music was playing then.
			HeadSetController.wasPlaying = HeadSetController.audioManager.isMusicActive();	
			if(HeadSetController.volumeWarningMode) {
				HeadSetController.clickCount = 0;
				HeadSetController.clickIndex = 0;
				HeadSetController.volumeLoopActive = false;
			}
			previousPending = true;
			if(HeadSetController.volumeWarningMode) {
				HeadSetController.volumeLoopActive = false;
				speakMessage(context.getResources().getString(R.string.warningVolumeMode));
			} else {

				int t;
				mediaKeyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				// One hard-coded package gets PAUSE here and every other player gets STOP.
				if (!HeadSetController.preferredPlayerParts[0].equals("com.mxtech.videoplayer.ad")) {
					if (HeadSetController.audioManager.isMusicActive()) {
						HeadSetController.bradeVoService.skipFastRegister = true;
						MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_STOP, null);
					}
				} else {
					if (HeadSetController.audioManager.isMusicActive()) {
						HeadSetController.bradeVoService.skipFastRegister = true;
						MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
					}
				}
				// If music is still active, a PAUSE follows and playback is polled for about 450
				// ms.
				if (HeadSetController.audioManager.isMusicActive()) {
					MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
					for (t = 0; t <= 8; t++) {
						SystemClock.sleep(50);
						if (interrupted) break;
						if (!HeadSetController.audioManager.isMusicActive()) break;
					}
				}
				if (HeadSetController.audioManager.isMusicActive()) {
					rwcActivationPending = true;
					requestAudioFocus();
					if (audioFocusGranted) {
						for (t = 0; t <= 16; t++) {
							SystemClock.sleep(25);
							if (audioFocusGranted) break;
						}
					}
				}
				HeadSetController.bradeVoService.performAction(pressType);
				if (HeadSetController.wasPlaying)
					MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, mediaKeyCode, null);
				// Fixed 600 ms for the player to act on PREVIOUS before checking playback.
				SystemClock.sleep(600);

				// A second hard-coded package is left alone here; every other idle player gets
				// PLAY.
				if (!HeadSetController.audioManager.isMusicActive() && !(HeadSetController.preferredPlayerParts[0].equals("com.google.android.music"))) {
					MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
				}
				if (!HeadSetController.audioManager.isMusicActive()) {
					for (t = 0; t <= 8; t++) {
						SystemClock.sleep(200);
						if (interrupted) break;
						if (HeadSetController.audioManager.isMusicActive()) break;
					}
					if (HeadSetController.retryLaunch) {
						if (!HeadSetController.audioManager.isMusicActive()) {

							// On retry, the first hard-coded package gets PREVIOUS again and the
							// others get HEADSETHOOK.
							if (HeadSetController.preferredPlayerParts[0].equals("com.mxtech.videoplayer.ad")) {
								MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PREVIOUS, null);
							} else {
								MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_HEADSETHOOK, null);
							}
						}
					}
				}
				savePlaybackState();	
			}
		}	
	}
	}

	/**
	 * Clears the per-action flags, then runs the action stored at
	 * HeadSetController.actionIds[pressTypeValue]; the array needs an index for every press type
	 * passed, up to 9.
	 */
	private void selectAction(int pressTypeValue){{
			mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
			previousPending = false;
			rwcActivationPending = false;
			switchInProgress = false;
			HeadSetController.wasPlaying = false;
			int action = pressTypeValue;

		// Marks that an action was chosen; unknown action ids fall through to playPause.
		HeadSetController.actionSelected = true;
			// inject action
			switch(HeadSetController.actionIds[action]) {

				case 1: playPause();break;

				case 2: playNext(); break;

				case 3: playPrevious(); break;

				case 4: announceTime();	break;

				case 5: switchNextReceiver();break;

				case 6:	// toggle volume mode

					resetPressState();
					actionPending = false;

					// Volume mode can be toggled only when switchModeEnabled is set; otherwise
					// this case only clears the click state.
					if(HeadSetController.switchModeEnabled) {
						if(HeadSetController.volumeWarningMode) {
							HeadSetController.clickCount = 0;
							HeadSetController.clickIndex = 0;
							HeadSetController.volumeLoopActive = false;
						}

						HeadSetController.volumeWarningMode = (!HeadSetController.volumeWarningMode) ? true : false;
						// Entering volume mode gives two pulses, 200 ms then 300 ms after a 300 ms
						// pause; leaving gives one 300 ms pulse.
						if(HeadSetController.vibrateEnabled) {
							new Thread(new Runnable() {
								public void run() {
									Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
									if(HeadSetController.volumeWarningMode) {
										vibrator.vibrate(200);
										SystemClock.sleep(300);

									}
									vibrator.vibrate(300);

								}
							}).start();
						}
					}
					 break;

				case 7: announceCaller(); break;

				case 8:  toggleMobileData(); break;

				case 9: toggleWifi(); break;

				default: playPause();
			}
		}
	}

	/**
	 * Runs on a worker thread after a release: counts clicks until the window closes, then ends a
	 * hold, starts or stops a volume ramp, or dispatches an action for the count.
	 */
	public final void handleKeyUp() {{
			if(context==null)
				context=HeadSetController.bradeVoService;
			// The player component comes from preferredPlayerKey as "package,class"; with no key
			// there is nothing to send keys to, so the press is dropped.
			if(HeadSetController.preferredPlayerParts == null) {
				try {
					if(HeadSetController.preferredPlayerKey != null)
						HeadSetController.preferredPlayerParts = HeadSetController.preferredPlayerKey.split(",");
				} catch (Exception ignored) {}
				if(HeadSetController.preferredPlayerParts == null){
					resetPressState(); return;
				}
			}

			// pressWindow makes the callback only count further releases, and interrupted makes
			// older action threads stop polling.
			pressType = 0;
			HeadSetController.pressWindow = true;
			interrupted = true;



				// count the presses until no further press arrives within the click interval
				while(HeadSetController.clickIndex <= HeadSetController.clickCount) {
					// Each new release raises clickCount and extends the wait. Example: one click
					// gives clickCount 1 and clickIndex 0, so it sleeps twice, 2×clickSpeedMs; a
					// second click in that time adds one more sleep.
					SystemClock.sleep(HeadSetController.clickSpeedMs);
					HeadSetController.clickIndex++;
				}

			interrupted = false;
			HeadSetController.pressWindow = false;
			// When a hold loop has stepped the volume and finished, the clicks belonged to that
			// hold, so they are cleared instead of dispatched.
			if(HeadSetController.volumeStepped && !HeadSetController.holdLoopRunning){
				HeadSetController.clickCount = 0; HeadSetController.clickIndex = 0; HeadSetController.volumeStepped = false;

			}else {
				// No action is taken while the key is still held; the hold loop owns that press.
				if (!HeadSetController.keyHeld) {
					HeadSetController.wasPlaying = true;
					switch (HeadSetController.clickCount) {
						case 1:
							pressType = 1;
							resetPressState();
							// In volume mode one click starts stepping the volume up until
							// volumeLoopActive is cleared; a click while a loop is already running
							// clears it and stops that loop. Two clicks do the same downward.
							if (HeadSetController.volumeWarningMode){
								// In volume mode one click starts an upward ramp, or stops a
								// running one. Counters were already reset above, hence the early
								// return.
								if (!HeadSetController.rampPending) {
									HeadSetController.volumeLoopActive = true;
									new Thread(new Runnable() {
										public void run() {
											holdVolumeDirected(0);
										}
									}).start();
								} else {
									HeadSetController.volumeLoopActive = false;
								}
								return;
							}else{
								// A single press is mapped by the key that produced it, so a NEXT
								// or PREVIOUS button does its own job instead of play/pause.
								switch (keyCode) {
									case KeyEvent.KEYCODE_MEDIA_NEXT:
										mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
										pressType = 2;
										selectAction(pressType);
										break;
									case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
										mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
										pressType = 3;
										// When something is playing, HEADSETHOOK is sent first,
										// before the previous action.
										if (HeadSetController.audioManager.isMusicActive()) {
											MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
										}
										selectAction(pressType);
										break;
									default:
										mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
										pressType = 1;
										selectAction(pressType);
										break;

								}
							}

							break;
						case 2:
							pressType = 2;
							resetPressState();



								// In volume mode two clicks start a downward ramp or stop a
								// running one, mirroring case 1.
								if (HeadSetController.volumeWarningMode) {
									if (!HeadSetController.rampPending) {
										HeadSetController.volumeLoopActive = true;
										new Thread(new Runnable() {
											public void run() {
												holdVolumeDirected(1);
											}
										}).start();
									} else {
										HeadSetController.volumeLoopActive = false;
									}
									return;
								} else {
									selectAction(pressType);
								}
							break;

						case 3:
							pressType = 3; selectAction(pressType); break;

						case 4:
							pressType = 4; selectAction(pressType); break;

						case 5:
							pressType = 5; selectAction(pressType); break;

						case 6:
							pressType = 6; selectAction(pressType); break;

						case 7:
							pressType = 7; selectAction(pressType); break;

						case 8:
							pressType = 8; selectAction(pressType); break;

						case 9:
							pressType = 9; selectAction(pressType); break;

						// A count of 0 or more than 9 has no action, so the press state is only
						// reset.
						default:
					resetPressState();
					return;
					}

					pressType = 0;
					// Counters stay while a hold loop runs, because it reads clickCount for its
					// direction.
					if(!HeadSetController.holdLoopRunning){
					HeadSetController.clickCount = 0;
					HeadSetController.clickIndex = 0;
				}

				}

			}

			}


	}

	/**
	 * Stores whether music is active now under the same key that switchNextReceiver writes.
	 */
	private void savePlaybackState() {
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wasPlayingBeforeUnplug", HeadSetController.audioManager.isMusicActive());
		editor.commit();
	}

	/**
	 * Steps the volume up (direction 0) or down (direction 1) until volumeLoopActive is cleared,
	 * by the next button release or a handleKeyUp click.
	 */
	public final void holdVolumeDirected(int direction) {
		int vol;
		// Steps at twice the click interval, e.g. clickSpeedMs 300 gives one step every 600 ms.
		int delay = HeadSetController.clickSpeedMs * 2;
		// rampPending makes the callback ignore key-downs and makes the next click in volume mode
		// stop the ramp.
		HeadSetController.rampPending = true;
		// With no music playing the ramp ends at once, clearing the same state as a finished ramp.
		if(!HeadSetController.audioManager.isMusicActive()) {
			HeadSetController.holdTime = 0;
			HeadSetController.rampPending = false;
			HeadSetController.clickCount = 0;
			HeadSetController.clickIndex = 0;
			if(HeadSetController.resetVolumeMode) {
				HeadSetController.volumeWarningMode = false;	
			}
		} else {

			while(HeadSetController.volumeLoopActive) {
				HeadSetController.directedStepTime = HeadSetController.directedStepTime + delay;
				// directedStepTime is never lowered here, so once it is zero or above every tick changes
				// the volume.
				if(HeadSetController.directedStepTime >= delay) {
					HeadSetController.volumeStepped = true;
					vol = HeadSetController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if(direction == 0) HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol + 1, 0);
					if(direction == 1) HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol - 1, 0);
				}
				SystemClock.sleep(delay);
			}


			// Clears the click counters and, when resetVolumeMode is set, leaves volume mode after
			// a ramp ends.
			HeadSetController.holdTime = 0;
			HeadSetController.rampPending = false;
			HeadSetController.clickCount = 0;
			HeadSetController.clickIndex = 0;
			if(HeadSetController.resetVolumeMode) {
				HeadSetController.volumeWarningMode = false;
				
			}
		}
	}

	/**
	 * Result of the last requestAudioFocus call, read by the action methods right after requesting
	 * focus.
	 */
	protected boolean audioFocusGranted = false;

	/**
	 * Pauses music with HEADSETHOOK, speaks the message if speech is on, waits for it to finish,
	 * then sends HEADSETHOOK again to resume.
	 */
	private void speakMessage(String message) {
		// before anything, check current playing
		boolean wasPlaying = HeadSetController.audioManager.isMusicActive();
		// Each wait below is capped at 21 polls of 100 ms, about 2.1 s.
		int delayMaxCount = 20;
		int delayWaitTime = 100;

		// temporarily pause music if it's playing
		if(wasPlaying) MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
		// speak it if enabled
		if(HeadSetController.speechEnabled) {
			// speak the message
			HeadSetController.speakText(message);
			if(HeadSetController.tts != null) {

				int delayCount = 0;
				// give it a second to spin up
				while(!HeadSetController.tts.isSpeaking()) {
					SystemClock.sleep(delayWaitTime);
					delayCount++;
					if(delayCount > delayMaxCount) break;
				}
				// block until it's done
				delayCount = 0;
				// Waits up to about 2.1 s more for speech to end, so longer messages may still be
				// speaking when music resumes.
				while(HeadSetController.tts.isSpeaking()) {
					if(!HeadSetController.tts.isSpeaking()) break;
					SystemClock.sleep(delayWaitTime);
					delayCount++;
					if(delayCount > delayMaxCount) break;
				}
			} else {
				// guess how long the speech takes: about 500ms per word
				SystemClock.sleep((message.split(" ").length + 1) * 500);
			}
		}
		// if music was playing, resume it
		if(wasPlaying) MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
	}

	/**
	 * Requests permanent music focus through audioFocusHandler and records the result in
	 * audioFocusGranted.
	 */
	private void requestAudioFocus() {
		if(HeadSetController.audioManager == null)HeadSetController.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// focusLost is set before the request; focusEvent is cleared only when focus is granted.
		audioFocusHandler.focusLost = true;
		if(HeadSetController.audioManager.requestAudioFocus(audioFocusHandler, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocusGranted = true;
			audioFocusHandler.focusEvent = false;
		} else {
			audioFocusGranted = false;
		}
	}


}
