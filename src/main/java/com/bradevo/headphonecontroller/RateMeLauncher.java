package com.bradevo.headphonecontroller;

import android.content.Intent;

final class RateMeLauncher implements Runnable {


   final SettingsLoader set;

   RateMeLauncher(SettingsLoader settingsLoader)
   {
       this.set = settingsLoader;
   }

   @Override
   public final void run()
   {
	        // Set before the 10-second wait, so loadSettings calls during the wait do not start
	        // another launcher.
	        HeadSetController.rateScheduled =true;
	       try {
			Thread.sleep(10000);
			} catch (InterruptedException e) { e.printStackTrace();} 	        
	        Intent ii = new Intent(set.context, RateMe.class);
	        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        ii.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        set.context.startActivity(ii);
   }
}
