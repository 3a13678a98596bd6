/*
 * Copies the vibrate checkbox's checked state into the shared vibrateEnabled flag.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class VibrateClickListener implements Preference.OnPreferenceClickListener{

    VibrateClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.vibrateEnabled = controller.vibrateCheckbox.isChecked();
        // False lets the preference's default click handling continue.
        return false;
    }

    final HeadSetController controller;
}
