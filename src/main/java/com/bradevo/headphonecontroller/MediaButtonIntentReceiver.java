/*
 * Turns headset button presses, headset plug and unplug, music-volume changes, phone-state changes
 * and music player broadcasts into control of a chosen media player. A button-down event starts a
 * thread that steps the music volume while the key is held. Each button-up event adds to a shared
 * click counter, and the first one starts a thread that waits out the click window and then maps
 * the final count through an action table to play/pause, next, previous, time, player switch,
 * volume mode, call back, mobile data or Wi-Fi. Almost all state sits in static fields of
 * HeadSetController and is shared by this instance and many short-lived threads, which coordinate
 * by polling flags with sleeps. Actions reach the player by sending key events to the component in
 * preferredPlayerParts and then poll isMusicActive to see whether it reacted. Plug events save
 * playing state, ringer mode and the chosen player to SharedPreferences.
 */
package com.bradevo.headphonecontroller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.text.DateFormat;
import java.util.Date;

public class MediaButtonIntentReceiver extends BroadcastReceiver implements TextToSpeech.OnInitListener {
    /**
     * onReceive compares the down thread's name against this value, and the down task sets its
     * thread to this name only while rampVolume runs.
     */
    private final String threadName = "DOWN THREAD";
    /**
     * announceTime waits twice this value, 2000 ms, after starting speech before it resumes the
     * player.
     */
    private final Integer delayMs = 1000;
    protected boolean enabled = false;
    /**
     * Last music-stream volume seen. The constructor sets it and each music VOLUME_CHANGED
     * broadcast updates it, so comparing a new value with it gives the direction of a change.
     */
    protected int savedVolume = -1;
    /**
     * Key code that playNext and playPrevious send to the player; dispatchAction resets it to
     * HEADSETHOOK before each action.
     */
    int mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
    /**
     * Slot chosen from the click count, from 1 to 9, passed to dispatchAction and to the service's
     * performAction; handleClicks sets it back to 0 after an action.
     */
    int actionIndex = -1;
    /**
     * A single adjuster is reused for every burst of volume changes; onReceive checks its busy
     * flag before it starts another thread on it.
     */
    private VolumeAdjuster volumeAdjuster = new VolumeAdjuster();
    private boolean pendingStop = false;
    /**
     * True while handleClicks waits out its click window; the polling loops in the playback
     * actions stop early while it is set.
     */
    private boolean cancelled = false;
    /**
     * First Context passed to onReceive, or the service when handleClicks runs first; used for
     * resources, preferences, key events and system services.
     */
    Context context = null;
    /**
     * Set by the down task while rampVolume runs and cleared when it returns.
     */
    private boolean workerActive = false;
    private ResolveInfo currentResolve = null;
    private boolean previousPressed = false;
    private boolean playRequested = false;
    /**
     * Set by selectNextReceiver and cleared by dispatchAction.
     */
    private boolean switching = false;
    /**
     * Set to true by the playback actions and false by the announcement, toggle and volume-mode
     * actions.
     */
    private boolean shouldRestore = true;
    /**
     * Holds the result of the last requestFocus call: true only when the AudioManager granted
     * focus.
     */
    private boolean focusGranted = false;
    /**
     * Whether music was active when the last metadata-change check finished; the play-state worker
     * uses it to decide whether to wait for music to stop or to start.
     */
    private boolean metaWasPlaying = false;
    private ContactNameResolver nameResolver = null;
    private AudioFocusListener audioFocusHelper;
    /**
     * Key code of the last media button event. For a single click handleClicks maps MEDIA_NEXT to
     * action 2, MEDIA_PREVIOUS to action 3 and any other key to action 1.
     */
    private int keyCode;

    /**
     * Volume-change count that VolumeAdjuster needs when longVolumeSteps is on; the constructor
     * sets it by SDK level.
     */
    private int upSteps = 0;
    /**
     * Volume-change count that VolumeAdjuster needs by default.
     */
    private int downSteps = 0;
    /**
     * Set to 2000 when a metadata-change broadcast arrives. While non-zero it stops the play-state
     * worker from sending its double playback request, and that worker sets it back to 0.
     */
    private int metaWaitMs = 0;

    // re-registers the media button receiver when audio focus is regained
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            // Only a focus gain re-registers the media-button receiver; every loss or transient
            // change is ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    registerMediaButtonReceiver();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaced by a new Thread wrapping downTask for each button press, since a finished Thread
     * cannot be started again.
     */
    private Thread downThread;
    /**
     * Replaced by a new Thread wrapping upTask for the first button release of each click window.
     */
    private Thread upThread;
    private Runnable downTask;
    private Runnable upTask;

    /**
     * Chooses the volume-burst lengths, 5 and 5 from Lollipop on and otherwise 7 up and 3 down. It
     * then makes sure the shared AudioManager exists and builds the two reusable tasks.
     */
    public MediaButtonIntentReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            upSteps = 5;
            downSteps = 5;
        } else {
            upSteps = 7;
            downSteps = 3;
        }

        // With no AudioManager yet, this blocks the constructing thread in 500 ms sleeps, with no
        // upper limit, until the service has been created, and then takes the AudioManager from
        // the service's context.
        if (HeadSetController.audioManager == null) {
            while (HeadSetController.bradeVoService == null) {
                SystemClock.sleep(500L);
            }
            HeadSetController.audioManager = (AudioManager) HeadSetController.bradeVoService.appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        // Seeds the baseline so the first volume broadcast already has a value to compare against.
        this.savedVolume = HeadSetController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The down task marks the worker active and names its thread so onReceive can see a hold
        // loop is running, then clears both when rampVolume returns.
        this.downThread = new Thread(this.downTask = new Runnable() {
            @Override
            public final void run() {
                workerActive = true;
                Thread.currentThread().setName("DOWN THREAD");
                rampVolume();
                workerActive = false;
                Thread.currentThread().setName("");
            }
        });
        // The up task only runs the click-window logic in handleClicks.
        this.upThread = new Thread(this.upTask = new Runnable() {
            @Override
            public final void run() {
                handleClicks();
            }
        });
    }

    /**
     * Lazily creates the service's receiver instance and the component name for this class, then
     * registers that component with the AudioManager so media button broadcasts are routed to it.
     * It runs when audio focus is gained.
     */
    private void registerMediaButtonReceiver() {
        if (HeadSetController.bradeVoService.intentReceiver == null) {
            HeadSetController.bradeVoService.intentReceiver = new MediaButtonIntentReceiver();
        }
        if (HeadSetController.mediaButtonComponent == null) {
            HeadSetController.mediaButtonComponent = new ComponentName("com.bradevo.headphonecontroller",
                    MediaButtonIntentReceiver.class.getName());
        }
        HeadSetController.audioManager.registerMediaButtonEventReceiver(HeadSetController.mediaButtonComponent);
    }

    /**
     * Handles every broadcast this receiver gets. Media-button intents are handled first and then
     * pass through the action chain below without matching any branch; every other action is
     * matched by name.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Keeps the first context seen and builds the name resolver and focus helper once, after a
        // context is known.
        if (this.context == null) {
            this.context = ctx;
        }
        if (this.context != null) {
            if (this.nameResolver == null) {
                this.nameResolver = new ContactNameResolver(this.context);
            }
            if (this.audioFocusHelper == null) {
                this.audioFocusHelper = new AudioFocusListener(this.context);
            }
        }
        // If the headset is not marked as plugged, rereads the sticky plug broadcast so a headset
        // that was connected before this receiver started is still noticed.
        if (!HeadSetController.headsetPlugged) {
            checkHeadsetPlugged();
        }
        String action = intent.getAction();

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Stops the ordered media-button broadcast from reaching other receivers. This happens
            // before the plug check, so presses are consumed even when no headset is marked as
            // plugged.
            abortBroadcast();
            if (!HeadSetController.headsetPlugged) {
                return;
            }
            // A media-button intent without a KeyEvent extra is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            this.keyCode = event.getKeyCode();

            // Key down: unless a volume loop from the volume mode is pending, marks the key as
            // held and starts a new hold-loop thread when none is running. Both paths return, so
            // down events never change the click count.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!HeadSetController.rampPending) {
                    HeadSetController.keyHeld = true;
                    if (!HeadSetController.holdLoopRunning && downThread.getName() != threadName) {
                        downThread = new Thread(downTask);
                        downThread.start();
                        return;
                    }
                }
                return;
            }
            // Key up ends any hold or volume loop and counts one click.
            HeadSetController.volumeLoopActive = false;
            HeadSetController.keyHeld = false;
            HeadSetController.holdTime = 0L;
            HeadSetController.clickCount++;
            // Only the first release of a window starts handleClicks. Later releases just raise
            // clickCount, which the running window reads. For example, three quick presses: the
            // first starts the window with a count of 1, the next two raise it to 3, and action 3
            // is chosen.
            if (!HeadSetController.pressWindow) {
                upThread = new Thread(upTask);
                upThread.start();
            }
        }

        // Player state change, handled only with a headset plugged in.
        if (intent.getAction().equals("com.android.music.playstatechanged")) {
            if (HeadSetController.headsetPlugged) {
                boolean isPlaying = intent.getBooleanExtra("playing", false);

                // From Android 7.1 on, a report of playback only triggers playSilentSound and no
                // re-registration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (isPlaying) {
                        HeadSetController.playSilentSound();
                    }
                } else if (HeadSetController.receiverEnabled) {
                    // On older versions with the receiver enabled and registered, this blocks
                    // onReceive for 500 ms and then until any click window has closed, so
                    // re-registration does not cut into a click sequence.
                    if (HeadSetController.bradeVoService.isRegistered()) {
                        SystemClock.sleep(500L);
                        while (HeadSetController.pressWindow) {
                            SystemClock.sleep((long) HeadSetController.clickSpeedMs.intValue());
                        }
                        // An action that paused the player itself sets skipFastRegister; the
                        // play-state broadcast that follows consumes the flag once instead of
                        // re-registering.
                        if (HeadSetController.bradeVoService.skipFastRegister) {
                            HeadSetController.bradeVoService.skipFastRegister = false;
                        } else {
                            new Thread(new FastRegisterTask(this)).start();
                        }
                    }
                }

                // Background check that syncs the service with the player after a state change.
                new Thread(new Runnable() {
                    final String label = "mLoudnessEnhancer";
                    final boolean enabled = true;

                    @Override
                    public final void run() {
                        // Waits 100 ms before reading state, and skips the whole check when
                        // another copy is already running, as shown by loudnessBusy.
                        SystemClock.sleep(100L);
                        if (!HeadSetController.loudnessBusy) {
                            HeadSetController.loudnessBusy = true;

                            if (HeadSetController.bradeVoService != null && HeadSetController.equalizerEnabled) {
                                // Waits for any metadata-change check to finish. The loop sleeps
                                // at most 17 times: count runs from 0 to 16 before count > 15
                                // breaks it, so at most 3400 ms.
                                int count = 0;
                                while (HeadSetController.metaBusy) {
                                    SystemClock.sleep(200L);
                                    if (!HeadSetController.metaBusy || count > 15) break;
                                    count++;
                                }

                                // wait for player state to stabilize
                                if (metaWasPlaying) {
                                    // If music was playing, waits up to the same 17 × 200 ms for
                                    // it to stop; otherwise waits up to that long for it to start.
                                    count = 0;
                                    while (HeadSetController.audioManager.isMusicActive()) {
                                        SystemClock.sleep(200L);
                                        if (!HeadSetController.audioManager.isMusicActive() || count > 15) break;
                                        count++;
                                    }
                                } else {
                                    count = 0;
                                    while (!HeadSetController.audioManager.isMusicActive()) {
                                        SystemClock.sleep(200L);
                                        if (HeadSetController.audioManager.isMusicActive() || count > 15) break;
                                        count++;
                                    }
                                }

                                // Acts only when no metadata check is running. Music that has
                                // newly started, with no metadata change pending, gets two
                                // playback requests and is marked as playing. Music that has
                                // stopped is handed to resumeMusicCheck and marked as stopped.
                                if (!HeadSetController.metaBusy) {
                                    if (HeadSetController.audioManager.isMusicActive()) {
                                        if (!metaWasPlaying && metaWaitMs == 0) {
                                            HeadSetController.bradeVoService.requestPlayback(true);
                                            HeadSetController.bradeVoService.requestPlayback(true);
                                            metaWasPlaying = true;
                                        }
                                    } else {
                                        HeadSetController.bradeVoService.resumeMusicCheck();
                                        metaWasPlaying = false;
                                    }
                                }
                                // Cleared so that only the first play-state check after a metadata
                                // change is held back.
                                metaWaitMs = 0;
                            }
                            HeadSetController.loudnessBusy = false;
                        }
                    }
                }).start();
            }
        } else if (intent.getAction().contains("metachanged")) {
            // Track change. The worker marks the metadata check as busy, waits up to 17 × 200 ms
            // for music to stop, records whether it is still playing, and calls resumeMusicCheck
            // when it is not.
            if (HeadSetController.headsetPlugged) {
                // Makes the next play-state check skip its playback request.
                metaWaitMs = 2000;
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        HeadSetController.metaBusy = true;
                        int count = 0;
                        while (HeadSetController.audioManager.isMusicActive()) {
                            SystemClock.sleep(200L);
                            if (!HeadSetController.audioManager.isMusicActive() || count > 15) break;
                            count++;
                        }
                        metaWasPlaying = HeadSetController.audioManager.isMusicActive();
                        if (!HeadSetController.audioManager.isMusicActive()) {
                            HeadSetController.bradeVoService.resumeMusicCheck();
                        }
                        HeadSetController.metaBusy = false;
                    }
                }).start();
            }
        } else if (!intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            // BECOMING_NOISY gets no handling; every other action is matched inside this branch.
            // For a plug event the current playing state is saved before anything changes.
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                savePlayingState();
                // The state extra is 0 for unplug and 1 for plug; a missing extra gives -1 and is
                // ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // Recorded before releaseControl, because releaseControl pauses the
                        // player.
                        HeadSetController.wasPlayingBeforeUnplug = HeadSetController.audioManager.isMusicActive();
                        releaseControl();
                        if (HeadSetController.bradeVoService != null && HeadSetController.bradeVoService.hasSession && HeadSetController.bradeVoService.isPlaying) {
                            HeadSetController.bradeVoService.resumeMusicCheck();
                        }
                        break;
                    case 1:
                        // Clears click and volume-loop state so presses made before the headset
                        // was plugged in do not carry over.
                        HeadSetController.volumeLoopActive = false;
                        HeadSetController.holdTime = 0L;
                        HeadSetController.rampPending = false;
                        HeadSetController.clickCount = 0;
                        HeadSetController.clickIndex = 0;

                        // Each plug creates a new TextToSpeech with this receiver as its init
                        // listener, after shutting down any earlier one.
                        if (context != null) {
                            if (HeadSetController.tts != null) HeadSetController.tts.shutdown();
                            HeadSetController.tts = new TextToSpeech(context, this);
                        }

                        HeadSetController.headsetPlugged = true;

                        // Carries over whether music was playing at the last unplug, so it can be
                        // resumed now.
                        if (HeadSetController.wasPlayingBeforeUnplug) {
                            HeadSetController.wasPlaying = true;
                        } else {
                            HeadSetController.wasPlaying = false;
                        }

                        // If music was playing at unplug and is silent now, plays a beep on a
                        // separate thread when enabled. When resumeOnConnect is set, it also sends
                        // HEADSETHOOK to the preferred player.
                        if (!HeadSetController.audioManager.isMusicActive() && HeadSetController.wasPlaying) {
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (HeadSetController.playBeepEnabled) {
                                        HeadSetController.bradeVoService.runAction(1);
                                    }
                                }
                            }).start();

                            if (HeadSetController.resumeOnConnect) {
                                MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
                            }
                        }

                        // Runs the service's connect handling between the two resume paths.
                        HeadSetController.bradeVoService.onHeadsetConnected();

                        // With resumeOnConnect off, the resume happens here instead, after the
                        // connect handling. The flag is then set to true, so later plugs use the
                        // earlier path.
                        if (!HeadSetController.resumeOnConnect) {
                            if (HeadSetController.wasPlaying && !HeadSetController.audioManager.isMusicActive()) {
                                MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
                            }
                            HeadSetController.resumeOnConnect = true;
                        }

                        // When ringer muting and speech are both on, the current ringer mode is
                        // saved and the phone is switched to vibrate. If that call throws,
                        // notification-policy access is requested on a separate thread instead.
                        if (HeadSetController.ringerMuteEnabled && HeadSetController.speakEnabled) {
                            HeadSetController.savedRingerMode = HeadSetController.audioManager.getRingerMode();
                            try {
                                HeadSetController.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            } catch (Exception e) {
                                new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        SettingsLoader.requestNotificationPolicyAccess(context);
                                    }
                                }).start();
                            }
                        }

                        // With the equalizer on, asks the service for playback once music that was
                        // playing before the unplug is active again.
                        if (HeadSetController.equalizerEnabled) {
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (HeadSetController.bradeVoService != null && HeadSetController.bradeVoService.hasSession && HeadSetController.wasPlayingBeforeUnplug && HeadSetController.audioManager.isMusicActive()) {
                                        HeadSetController.bradeVoService.requestPlayback(true);
                                    }
                                }
                            }).start();
                        }
                        // Persists the chosen player, ringer mode and playing state for this plug.
                        saveReceiverState();
                        break;
                    default:
                        break;
                }
            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                // Only the music stream counts; an intent without a stream-type extra is treated
                // as music.
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC) != AudioManager.STREAM_MUSIC) return;
                int currentVolume = (Integer) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
                // Turning the volume to skip tracks works only while registered, with the option
                // on and outside the volume mode.
                if (HeadSetController.bradeVoService.isRegistered() && HeadSetController.volumeNextPrevEnabled && !HeadSetController.volumeWarningMode) {
                    // The pending flag is set right after VolumeAdjuster changes the volume
                    // itself; the next broadcast is absorbed here and only updates the baseline.
                    if (this.volumeAdjuster.isPending()) {
                        this.volumeAdjuster.clearPending(false);
                        this.savedVolume = currentVolume;
                        return;
                    }

                    // Counts every change in a burst. Only a burst that finds the adjuster idle
                    // starts a thread; its direction comes from the first changed value against
                    // the baseline. For example, a baseline of 5 and a new value of 6 gives
                    // increasing = true.
                    HeadSetController.volumeChangeCount++;

                    if (!this.volumeAdjuster.busy) {
                        int vol = (Integer) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
                        this.volumeAdjuster.setStep(vol);
                        this.volumeAdjuster.increasing = vol > this.savedVolume;
                        new Thread(volumeAdjuster).start();
                    }
                }
                // The baseline is updated after every music-volume broadcast, including when the
                // skip feature is off.
                this.savedVolume = currentVolume;
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // Phone state changes matter only with a headset plugged in; states other than
                // ringing and idle are ignored.
                Bundle phoneState = intent.getExtras();
                String phoneStateStr = phoneState.getString(TelephonyManager.EXTRA_STATE);

                if (phoneState != null && HeadSetController.headsetPlugged) {

                    if (phoneStateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        HeadSetController.phoneRinging = true;
                        // Ringing: if music is active, the preferred player is paused on a
                        // separate thread and marked for resuming after the call. The caller's
                        // resolved name is spoken when speech is enabled.
                        String number = phoneState.getString("incoming_number");

                        if (HeadSetController.audioManager.isMusicActive()) {
                            HeadSetController.resumeAfterCall = true;
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (HeadSetController.headsetPlugged) {
                                        MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
                                    }
                                }
                            }).start();
                        }

                        if (HeadSetController.speakEnabled) {
                            HeadSetController.speakText(this.context.getResources().getString(R.string.incomingcallfrom) + this.nameResolver.resolveCallerName(number));
                        }
                    } else if (phoneStateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // Idle: if the player was paused for the call and is still silent,
                        // PLAY_PAUSE is sent after 3 s, provided the headset is still plugged in.
                        HeadSetController.phoneRinging = false;

                        if (!HeadSetController.audioManager.isMusicActive() && HeadSetController.resumeAfterCall && HeadSetController.headsetPlugged) {
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    SystemClock.sleep(3000L);
                                    if (HeadSetController.headsetPlugged) {
                                        MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
                                    }
                                }
                            }).start();
                        }

                        // Cleared on every idle state, so a paused player is resumed at most once
                        // per call.
                        HeadSetController.resumeAfterCall = false;
                        if (HeadSetController.bradeVoService.isRegistered() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MediaButtonReceiverLollipop mr = HeadSetController.mediaButtonReceiver;
                        }
                    }
                }
            } else {
                // On reboot or shutdown the same cleanup as an unplug is done.
                if (Intent.ACTION_REBOOT.equals(intent.getAction())
                        || Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    releaseControl();
                } else if ("HeadSetController.MediaButtonIntentReceiver".equals(action)) {
                    // Internal request carrying a click count. It replays that many clicks: it
                    // sets the shared count, starts a hold loop, clears keyHeld so the loop finds
                    // no held key after its first 100 ms sleep, and runs the click logic. A
                    // missing or non-positive count does nothing.
                    final int clickCount = intent.getIntExtra("clickCount", -1);
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            if (clickCount > 0) {
                                HeadSetController.clickCount = clickCount;
                                new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Thread.currentThread().setName("DOWN THREAD");
                                        rampVolume();
                                        Thread.currentThread().setName("");
                                    }
                                }).start();
                                HeadSetController.keyHeld = false;
                                HeadSetController.holdTime = 0L;

                                new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        handleClicks();
                                    }
                                }).start();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Runs once per burst of volume changes, waits until the burst stops, and treats a burst of
     * exactly the target length as a track skip. It then puts the volume back where the burst
     * started.
     */
    public final class VolumeAdjuster implements Runnable {
        final String label = "HeadSetController.MediaButtonIntentReceiver.NextAndreviousWithVolume";
        /**
         * Checked by onReceive and by run so that one burst is handled by one thread.
         */
        public boolean busy = false;
        /**
         * Direction of the burst, set by onReceive from the first change; true means skip to the
         * next track.
         */
        boolean increasing = true;
        /**
         * Volume value after the first change of the burst, set through setStep and used to
         * restore the volume.
         */
        int step = 0;
        /**
         * Set after this adjuster changes the volume itself, so onReceive absorbs the broadcast
         * that follows.
         */
        private boolean pending = false;

        public VolumeAdjuster() {
        }

        public final boolean isPending() {
            return this.pending;
        }

        public final void clearPending(boolean onlyIfMatch) {
            this.pending = false;
        }

        public final void setStep(int s) {
            this.pending = false;
            this.step = s;
        }

        @Override
        public final void run() {
            // Skips the work when a run is already in progress.
            if (!this.busy) {
                this.busy = true;

                // The target is downSteps, or upSteps when longVolumeSteps is set.
                int target = MediaButtonIntentReceiver.this.downSteps;
                if (HeadSetController.longVolumeSteps) {
                    target = MediaButtonIntentReceiver.this.upSteps;
                }

                // wait for change burst to settle
                while (HeadSetController.volumeChangeSeen <= HeadSetController.volumeChangeCount) {
                    // One 100 ms tick per pass. The loop ends at the first tick on which the ticks
                    // exceed the changes counted so far. With a steady count of 4 it ends with
                    // volumeChangeSeen at 5, after 500 ms.
                    SystemClock.sleep(100L);
                    HeadSetController.volumeChangeSeen++;
                }

                // A skip happens only when the final tick count equals the target. For example,
                // with a target of 5, four quick changes end at 5 and trigger it, while three
                // changes end at 4 and do nothing.
                if (HeadSetController.volumeChangeSeen == target) {
                    MediaButtonIntentReceiver.this.skipWithVolume(this.increasing);
                    this.pending = true;

                    // Moves the volume one step back from the first changed value, toward where
                    // the burst began. For example, going up from 5 gives step 6 and a final
                    // baseline of 9, so the volume is set to 5. Going down from 9 gives step 8 and
                    // a final baseline of 5, so the volume is set to 9.
                    if (MediaButtonIntentReceiver.this.savedVolume > this.step) {
                        this.increasing = true;
                        this.step--;
                    } else {
                        this.increasing = false;
                        this.step++;
                    }

                    HeadSetController.audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, this.step, 0);
                }

                // Resets both counters for the next burst.
                HeadSetController.volumeChangeCount = 0;
                HeadSetController.volumeChangeSeen = 0;
                this.busy = false;
            }
        }
    }

    /**
     * Volume loop for the volume mode: direction 0 raises and 1 lowers the music volume by one
     * step every two click intervals, for example every 600 ms with a 300 ms click speed. It runs
     * until volumeLoopActive is cleared, for example by the next button release. rampPending is
     * true while it runs, so key-down events cannot start a hold loop.
     */
    public final void adjustVolume(int direction) {
        int stepDelay = HeadSetController.clickSpeedMs.intValue() * 2;
        HeadSetController.rampPending = true;

        // With no music playing nothing changes; only the click and loop state is reset. With
        // resetVolumeMode set, the volume mode is also left.
        if (!HeadSetController.audioManager.isMusicActive()) {
            HeadSetController.holdTime = 0L;
            HeadSetController.rampPending = false;
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            if (HeadSetController.resetVolumeMode) {
                HeadSetController.volumeWarningMode = false;
            }
        } else {
            while (HeadSetController.volumeLoopActive) {
                HeadSetController.directedStepTime += stepDelay;
                // directedStepTime grows by the delay on each pass; a step is made on each pass
                // where it reaches the delay. volumeStepped tells handleClicks that the volume
                // changed.
                if (HeadSetController.directedStepTime >= stepDelay) {
                    HeadSetController.volumeStepped = true;
                    int vol = HeadSetController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    if (direction == 0) {
                        HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol + 1, 0);
                    }
                    if (direction == 1) {
                        HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol - 1, 0);
                    }
                }
                SystemClock.sleep(stepDelay);
            }

            // Same reset as the silent case, after the loop has been stopped.
            HeadSetController.holdTime = 0L;
            HeadSetController.rampPending = false;
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            if (HeadSetController.resetVolumeMode) {
                HeadSetController.volumeWarningMode = false;
            }
        }
    }

    /**
     * Hold-to-change-volume loop, run while keyHeld stays true. holdLoopRunning stops onReceive
     * from starting a second loop and stops resetClickCount from clearing the count of a click
     * followed by a hold.
     */
    public static void rampVolume() {
        HeadSetController.holdLoopRunning = true;
        SystemClock.sleep(100L);

        while (HeadSetController.keyHeld) {
            // Adds one click interval per 100 ms pass. The first pass only reaches the interval
            // and does not step, so the volume starts changing on the second pass. With a 300 ms
            // interval, pass 1 gives 300, which is not > 300, and pass 2 gives 600, which steps.
            HeadSetController.holdTime += HeadSetController.clickSpeedMs.intValue();

            if (HeadSetController.holdTime > HeadSetController.clickSpeedMs.intValue()) {
                HeadSetController.volumeStepped = true;
                int vol = HeadSetController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // A plain hold, with no click before it, raises the volume; a click followed by a
                // hold lowers it; larger counts do not change the volume.
                if (HeadSetController.clickCount == 0) {
                    HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol + 1, 0);
                }
                if (HeadSetController.clickCount == 1) {
                    HeadSetController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol - 1, 0);
                }
            }
            SystemClock.sleep(100L);
        }

        // Resetting holdTime and clearing the running flag allows the next press to start a new
        // loop.
        HeadSetController.holdTime = 0L;
        HeadSetController.holdLoopRunning = false;
    }

    /**
     * Leaves the counts alone while a hold loop is running, since that loop reads clickCount to
     * pick its direction.
     */
    private static void resetClickCount() {
        if (!HeadSetController.holdLoopRunning) {
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
        }
    }

    /**
     * Speaks the current short-format time, or the volume-mode warning instead while that mode is
     * on. A playing player is toggled with HEADSETHOOK before speaking and again 2 s later. With
     * speech disabled, nothing is spoken and the player is left alone.
     */
    private void announceTime() {
        resetClickCount();
        this.shouldRestore = false;

        if (HeadSetController.volumeWarningMode) {
            resetClickCount();
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
            return;
        }

        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        if (!HeadSetController.speechEnabled) return;

        boolean wasMusicActive = HeadSetController.audioManager.isMusicActive();
        if (wasMusicActive) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
        }

        HeadSetController.speakText(time);
        SystemClock.sleep((long) (this.delayMs * 2));

        if (wasMusicActive) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
        }
        HeadSetController.wasPlaying = false;
    }

    /**
     * Looks up the last call in the call log, speaks a call notice with the caller's resolved
     * name, and dials that number; in the volume mode it only speaks the warning.
     */
    private void announceCall() {
        this.shouldRestore = false;
        resetClickCount();

        if (HeadSetController.volumeWarningMode) {
            resetClickCount();
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
            return;
        }

        CallLogHelper callLog = new CallLogHelper(this.context);
        CallLogHelper.CallInfo lastCall = callLog.getLastCall();
        String name = this.nameResolver.resolveCallerName(lastCall.number);
        HeadSetController.speakText(String.format(this.context.getResources().getString(R.string.calling), name));
        callLog.dial(lastCall.number);
    }

    /**
     * Switches mobile data to the opposite of its current state and speaks the new state if speech
     * is enabled; in the volume mode it only speaks the warning.
     */
    private void toggleData() {
        this.shouldRestore = false;
        resetClickCount();

        if (HeadSetController.volumeWarningMode) {
            resetClickCount();
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
        } else if (HeadSetController.notifier.isMobileDataEnabled()) {
            HeadSetController.notifier.disableMobileData();
            if (HeadSetController.speechEnabled) {
                HeadSetController.speakText(this.context.getString(R.string.disableData));
            }
        } else {
            HeadSetController.notifier.enableMobileData();
            if (HeadSetController.speechEnabled) {
                HeadSetController.speakText(this.context.getString(R.string.enableData));
            }
        }
    }

    /**
     * Switches Wi-Fi the same way as toggleData, with its own spoken messages.
     */
    private void toggleWifi() {
        this.shouldRestore = false;
        resetClickCount();

        if (HeadSetController.volumeWarningMode) {
            resetClickCount();
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
        } else if (HeadSetController.notifier.isWifiEnabled()) {
            HeadSetController.notifier.disableWifi();
            if (HeadSetController.speechEnabled) {
                HeadSetController.speakText(this.context.getString(R.string.disableWifi));
            }
        } else {
            HeadSetController.notifier.enableWifi();
            if (HeadSetController.speechEnabled) {
                HeadSetController.speakText(this.context.getString(R.string.enableWifi));
            }
        }
    }

    /**
     * Moves to the next media player that is not hidden, saves and announces the choice, and
     * starts playback on it.
     */
    private void selectNextReceiver() {
        this.switching = true;
        this.shouldRestore = true;
        this.playRequested = true;

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            HeadSetController.volumeLoopActive = false;
        }

        this.mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;

        // Pauses the current player and waits up to 9 × 50 ms for the music to stop.
        // skipFastRegister keeps the pause from triggering re-registration.
        if (HeadSetController.audioManager.isMusicActive()) {
            if (this.playRequested) {
                HeadSetController.bradeVoService.skipFastRegister = true;
            }
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);

            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(50L);
                retries++;
                if (this.cancelled || !HeadSetController.audioManager.isMusicActive()) break;
            }
        }

        // If music is still active, audio focus is requested to silence whichever app is playing.
        if (HeadSetController.audioManager.isMusicActive()) {
            this.playRequested = true;
            requestFocus();
            if (this.focusGranted) {
                int cnt = 0;
                while (cnt <= 16) {
                    SystemClock.sleep(25L);
                    cnt++;
                    if (this.focusGranted) break;
                }
            }
        }

        // cycle through available media players
        while (HeadSetController.searching) {
            // Advances the player index, wrapping to 0 at the end of the list, until it reaches a
            // player whose class name is not in hiddenAppsList.
            HeadSetController.preferredPlayerIndex++;
            if (HeadSetController.preferredPlayerIndex >= HeadSetController.resolvedPlayers.size()) {
                HeadSetController.preferredPlayerIndex = 0;
            }
            ResolveInfo res = HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex);
            HeadSetController.preferredPlayerParts[0] = res.activityInfo.packageName;
            HeadSetController.preferredPlayerParts[1] = res.activityInfo.name;
            if (HeadSetController.hiddenAppsList.indexOf(HeadSetController.preferredPlayerParts[1].toString()) == -1) {
                HeadSetController.searching = false;
            }
        }

        // The search flag is set again for the next call.
        HeadSetController.searching = true;
        HeadSetController.preferredPlayerLabel = MediaButtonHelper.getAppLabel(HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex), this.context.getPackageManager());

        // The new index is saved before the announcement, so it is kept even if playback fails.
        saveReceiverState();
        // Speaks the player's label and waits in 500 ms sleeps until speech has finished, so the
        // label is not spoken over the music.
        if (HeadSetController.speechEnabled) {
            HeadSetController.speakText(HeadSetController.preferredPlayerLabel);
            while (HeadSetController.tts.isSpeaking()) {
                SystemClock.sleep(500L);
                while (HeadSetController.tts.isSpeaking()) {
                    SystemClock.sleep(500L);
                }
            }
        }

        // Sends PLAY to the new player and gives it 2 s to start.
        if (HeadSetController.headsetPlugged && !HeadSetController.audioManager.isMusicActive()) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
            SystemClock.sleep(2000L);
        }

        // If it is still silent, polls up to 9 × 100 ms and sends PLAY once more while the headset
        // is plugged in.
        if (!HeadSetController.audioManager.isMusicActive()) {
            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(100L);
                retries++;
                if (this.cancelled || HeadSetController.audioManager.isMusicActive()) break;
            }
            if (HeadSetController.headsetPlugged && !HeadSetController.audioManager.isMusicActive()) {
                MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
            }
        }
    }

    /**
     * Toggles playback: a playing player is paused, and otherwise PLAY is sent. The service's
     * performAction for the current slot runs in between, unless skipPlayerSync is set.
     */
    private void playPause() {
        this.shouldRestore = true;
        // playRequested starts as the opposite of the current playing state.
        this.playRequested = !HeadSetController.audioManager.isMusicActive();
        HeadSetController.wasPlaying = true;

        // Pauses and waits up to 9 × 50 ms for the music to stop.
        if (HeadSetController.audioManager.isMusicActive()) {
            if (this.playRequested) {
                HeadSetController.bradeVoService.skipFastRegister = true;
            }
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);

            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(50L);
                retries++;
                if (this.cancelled || !HeadSetController.audioManager.isMusicActive()) break;
            }
        }

        // Music that is still active after the pause is treated as another app. Focus is requested
        // to stop it, and PLAY is then sent to the preferred player.
        if (HeadSetController.audioManager.isMusicActive()) {
            this.playRequested = true;
            requestFocus();
            if (this.focusGranted) {
                int cnt = 0;
                while (cnt <= 16) {
                    SystemClock.sleep(25L);
                    cnt++;
                    if (this.focusGranted) break;
                }
            }
        }

        // skipPlayerSync suppresses the service call for one toggle only.
        if (!HeadSetController.skipPlayerSync) {
            HeadSetController.bradeVoService.performAction(this.actionIndex);
        }
        HeadSetController.skipPlayerSync = false;

        if (this.playRequested) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
        }
    }

    /**
     * Skips to the next track: pauses, syncs the service, sends MEDIA_NEXT, and then sends PLAY up
     * to twice if music has not restarted. The state is saved at the end.
     */
    private void playNext() {
        this.shouldRestore = true;

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
            return;
        }

        this.playRequested = true;

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            HeadSetController.volumeLoopActive = false;
        }

        // The key sent after the pause and sync.
        this.mediaKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT;

        // Pauses and waits up to 9 × 50 ms, with skipFastRegister set so that pause does not
        // trigger re-registration.
        if (HeadSetController.audioManager.isMusicActive()) {
            HeadSetController.bradeVoService.skipFastRegister = true;
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);

            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(50L);
                retries++;
                if (this.cancelled || !HeadSetController.audioManager.isMusicActive()) break;
            }
        }

        // Music still playing after the pause is stopped by requesting focus.
        if (HeadSetController.audioManager.isMusicActive()) {
            this.playRequested = true;
            requestFocus();
            if (this.focusGranted) {
                int cnt = 0;
                while (cnt <= 16) {
                    SystemClock.sleep(25L);
                    cnt++;
                    if (this.focusGranted) break;
                }
            }
        }

        HeadSetController.bradeVoService.performAction(this.actionIndex);
        MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, this.mediaKeyCode, null);

        // Waits up to 21 × 100 ms, 2.1 s, for the player to start again after the skip.
        int retries = 0;
        while (retries <= 20) {
            SystemClock.sleep(100L);
            retries++;
            if (this.cancelled || HeadSetController.audioManager.isMusicActive()) break;
        }

        // First fallback: a plain PLAY.
        if (!HeadSetController.audioManager.isMusicActive()) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
        }
        // Second fallback after up to 900 ms more: PLAY sent with the second argument set to true,
        // only while the headset is plugged in.
        if (!HeadSetController.audioManager.isMusicActive()) {
            retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(100L);
                retries++;
                if (this.cancelled || HeadSetController.audioManager.isMusicActive()) break;
            }
            if (HeadSetController.headsetPlugged && !HeadSetController.audioManager.isMusicActive()) {
                MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_MEDIA_PLAY, null);
            }
        }
        savePlayingState();
    }

    /**
     * Goes back a track. It records whether music was playing, stops or pauses the player, syncs
     * the service, and sends MEDIA_PREVIOUS only if music had been playing. It then tries to
     * restart playback and saves the state.
     */
    private void playPrevious() {
        this.shouldRestore = true;

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
            return;
        }

        // Recorded before anything is stopped; later it decides whether MEDIA_PREVIOUS is sent.
        HeadSetController.wasPlaying = HeadSetController.audioManager.isMusicActive();

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            HeadSetController.volumeLoopActive = false;
        }

        this.previousPressed = true;

        if (HeadSetController.volumeWarningMode) {
            HeadSetController.volumeLoopActive = false;
            speak(this.context.getResources().getString(R.string.warningVolumeMode));
            return;
        }

        this.mediaKeyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;

        // One specific player package is paused; any other player is sent MEDIA_STOP, with
        // skipFastRegister set in both cases.
        if (HeadSetController.preferredPlayerParts[0].equals("com.mxtech.videoplayer.ad")) {
            if (HeadSetController.audioManager.isMusicActive()) {
                HeadSetController.bradeVoService.skipFastRegister = true;
                MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
            }
        } else if (HeadSetController.audioManager.isMusicActive()) {
            HeadSetController.bradeVoService.skipFastRegister = true;
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_STOP, null);
        }

        // If music is still active, a further pause is sent with the same 9 × 50 ms wait.
        if (HeadSetController.audioManager.isMusicActive()) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(50L);
                retries++;
                if (this.cancelled || !HeadSetController.audioManager.isMusicActive()) break;
            }
        }

        // Music still playing at this point is stopped by requesting focus.
        if (HeadSetController.audioManager.isMusicActive()) {
            this.playRequested = true;
            requestFocus();
            if (this.focusGranted) {
                int cnt = 0;
                while (cnt <= 16) {
                    SystemClock.sleep(25L);
                    cnt++;
                    if (this.focusGranted) break;
                }
            }
        }

        HeadSetController.bradeVoService.performAction(this.actionIndex);

        if (HeadSetController.wasPlaying) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, this.mediaKeyCode, null);
        }

        // Gives the player 600 ms to react before checking whether it is playing.
        SystemClock.sleep(600L);

        // One other specific player package gets no plain PLAY here; every other player does when
        // silent.
        if (!HeadSetController.audioManager.isMusicActive() && !HeadSetController.preferredPlayerParts[0].equals("com.google.android.music")) {
            MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PLAY, null);
        }
        // Waits up to 9 × 200 ms, 1.8 s. If still silent, the first special package gets
        // MEDIA_PREVIOUS again and any other player gets HEADSETHOOK with the second argument set
        // to true.
        if (!HeadSetController.audioManager.isMusicActive()) {
            int retries = 0;
            while (retries <= 8) {
                SystemClock.sleep(200L);
                retries++;
                if (this.cancelled || HeadSetController.audioManager.isMusicActive()) break;
            }
            if (HeadSetController.headsetPlugged && !HeadSetController.audioManager.isMusicActive()) {
                if (HeadSetController.preferredPlayerParts[0].equals("com.mxtech.videoplayer.ad")) {
                    MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PREVIOUS, null);
                } else {
                    MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), true, KeyEvent.KEYCODE_HEADSETHOOK, null);
                }
            }
        }
        savePlayingState();
    }

    /**
     * Runs the action configured for a click slot. It first resets the per-action fields, then
     * maps the slot through HeadSetController.actionIds, so actionNum must be a valid index into
     * that table.
     */
    private void dispatchAction(int actionNum) {
        boolean handled = true;

        this.mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
        this.previousPressed = false;
        this.playRequested = false;
        this.switching = false;
        HeadSetController.wasPlaying = false;
        int index = HeadSetController.actionIds[actionNum];

        // Handler ids 1 to 9 select the actions; any other id falls back to play/pause.
        switch (index) {
            case 1:
                playPause();
                break;
            case 2:
                playNext();
                break;
            case 3:
                playPrevious();
                break;
            case 4:
                announceTime();
                break;
            case 5:
                selectNextReceiver();
                break;
            // Toggles the volume mode, but only with switchModeEnabled; otherwise the slot does
            // nothing. Entering the mode also clears the click state.
            case 6: {
                String vTag = new StringBuilder("HeadSetController.MediaButtonIntentReceiver").append("ManageVolume").toString();
                resetClickCount();
                this.shouldRestore = false;
                if (HeadSetController.switchModeEnabled) {
                    if (HeadSetController.volumeWarningMode) {
                        HeadSetController.clickCount = 0;
                        HeadSetController.clickIndex = 0;
                        HeadSetController.volumeLoopActive = false;
                    }
                    HeadSetController.volumeWarningMode = !HeadSetController.volumeWarningMode;
                    // VibrateTask reads the mode after the toggle, so entering the mode gives two
                    // pulses and leaving it gives one.
                    if (HeadSetController.vibrateEnabled) {
                        new Thread(new VibrateTask(this, vTag)).start();
                    }
                } else {
                    handled = false;
                }
                break;
            }
            case 7:
                announceCall();
                break;
            case 8:
                toggleData();
                break;
            case 9:
                toggleWifi();
                break;
            default:
                playPause();
                break;
        }
    }

    /**
     * Waits out the click window, then acts on the number of clicks collected. It runs on its own
     * thread, started by onReceive or by the internal click-replay request.
     */
    public final void handleClicks() {
        new StringBuilder("HeadSetController.MediaButtonIntentReceiver")
                .append(".Up()").toString();

        if (this.context == null) {
            this.context = HeadSetController.bradeVoService;
        }
        // With no preferred player there is no target for key events, so nothing happens.
        if (HeadSetController.preferredPlayerParts == null) return;

        this.actionIndex = 0;
        // pressWindow stops onReceive from starting a second window and makes the play-state
        // handler wait.
        HeadSetController.pressWindow = true;
        this.cancelled = true;

        // wait for double-tap window
        while (HeadSetController.clickIndex <= HeadSetController.clickCount) {
            // Each pass sleeps one click interval while clickIndex ≤ clickCount, so every extra
            // click extends the window. For example, with 300 ms and one click, the passes at
            // index 0 and 1 give 600 ms, and a second click during them adds another 300 ms.
            SystemClock.sleep((long) HeadSetController.clickSpeedMs.intValue());
            HeadSetController.clickIndex++;
        }

        this.cancelled = false;
        HeadSetController.pressWindow = false;

        // If a hold loop changed the volume and has ended, the press was a volume gesture: the
        // clicks are discarded and no action runs.
        if (HeadSetController.volumeStepped && !HeadSetController.holdLoopRunning) {
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;
            HeadSetController.volumeStepped = false;
        } else if (!HeadSetController.keyHeld) {
            // If the key is still held when the window closes, nothing runs and the counts are
            // left for the hold loop.
            HeadSetController.wasPlaying = true;

            switch (HeadSetController.clickCount) {
                case 1:
                    this.actionIndex = 1;
                    resetClickCount();
                    // In the volume mode a single click starts the volume-up loop on its own
                    // thread. If a loop is already pending, it is stopped instead.
                    if (HeadSetController.volumeWarningMode) {
                        if (!HeadSetController.rampPending) {
                            HeadSetController.volumeLoopActive = true;
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    adjustVolume(0);
                                }
                            }).start();
                            return;
                        }
                        HeadSetController.volumeLoopActive = false;
                        return;
                    }
                    // A single click on a dedicated next or previous key runs slot 2 or 3; any
                    // other key runs slot 1. For previous, a playing player first gets
                    // HEADSETHOOK.
                    switch (this.keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            this.mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                            this.actionIndex = 2;
                            dispatchAction(this.actionIndex);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            this.mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                            this.actionIndex = 3;
                            if (HeadSetController.audioManager.isMusicActive()) {
                                MediaButtonHelper.sendMediaKeyEvent(this.context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
                            }
                            dispatchAction(this.actionIndex);
                            break;
                        default:
                            this.mediaKeyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                            this.actionIndex = 1;
                            dispatchAction(this.actionIndex);
                            break;
                    }
                    break;
                case 2:
                    this.actionIndex = 2;
                    resetClickCount();
                    // In the volume mode a double click starts the volume-down loop, or stops a
                    // pending one.
                    if (HeadSetController.volumeWarningMode) {
                        if (!HeadSetController.rampPending) {
                            HeadSetController.volumeLoopActive = true;
                            new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    adjustVolume(1);
                                }
                            }).start();
                            return;
                        }
                        HeadSetController.volumeLoopActive = false;
                        return;
                    }
                    dispatchAction(this.actionIndex);
                    break;
                // Three to nine clicks map directly to slots 3 to 9.
                case 3:
                    this.actionIndex = 3;
                    dispatchAction(this.actionIndex);
                    break;
                case 4:
                    this.actionIndex = 4;
                    dispatchAction(this.actionIndex);
                    break;
                case 5:
                    this.actionIndex = 5;
                    dispatchAction(this.actionIndex);
                    break;
                case 6:
                    this.actionIndex = 6;
                    dispatchAction(this.actionIndex);
                    break;
                case 7:
                    this.actionIndex = 7;
                    dispatchAction(this.actionIndex);
                    break;
                case 8:
                    this.actionIndex = 8;
                    dispatchAction(this.actionIndex);
                    break;
                case 9:
                    this.actionIndex = 9;
                    dispatchAction(this.actionIndex);
                    break;
                // A count of 0 or above 9 runs nothing and only resets the counts.
                default:
                    resetClickCount();
                    return;
            }

            // Clears the counts after the action unless a hold loop is using them.
            this.actionIndex = 0;
            if (!HeadSetController.holdLoopRunning) {
                HeadSetController.clickCount = 0;
                HeadSetController.clickIndex = 0;
            }
        }
    }

    /**
     * Stores the chosen player's ResolveInfo text and index. Unless the save comes from an unplug,
     * it also stores the ringer mode and playing state. commit writes synchronously.
     */
    private void saveReceiverState() {
        // suppressPrefsSave skips exactly one save and is then cleared.
        if (HeadSetController.suppressPrefsSave) {
            HeadSetController.suppressPrefsSave = false;
            return;
        }
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getApplicationInfo().packageName, Context.MODE_PRIVATE).edit();
        editor.putString("CurrentReceiver",
                HeadSetController.resolvedPlayers.get(HeadSetController.preferredPlayerIndex).toString());
        editor.putInt("SwitchIndex", HeadSetController.preferredPlayerIndex);
        // fromUnplug keeps one save from overwriting the ringer mode and playing state, and is
        // cleared afterwards.
        if (!HeadSetController.fromUnplug) {
            editor.putInt("audioRingerMode", HeadSetController.savedRingerMode);
            editor.putBoolean("wasPlayingBeforeUnplug", HeadSetController.wasPlaying);
        }
        HeadSetController.fromUnplug = false;
        editor.commit();
    }

    /**
     * Overwrites the saved playing state with whether music is active right now.
     */
    private void savePlayingState() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getApplicationInfo().packageName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("wasPlayingBeforeUnplug", HeadSetController.audioManager.isMusicActive());
        editor.commit();
    }

    /**
     * Speaks a message with the player paused around it: if music is active, HEADSETHOOK is sent
     * before and after. The wait in between depends on whether a TextToSpeech engine exists.
     */
    private void speak(String message) {
        boolean loop = HeadSetController.audioManager.isMusicActive();
        int retries;

        if (loop) {
            MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
        }

        if (HeadSetController.speechEnabled) {
            HeadSetController.speakText(message);

            // With an engine, waits up to 21 × 100 ms for speech to start and then up to 21 × 100
            // ms for it to finish.
            if (HeadSetController.tts != null) {
                retries = 0;
                while (!HeadSetController.tts.isSpeaking()) {
                    SystemClock.sleep(100L);
                    retries++;
                    if (retries > 20) break;
                }
                retries = 0;
                while (HeadSetController.tts.isSpeaking()) {
                    SystemClock.sleep(100L);
                    retries++;
                    if (retries > 20) break;
                }
            } else {
                // Without an engine, waits 500 ms per word plus one; for example, a three-word
                // message waits 2000 ms.
                SystemClock.sleep((long)((message.split(" ").length + 1) * 500));
            }
        }
        if (loop) {
            MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_HEADSETHOOK, null);
        }
    }

    /**
     * Undoes the plugged-in state: restores the ringer mode, shuts down speech, pauses the player,
     * clears click state, stops the Lollipop service and saves the playing state. The check makes
     * repeated unplug, reboot or shutdown events do the work only once.
     */
    private void releaseControl() {
        if (HeadSetController.headsetPlugged) {
            HeadSetController.headsetPlugged = false;

            // Restores the ringer mode saved at plug time. If that call throws,
            // notification-policy access is requested on a separate thread.
            if (HeadSetController.ringerMuteEnabled && HeadSetController.speakEnabled) {
                try {
                    HeadSetController.audioManager.setRingerMode(HeadSetController.savedRingerMode);
                } catch (Exception e) {
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            SettingsLoader.requestNotificationPolicyAccess(context);
                        }
                    }).start();
                }
            }

            if (HeadSetController.tts != null) {
                HeadSetController.tts.shutdown();
            }
            HeadSetController.tts = null;

            if (HeadSetController.audioManager.isMusicActive()) {
                MediaButtonHelper.sendMediaKeyEvent(context, new ComponentName(HeadSetController.preferredPlayerParts[0], HeadSetController.preferredPlayerParts[1]), false, KeyEvent.KEYCODE_MEDIA_PAUSE, null);
            }

            HeadSetController.volumeLoopActive = false;
            HeadSetController.holdTime = 0L;
            HeadSetController.rampPending = false;
            HeadSetController.clickCount = 0;
            HeadSetController.clickIndex = 0;

            // From Lollipop on, the separate media-button component is stopped through its own
            // stopService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && HeadSetController.mediaButtonReceiver != null) {
                HeadSetController.mediaButtonReceiver.stopService(HeadSetController.serviceIntent);
            }

            savePlayingState();
        }
    }

    /**
     * Skips forward or back after a volume gesture. It uses the Lollipop receiver's own methods
     * when one exists and this receiver's methods otherwise; goNext is unboxed, so it must not be
     * null.
     */
    public final void skipWithVolume(Boolean goNext) {
        if (HeadSetController.mediaButtonReceiver != null) {
            if (goNext) {
                HeadSetController.mediaButtonReceiver.playNext();
            } else {
                HeadSetController.mediaButtonReceiver.playPrevious();
            }
        } else {
            if (goNext) {
                playNext();
            } else {
                playPrevious();
            }
        }
    }

    /**
     * Reads the sticky headset-plug broadcast by registering a null receiver and returns true only
     * for state 1. The shared plugged flag is updated only when that broadcast exists and the
     * service context is available.
     */
    protected static boolean checkHeadsetPlugged() {
        boolean pluggedIn = false;
        if (HeadSetController.bradeVoService != null && HeadSetController.bradeVoService.appContext != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            Intent intent = HeadSetController.bradeVoService.appContext.registerReceiver(null, filter);
            if (intent != null) {
                int state = intent.getIntExtra("state", -1);
                HeadSetController.headsetPlugged = state == 1;
                if (state == 1) {
                    pluggedIn = true;
                }
            }
        }
        return pluggedIn;
    }

    /**
     * Passes the TextToSpeech init status to the service, since this receiver is the listener for
     * each engine it creates.
     */
    @Override
    public void onInit(int status) {
        BradeVoService.handleTtsInit(status);
    }

    /**
     * Requests permanent music-stream focus through the focus helper and records whether it was
     * granted. On a grant, the helper's hasFocus is set to false.
     */
    private void requestFocus() {
        if (HeadSetController.audioManager == null) {
            HeadSetController.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }
        this.audioFocusHelper.enabled = true;
        int result = HeadSetController.audioManager.requestAudioFocus(this.audioFocusHelper,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.focusGranted = true;
            this.audioFocusHelper.hasFocus = false;
        } else {
            this.focusGranted = false;
        }
    }
}
