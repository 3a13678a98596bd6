/*
 * Drives headset control from system broadcasts: the first event on a receiver instance creates a
 * HeadSetDirector, loads settings and starts the director, and boot or package-replaced events,
 * that first one included, then go to onBootCompleted. Screen-off and screen-on events change
 * static state in HeadSetController. Screen off can set the volume step to 15 and deactivate the
 * service. Screen on reactivates the service, restarting it and polling from a background thread
 * when it is not ready, then starts a low-priority resync task and shows a notification if none is
 * shown yet.
 */
package com.bradevo.headphonecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.bradevo.utils.AdUtils;

public class BradeVoReceiver extends BroadcastReceiver {

	Context context = null;

	private final int version = 1;

	public HeadSetDirector controller;
	private boolean initialized = false;
	private static boolean enabled = false;
	private SettingsLoader watcher = null;
	protected boolean bootCompleted = false;
	protected boolean ready = true;
	private int eventCount = 0;
	private SharedPreferences prefs = null;

	public BradeVoReceiver() {
		super();
		// The priority stays on the calling thread afterwards.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		// The director is created once per receiver instance and reused, while context is replaced
		// on every event.
		if (controller == null) {
			controller = new HeadSetDirector(context);
		}

		if (!initialized) {

			// Reads the app's default preferences file, whose name is built from the package name;
			// bootcheckbox counts as true when unset.
			prefs = ctx.getSharedPreferences(ctx.getApplicationInfo().packageName
					+ "_preferences", Context.MODE_PRIVATE);
			HeadSetController.bootReceiverEnabled = prefs.getBoolean("bootcheckbox",
					true);

			// A boot or package update while the boot receiver is disabled marks a first run.
			if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || //
					Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) //
					&& !HeadSetController.bootReceiverEnabled) {
				HeadSetController.firstRun = true;
			}
			if (watcher == null) {
				watcher = new SettingsLoader(context);
				watcher.loadSettings();
			}
			controller.start();
		}
		// Set only after setup, so an exception during setup leaves it false and setup runs again
		// on the next event.
		initialized = true;

		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) //
				&& !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent
						.getAction())) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent
					.getAction())) {
				HeadSetController.screenOn = false;

				// Both flags must be set; screen on later changes the step of 15 to 2 or to the
				// default.
				if (HeadSetController.restartServiceOnChange
						&& HeadSetController.lowVolumeOnScreenOff) {
					HeadSetController.volumeStep = 15;

					if (HeadSetController.bradeVoService != null)
						HeadSetController.bradeVoService.setActive(false);
				}

			}

			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

				HeadSetController.screenOn = true;

				if (HeadSetController.bradeVoService != null) {

					if (!HeadSetController.bradeVoService.isReady()) {
						// A step of 2 is used while the service restarts and is being polled.
						HeadSetController.volumeStep = 2;

						BradeVoService.restart();

						// retry every two seconds until the service is ready
						Thread t = new Thread(new Runnable() {

							// Up to 15 tries two seconds apart, about 30 seconds in all; the loop
							// also stops if bradeVoService becomes null.
							int maxAttempts = 15;

							@Override
							public final void run() {
								for (int i = 0; i < maxAttempts
										&& HeadSetController.bradeVoService != null; i++) {
									try {
										if (HeadSetController.bradeVoService != null // 
												&& HeadSetController.bradeVoService
														.isReady()) {
											HeadSetController.bradeVoService
													.setActive(true);
											// Pushing i past maxAttempts ends the loop, though the
											// sleep below still runs once more.
											i = maxAttempts + 1;
										} else if (HeadSetController.mediaButtonComponent != null) {
											BradeVoService.restart();
										}
									} catch (Exception e) {
									}
									SystemClock.sleep(2000L);
								}

							}
						});
						t.start();
					} else {
						HeadSetController.volumeStep = HeadSetController.defaultVolumeStep;
						HeadSetController.bradeVoService.setActive(true);
					}
				}

				final Thread[] threads = AdUtils.listThreads();

				// The resync task gets a snapshot of the current threads and runs at minimum
				// priority.
				Thread mediaResyncing = new Thread(controller.createResyncTask(threads));
				mediaResyncing.setPriority(Thread.MIN_PRIORITY);
				mediaResyncing.start();

				if (HeadSetController.bradeVoService != null
						&& !HeadSetController.bradeVoService.notificationShown) {
					AdUtils.showNotification(HeadSetController.bradeVoService, 987654321);
				}
			}

		} else {
			bootCompleted = true;
			HeadSetController.screenOn = true;
			controller.onBootCompleted();
		}
	}

}
