/*
 * Loads the app's saved settings into static fields of HeadSetController and writes a few of them
 * back. loadSettings reads two SharedPreferences files. The package-named file holds internal
 * state such as the chosen player, click interval, click actions, dates and equalizer levels. The
 * package_preferences file holds the user options. Along the way it copies the beep sound to the
 * data directory and builds the list of media button receivers. It may also start the rating or
 * sharing prompt on a background thread once its date is more than 30 days old. saveSettings
 * writes back only the player choice, switch index and click interval.
 */
package com.bradevo.headphonecontroller;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import com.bradevo.utils.AdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

public final class SettingsLoader {
	private String packageName;
	private String preferencesName;
	/**
	 * Package-visible because RateMeLauncher and ShareMeLauncher read it to start their
	 * activities.
	 */
	Context context;
	/**
	 * Gates the logging, stack traces, debug shell command and the debug-only prefs copy;
	 * ShareMeLauncher reads it too.
	 */
	boolean debugEnabled=false;
	
	/**
	 * Besides caching names, this sets HeadSetController.mediaButtonKey to the package name as a
	 * side effect.
	 */
	public SettingsLoader(Context ctx){
		context = ctx;
        packageName = context.getApplicationContext().getApplicationInfo().packageName;
        // The package name plus _preferences is the file name PreferenceManager uses for default
        // shared preferences.
        preferencesName = context.getApplicationContext().getApplicationInfo().packageName + "_preferences";
        HeadSetController.mediaButtonKey = context.getApplicationContext().getApplicationInfo().packageName;
	}
	
	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
		
	}
	
	/**
	 * ClickSettings holds ";"-separated integers, and entry i goes to actionIds[i]. For
	 * example, "2;0;5" sets the first three slots. An empty string leaves actionIds untouched,
	 * and a non-numeric entry throws NumberFormatException out of loadSettings.
	 */
	private void loadClickSettings() {
		final SharedPreferences settings = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		String clickSettings = settings.getString("ClickSettings","");
        if(!clickSettings.equals("")){
        	String[] clickSettingsArray = clickSettings.split(Pattern.quote(";"));
        	for(int i=0;i<clickSettingsArray.length;i++) HeadSetController.actionIds[i] = Integer.parseInt(clickSettingsArray[i]); 
        }
	} 
	
	/**
	 * May run many times. The player selection is read from storage only on the first call, or
	 * when the key is null, while all other fields are reloaded on every call.
	 */
	public final void loadSettings() {
		
		final SharedPreferences settings = context.getSharedPreferences(packageName, 0);
		final SharedPreferences preferenceSettings = context.getSharedPreferences(preferencesName, 0); 


        // FirstLaunch defaults to true, so on a fresh install the default receiver is selected on
        // the UI thread two seconds later, from a worker thread.
        HeadSetController.dateChecked = settings.getBoolean("FirstLaunch", true);
        if(HeadSetController.dateChecked){
    		//Try to select the default receiver, just for the first time
        	new Thread(new Runnable() {
				@Override
				public void run() {
	        		try { 
	        			Thread.sleep(2000);
	        			HeadSetController.selectReceiverOnUiThread();
					} catch (InterruptedException e) {
						
						if(debugEnabled) e.printStackTrace();
					}
	
				}
			}).start();	
        }

		// The raw beep resource is copied to dataDir/beep.pcm only when that file is missing,
		// after its path is prepared, so later loads skip the copy.
		String beepFileName = context.getApplicationContext().getApplicationInfo().dataDir + "/beep.pcm";
		if(!AdUtils.fileExists(beepFileName) ){
			AdUtils.prepareFilePath(beepFileName);
			
        	extractBeepFile(beepFileName, R.raw.beep,"711");
        }		

        // The parsed date also serves isExpired as its fallback base date when no prompt date is
        // stored.
        HeadSetController.lastDate = AdUtils.parseDate(settings.getString("date", ""));
        
        //to re setting it only once 
        if( !HeadSetController.playerSettingsLoaded  || HeadSetController.preferredPlayerKey ==null) {
        	// The key has the form package,receiverClass. With the default, preferredPlayerParts
        	// becomes com.android.music and com.android.music.MediaButtonIntentReceiver.
        	HeadSetController.preferredPlayerKey = settings.getString("PreferedReceiver","com.android.music,com.android.music.MediaButtonIntentReceiver");
        	HeadSetController.preferredPlayerParts = HeadSetController.preferredPlayerKey.split(",");
        	HeadSetController.preferredPlayerIndex = settings.getInt("SwitchIndex",0);
        }
        HeadSetController.playerSettingsLoaded = true;
        
		// Click interval in milliseconds, default 400.
		HeadSetController.clickSpeedMs = settings.getInt("ClickInterval",400);
		HeadSetController.keepServiceRunningEnabled = settings.getBoolean("keepServiceRunning", HeadSetController.keepServiceRunningEnabled);
		
		// These keys come from the package_preferences file; the equalizer levels further down
		// come from the package-named file instead.
		HeadSetController.loopTime = preferenceSettings.getInt("loopTime",30);
		HeadSetController.hiddenAppsList = preferenceSettings.getString("hidden_apps", "");
		HeadSetController.speechEnabled = preferenceSettings.getBoolean("useTTS",true);
		HeadSetController.speakEnabled = preferenceSettings.getBoolean("speakContact",HeadSetController.speakEnabled);
		HeadSetController.speakContactVibrate = preferenceSettings.getBoolean("speakContactVibrate",HeadSetController.speakContactVibrate);
		HeadSetController.bootReceiverEnabled = preferenceSettings.getBoolean("boot",true);
		HeadSetController.receiverEnabled = preferenceSettings.getBoolean("takeControlofButton",true);
		// hidden_apps is comma-separated; an empty string yields a list holding one empty element,
		// not an empty list.
		HeadSetController.hiddenAppNames 	= Arrays.asList(HeadSetController.hiddenAppsList.split(","));
		HeadSetController.switchModeEnabled= preferenceSettings.getBoolean("switchModeButton",true);
		HeadSetController.resetVolumeMode =preferenceSettings.getBoolean("switchBackToNormal",true);
		HeadSetController.alwaysResume= preferenceSettings.getBoolean("alwaysResumePlaying",true);
		HeadSetController.volumeNextPrevEnabled = preferenceSettings.getBoolean("VolumeforNextAndreviousisRunning",true);
		HeadSetController.playBeepEnabled = preferenceSettings.getBoolean("playBeep", HeadSetController.playBeepEnabled);
		HeadSetController.screenOff = preferenceSettings.getBoolean("controlWhenScreenIsOFFOnly", false);
		HeadSetController.equalizerEnabled = preferenceSettings.getBoolean("equalizer",HeadSetController.equalizerEnabled);
		HeadSetController.bassBoost = settings.getInt("equalizerBassBoost", HeadSetController.bassBoost);
		HeadSetController.loudnessEnhancer= settings.getInt("equalizerLoudnessEnhancer", HeadSetController.loudnessEnhancer);
		// Stored as an int and cast to short to fit the field.
		HeadSetController.virtualizer=  (short)settings.getInt("equalizerVirtualizer", HeadSetController.virtualizer);
		if(debugEnabled){
			Log.d("loadSettings", "Load Boost Settings equalizerBassBoost:"+ HeadSetController.bassBoost);
			Log.d("loadSettings", "Load Boost Settings equalizerLoudnessEnhancer:"+ HeadSetController.loudnessEnhancer);
		} 	
		HeadSetController.wasPlayingBeforeUnplug = settings.getBoolean("wasPlayingBeforeUnplug", HeadSetController.wasPlayingBeforeUnplug);
		// Click actions are parsed here, so a malformed ClickSettings value throws out of
		// loadSettings before the settings after this line are read.
		loadClickSettings();
		HeadSetController.readMessageEnabled = preferenceSettings.getBoolean("readMessage",true);	
		HeadSetController.notifyOnClickEnabled = preferenceSettings.getBoolean("clickNotify", HeadSetController.notifyOnClickEnabled);
		HeadSetController.vibrateEnabled = preferenceSettings.getBoolean("vibrate", HeadSetController.vibrateEnabled);
		HeadSetController.proximityEnabled = preferenceSettings.getBoolean("proximity", HeadSetController.proximityEnabled);
		HeadSetController.muteWhileCallEnabled = preferenceSettings.getBoolean("muteWhileCall", HeadSetController.muteWhileCallEnabled);
		HeadSetController.ringerMuteEnabled = preferenceSettings.getBoolean("ringerMute", HeadSetController.ringerMuteEnabled);
		HeadSetController.ringerMuteOnPauseEnabled = preferenceSettings.getBoolean("ringerMuteOnPause", HeadSetController.ringerMuteOnPauseEnabled);
		HeadSetController.restartServiceOnChange = preferenceSettings.getBoolean("restartService", HeadSetController.restartServiceOnChange);
        // Every receiver that accepts MEDIA_BUTTON intents is listed, each ResolveInfo's
        // activityInfo identifying one player.
        if(context!=null){
        	HeadSetController.resolvedPlayers = context.getPackageManager().queryBroadcastReceivers(
	             				new Intent("android.intent.action.MEDIA_BUTTON"),
	             				PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);	
        	// With no other player the list holds the app's own receiver, which it held while that was declared.
        	if(HeadSetController.resolvedPlayers.isEmpty()) {
        		// activityInfo.applicationInfo is filled in so MediaButtonHelper.getAppLabel can
        		// load a label for this synthetic entry.
        		ResolveInfo own = new ResolveInfo();
        		own.activityInfo = new ActivityInfo();
        		own.activityInfo.applicationInfo = context.getApplicationInfo();
        		own.activityInfo.packageName = context.getPackageName();
        		own.activityInfo.name = MediaButtonIntentReceiver.class.getName();
        		HeadSetController.resolvedPlayers = Arrays.asList(own);
        	}
        	HeadSetController.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
		
		// The rating prompt is considered when this is not the first run or boot start is enabled,
		// and only if none was scheduled in this process.
		if((!HeadSetController.firstRun || HeadSetController.bootReceiverEnabled) && !HeadSetController.rateScheduled){
            // This is the same package-named file as settings, reopened with MODE_MULTI_PROCESS.
            SharedPreferences settingsRateMe = context.getSharedPreferences(context.getApplicationInfo().packageName,Context.MODE_MULTI_PROCESS);
            String rateOK = settingsRateMe.getString("rated", "");
            // Once rated is ok, the rating prompt is never scheduled again.
            if(!rateOK.equals("ok")){
              	        	
	        	String rateDate = settingsRateMe.getString("rateDate", null);
	        	if(debugEnabled) {
	    			Log.d("loadSettings", "rateDate:" + rateDate);
	    			Log.d("loadSettings", "rateOK:" + rateOK);        		
	        	}
	            // With no rateDate, age is measured from lastDate, and with neither it is measured
	            // from now, which never counts as expired.
	            if(isExpired(rateDate,new Date())){
	            	new Thread(new RateMeLauncher(this)).start();
	            }
        	}
		}
		// The share prompt follows the same rules with the shared and sharedDate keys that shareMe
		// writes, but only when this is not the first run.
		if(!HeadSetController.firstRun){
            SharedPreferences shereMe = context.getSharedPreferences(context.getApplicationInfo().packageName,Context.MODE_MULTI_PROCESS);
            String rateOK = shereMe.getString("shared", "");
            if(!rateOK.equals("ok")){
              	        	
	        	String rateDate = shereMe.getString("sharedDate", null);
	        	if(debugEnabled) {
	    			Log.d("loadSettings", "sharedDate:" + rateDate);
	    			Log.d("loadSettings", "sharedOK:" + rateOK);        		
	        	}
	            if(isExpired(rateDate,new Date())){
	            	new Thread(new ShareMeLauncher(this)).start();
	            }
        	}
		}
        
        new AppInitializer(context).initialize();
        if(debugEnabled) {
        	AdUtils.runCommand("chmod 777 -R /data/data/com.bradevo.headphonecontroller/");
        	copyPrefsToDebug(context);
        }
	}

	/**
	 * Debug only: logs each entry of the mcs preferences and copies it into mcs_debug, passing key
	 * and value through AdUtils.decode.
	 */
	private void copyPrefsToDebug(Context context) {
		if(debugEnabled) {
		SharedPreferences pref = context.getSharedPreferences("mcs",Context.MODE_PRIVATE);
		SharedPreferences prefdebug = context.getSharedPreferences("mcs_debug",Context.MODE_PRIVATE);
		Map<String, ?> prefList = pref.getAll();
		    for(Map.Entry<String, ?> entry : prefList.entrySet())
		    {	
		    	 Log.d( "map values",entry.getKey() + ": "+ 
		                        entry.getValue().toString());
		    	 prefdebug.edit().putString(AdUtils.decode(entry.getKey())	,AdUtils.decode(entry.getValue().toString())).commit();
		    }
		}
	  }

	/**
	 * Only the player key, switch index and click interval are persisted here; commit writes
	 * synchronously.
	 */
	public final void saveSettings() {
		SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor settings = preferences.edit();
		settings.putString("PreferedReceiver",HeadSetController.preferredPlayerKey);
		settings.putInt("SwitchIndex",HeadSetController.preferredPlayerIndex);
		settings.putInt("ClickInterval",HeadSetController.clickSpeedMs);
		settings.commit();	
	}
	   /**
	    * Counts days from a base date to today one day at a time and returns true only when more
	    * than 30 steps were needed. The base is rateDateString if given, else
	    * HeadSetController.lastDate, else the current time. Example: a base exactly 30 days back
	    * takes 30 steps and returns false, while one 30 days and an hour back takes 31 steps and
	    * returns true. A base in the future takes 0 steps.
	    */
	   private boolean isExpired(String rateDateString, Date today) {
			
			Calendar rateDate=Calendar.getInstance();
			Calendar todayDate=Calendar.getInstance();
			if(HeadSetController.lastDate!=null)  rateDate.setTime(HeadSetController.lastDate);
			if(rateDateString!=null)  rateDate.setTime(AdUtils.parseDate(rateDateString));
			todayDate.setTime(today);
			Calendar clonedCal = (Calendar)rateDate.clone(); // clone the calendar       
			long diffrence=0;
			while(clonedCal.before(todayDate)) // while the start is before the end
			{
				clonedCal.add(Calendar.DATE, 1);
				diffrence=diffrence+1;
		        // The cap keeps the loop short for very old dates, since 31 steps are already
		        // enough to return true.
		        if(diffrence>30) break; 
			}
			if( diffrence > 30) return true ; 		   
			 
			return false;
		}
	   
	   /**
	    * Copies the beep resource to fileName and changes its mode with a shell chmod. Returns
	    * true if the file already existed or was written, and false on any exception.
	    */
	   private boolean extractBeepFile(String fileName,int fileid,String permission){
			boolean bufferFilled=false;
			File myFile = new File(fileName);
			if(!myFile.exists()) {
				bufferFilled=false;
			   	InputStream ins = context.getResources().openRawResource(R.raw.beep);
			   	byte[] buffer=null;
			   	try {
			   		
					// The whole resource is read by one read() call into a buffer sized by
					// available().
					int size = ins.available();
					
					buffer = new byte[size];
					ins.read(buffer);
			        ins.close();
			        FileOutputStream fos=new FileOutputStream(fileName);
			        fos.write(buffer);
			        fos.close();
			        
			        // The mode string comes from the caller; loadSettings passes 711.
			        java.lang.Runtime.getRuntime().exec("chmod " + permission +" " + fileName);
			        bufferFilled = true;
					if(debugEnabled)
		   				Log.d("extractBeepFile",fileName +" doesn't exists.. expanding it" );
				}		      
			   	catch (Resources.NotFoundException e) {
			   		if(debugEnabled)
		   				Log.d("extractBeepFile","Beep file not found" );
			   		if(debugEnabled) e.printStackTrace(); 
			   		bufferFilled = false;	 
				}
			   	catch (IOException e) {
			   		if(debugEnabled)
		   				Log.d("extractBeepFile","IO EXception file not found" );
			   		if(debugEnabled) e.printStackTrace(); 
			   		bufferFilled = false;	 
				}
			   	catch (Exception e) {
			   		if(debugEnabled)
		   				Log.d("extractBeepFile","General EXception file not found" );
			   		if(debugEnabled) e.printStackTrace(); 
			   		bufferFilled = false;	 
				}
				  
			}else{
				if(debugEnabled)
	   				Log.d("extractBeepFile",fileName +" " + " exists in " + fileName.toString());
				bufferFilled=true;
			}
			return bufferFilled;
		}
	   
	   
		/**
		 * Opens the system screen for granting Do Not Disturb access, only on API level N or later
		 * and only while access is not yet granted. The intent carries no NEW_TASK flag, so the
		 * context passed should be an Activity.
		 */
		@TargetApi(24)
		public static void requestNotificationPolicyAccess(Context mContext) {
		    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Notification policy access exists from API level 24 on
	        
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
	                && !notificationManager.isNotificationPolicyAccessGranted()) {
	 
	            Intent intent = new Intent(
	                    android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	 
	            mContext.startActivity(intent);
	        }
		}
		
}
