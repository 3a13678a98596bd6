package com.bradevo.headphonecontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the service tests: what Android and the user's hardware do around the app (start the
 * session service the app asked for, hand headset keys to its MediaSession, the TTS engine's init, providers).
 */
public final class Device {
	static final ComponentName MUSIC = new ComponentName("com.example.music", "com.example.music.MediaButtonReceiver");
	static final ComponentName RADIO = new ComponentName("com.example.radio", "com.example.radio.MediaButtonReceiver");
	private static int heard;

	/**
	 * Starts the app from its launcher entry in a fresh process, then the MediaButtonReceiverLollipop service
	 * that BradeVoService started.
	 */
	static MediaButtonReceiverLollipop startApp(Application app) throws Exception {
		freshProcess();
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
		prefs.edit().putBoolean("FirstLaunch", false).putInt("ClickInterval", 500).putBoolean("keepServiceRunning", prefs.getBoolean("keepServiceRunning", true))
				.putString("PreferedReceiver", prefs.getString("PreferedReceiver", MUSIC.getPackageName() + "," + MUSIC.getClassName())).commit();
		Activity activity = Launch.start();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(MediaButtonReceiverLollipop.class.getName()));
		MediaButtonReceiverLollipop session = Robolectric.buildService(MediaButtonReceiverLollipop.class, started)
				.create().startCommand(0, 1).get();
		shadowOf(HeadSetController.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(HeadSetController.instance == activity && HeadSetController.ttsReady);
		return session;
	}

	/** The app's state as in a process that has not run yet; background sleeps take a tenth of their time in real time. */
	static void freshProcess() throws Exception {
		scaleBackgroundSleeps(10);
		heard = 0;
		for (int i = 0; i < HeadSetController.actionIds.length; i++) {
			HeadSetController.actionIds[i] = i;
		}
		HeadSetController.playerSettingsLoaded = false;
		HeadSetController.tts = null;
		HeadSetController.bradeVoService = null;
		HeadSetController.volumeWarningMode = HeadSetController.headsetPlugged = false;
		HeadSetController.clickCount = HeadSetController.clickIndex = 0;
	}

	/** Ends the volume loops and leaves the settings to be loaded again by the next start, as a new process would. */
	static void stopApp() {
		HeadSetController.volumeLoopActive = HeadSetController.keyHeld = false;
		HeadSetController.playerSettingsLoaded = false;
		settle();
	}

	// Each SystemClock.sleep off the main thread also waits 1/k of it in real time, so threads keep their order.
	private static void scaleBackgroundSleeps(final long k) throws Exception {
		Class<?> listener = Class.forName(ShadowPausedSystemClock.class.getName() + "$Listener");
		final Thread main = Looper.getMainLooper().getThread();
		Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (self, m, args) -> {
			if (m.getName().equals("onClockAdvanced") && Thread.currentThread() != main) {
				playerReacts();
				Thread.sleep(((Duration) args[0]).toMillis() / k);
			}
			return m.getName().equals("equals") ? self == args[0] : m.getName().equals("hashCode") ? 0 : null;
		});
		Method add = ShadowPausedSystemClock.class.getDeclaredMethod("addListener", listener);
		add.setAccessible(true);
		add.invoke(null, proxy);
	}

	/** Presses the button n times within one click window (its clock stands still meanwhile). */
	static void press(MediaButtonReceiverLollipop session, int keyCode, int n) {
		synchronized (ShadowPausedSystemClock.class) {
			for (int i = 0; i < n; i++) {
				key(session, KeyEvent.ACTION_DOWN, keyCode);
				key(session, KeyEvent.ACTION_UP, keyCode);
				await(() -> HeadSetController.pressWindow);
			}
		}
	}

	/** The system hands a media key to the session that takes the buttons. */
	static void key(MediaButtonReceiverLollipop session, int action, int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.mediaSession, "mCbStub"), "onMediaButton",
				from(String.class, "android"), from(int.class, 1), from(int.class, 1000), from(Intent.class, intent),
				from(int.class, 0), from(ResultReceiver.class, null));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the receivers' worker threads are done: for 50 ms none runs their code outside a looper
	 * (a thread in its looper counts as done).
	 */
	static void settle() {
		int[] quiet = {0};
		await(() -> (quiet[0] = busy() ? 0 : quiet[0] + 1) > 10);
		playerReacts();
	}

	/** Whether a thread, in a looper or not, runs code of the given class. */
	static boolean runs(Class<?> type) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(type.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean busy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean ours = false;
			for (StackTraceElement frame : stack) {
				ours |= frame.getClassName().matches(".*\\.(MediaButton(ReceiverLollipop|IntentReceiver)|MMSReceiver|AudioFocusListener)\\b.*");
				if (frame.getClassName().equals(Looper.class.getName()) && frame.getMethodName().equals("loop")) {
					ours = false;
					break;
				}
			}
			if (ours) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The music player (other players do not answer): it starts on play, stops on pause or stop and toggles
	 * on the headset hook and play/pause keys sent to it. It acts on them while the app's threads wait.
	 */
	static synchronized void playerReacts() {
		List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		for (; heard < sent.size(); heard++) {
			KeyEvent key = sent.get(heard).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (MUSIC.equals(sent.get(heard).getComponent()) && key != null && key.getAction() == KeyEvent.ACTION_DOWN) {
				int code = key.getKeyCode();
				boolean playing = HeadSetController.audioManager.isMusicActive();
				shadowOf(HeadSetController.audioManager).setIsMusicActive(code == KeyEvent.KEYCODE_MEDIA_PLAY
						|| (code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) != playing
						&& code != KeyEvent.KEYCODE_MEDIA_PAUSE && code != KeyEvent.KEYCODE_MEDIA_STOP);
			}
		}
	}

	/** A broadcast to the app's manifest receivers, each made anew as Android does; returns them. */
	static List<BroadcastReceiver> deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<BroadcastReceiver> receivers = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0)) {
			receivers.add((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance());
			receivers.get(receivers.size() - 1).onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return receivers;
	}

	/** A broadcast of the system, handled before this returns. */
	static void send(Intent intent, boolean sticky) {
		if (sticky) {
			RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		} else {
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		playerReacts();
	}

	/** Key codes sent to a player (key-down events), in order. */
	static List<Integer> keys(ComponentName player) {
		List<Integer> codes = new ArrayList<>();
		for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (player.equals(sent.getComponent()) && key != null && key.getAction() == KeyEvent.ACTION_DOWN) {
				codes.add(key.getKeyCode());
			}
		}
		return codes;
	}

	static List<String> spoken() {
		return shadowOf(HeadSetController.tts).getSpokenTextList();
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A provider answering each table (authority and path) with the rows put there: call log, contacts, SIM. */
	public static final class Rows extends ContentProvider {
		static final Map<String, Object[][]> TABLES = new HashMap<>();

		static void put(String uri, String columns, Object[]... rows) {
			Uri u = Uri.parse(uri);
			Object[][] table = new Object[rows.length + 1][];
			table[0] = columns.split(",");
			System.arraycopy(rows, 0, table, 1, rows.length);
			TABLES.put(u.getAuthority() + u.getPath(), table);
			ShadowContentResolver.registerProviderInternal(u.getAuthority(), new Rows());
		}

		// A "column = ?" selection keeps the rows whose column holds the argument.
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Object[][] table = TABLES.get(uri.getAuthority() + uri.getPath());
			if (table == null) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
			int column = args == null ? -1 : cursor.getColumnIndex(selection.split(" ")[0]);
			for (int i = 1; i < table.length; i++) {
				if (column < 0 || String.valueOf(table[i][column]).equals(args[0])) {
					cursor.addRow(table[i]);
				}
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** What each test of the running service starts from: the app, its audio and the session the keys go to. */
	abstract static class ServiceTest {
		Application app;
		AudioManager audio;
		MediaButtonReceiverLollipop session;

		@Before
		public void setUp() {
			app = RuntimeEnvironment.getApplication();
			audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
			Rows.TABLES.clear();
		}

		@After
		public void tearDown() {
			stopApp();
		}

		void start() throws Exception {
			session = startApp(app);
		}
	}
}
