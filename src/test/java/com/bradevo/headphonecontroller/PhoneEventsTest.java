/*
 * Sends phone, headset, message, boot, screen, volume and Bluetooth broadcasts, plus content
 * changes, to the app through Device. It then checks the keys sent to players, the spoken texts,
 * the ringer mode, the notifications and the static settings of HeadSetController. Contacts, call
 * log, SIM and MMS data come from Device.Rows tables, which tests fill before start or before the
 * change they announce. Most tests run against the started app, but the boot and service tests
 * begin from Device.freshProcess, and the Bluetooth test only uses manifest delivery.
 */
package com.bradevo.headphonecontroller;

import static com.bradevo.headphonecontroller.Device.MUSIC;
import static com.bradevo.headphonecontroller.Device.await;
import static com.bradevo.headphonecontroller.Device.keys;
import static com.bradevo.headphonecontroller.Device.send;
import static com.bradevo.headphonecontroller.Device.settle;
import static com.bradevo.headphonecontroller.Device.spoken;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Phone, headset and system broadcasts reach the app's receivers and do their jobs. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest extends Device.ServiceTest {
	/**
	 * Writes to the default preferences; tests call it before start when the app should read the
	 * value at launch.
	 */
	private void options(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
	}

	private void plug(int state) {
		// Sent sticky, so the plug state stays available to receivers; the tests use 1 for plugged
		// and 0 for unplugged.
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state), true);
	}

	private void phone(String state, String number) {
		// Sent as a normal broadcast; idle passes a null number.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra("incoming_number", number), false);
	}

	@Test
	public void unplugPausesAndRestoresTheRingerPlugBeepsResumesAndSilencesTheRinger() throws Exception {
		options("speakContact", true);
		start();
		// Set directly, so the plug that follows switches the ringer to vibrate.
		HeadSetController.ringerMuteEnabled = true; // the "ringerMute" option
		List<Integer> beeps = new ArrayList<>();
		// Records every buffer written by an AudioTrack, so a non-empty list shows that the plug
		// beep played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> beeps.add(data.length));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		plug(1);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		shadowOf(audio).setIsMusicActive(true);

		// Unplugging while music is active pauses the player, stores that it was playing and
		// restores the normal ringer.
		plug(0);
		assertEquals(asList(KeyEvent.KEYCODE_MEDIA_PAUSE), keys(MUSIC));
		assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("wasPlayingBeforeUnplug", false));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// Plugging in again sends a hook because of the stored flag; the fake player flips to
		// playing on it, and the ringer goes back to vibrate.
		plug(1);
		settle();
		assertEquals(asList(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK), keys(MUSIC));
		assertTrue(audio.isMusicActive());
		assertFalse(beeps.isEmpty());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void incomingCallPausesSpeaksTheCallerAndResumesAfterTheCall() throws Exception {
		Device.Rows.put("content://com.android.contacts/contacts", "_id,display_name,has_phone_number", new Object[] {1, "Bob", "1"});
		Device.Rows.put("content://com.android.contacts/data/phones", "contact_id,data1", new Object[] {1, "5550100"},
				new Object[] {1, "5550111"});
		// Bob is also in the older contacts table, Carol exists only on the SIM, and 5550199 is in
		// no table, so the third call is announced as Unknown.
		Device.Rows.put("content://contacts/phones", "display_name,number", new Object[] {"Bob", "5550100"},
				new Object[] {"Bob", "5550111"});
		Device.Rows.put("content://icc/adn", "name,number", new Object[] {"Carol", "5550122"});
		options("speakContact", true);
		start();
		plug(1);
		shadowOf(audio).setIsMusicActive(true);

		// Ringing pauses the music; the await is needed because the caller's name may be spoken
		// after the worker threads settle.
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
		settle();
		await(() -> spoken().size() == 1);
		assertFalse(audio.isMusicActive());
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		settle();
		// Once the call is idle, the player gets play/pause after the earlier pause, which resumes
		// it.
		assertEquals(asList(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys(MUSIC));

		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550122");
		await(() -> spoken().size() == 2);
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550199");
		await(() -> spoken().size() == 3);
		assertEquals(asList("Incoming call from Bob", "Incoming call from Carol", "Incoming call from Unknown"), spoken());
	}

	@Test
	public void smsAndMmsAreReadWithTheMusicPausedAndResumed() throws Exception {
		Device.Rows.put("content://com.android.contacts/contacts", "_id,display_name,has_phone_number", new Object[] {1, "Alice", "1"});
		Device.Rows.put("content://com.android.contacts/data/phones", "contact_id,data1", new Object[] {1, "5550101"});
		start();
		plug(1);
		shadowOf(audio).setIsMusicActive(true);
		// An SMS-DELIVER from 5550101 with the 7-bit text "Hi"
		byte[] pdu = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF1, 0x00, 0x00,
				(byte) 0x99, 0x30, (byte) 0x92, 0x51, 0x61, (byte) 0x95, (byte) 0x80, 0x02, (byte) 0xC8, 0x34};
		// The SMS is read between a pause (127) and a play (126); the MMS broadcast repeats that,
		// which gives the four keys in order.
		send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}), false);
		settle();
		send(new Intent("com.bradevo.MMSMonitor").setType("application/vnd.wap.mms-message").putExtra("message", "See you"), false);
		settle();
		assertEquals(asList("SMS from Alice, Hi", "MMS received: See you"), spoken());
		assertEquals(asList(127, 126, 127, 126), keys(MUSIC));
	}

	@Test
	public void bootOrUpdateLoadsTheSettingsAndStartsTheServiceWhenThatIsOn() throws Exception {
		// A fresh process without start has no settings loaded, so the boot receiver has to read
		// ClickInterval itself.
		Device.freshProcess();
		options("boot", false);
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("ClickInterval", 700).commit();
		// With the boot option off, the settings are still loaded but no service is started; the
		// package-replaced broadcast with the option on starts BradeVoService.
		Device.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(700, (int) HeadSetController.clickSpeedMs);
		assertNull(shadowOf(app).getNextStartedService());
		options("boot", true);
		Device.deliver(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(BradeVoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aServiceTheSystemStartsLoadsTheStoredSettingsAndShowsItsNotificationOnce() throws Exception {
		Device.freshProcess();
		options("readMessage", false);
		options("equalizer", true);
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("FirstLaunch", false).putInt("ClickInterval", 700)
				.putString("ClickSettings", "0;3").putInt("equalizerBassBoost", 300).putBoolean("keepServiceRunning", false)
				.putString("PreferedReceiver", MUSIC.getPackageName() + "," + MUSIC.getClassName()).commit();

		// Starts the service directly, with no activity, as the system would.
		BradeVoService service = Robolectric.buildService(BradeVoService.class).create().startCommand(0, 1).get();

		assertEquals(700, (int) HeadSetController.clickSpeedMs);
		// The stored click settings "0;3" must leave action 3 at index 1.
		assertEquals(3, HeadSetController.actionIds[1]);
		assertEquals(MUSIC.getClassName(), HeadSetController.preferredPlayerParts[1]);
		assertEquals(300, SecondaryScreensTest.bassBoost().getRoundedStrength());
		// readMessage is off, so no MMSReceiver is registered.
		assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof MMSReceiver));
		// The foreground notification 987654321 is shown at start, then removed, and turning the
		// screen on must not bring it back.
		assertEquals(987654321, shadowOf(service).getLastForegroundNotificationId());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		await(() -> shadowOf(notifications).getNotification(987654321) == null);
		send(new Intent(Intent.ACTION_SCREEN_ON), false);
		assertNull(shadowOf(notifications).getNotification(987654321));

		// Its awaits and screen broadcasts check that the notification also disappears when the
		// session service shows it.
		start(); // from the launcher, where the service is only bound and the session service shows the notification
		await(() -> shadowOf(notifications).getNotification(987654321) == null);
		send(new Intent(Intent.ACTION_SCREEN_OFF), false);
		send(new Intent(Intent.ACTION_SCREEN_ON), false);
		assertNull(shadowOf(notifications).getNotification(987654321));
	}

	@Test
	public void eachNewMmsIsReadOnceWhateverElseChangesTheMessageStore() throws Exception {
		// Message 7 is in the inbox before start, so only message 8, added afterwards, counts as
		// new.
		Device.Rows.put("content://mms/inbox", "_id", new Object[] {7});
		Device.Rows.put("content://mms/part", "text,mid,ct", new Object[] {"Old", 7, "text/plain"}, new Object[] {"New", 8, "text/plain"});
		start();
		Device.Rows.put("content://mms/inbox", "_id", new Object[] {8}, new Object[] {7});
		app.getContentResolver().notifyChange(Uri.parse("content://mms/inbox"), null);
		settle();
		// A second change, this time on message 8's own URI, must not read it a second time.
		app.getContentResolver().notifyChange(Uri.parse("content://mms/8"), null);
		settle();
		assertEquals(asList("MMS received: New"), spoken());
	}

	@Test
	public void screenOffAndOnMakeTheServiceInactiveAndActiveWithItsVolumeStep() throws Exception {
		start();
		HeadSetController.lowVolumeOnScreenOff = true; // an option no setting sets
		send(new Intent(Intent.ACTION_SCREEN_OFF), false);
		assertFalse(HeadSetController.bradeVoService.isActive());
		// Screen off makes the service inactive and sets the step to 15; screen on sets it back to
		// 2 and starts the session service again with its notification.
		assertEquals(15, HeadSetController.volumeStep);
		// Cleared so that the await below sees only the start caused by the screen turning on.
		shadowOf(app).clearStartedServices();
		send(new Intent(Intent.ACTION_SCREEN_ON), false);
		assertTrue(HeadSetController.bradeVoService.isActive());
		assertEquals(2, HeadSetController.volumeStep);
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(MediaButtonReceiverLollipop.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(987654321) != null);
	}

	@Test
	public void afterLosingAudioFocusPlaybackResumesWhenThatOptionIsOn() throws Exception {
		Launch.installPlayer(app, Device.RADIO.getPackageName(), "Radio");
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("PreferedReceiver", Device.RADIO.getPackageName() + "," + Device.RADIO.getClassName()).commit();
		options("alwaysResumePlaying", false);
		start();
		shadowOf(audio).setIsMusicActive(true);
		Device.press(session, KeyEvent.KEYCODE_HEADSETHOOK, 1); // the radio does not pause: the app asks for audio focus
		settle();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// With the option off, the press and this focus loss together send pause then play to the
		// radio.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		settle();
		assertEquals(asList(127, 126), keys(Device.RADIO));

		CheckBoxPreference always = (CheckBoxPreference) HeadSetController.instance.findPreference("alwaysResumePlaying");
		always.setChecked(true);
		// Calls the click listener as a tap would after the box is checked; with the option on,
		// another loss adds one play.
		always.getOnPreferenceClickListener().onPreferenceClick(always);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		settle();
		assertEquals(asList(127, 126, 126), keys(Device.RADIO));
	}

	@Test
	public void whenAnotherPlayerStartsPlayingTheAppTakesTheButtonBack() throws Exception {
		start();
		plug(1);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer the app creates; the test passes once the first one reaches
		// STARTED after another player reports that it is playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		send(new Intent("com.android.music.playstatechanged").putExtra("playing", true), false);
		await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void aQuickBurstOfMusicVolumeChangesSkipsForwardOrBack() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		start();
		// Reads the receiver's private adjuster, whose busy flag the bursts below wait on.
		MediaButtonIntentReceiver.VolumeAdjuster adjuster =
				ReflectionHelpers.getField(HeadSetController.bradeVoService.intentReceiver, "volumeAdjuster");
		// A ring-stream burst sends no key; the rising music burst sends next then play, and the
		// app sets the music volume back to 5.
		burst(adjuster, AudioManager.STREAM_RING, 6, 7, 8, 9);
		burst(adjuster, AudioManager.STREAM_MUSIC, 6, 7, 8, 9);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		burst(adjuster, AudioManager.STREAM_MUSIC, 5); // the change the app made
		burst(adjuster, AudioManager.STREAM_MUSIC, 4, 3, 2, 1);
		// The rising burst gave next and play; the falling burst gave stop, pause, previous and
		// play.
		assertEquals(asList(87, 126, 86, 127, 88, 126), keys(MUSIC));
	}

	// Volume changes less than 100 ms apart, as the system reports them.
	private void burst(MediaButtonIntentReceiver.VolumeAdjuster adjuster, int stream, int... volumes) {
		// Holding the lock keeps the paused clock still, so the changes arrive less than 100 ms
		// apart.
		synchronized (ShadowPausedSystemClock.class) {
			for (int volume : volumes) {
				send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
						.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume), false);
				// Waits for the busy flag only on multi-change music bursts, the only ones the
				// test expects to start the adjuster.
				if (volumes.length > 1 && stream == AudioManager.STREAM_MUSIC) {
					await(() -> adjuster.busy);
				}
			}
		}
		// Settles after the lock is released, so the clock can advance while the adjuster's thread
		// finishes.
		settle();
	}

	@Test
	public void bluetoothConnectAndDisconnectReachBluetoothReceiver() throws Exception {
		// deliver creates a new receiver for each manifest entry; the same instance is flipped
		// back by disconnect, and a later delivery again starts with a new BluetoothReceiver.
		BluetoothReceiver receiver = (BluetoothReceiver) Device.deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).get(0);
		assertTrue(receiver.connected);
		receiver.onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(receiver.connected);
		assertTrue(Device.deliver(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).get(0) instanceof BluetoothReceiver);
	}
}
