/*
 * Sends a simulated media button press to one specific player's receiver, and reads a player's app
 * label. sendMediaKeyEvent may first start the player's launcher activity. It then sends an
 * ACTION_DOWN and an ACTION_UP KeyEvent as two ordered broadcasts addressed to the receiver
 * component. Whether the launch happens depends on the caller's flag and on whether the player's
 * package shows up among running processes.
 */
package com.bradevo.headphonecontroller;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.List;

public final class MediaButtonHelper {
	/**
	 * Sends a media key event (down and up) to a receiver component,
	 * launching the receiver's app first when needed.
	 * 
	 * @param context
	 * @param mediaReceiver
	 * @param alwaysOpenApp
	 * @param keycode
	 * @param broadcastReceiver
	 */
	@SuppressWarnings("deprecation")
	public static void sendMediaKeyEvent(Context context, ComponentName mediaReceiver, 
			boolean alwaysOpenApp, int keycode, BroadcastReceiver broadcastReceiver)
	{
		// When the caller does not force a launch, the app is still launched if its package is not
		// found among running processes.
		if (alwaysOpenApp == false){
			String packageName = mediaReceiver.getPackageName();
			
			boolean appRunning = false;
			ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> taskList = mgr.getRunningAppProcesses();
			// A null list or a list with a single entry is treated as running, so no launch is
			// forced in those cases.
			if (taskList == null){
				appRunning = true;
			}else if (taskList.size() == 1){
				appRunning = true;
			}else{
				// Look for the process name in the list of running apps
				Iterator<ActivityManager.RunningAppProcessInfo> i = taskList.iterator();
				while (i.hasNext()){
					ActivityManager.RunningAppProcessInfo rapi = i.next();
					// contains, not equals, so a process named with a suffix after the package,
					// such as pkg:remote, also counts as running.
					if (rapi.processName.contains(packageName)){
						appRunning = true;
						break;
					}
				}
			}
			if (appRunning == false){
				alwaysOpenApp = true;
			}
		}
		
		if (alwaysOpenApp == true){
			Intent launchApp = context.getPackageManager().getLaunchIntentForPackage(mediaReceiver.getPackageName());
			// A package with no launcher activity returns null and only receives the key events.
			if (launchApp != null){
				launchApp.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchApp);
			}
		}		
		
		
		// Each event uses the current uptime as both down time and event time, with a repeat count
		// of 0.
		Intent downEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		downEvent.putExtra(
				Intent.EXTRA_KEY_EVENT,new KeyEvent(
						SystemClock.uptimeMillis(), 
						SystemClock.uptimeMillis(), 
						KeyEvent.ACTION_DOWN, 
						keycode, 0));
		// Setting the component makes the broadcast explicit, so only that player's receiver gets
		// the key.
		downEvent.setComponent(mediaReceiver);
		context.sendOrderedBroadcast(downEvent, null, null, null, -1, null, null);
		
		Intent upEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		upEvent.putExtra(
				Intent.EXTRA_KEY_EVENT,new KeyEvent(
						SystemClock.uptimeMillis(), 
						SystemClock.uptimeMillis(), 
						KeyEvent.ACTION_UP, 
						keycode, 0));
		upEvent.setComponent(mediaReceiver);
		context.sendOrderedBroadcast(upEvent, null, null, null, -1, null, null);
		
		
	}

	/**
	 * Returns the user-visible label of the application that owns the resolved receiver.
	 */
	public static String getAppLabel(ResolveInfo player,
			PackageManager pm) {
		return player.activityInfo.applicationInfo.loadLabel(pm).toString();
	}	

}
