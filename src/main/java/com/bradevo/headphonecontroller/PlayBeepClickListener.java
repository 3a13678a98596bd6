/*
 * Copies the beep checkbox into the shared static flag, then writes it under "playBeep" in the
 * preferences file named after the package, opened with MODE_MULTI_PROCESS.
 */
package com.bradevo.headphonecontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

/**
 * Saves playBeep right away with a synchronous commit. Nothing else reacts to it here.
 */
final class PlayBeepClickListener implements Preference.OnPreferenceClickListener {

    PlayBeepClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.playBeepEnabled = controller.playBeepPref.isChecked();
        SharedPreferences.Editor editor = HeadSetController.appContext.getSharedPreferences(HeadSetController.appContext.getApplicationInfo().packageName, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("playBeep", HeadSetController.playBeepEnabled);
        editor.commit();
        // Returning false leaves the checkbox's default click handling, so it still toggles
        // itself.
        return false;
    }

    final HeadSetController controller;
}
