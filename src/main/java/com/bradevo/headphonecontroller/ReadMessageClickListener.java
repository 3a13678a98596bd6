/*
 * Turns message reading on or off from a checkbox. It stores the flag in the static field and in
 * the package-named preferences file, then has the bound service add or remove both its message
 * receiver and its message observer.
 */
package com.bradevo.headphonecontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

/**
 * Saves readMessage and registers or unregisters the message receiver and observer to match.
 */
final class ReadMessageClickListener implements Preference.OnPreferenceClickListener {
        ReadMessageClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.readMessageEnabled = controller.readMessagePref.isChecked();
        // This is the same package-named file the other settings use, keyed here by "readMessage".
        SharedPreferences.Editor editor = HeadSetController.appContext.getSharedPreferences(HeadSetController.appContext.getApplicationInfo().packageName, Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("readMessage", HeadSetController.readMessageEnabled);
        // The commit finishes before the service calls below, so the stored flag is already
        // written even if one of them throws.
        editor.commit();
        if (HeadSetController.readMessageEnabled)
        {
            // bradeVoService must already be bound here, or these calls throw. Receiver and observer
            // always change together.
            HeadSetController.bradeVoService.registerMessageReceiver(HeadSetController.appContext);
            HeadSetController.bradeVoService.registerMessageObserver(HeadSetController.appContext);
        }
        else
        {
            // Unregistering follows the same order as registering, receiver first and then
            // observer.
            HeadSetController.bradeVoService.unregisterMessageReceiver(HeadSetController.appContext);
            HeadSetController.bradeVoService.unregisterMessageObserver(HeadSetController.appContext);
        }
        // Returning false keeps the checkbox's default toggle.
        return false;
    }

    final HeadSetController controller;
}
