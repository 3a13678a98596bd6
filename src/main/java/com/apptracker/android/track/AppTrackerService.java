package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleControllerBase;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.template.ATNativeAdView;
import com.apptracker.android.util.ATTriple;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that tracks installations. Service reads the Intents
 * passed in on every call to startService and maintains a map of packages and
 * their trackURL. Once the app has been detected as having been installed, the
 * corresponding trackUrl is 'pinged'. The AppTrackerService then launches the
 * package if launchApp was setted.
 * 
 * <p>
 * The service stops when all the packages have been detected as installed
 * or have reached the end of their timeout period (removed from the list).
 * 
 */
public class AppTrackerService extends Service {

    private class Params {
        @Override
        public String toString() {
            return packageName + AppJSInterface.decode("") + startTime + AppAd.decodeString("") + timeoutSeconds + AppJSInterface.decode("") + trackUrl + AppAd.decodeString("") + launchApp + AppJSInterface.decode("") + checkIntervalSeconds;
        }

        String  packageName;
        long    startTime;
        long    timeoutSeconds;
        String  trackUrl;
        boolean launchApp;
        int     checkIntervalSeconds;
    }

    public class MyBinder extends Binder {
        public AppTrackerService getService() {
            return AppTrackerService.this;
        }
    }

    private Handler                              handler;
    private static ConcurrentHashMap<String, Params> pendingTasks;
    private final IBinder                        binder = new MyBinder();

    protected void handleIntent(final Intent intent, final int startId) {
        final Params params = new Params();
        params.packageName = intent.getStringExtra(ATNativeAdView.decodeString(""));
		params.startTime = intent.getLongExtra(AppExceptionHandler.decodeString(""), new Date().getTime());
        params.timeoutSeconds = intent.getIntExtra(ATNativeAdView.decodeString(""), 10 * 60);
        params.trackUrl = intent.getStringExtra(AppExceptionHandler.decodeString(""));
        params.launchApp = intent.getBooleanExtra(ATNativeAdView.decodeString(""), false);
        params.checkIntervalSeconds = intent.getIntExtra(AppExceptionHandler.decodeString(""), 10);

        // If there is already one app being worked on, stop the process (since
        // we will add a new set)
        if (pendingTasks.size() > 0)
            handler.removeCallbacksAndMessages(null);

        // IF the package has already been set up before, update params
        // for that package
        if (pendingTasks.containsKey(params.packageName)) {
            ATNativeAdView.decodeString("");
            Params paramsOld = pendingTasks.get(params.packageName);
            paramsOld.startTime = params.startTime;
            paramsOld.timeoutSeconds = params.timeoutSeconds;
            paramsOld.trackUrl = params.trackUrl;
            paramsOld.launchApp = params.launchApp;
            paramsOld.checkIntervalSeconds = params.checkIntervalSeconds;
        } else
            // Add the launch app and its params
            pendingTasks.put(params.packageName, params);

        AppLog.d("", AppExceptionHandler.decodeString("") + startId + ATNativeAdView.decodeString("") + pendingTasks);

        // Start checking for pending tasks
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
				for (Map.Entry<String, Params> e : pendingTasks.entrySet()) {
                    Params params = e.getValue();
					AppLog.d("", ATNativeAdCollection.decodeString("") + params);
                    if (AppDeviceParamaters.isPackageInstalled(AppTrackerService.this, params.packageName)) {
						AppLog.d("", ATTriple.decodeString(""));
                        AppModuleControllerBase.trackUrl(params.trackUrl);
                        if (params.launchApp) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(params.packageName);
                            if (launchIntent != null)
                                startActivity(launchIntent);
                        }
                        pendingTasks.remove(e.getKey());
                    } else if (System.currentTimeMillis() > params.startTime + (params.timeoutSeconds * 1000)) {
						AppLog.d("", ATNativeAdCollection.decodeString(""));
                        pendingTasks.remove(e.getKey());
                    }
                }
                if (pendingTasks.entrySet().size() > 0)
                    handler.postDelayed(this, params.checkIntervalSeconds * 1000);
                else {
					AppLog.d("", ATTriple.decodeString("") + startId);
                    if (AppTrackerService.this.stopSelfResult(startId))
                        handler.removeCallbacksAndMessages(null);
                }
            }
        }, params.checkIntervalSeconds * 1000);
    }

    @Override
    public void onCreate() {
        handler = new Handler();
        pendingTasks = new ConcurrentHashMap<String, Params>();
        AppLog.d("", AppExceptionHandler.decodeString(""));
    }

    @Override
    public void onDestroy() {
        AppLog.d(AppExceptionHandler.decodeString(""), ATNativeAdView.decodeString(""));
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AppLog.d("", AppExceptionHandler.decodeString(""));
        handleIntent(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }
}
