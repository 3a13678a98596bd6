/*
 * Handles clicks on the click-notify checkbox: it copies the new state into HeadSetController's
 * shared flag and changes the volume step that the running service keeps as its default.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

/**
 * Runs after the checkbox has toggled, so isChecked returns the new state.
 */
final class ClickNotifyClickListener implements Preference.OnPreferenceClickListener {

    ClickNotifyClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.notifyOnClickEnabled = controller.clickNotifyCheckbox.isChecked();
        if (HeadSetController.notifyOnClickEnabled) {
            // Enabling sets the step to 2, and resetVolumeStep makes it the default.
            HeadSetController.volumeStep = 2;
            HeadSetController.bradeVoService.resetVolumeStep();
        } else if (HeadSetController.restartServiceOnChange && HeadSetController.ringerControlEnabled) {
            HeadSetController.volumeStep = 30;
            HeadSetController.bradeVoService.updateVolumeStep(true);
        }
        // Returns false, so the click is not reported as handled.
        return false;
    }

    final HeadSetController controller;
}
