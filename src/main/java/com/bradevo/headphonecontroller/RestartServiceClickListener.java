/*
 * Forwards the restart-on-change checkbox to the running service. This listener keeps the choice
 * only in a static field and in the service, and writes nothing to preferences.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class RestartServiceClickListener implements Preference.OnPreferenceClickListener {

    RestartServiceClickListener(HeadSetController controller) {
        this.controller = controller;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Passes the checkbox state on to the service. bradeVoService must already be bound, or this
        // throws.
        HeadSetController.restartServiceOnChange = controller.restartServiceCheckbox.isChecked();
        // The static flag is set before the service call, so it matches the checkbox even if that
        // call throws.
        if (HeadSetController.restartServiceOnChange)
        {
            HeadSetController.bradeVoService.enableRestartOnChange();
        }
        else
        {
            HeadSetController.bradeVoService.disableRestartOnChange();
        }
        // Returning false keeps the checkbox's default toggle.
        return false;
    }

    final HeadSetController controller;
}
