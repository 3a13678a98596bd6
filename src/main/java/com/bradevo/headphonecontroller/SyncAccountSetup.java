package com.bradevo.headphonecontroller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public final class SyncAccountSetup {
	/**
	 * Adds the sync account, marks it syncable with an hourly periodic sync of 60 * 60 seconds,
	 * and sets setup_complete. Every exception is swallowed.
	 */
	public static void setupSyncAccount(Context context){
		try {
		// Whether the account setup has already been completed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isSetup = prefs.getBoolean("setup_complete", false);
		
		// Any existing accounts?
		Account account = Sync_GenericAccountService.getAccount(context);

		// Get the account manager and try and add it
	    AccountManager mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

	    // This will return false if the account already exists
	    boolean accountCreated = false;		
	    accountCreated = mAccountManager.addAccountExplicitly(account, null, null);
		if (accountCreated){	
			// Inform the system that this account supports sync
			ContentResolver.setIsSyncable(account, "com.bradevo.headphonecontroller", 1);
			// Inform the system that this account is eligible for auto sync when the network is up
			ContentResolver.setSyncAutomatically(account, "com.bradevo.headphonecontroller", true);

			// Recommend a schedule for automatic synchronization. The system may modify this based
			// on other scheduled syncs and network utilization.
			ContentResolver.addPeriodicSync(account, "com.bradevo.headphonecontroller", new Bundle(), 60 * 60);
		}


		// setup_complete does not skip anything, because the account add is attempted on every
		// call. The flag only decides whether it is rewritten.
		if (accountCreated || !isSetup){
			// Remember that we've done this so we don't do it again
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("setup_complete", true).commit();
		}
		}catch(Exception e){
			
		}
	}
}
