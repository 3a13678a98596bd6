package com.bradevo.headphonecontroller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.bradevo.utils.AdUtils;
import com.bradevo.utils.NetworkChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's background service. It publishes itself as HeadSetController.bradeVoService, makes the app
 * the media button target (MediaButtonReceiverLollipop's session on Android 5+, the registered
 * MediaButtonIntentReceiver before), registers the receivers only a running app gets (headset plug,
 * screen on/off, messages) and holds the equalizer effects.
 */
public class BradeVoService extends Service {

	public class LocalBinder extends Binder {
		BradeVoService getService() {
			return BradeVoService.this;
		}
	}

	// What MediaButtonIntentReceiver handles besides the media button, which reaches the session.
	private static final String[] RECEIVER_ACTIONS = {Intent.ACTION_HEADSET_PLUG, "android.media.VOLUME_CHANGED_ACTION",
			"android.media.AUDIO_BECOMING_NOISY", "android.intent.action.PHONE_STATE", Intent.ACTION_REBOOT,
			Intent.ACTION_SHUTDOWN, "com.android.music.playstatechanged", "com.android.music.metachanged",
			"HeadSetController.MediaButtonIntentReceiver"};
	private final IBinder binder = new LocalBinder();
	Context appContext;
	MediaButtonIntentReceiver intentReceiver;
	boolean notificationShown = false;
	boolean skipFastRegister = false;
	boolean skipNextResume = false;
	boolean hasSession = false;
	boolean isPlaying = false;
	boolean equalizerReady = false;
	boolean stopped = false;
	private boolean registered = false;
	private boolean ready = false;
	private boolean active = true;
	private BradeVoReceiver screenReceiver;
	private MMSReceiver messageReceiver;
	private ContentObserver messageObserver;
	private long lastMessageId = -1;
	private Equalizer equalizer;
	private BassBoost bassBoost;
	private LoudnessEnhancer loudnessEnhancer;
	private Virtualizer virtualizer;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		HeadSetController.bradeVoService = this;
		if (HeadSetController.appContext == null) {
			HeadSetController.appContext = appContext;
		}
		HeadSetController.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		HeadSetController.notifier = new NetworkChecker(appContext);
		// Started by the system (boot, sticky restart, sync) without the screen, which loads the settings.
		if (!HeadSetController.playerSettingsLoaded) {
			new SettingsLoader(appContext).loadSettings();
		}
		if (HeadSetController.tts == null) {
			HeadSetController.tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					handleTtsInit(status);
				}
			});
		}
		registerMediaButtonReceiver();
		// Headset plug, screen and the other events below reach only receivers registered at run time.
		IntentFilter events = new IntentFilter();
		for (String action : RECEIVER_ACTIONS) {
			events.addAction(action);
		}
		register(intentReceiver, events);
		screenReceiver = new BradeVoReceiver();
		IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screen.addAction(Intent.ACTION_SCREEN_OFF);
		register(screenReceiver, screen);
		if (HeadSetController.readMessageEnabled) {
			registerMessageReceiver(appContext);
			registerMessageObserver(appContext);
		}
		if (HeadSetController.equalizerEnabled) {
			setupEqualizer(false);
		}
		ready = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService: in the foreground with the app's notification, as
		// MediaButtonReceiverLollipop is; without keep-running the notification is detached and cancelled once shown.
		AdUtils.createNotificationChannel(this, getResources().getString(R.string.app_name));
		startForeground(987654321, AdUtils.buildNotification(this, false, null, "is Running.."));
		notificationShown = true;
		if (Build.VERSION.SDK_INT >= 26 && !HeadSetController.keepServiceRunningEnabled) {
			AdUtils.hideForegroundNotification(this, 987654321);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		ready = false;
		unregisterMessageReceiver(appContext);
		unregisterMessageObserver(appContext);
		try {
			appContext.unregisterReceiver(intentReceiver);
			appContext.unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {
		}
		releaseEqualizer();
		if (HeadSetController.bradeVoService == this) {
			HeadSetController.bradeVoService = null;
		}
		super.onDestroy();
	}

	// Other apps send most of these broadcasts, so the receivers are exported.
	private void register(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter);
		}
	}

	static void handleTtsInit(int status) {
		if (status == TextToSpeech.SUCCESS && HeadSetController.tts != null) {
			HeadSetController.tts.setLanguage(Locale.getDefault());
			HeadSetController.ttsReady = true;
		}
	}

	// Makes the app the media button target: the session service on Android 5+, the receiver before.
	void registerMediaButtonReceiver() {
		if (intentReceiver == null) {
			intentReceiver = new MediaButtonIntentReceiver();
		}
		if (HeadSetController.mediaButtonComponent == null) {
			HeadSetController.mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AdUtils.startServiceCompat(appContext, MediaButtonReceiverLollipop.class);
		} else {
			HeadSetController.audioManager.registerMediaButtonEventReceiver(HeadSetController.mediaButtonComponent);
		}
		registered = true;
	}

	// Gives the media button up: stops the session service, or unregisters the receiver before Android 5.
	static void releaseReceiver() {
		BradeVoService service = HeadSetController.bradeVoService;
		if (service == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			service.appContext.stopService(new Intent(service.appContext, MediaButtonReceiverLollipop.class));
		} else if (HeadSetController.mediaButtonComponent != null) {
			HeadSetController.audioManager.unregisterMediaButtonEventReceiver(HeadSetController.mediaButtonComponent);
		}
		service.registered = false;
	}

	static void restart() {
		BradeVoService service = HeadSetController.bradeVoService;
		if (service == null) {
			if (HeadSetController.appContext != null) {
				AdUtils.startServiceCompat(HeadSetController.appContext, BradeVoService.class);
			}
			return;
		}
		releaseReceiver();
		service.registerMediaButtonReceiver();
	}

	boolean isRegistered() {
		return registered;
	}

	boolean isReady() {
		return ready;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	boolean isActive() {
		return active;
	}

	void onHeadsetConnected() {
		registerMediaButtonReceiver();
	}

	// Called after the session service was stopped: a fresh session takes the button.
	void bindBradeVoService() {
		registerMediaButtonReceiver();
	}

	void bind() {
		registerMediaButtonReceiver();
	}

	void unbind() {
		releaseReceiver();
	}

	void enableRestartOnChange() {
		registerMediaButtonReceiver();
	}

	// The session stops taking the button; MediaButtonReceiverLollipop passes later events on.
	void disableRestartOnChange() {
		MediaButtonReceiverLollipop session = HeadSetController.mediaButtonReceiver;
		if (session != null && session.mediaSession != null) {
			session.mediaSession.setActive(false);
		}
	}

	// Run before a play, next or previous key goes to the player: the app stays the button target.
	void performAction(int action) {
		if (!registered) {
			registerMediaButtonReceiver();
		}
	}

	void resumePlayback() {
		String[] player = HeadSetController.preferredPlayerParts;
		if (player != null) {
			MediaButtonHelper.sendMediaKeyEvent(appContext, new ComponentName(player[0], player[1]), false,
					KeyEvent.KEYCODE_MEDIA_PLAY, null);
		}
	}

	// Action 1 plays the connect beep extracted by SettingsLoader (16-bit mono PCM, 22050 Hz).
	void runAction(int action) {
		if (action != 1) {
			return;
		}
		File beep = new File(getApplicationInfo().dataDir, "beep.pcm");
		byte[] pcm = new byte[(int) beep.length()];
		try (FileInputStream in = new FileInputStream(beep)) {
			if (in.read(pcm) != pcm.length) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		track.write(pcm, 0, pcm.length);
		track.play();
	}

	// Music started: the effects follow it.
	void requestPlayback(boolean start) {
		isPlaying = HeadSetController.audioManager.isMusicActive();
		if (HeadSetController.equalizerEnabled) {
			setupEqualizer(!start);
		}
	}

	// Music stopped or the track changed.
	void resumeMusicCheck() {
		isPlaying = HeadSetController.audioManager.isMusicActive();
	}

	/**
	 * Creates the effects on the output mix at the stored levels; they are switched on unless only
	 * prepared.
	 */
	void setupEqualizer(boolean prepareOnly) {
		try {
			if (equalizer == null) {
				equalizer = new Equalizer(0, 0);
				bassBoost = new BassBoost(0, 0);
				loudnessEnhancer = new LoudnessEnhancer(0);
				virtualizer = new Virtualizer(0, 0);
			}
			applyLevels();
			boolean on = !prepareOnly;
			equalizer.setEnabled(on);
			bassBoost.setEnabled(on);
			loudnessEnhancer.setEnabled(on);
			virtualizer.setEnabled(on);
			equalizerReady = true;
			hasSession = true;
		} catch (RuntimeException e) {
			releaseEqualizer();
		}
	}

	public void applyLevels() {
		if (equalizer != null) {
			bassBoost.setStrength((short) HeadSetController.bassBoost);
			loudnessEnhancer.setTargetGain(HeadSetController.loudnessEnhancer);
			virtualizer.setStrength(HeadSetController.virtualizer);
		}
	}

	void releaseEqualizer() {
		if (equalizer != null) equalizer.release();
		if (bassBoost != null) bassBoost.release();
		if (loudnessEnhancer != null) loudnessEnhancer.release();
		if (virtualizer != null) virtualizer.release();
		equalizer = null;
		bassBoost = null;
		loudnessEnhancer = null;
		virtualizer = null;
		equalizerReady = false;
		hasSession = false;
	}

	void registerMessageReceiver(Context context) {
		if (messageReceiver == null) {
			messageReceiver = new MMSReceiver();
			register(messageReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			try {
				register(messageReceiver, new IntentFilter("com.bradevo.MMSMonitor", "application/vnd.wap.mms-message"));
			} catch (IntentFilter.MalformedMimeTypeException e) {
			}
		}
	}

	void unregisterMessageReceiver(Context context) {
		if (messageReceiver != null) {
			appContext.unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
	}

	/**
	 * Watches the MMS store; a new message's text goes to MMSReceiver as the app's "com.bradevo.MMSMonitor"
	 * broadcast. Each message is read once: the messages already there count as read.
	 */
	void registerMessageObserver(final Context context) {
		if (messageObserver != null) {
			return;
		}
		newestMmsText(context);
		messageObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				String text = newestMmsText(context);
				if (text != null) {
					context.sendBroadcast(new Intent("com.bradevo.MMSMonitor")
							.setType("application/vnd.wap.mms-message")
							.setPackage(context.getPackageName()).putExtra("message", text));
				}
			}
		};
		context.getContentResolver().registerContentObserver(Uri.parse("content://mms"), true, messageObserver);
	}

	void unregisterMessageObserver(Context context) {
		if (messageObserver != null) {
			context.getContentResolver().unregisterContentObserver(messageObserver);
			messageObserver = null;
		}
	}

	// The text of the newest inbox MMS when it is newer than the last one read.
	private String newestMmsText(Context context) {
		String text = null;
		try (Cursor mms = context.getContentResolver().query(Uri.parse("content://mms/inbox"),
				new String[] {"_id"}, null, null, "date DESC")) {
			if (mms == null || !mms.moveToFirst() || mms.getLong(0) <= lastMessageId) {
				return null;
			}
			try (Cursor part = context.getContentResolver().query(Uri.parse("content://mms/part"),
					new String[] {"text"}, "mid = ? AND ct = ?", new String[] {mms.getString(0), "text/plain"}, null)) {
				if (part != null && part.moveToFirst()) {
					text = part.getString(0);
					lastMessageId = mms.getLong(0);
				}
			}
		} catch (RuntimeException e) {
		}
		return text;
	}

	// The click-notify option's volume step becomes the one the screen-on receiver restores.
	void resetVolumeStep() {
		HeadSetController.defaultVolumeStep = HeadSetController.volumeStep;
	}

	void updateVolumeStep(boolean keep) {
		if (keep) {
			HeadSetController.defaultVolumeStep = HeadSetController.volumeStep;
		}
	}
}
