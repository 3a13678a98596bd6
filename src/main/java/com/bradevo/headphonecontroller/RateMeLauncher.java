/*
 * Background task that marks a rating prompt as scheduled, waits ten seconds, then opens the
 * RateMe activity in a new task using the SettingsLoader's context.
 */
package com.bradevo.headphonecontroller;

import android.content.Intent;

final class RateMeLauncher implements Runnable {


   final SettingsLoader settingsLoader;

   RateMeLauncher(SettingsLoader settingsLoader)
   {
       this.settingsLoader = settingsLoader;
   }

   @Override
   public final void run()
   {
	        // Set before the wait, so a loadSettings call during the delay does not start a second
	        // prompt.
	        HeadSetController.rateScheduled =true;
	       try {
			Thread.sleep(10000);
			} catch (InterruptedException e) { e.printStackTrace();} 	        
	        Intent intent = new Intent(settingsLoader.context, RateMe.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        settingsLoader.context.startActivity(intent);
   }
}
