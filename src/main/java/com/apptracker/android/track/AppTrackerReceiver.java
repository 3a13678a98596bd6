/*
 * Reads one string extra from the broadcast intent, uses a decoded default when it is missing or
 * reading it throws, and saves the result under a decoded key in a private shared-preferences
 * file.
 */
package com.apptracker.android.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.template.ATNativeAdViewAttributes;

public class AppTrackerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		String referrer = null;
		try {
			referrer = intent.getStringExtra(ATNativeAdCollection.decodeString(""));
			if (referrer == null)
				referrer = ATNativeAdViewAttributes.decodeString("");
		} catch (Exception e) {
			referrer = ATNativeAdCollection.decodeString("");
		}

		new StringBuilder().insert(0, ATNativeAdViewAttributes.decodeString("")).append(referrer);

		SharedPreferences prefs = context.getSharedPreferences(ATNativeAdCollection.decodeString(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ATNativeAdViewAttributes.decodeString(""), referrer);
		// commit writes synchronously, so the value is stored before onReceive returns and the
		// receiver can be torn down.
		edit.commit();

	}

}
