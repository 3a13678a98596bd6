package com.bradevo.headphonecontroller;

import android.content.Intent;

/**
 * Waits 10 seconds, then opens shareMe. NEW_TASK lets the start work from a context that is not an
 * Activity.
 */
final class ShareMeLauncher implements Runnable {


   final SettingsLoader set;

   ShareMeLauncher(SettingsLoader settingsLoader)
   {
       this.set = settingsLoader;
   }

   @Override
   public final void run()
   {
	       try {
			Thread.sleep(10000);
			} catch (InterruptedException e) { 
				if(set.debugEnabled) e.printStackTrace();
			}
	        Intent ii = new Intent(set.context, shareMe.class);
	        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        ii.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        set.context.startActivity(ii);
   }
}
