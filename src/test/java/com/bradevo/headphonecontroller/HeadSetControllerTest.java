/*
 * Checks the settings screen that the launcher entry opens. The first test stores both preference
 * files beforehand and then finds those values in the preference titles, summaries and check
 * boxes, and in the static flags of HeadSetController. The second test stores only FirstLaunch, so
 * no player package is installed when the screen is built. The @After method stops the app so that
 * the static state of HeadSetController does not carry over between tests.
 */
package com.bradevo.headphonecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadSetControllerTest {
	@After
	public void tearDown() {
		// Ends the volume loops and marks the player settings as not loaded, so the next test's
		// start has to read the preferences again.
		Device.stopApp();
	}

	@Test
	public void startsFromItsLauncherEntryShowingTheStoredSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Installs the radio together with its media-button receiver, so the stored
		// "PreferedReceiver" names an installed package whose label "Radio" can appear in the
		// title.
		Launch.installPlayer(app, "com.example.radio", "Radio");
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("FirstLaunch", false)
				.putString("PreferedReceiver", "com.example.radio,com.example.radio.MediaButtonReceiver")
				.putInt("ClickInterval", 300).putBoolean("keepServiceRunning", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Next", "4").putString("TellHour", "2")
				.putBoolean("readMessage", false).putBoolean("useTTS", false).commit();

		// Launch.start also installs the music player, but the stored preference still selects the
		// radio, as the title assertion shows.
		PreferenceActivity screen = (PreferenceActivity) Launch.start();

		assertTrue(screen instanceof HeadSetController);
		assertNotNull(HeadSetController.bradeVoService);
		assertEquals("Press count: 4", screen.findPreference("Next").getSummary());
		assertEquals("Press count: 2", screen.findPreference("TellHour").getSummary());
		assertEquals("Click speed (current:300 ms)", screen.findPreference("ClickSpeed").getTitle());
		assertEquals("Preferred player ( Radio )", screen.findPreference("Selected_player").getTitle());
		assertTrue(((CheckBoxPreference) screen.findPreference("keepServiceRunning")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("readMessage")).isChecked());
		assertFalse(HeadSetController.readMessageEnabled);
		assertFalse(HeadSetController.speechEnabled);
	}

	@Test
	public void opensOnAPhoneWhereNoOtherAppTakesTheMediaButton() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("FirstLaunch", false).commit();

		// Starts with only the players installed so far, and this test installs none; the expected
		// title then names Headphone Controller itself.
		PreferenceActivity screen = (PreferenceActivity) Launch.startAsInstalled();

		assertEquals("Preferred player ( Headphone Controller )", screen.findPreference("Selected_player").getTitle());
	}
}
