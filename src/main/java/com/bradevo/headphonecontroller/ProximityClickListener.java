/*
 * Copies the proximity checkbox's checked state into the shared proximityEnabled flag.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class ProximityClickListener implements Preference.OnPreferenceClickListener{

    ProximityClickListener(HeadSetController controller) {
        this.controller = controller;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.proximityEnabled = controller.proximityCheckbox.isChecked();
        // False lets the preference's default click handling continue.
        return false;
    }

    final HeadSetController controller;
}
