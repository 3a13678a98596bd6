package com.bradevo.headphonecontroller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Define a Service that returns an IBinder for the sync adapter class, allowing
 * the sync adapter framework to call onPerformSync().
 */
public class Sync_Service extends Service {
    // Storage for an instance of the sync adapter
    private static BradeVoSyncAdapter syncAdapter = null;

    // Object to use as a thread-safe lock
    private static final Object     lock        = new Object();
    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
	super.onCreate();

	/*
	 * Create the sync adapter as a singleton.
	 */
	synchronized (lock) {
	    // One adapter is shared by every instance of this service in the process, and the lock
	    // stops two onCreate calls from creating two. It is built on the application context so it
	    // does not hold this service.
	    if (syncAdapter == null) {
		syncAdapter = new BradeVoSyncAdapter(getApplicationContext(),
		        true);
	    }
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }
    /**
     * Return an object that allows the system to invoke the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
	// syncAdapter is set in onCreate, which runs before onBind.
	return syncAdapter.getSyncAdapterBinder();
    }
}
