/*
 * Drives the settings screen under Robolectric and checks that each preference change reaches
 * HeadSetController's static fields, the stored preferences and the screen after a new start.
 * stored, startSeen, reset and click are static so SecondaryScreensTest uses them too. restart
 * tears down the current activity through Launch.controller and resets the statics before starting
 * again, so any value seen afterwards must have come from storage. freshProcess runs reset after
 * every test so the next one starts from the same values.
 */
package com.bradevo.headphonecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The settings screen started from its launcher entry: each preference, its stored value and a new start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Stored as the preferred player: package and receiver class joined by a comma, the same form
	 * the player list's values take.
	 */
	static final String MUSIC = "com.example.music,com.example.music.MediaButtonReceiver";
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The app's own named preference file, separate from the default preferences that hold
	 * "hidden_apps".
	 */
	static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.bradevo.headphonecontroller", 0);
	}

	/** Starts the app as after its first start, with Music as the preferred player. */
	static HeadSetController startSeen() throws Exception {
		reset();
		// FirstLaunch set to false makes this a later start, so the first-start player dialog does
		// not open.
		stored().edit().putBoolean("FirstLaunch", false).putString("PreferedReceiver", MUSIC).commit();
		return (HeadSetController) Launch.start();
	}

	/** Stops the screen and starts the app again, its static state back at a new process's values. */
	HeadSetController restart() throws Exception {
		// The full pause, stop and destroy sequence runs the screen's teardown before the statics
		// are reset.
		Launch.controller.pause().stop().destroy();
		reset();
		return (HeadSetController) Launch.start();
	}

	@After
	public void freshProcess() {
		reset();
	}

	/**
	 * Sets the values a new process would hold: each action id equal to its index, a 200 ms click
	 * speed, seven options off and two on; without it, a value left by one test would pass another
	 * test's restart checks.
	 */
	static void reset() {
		for (int i = 0; i < HeadSetController.actionIds.length; i++) {
			HeadSetController.actionIds[i] = i;
		}
		HeadSetController.playerSettingsLoaded = false;
		HeadSetController.clickSpeedMs = 200;
		HeadSetController.notifyOnClickEnabled = HeadSetController.vibrateEnabled = HeadSetController.proximityEnabled = false;
		HeadSetController.muteWhileCallEnabled = HeadSetController.ringerMuteEnabled = false;
		HeadSetController.ringerMuteOnPauseEnabled = HeadSetController.keepServiceRunningEnabled = false;
		HeadSetController.restartServiceOnChange = HeadSetController.readMessageEnabled = true;
	}

	/**
	 * Finds the row's position in the root adapter and clicks it there, as a tap does; a row not
	 * in the adapter is not clicked. The main looper is then idled so work the click posts has
	 * run.
	 */
	static void click(PreferenceActivity screen, Preference row) {
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == row) {
				screen.getPreferenceScreen().onItemClick(null, null, i, 0L);
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the list's dialog and taps the entry with the given value. */
	static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference list = (ListPreference) screen.findPreference(key);
		click(screen, list);
		// findIndexOfValue maps the value to its position in the dialog's list.
		shadowOf((AlertDialog) list.getDialog()).clickOnItem(list.findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPressCountMovesToItsActionAndTheFormerHolderTakesTheFreedOne() throws Exception {
		HeadSetController screen = startSeen();
		// Giving PausePlay press count 9 swaps it with ToggleWifi, which held 9 and takes
		// PausePlay's former count 1. The stored string lists each slot's id followed by a
		// semicolon, so slot 1 now reads 9 and slot 9 reads 1.
		choose(screen, "PausePlay", "9");

		assertEquals("Press count: 9", screen.findPreference("PausePlay").getSummary());
		assertEquals("Press count: 1", screen.findPreference("ToggleWifi").getSummary());
		assertEquals("0;9;2;3;4;5;6;7;8;1;", stored().getString("ClickSettings", null));

		screen = restart();
		// After the restart the swapped ids are read back from storage.
		assertEquals(1, HeadSetController.actionIds[9]);
		assertEquals(9, HeadSetController.actionIds[1]);
		assertEquals("Press count: 1", screen.findPreference("ToggleWifi").getSummary());
	}

	@Test
	public void thePreferredPlayerIsChosenAmongTheInstalledOnesAndKept() throws Exception {
		// A second installed player is added so the list holds two names to choose from.
		Launch.installPlayer(app, "com.example.radio", "Radio");
		HeadSetController screen = startSeen();
		ListPreference list = (ListPreference) screen.findPreference("ReceiverList");
		assertTrue(Arrays.asList(list.getEntries()).containsAll(Arrays.asList("Music", "Radio")));

		choose(screen, "ReceiverList", "com.example.radio,com.example.radio.MediaButtonReceiver");
		assertEquals("com.example.radio,com.example.radio.MediaButtonReceiver", stored().getString("PreferedReceiver", null));
		assertEquals("Preferred player ( Radio )", screen.findPreference("Selected_player").getTitle());

		// Cleared so the title after restart must come from storage.
		HeadSetController.preferredPlayerKey = null;
		screen = restart();
		assertEquals("com.example.radio", HeadSetController.preferredPlayerParts[0]);
		assertEquals("Preferred player ( Radio )", screen.findPreference("Selected_player").getTitle());
	}

	@Test
	public void hidingTheDefaultPlayerFromSwitchingIsStoredAndWarnedOf() throws Exception {
		Launch.installPlayer(app, "com.example.radio", "Radio");
		HeadSetController screen = startSeen();
		// A row's key is the app's package file path followed directly by the receiver class name.
		String musicKey = "/data/app/com.example.music/base.apkcom.example.music.MediaButtonReceiver";
		click(screen, screen.findPreference(musicKey));

		assertEquals(musicKey, PreferenceManager.getDefaultSharedPreferences(app).getString("hidden_apps", null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
		// Hiding the preferred player posts a notification asking for a default player.
		assertTrue(shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> "You must select default player".equals(n.extras.getString(Notification.EXTRA_TEXT))));

		screen = restart();
		assertFalse(((CheckBoxPreference) screen.findPreference(musicKey)).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("/data/app/com.example.radio/base.apkcom.example.radio.MediaButtonReceiver")).isChecked());
	}

	@Test
	public void aPlayerHiddenAfterTheScreenWasLeftAndShownAgainIsStored() throws Exception {
		Launch.installPlayer(app, "com.example.radio", "Radio");
		HeadSetController screen = startSeen();
		// Leaving the screen and coming back before the click checks that the row still stores its
		// change after a restart of the activity.
		Launch.controller.pause().stop().restart().resume();
		String radioKey = "/data/app/com.example.radio/base.apkcom.example.radio.MediaButtonReceiver";
		click(screen, screen.findPreference(radioKey));

		assertEquals(radioKey, PreferenceManager.getDefaultSharedPreferences(app).getString("hidden_apps", null));
		// The row must show an icon after the click.
		assertTrue(screen.findPreference(radioKey).getIcon() != null);
	}

	@Test
	public void theClickSpeedSetsThePressWindowAndIsKept() throws Exception {
		HeadSetController screen = startSeen();
		// Choosing 600 sets the static speed, the stored ClickInterval and the title in one step;
		// after restart both the speed and the list value come back from storage.
		choose(screen, "DelayList", "600");

		assertEquals(600, (int) HeadSetController.clickSpeedMs);
		assertEquals(600, stored().getInt("ClickInterval", 0));
		assertEquals("Click speed (current:600 ms)", screen.findPreference("ClickSpeed").getTitle());

		screen = restart();
		assertEquals(600, (int) HeadSetController.clickSpeedMs);
		assertEquals("600", ((ListPreference) screen.findPreference("DelayList")).getValue());
	}

	@Test
	public void eachOptionSetsTheFlagItsReaderReadsAndSurvivesANewStart() throws Exception {
		HeadSetController screen = startSeen();
		// Every option starts where reset put it, so one click flips it: seven end up on, while
		// restartService and readMessage end up off.
		for (String key : new String[] {"clickNotify", "vibrate", "proximity", "muteWhileCall", "ringerMute", "ringerMuteOnPause",
				"restartService", "readMessage", "keepServiceRunning"}) {
			click(screen, screen.findPreference(key));
		}
		// The effects happen at once: ringer mute sets the ringer to vibrate, read message off
		// leaves no MMS receiver registered, and keep service running starts the service.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, app.getSystemService(AudioManager.class).getRingerMode());
		assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof MMSReceiver));
		assertTrue(shadowOf(app).getAllStartedServices().stream().map(Intent::getComponent)
				.anyMatch(c -> c.getClassName().equals(BradeVoService.class.getName())));

		// A file named noads is created in the data directory before the restart and must still
		// exist afterwards.
		File marker = new File(app.getApplicationInfo().dataDir, "noads");
		assertTrue(marker.createNewFile());
		screen = restart();
		assertTrue(HeadSetController.notifyOnClickEnabled && HeadSetController.vibrateEnabled && HeadSetController.proximityEnabled
				&& HeadSetController.muteWhileCallEnabled && HeadSetController.ringerMuteEnabled
				&& HeadSetController.ringerMuteOnPauseEnabled && HeadSetController.keepServiceRunningEnabled);
		assertFalse(HeadSetController.restartServiceOnChange || HeadSetController.readMessageEnabled);
		assertTrue(((CheckBoxPreference) screen.findPreference("keepServiceRunning")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("readMessage")).isChecked());
		// Stopping the screen cleans the cache, not the data directory with the marker files.
		assertTrue(marker.exists());
	}

	@Test
	public void theFirstStartOpensThePlayerListOnceAndStoresTheStartDate() throws Exception {
		// No FirstLaunch value is stored, so this start is the first one.
		reset();
		HeadSetController screen = (HeadSetController) Launch.start();
		ListPreference list = (ListPreference) screen.findPreference("ReceiverList");
		Device.await(() -> list.getDialog() != null); // it opens after a real 2 s sleep
		assertTrue(list.getDialog().isShowing());
		// The first start clears FirstLaunch and stores today's date in the same month-day-year
		// form that SecondaryScreensTest's day() builds.
		assertFalse(stored().getBoolean("FirstLaunch", true));
		assertEquals(new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date()), stored().getString("date", null));

		restart();
		// After a new start dateChecked must be false again.
		assertFalse(HeadSetController.dateChecked);
	}
}
