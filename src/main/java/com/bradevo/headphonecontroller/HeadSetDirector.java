package com.bradevo.headphonecontroller;

import android.content.Context;

import com.bradevo.utils.AdUtils;

/**
 * Starts the app's service from the boot and screen receiver, and takes the headset button back after
 * the screen comes on.
 */
final class HeadSetDirector {
	private static final String RESYNC_THREAD = "MediaResync";
	private final Context context;

	HeadSetDirector(Context context) {
		this.context = context;
	}

	// Starts the service unless it runs already or starting at boot is turned off.
	void start() {
		if (HeadSetController.bradeVoService == null && HeadSetController.bootReceiverEnabled) {
			AdUtils.startServiceCompat(context, BradeVoService.class);
		}
	}

	// A boot or an update of the app starts the service the same way.
	void onBootCompleted() {
		start();
	}

	/**
	 * Re-registers the media button target while the service is active; skipped when one of the
	 * given threads is still doing it.
	 */
	Runnable createResyncTask(final Thread[] threads) {
		return new Runnable() {
			@Override
			public void run() {
				for (Thread t : threads) {
					if (t.isAlive() && RESYNC_THREAD.equals(t.getName())) {
						return;
					}
				}
				Thread.currentThread().setName(RESYNC_THREAD);
				BradeVoService service = HeadSetController.bradeVoService;
				if (service != null && service.isActive()) {
					service.registerMediaButtonReceiver();
				}
			}
		};
	}
}
