/*
 * Copies the volume next/previous checkbox's checked state into the shared volumeNextPrevEnabled
 * flag.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class VolumeNextPrevClickListener implements Preference.OnPreferenceClickListener{

    VolumeNextPrevClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.volumeNextPrevEnabled = controller.volumeNextPrevPref.isChecked();
        // False lets the preference's default click handling continue.
        return false;
    }

    final HeadSetController controller;
}
