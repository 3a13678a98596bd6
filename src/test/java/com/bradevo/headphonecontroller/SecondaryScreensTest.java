/*
 * Drives the app's secondary screens under Robolectric and asserts on the intents they start, the
 * values they store and HeadSetController's static fields. Each test launches through
 * SettingsScreenTest's startSeen and clicks through its click helper, so both test classes share
 * one preference file and one reset of static state. next() pops recorded activity intents in the
 * order the code under test started them, so each assertion consumes exactly one. Prompts that a
 * background thread starts after a delay are reached through hurry, which cuts the thread's wait
 * and joins it before the test reads the intent.
 */
package com.bradevo.headphonecontroller;

import static com.bradevo.headphonecontroller.SettingsScreenTest.click;
import static com.bradevo.headphonecontroller.SettingsScreenTest.startSeen;
import static com.bradevo.headphonecontroller.SettingsScreenTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.media.audiofx.BassBoost;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.request.AppRequest;
import com.bradevo.headphonecontroller.equalizer.activities.MainActivity;
import com.bradevo.utils.AdTracker;
import com.bradevo.utils.AdTrackerLite;
import com.bradevo.utils.SmaatoAdTracker;
import com.bradevo.utils.SmaatoAdTrackerLite;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import adserver.StandInAdServer;

/** The menu, the screens it and the prompts open, the equalizer, sync and the ad rows, each run as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {
	/**
	 * Store page address the app is expected to hand out: the share text, the rate prompt's
	 * positive answer and the update screen must each produce exactly this string.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.bradevo.headphonecontroller";
	final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after each test because static fields outlive a test in the same JVM: the shared reset
	 * plus these ad, rate and store fields give the next test a new process's values.
	 */
	@After
	public void freshProcess() {
		SettingsScreenTest.reset();
		HeadSetController.adsEnabled = false;
		HeadSetController.rateScheduled = false;
		HeadSetController.storeUrl = "";
	}

	/**
	 * Returns the oldest started activity intent not yet read, or null when none was started since
	 * the last call, which lets tests check that nothing opened.
	 */
	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Formats the date daysAgo days before now in the month-day-year form the app stores; day(40)
	 * gives a date forty days back, past the thirty-day wait. 86400000 ms is one day, and the long
	 * literal keeps the product from overflowing int.
	 */
	static String day(long daysAgo) {
		return new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/** Cuts short the wait of the thread running the given class (a prompt's 10 s delay) and lets it finish. */
	static void hurry(Class<?> runner) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 s, because the thread may not be
		// running yet when this is called.
		for (int tries = 0; tries < 200; tries++) {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					// Matching any frame finds the thread wherever it is inside the class's code,
					// including while it sleeps in a call made from there.
					if (frame.getClassName().equals(runner.getName())) {
						// The interrupt ends the wait early, and the join of up to 10 s lets the
						// thread finish starting its activity before the caller reads next().
						thread.getKey().interrupt();
						thread.getKey().join(10000);
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		// Reached only when no thread ran the class within the whole polling window.
		fail(runner.getSimpleName() + " was not started");
	}

	@Test
	public void theOptionsMenuOpensItsPagesAndScreensAndExits() throws Exception {
		// Each menu item starts one intent, read back in the same order.
		HeadSetController screen = startSeen();
		shadowOf(screen).clickMenuItem(R.id.showMyApps);
		assertEquals("https://play.google.com/store/search?q=pub%3AExamplePublisher&c=apps", next().getDataString());
		shadowOf(screen).clickMenuItem(R.id.PrivacyAndPolicy);
		assertEquals("http://privacy.example/privacy_policy2.htm", next().getDataString());
		// With the contacts permission granted, the same item opens a different privacy page, so
		// it is checked under both permission states.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		shadowOf(screen).clickMenuItem(R.id.PrivacyAndPolicy);
		assertEquals("http://privacy.example/privacy_policy.htm", next().getDataString());
		shadowOf(screen).clickMenuItem(R.id.aboutBtnTxt);
		assertEquals(BradeVoAbout.class.getName(), next().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.ShareOnFaceBook);
		// The send intent is wrapped in the started intent's EXTRA_INTENT, as a chooser carries
		// its target.
		Intent shared = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(STORE, shared.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.exitBtnTxt);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theScreensShowTheirLayoutsAndTheWizardHidesItsControls() {
		// Both screens must put a group first in their content whose first child is the title
		// text.
		for (Class<? extends Activity> page : java.util.Arrays.asList(BradeVoAbout.class, BradeVoIntro.class)) {
			ViewGroup root = (ViewGroup) Robolectric.buildActivity(page).setup().get().findViewById(android.R.id.content);
			assertEquals("Headphone Controller", ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getText().toString());
		}
		// This activity finishes while it is being set up, so it is already finishing once built.
		Activity pixel = Robolectric.buildActivity(Pelxi.class).setup().get();
		assertTrue(pixel.isFinishing());

		View content = Robolectric.buildActivity(Wizard.class).setup().get().findViewById(R.id.fullscreen_content);
		// Idling 100 ms runs the wizard's delayed hide, after which the fullscreen flag must be
		// set.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		// A tap shows the system bars and clears the flag; idling 3 s lets the hide delay pass so
		// the flag is set again.
		content.performClick();
		assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
	}

	/** The service's bass boost effect, null while the equalizer is released. */
	static BassBoost bassBoost() {
		// Reads the field by reflection from the service instance held in
		// HeadSetController.bradeVoService.
		return ReflectionHelpers.getField(HeadSetController.bradeVoService, "bassBoost");
	}

	@Test
	public void theEqualizerSwitchSetsUpTheEffectsAndItsScreenSavesTheLevels() throws Exception {
		// A stored strength of 300 must reach the effect once the equalizer is set up.
		stored().edit().putInt("equalizerBassBoost", 300).commit();
		HeadSetController screen = startSeen();
		// The first click leaves the equalizer not ready with no effect; the second sets it up
		// with the stored strength.
		click(screen, screen.findPreference("equalizer"));
		assertFalse(HeadSetController.bradeVoService.equalizerReady);
		assertNull(bassBoost());
		click(screen, screen.findPreference("equalizer"));
		assertTrue(HeadSetController.bradeVoService.equalizerReady);
		assertTrue(bassBoost().getEnabled());
		assertEquals(300, bassBoost().getRoundedStrength());

		click(screen, screen.findPreference("equalizerUI"));
		Intent open = next();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The second child of the content's first group is the bass boost bar; moving it to 500
		// must reach the live effect at once.
		ViewGroup levels = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(MainActivity.class, open).setup().get()
				.findViewById(android.R.id.content)).getChildAt(0);
		((SeekBar) levels.getChildAt(1)).setProgress(500);
		assertEquals(500, bassBoost().getRoundedStrength());
		// Zeroing the static and reloading settings shows 500 was written to storage, not only
		// held in memory.
		HeadSetController.bassBoost = 0;
		new SettingsLoader(app).loadSettings();
		assertEquals(500, HeadSetController.bassBoost);

		// With the equalizer switched off again, opening its screen shows a toast and starts
		// nothing.
		click(screen, screen.findPreference("equalizer"));
		click(screen, screen.findPreference("equalizerUI"));
		assertEquals("Turn the equalizer on first", ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	@Test
	public void theEqualizerSwitchNeitherWaitsNorFailsWhileTheServiceIsGone() throws Exception {
		HeadSetController screen = startSeen();
		HeadSetController.bradeVoService.onDestroy(); // stopped by the system; the screen binds it again on resume
		// The click must return within a second of uptime even though no service instance is live.
		long before = SystemClock.uptimeMillis();
		click(screen, screen.findPreference("equalizer"));
		assertTrue(SystemClock.uptimeMillis() - before < 1000);
	}

	@Test
	public void theRatePromptComesAfterThirtyDaysAndStoresTheAnswer() throws Exception {
		// A start date forty days back passes the thirty-day check, and the stored share answer
		// leaves the rate prompt as the one due.
		stored().edit().putBoolean("FirstLaunch", false).putString("date", day(40)).putString("shared", "ok").commit();
		// Loading settings starts the delayed launcher thread, which hurry then cuts short.
		new SettingsLoader(app).loadSettings();
		hurry(RateMeLauncher.class);
		Intent prompt = next();
		assertEquals(RateMe.class.getName(), prompt.getComponent().getClassName());

		// Each answer is tapped on a new prompt built from the same intent.
		Robolectric.buildActivity(RateMe.class, prompt).setup().get().findViewById(R.id.i_love_it).performClick();
		assertEquals(STORE, next().getDataString());
		assertEquals("ok", stored().getString("rated", null));
		Robolectric.buildActivity(RateMe.class, prompt).setup().get().findViewById(R.id.needs_work).performClick();
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Removing the date first means the value read afterwards can only come from the later
		// button: today's date.
		stored().edit().remove("rateDate").commit();
		Robolectric.buildActivity(RateMe.class, prompt).setup().get().findViewById(R.id.maybe_later).performClick();
		assertEquals(day(0), stored().getString("rateDate", null));
	}

	@Test
	public void theSharePromptComesAfterThirtyDaysAndSharesThroughTheSocialPages() throws Exception {
		stored().edit().putBoolean("FirstLaunch", false).putString("date", day(40)).putString("rated", "ok").commit();
		// Cleared so this load runs as a later start, not the first one.
		HeadSetController.firstRun = false;
		new SettingsLoader(app).loadSettings();
		hurry(ShareMeLauncher.class);
		Intent prompt = next();
		assertEquals(shareMe.class.getName(), prompt.getComponent().getClassName());

		Robolectric.buildActivity(shareMe.class, prompt).setup().get().findViewById(R.id.i_love_it).performClick();
		assertTrue(next().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		assertEquals("ok", stored().getString("shared", null));
		// Removed so the second button's write of the same value is seen on its own.
		stored().edit().remove("shared").commit();
		Robolectric.buildActivity(shareMe.class, prompt).setup().get().findViewById(R.id.needs_work).performClick();
		assertTrue(next().getDataString().startsWith("https://twitter.com/intent/tweet?url="));
		assertEquals("ok", stored().getString("shared", null));
		Robolectric.buildActivity(shareMe.class, prompt).setup().get().findViewById(R.id.maybe_later).performClick();
		assertEquals(day(0), stored().getString("sharedDate", null));
	}

	/**
	 * Checks the latest dialog's message, taps its positive button, then idles the main looper so
	 * work the click posts, such as starting a settings intent, has run before the caller reads
	 * next().
	 */
	static void answer(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thePermissionUpdateAndDoNotDisturbRequestsOpenTheirSettings() throws Exception {
		// Without the overlay permission the screen asks for it; with the extra "all" set to 1 it
		// asks instead to open the app's details page.
		ShadowSettings.setCanDrawOverlays(false);
		Activity ask = Robolectric.buildActivity(askForRight.class).setup().get();
		answer("Allow the app to draw over other apps?");
		Intent overlay = next();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		assertEquals("package:com.bradevo.headphonecontroller", overlay.getDataString());
		assertTrue(ask.isFinishing());
		ask = Robolectric.buildActivity(askForRight.class, new Intent().putExtra("all", 1)).setup().get();
		answer("Open the app's settings to grant its permissions?");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
		assertTrue(ask.isFinishing());

		// The update screen opens whatever storeUrl holds, so it is set here and cleared again by
		// freshProcess.
		HeadSetController.storeUrl = STORE;
		Robolectric.buildActivity(askForUpdate.class).setup().get().findViewById(R.id.goToPlaystore).performClick();
		assertEquals(STORE, next().getDataString());

		// Its callers hand it HeadSetController.appContext, the settings screen once started.
		startSeen();
		SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, next().getAction());
		// Once access is granted the same call starts nothing.
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
		SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
		assertNull(next());
	}

	@Test
	public void syncSetsUpAnHourlyAccountSyncAndEachRunStartsTheService() throws Exception {
		// Used both as the account type and as the content authority.
		String authority = "com.bradevo.headphonecontroller";
		SyncAccountSetup.setupSyncAccount(app);
		Account account = Sync_GenericAccountService.getAccount(app);
		assertEquals(account, AccountManager.get(app).getAccountsByType(authority)[0]);
		assertEquals(1, ContentResolver.getIsSyncable(account, authority));
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		// A period of 3600 seconds is one sync per hour.
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setup_complete", false));

		// With no service instance, a sync run must start the service; the waits allow that start
		// to happen after onPerformSync returns.
		HeadSetController.bradeVoService = null;
		new BradeVoSyncAdapter(app, true).onPerformSync(account, new Bundle(), authority, null, new SyncResult());
		Device.await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(BradeVoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The test ends only after no thread is running the adapter's code, so that work cannot
		// spill into the next test.
		Device.await(() -> !Device.runs(BradeVoSyncAdapter.class));
	}

	@Test
	public void theAdRowShowsReloadsAndReleasesItsBannerAndTheAdMessageAsksForTheInterstitial() throws Exception {
		// The server works over a temporary folder and is closed by try-with-resources; the
		// finally clears the request address so later tests send no ad requests.
		try (StandInAdServer server = new StandInAdServer(folder.getRoot().toPath())) {
			AppRequest.serverUrl = server.address();
			HeadSetController.adsEnabled = true;
			startSeen();
			FbAdPreference row = HeadSetController.fbAdPreference;
			View banner = row.container.getChildAt(0);
			assertEquals(View.VISIBLE, banner.getVisibility());
			// Hiding the banner and then pausing and resuming the screen must make it visible
			// again.
			banner.setVisibility(View.INVISIBLE);
			Launch.controller.pause().resume();
			assertEquals(View.VISIBLE, banner.getVisibility());

			// session, "ac" and module requests; then the failed caching is handed back on the main thread
			Map<?, ?> pending = ReflectionHelpers.getStaticField(AppModuleLoader.class, "pendingRequests");
			// Waits for at least three requests and for the loader's pending map to empty, so the
			// failed caching result has been handed back before the screen is torn down.
			Device.await(() -> server.requests().size() >= 3 && pending.isEmpty());
			assertEquals("/session?apikey=", server.requests().get(0));
			assertTrue(server.requests().get(1).contains("plid=inapp"));

			// Destroying the screen must hide the banner and drop the static row reference.
			Launch.controller.pause().stop().destroy();
			assertEquals(View.GONE, banner.getVisibility());
			assertNull(HeadSetController.fbAdPreference);
		} finally {
			AppRequest.serverUrl = "";
		}
	}

	@Test
	public void theAdTrackersBuildAndClearTheirCachedAd() {
		// Every cache and cache time is filled so each tracker's clearCache is seen to empty its
		// own pair; the stored "smatC" entry must be removed as well.
		HeadSetController.adCache = HeadSetController.liteAdCache = HeadSetController.smaatoCache = HeadSetController.smaatoLiteCache = "ad";
		HeadSetController.adCacheTime = HeadSetController.liteAdCacheTime = HeadSetController.smaatoCacheTime = HeadSetController.smaatoLiteCacheTime = 5;
		stored().edit().putString("smatC", "ad").commit();
		new AdTracker(null, app, "agent", null, "tag", HeadSetController.class, 0).clearCache();
		new AdTrackerLite(null, app, "agent", null, "tag", HeadSetController.class, 0).clearCache();
		new SmaatoAdTracker(null, app, "agent", null, "tag", HeadSetController.class, 0).clearCache();
		new SmaatoAdTrackerLite(null, app, "agent", null, "tag", HeadSetController.class, 0).clearCache();
		for (String cache : new String[] {HeadSetController.adCache, HeadSetController.liteAdCache, HeadSetController.smaatoCache,
				HeadSetController.smaatoLiteCache}) {
			assertNull(cache);
		}
		// All four times must be back to zero; with each set to 5, any one left over makes the sum
		// non-zero.
		assertEquals(0, HeadSetController.adCacheTime + HeadSetController.liteAdCacheTime + HeadSetController.smaatoCacheTime
				+ HeadSetController.smaatoLiteCacheTime);
		assertFalse(stored().contains("smatC"));
	}
}
