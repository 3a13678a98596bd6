/*
 * Applies the keep-service-running switch. Turning it on starts both services. The choice is then
 * persisted, and the services are stopped, started and bound again.
 */
package com.bradevo.headphonecontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;

final class KeepServiceRunningChangeListener implements Preference.OnPreferenceChangeListener {

    KeepServiceRunningChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Compared by reference against Boolean.TRUE. Any other value clears the flag.
        if (newValue == Boolean.TRUE) {
            HeadSetController.keepServiceRunningEnabled = true;
            HeadSetController.appContext.startService(new Intent(HeadSetController.appContext, BradeVoService.class));
            HeadSetController.appContext.startService(new Intent(HeadSetController.appContext, MediaButtonReceiverLollipop.class));
        } else
            HeadSetController.keepServiceRunningEnabled = false;

        // Mode 0 is MODE_PRIVATE, and the file is named after the package. commit writes the flag
        // before the services are cycled below.
        final SharedPreferences.Editor editor = HeadSetController.appContext.getSharedPreferences(HeadSetController.appContext.getApplicationContext().
                getApplicationInfo().packageName, 0).edit();

        editor.putBoolean("keepServiceRunning", HeadSetController.keepServiceRunningEnabled);
        editor.commit();

        // Restart the services so the new setting takes effect
        try {
            // Unbinding comes before the bound service is stopped, and binding again happens only
            // after startAndBindService. An exception at any step skips the remaining steps
            // without notice.
            controller.unbindBradeVoService();
            HeadSetController.bradeVoService.stopService(HeadSetController.boundServiceIntent);
            HeadSetController.mediaButtonReceiver.stopService(HeadSetController.serviceIntent);
            controller.startAndBindService();
            controller.bindBradeVoService();
        } catch (Exception ex) {

        }


        // True lets the framework store the new switch value whether or not the restart succeeded.
        return true;
    }

    final HeadSetController controller;
}
