/*
 * Background task that waits ten seconds and then opens the shareMe activity in a new task using
 * the SettingsLoader's context; an interrupted sleep just starts it early.
 */
package com.bradevo.headphonecontroller;

import android.content.Intent;

final class ShareMeLauncher implements Runnable {


   final SettingsLoader settingsLoader;

   ShareMeLauncher(SettingsLoader settingsLoader)
   {
       this.settingsLoader = settingsLoader;
   }

   @Override
   public final void run()
   {
	       try {
			Thread.sleep(10000);
			} catch (InterruptedException e) { 
				if(settingsLoader.debugEnabled) e.printStackTrace();
			}
	        // FLAG_ACTIVITY_NEW_TASK is required for starting an activity from a context that may
	        // not be an Activity.
	        Intent intent = new Intent(settingsLoader.context, shareMe.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        settingsLoader.context.startActivity(intent);
   }
}
