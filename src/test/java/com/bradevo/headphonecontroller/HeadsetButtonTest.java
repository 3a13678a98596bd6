/*
 * Drives the running service through headset keys that the system hands to its session. Each test
 * starts the app through Device, presses the hook or a media key a number of times within one
 * click window, waits for the worker threads with settle, and then checks the keys sent to the
 * music player, the spoken text and the changed system state. Device.freshProcess sets
 * HeadSetController.actionIds to the identity, so a count of n runs action n unless a test remaps
 * it. The fake music player flips isMusicActive according to the keys it receives.
 */
package com.bradevo.headphonecontroller;

import static com.bradevo.headphonecontroller.Device.MUSIC;
import static com.bradevo.headphonecontroller.Device.await;
import static com.bradevo.headphonecontroller.Device.key;
import static com.bradevo.headphonecontroller.Device.keys;
import static com.bradevo.headphonecontroller.Device.press;
import static com.bradevo.headphonecontroller.Device.settle;
import static com.bradevo.headphonecontroller.Device.spoken;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowVibrator;

import java.text.DateFormat;
import java.util.Collections;

/** Each press count runs its action, from headset keys the system hands to the running service. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonTest extends Device.ServiceTest {
	private static final int HOOK = KeyEvent.KEYCODE_HEADSETHOOK;
	/**
	 * Reads the music-stream volume; the volume tests poll it while background loops change it.
	 */
	private int volume() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void pressesWithinTheWindowRunTheActionMappedToTheirCount() throws Exception {
		start();
		// With the identity mapping, two presses send the next key, so the player's first key-down
		// is KEYCODE_MEDIA_NEXT.
		press(session, HOOK, 2);
		settle();
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, (int) keys(MUSIC).get(0));

		ListPreference tellHour = (ListPreference) HeadSetController.instance.findPreference("TellHour");
		// Calls the change listener as the screen would; the value is stored only if the listener
		// accepts it, which remaps a count of two to telling the hour.
		if (tellHour.getOnPreferenceChangeListener().onPreferenceChange(tellHour, "2")) {
			tellHour.setValue("2");
		}
		press(session, HOOK, 2);
		settle();
		// parse throws unless the first spoken text is a short time, and the frequency check
		// proves that this second double press sent no further next key.
		DateFormat.getTimeInstance(DateFormat.SHORT).parse(spoken().get(0));
		assertEquals(1, Collections.frequency(keys(MUSIC), KeyEvent.KEYCODE_MEDIA_NEXT));
	}

	@Test
	public void playPauseNextAndPreviousKeysReachThePreferredPlayer() throws Exception {
		start();
		press(session, HOOK, 1);
		settle();
		press(session, KeyEvent.KEYCODE_MEDIA_NEXT, 1);
		settle();
		press(session, HOOK, 3);
		settle();
		// play; the headset's next key: pause, next, play; previous: stop, pause, previous, play
		assertEquals(asList(126, 127, 87, 126, 86, 127, 88, 126), keys(MUSIC));
	}

	@Test
	public void tellingTheHourPausesAndResumesPlayback() throws Exception {
		start();
		shadowOf(audio).setIsMusicActive(true);
		// Four presses tell the hour; because music is active, a hook goes out before the speech
		// and another after it, which gives the two hooks asserted.
		press(session, HOOK, 4);
		settle();
		assertEquals(asList(HOOK, HOOK), keys(MUSIC));
		DateFormat.getTimeInstance(DateFormat.SHORT).parse(spoken().get(0));
	}

	@Test
	public void switchesToTheNextVisiblePlayerSavesSpeaksAndStartsIt() throws Exception {
		Launch.installPlayer(app, "com.example.hidden", "Hidden");
		Launch.installPlayer(app, Device.RADIO.getPackageName(), "Radio");
		// The hidden player is listed in hidden_apps, so the switch passes over it; starting from
		// the radio, five presses end on the music player, which is saved at SwitchIndex 1, named
		// aloud and sent play.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hidden_apps", "com.example.hidden.MediaButtonReceiver").commit();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("PreferedReceiver", Device.RADIO.getPackageName() + "," + Device.RADIO.getClassName()).commit();
		start();
		press(session, HOOK, 5);
		settle();
		assertEquals(MUSIC.getPackageName(), HeadSetController.preferredPlayerParts[0]);
		assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("SwitchIndex", -1));
		assertEquals(asList("Music"), spoken());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, (int) keys(MUSIC).get(0));
	}

	@Test
	public void volumeModeStepsTheVolumeUntilTheNextPress() throws Exception {
		// With this option off, the volume mode entered by six presses stays on through the
		// single, double and triple presses below, until six presses leave it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switchBackToNormal", false).commit();
		start();
		HeadSetController.vibrateEnabled = true; // the "vibrate" option
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		shadowOf(audio).setIsMusicActive(true);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// Six presses enter the volume mode, and the await holds until the flag is set and a 300
		// ms vibration has happened, since vibrateEnabled was set directly.
		press(session, HOOK, 6);
		settle();
		await(() -> HeadSetController.volumeWarningMode && shadowOf(vibrator).getMilliseconds() == 300);
		// Inside the mode, one press starts raising the volume from 5, and the next single press
		// stops it at whatever level it reached.
		press(session, HOOK, 1);
		await(() -> volume() >= 8);
		press(session, HOOK, 1);
		settle();
		int top = volume();
		// Two presses lower the volume from the level reached; the await needs at least two steps
		// down before the next single press stops it.
		press(session, HOOK, 2);
		await(() -> volume() <= top - 2);
		press(session, HOOK, 1);
		settle();
		// With no TTS engine the triple press still pauses and resumes the player, which gives the
		// two hooks checked below.
		HeadSetController.tts = null; // as after an unplug: the warning's pause and resume still go out
		press(session, HOOK, 3);
		settle();
		assertEquals(asList(HOOK, HOOK), keys(MUSIC));
		// Clears the recorded vibration so that the 300 ms awaited next can only come from leaving
		// the mode.
		ShadowVibrator.reset();
		press(session, HOOK, 6);
		await(() -> !HeadSetController.volumeWarningMode && shadowOf(vibrator).getMilliseconds() == 300);
	}

	@Test
	public void callsTheLastCallersNumberSpeakingTheirName() throws Exception {
		// The call log holds two numbers; the expected call goes to 5550101, which is one of
		// Alice's two phone numbers, while 5550199 matches no contact.
		Device.Rows.put("content://call_log/calls", "number,type,date,duration", new Object[] {"5550101", 2, 2000L, 30},
				new Object[] {"5550199", 1, 1000L, 10});
		Device.Rows.put("content://com.android.contacts/contacts", "_id,display_name,has_phone_number", new Object[] {1, "Alice", "1"});
		Device.Rows.put("content://com.android.contacts/data/phones", "contact_id,data1", new Object[] {1, "5550101"},
				new Object[] {1, "5550102"});
		start();
		press(session, HOOK, 7);
		settle();
		assertEquals(asList("Calling Alice"), spoken());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550101", call.getDataString());
	}

	@Test
	public void togglesMobileDataAndWifiSpeakingTheNewState() throws Exception {
		start();
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		// Mobile data starts on and Wi-Fi off; eight presses flip data, nine presses flip Wi-Fi,
		// and each new state is spoken in that order.
		shadowOf(phone).setDataEnabled(true);
		wifi.setWifiEnabled(false);
		press(session, HOOK, 8);
		settle();
		press(session, HOOK, 9);
		settle();
		assertFalse(phone.isDataEnabled());
		assertTrue(wifi.isWifiEnabled());
		assertEquals(asList("Mobile data off", "Wi-Fi on"), spoken());
	}

	@Test
	public void theThreadsOfAHoldAndAPressEndWithTheirWork() throws Exception {
		start();
		press(session, HOOK, 1);
		settle();
		// Device.runs also counts looper threads, so this passes only once no thread has
		// MediaButtonReceiverLollipop frames on its stack at all.
		await(() -> !Device.runs(MediaButtonReceiverLollipop.class));
	}

	@Test
	public void holdingTheButtonRampsTheVolumeAndRunsNoAction() throws Exception {
		start();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A key-down with no key-up is a hold; it ramps the volume up, and the key-up is sent only
		// after the level reaches 8.
		key(session, KeyEvent.ACTION_DOWN, HOOK);
		await(() -> volume() >= 8);
		key(session, KeyEvent.ACTION_UP, HOOK);
		settle();
		int top = volume();
		// Holding the clock's lock keeps the paused clock still, so the press and the key-down
		// that follows fall in one click window; this press-then-hold ramps the volume down by
		// three steps before release.
		synchronized (ShadowPausedSystemClock.class) {
			press(session, HOOK, 1);
			key(session, KeyEvent.ACTION_DOWN, HOOK);
		}
		await(() -> volume() <= top - 3);
		key(session, KeyEvent.ACTION_UP, HOOK);
		settle();
		// Neither hold sent any key to the player.
		assertEquals(Collections.emptyList(), keys(MUSIC));
	}
}
