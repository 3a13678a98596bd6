package com.bradevo.headphonecontroller;

import android.preference.Preference;

/**
 * Mirrors the checkbox into screenOff. Returning false keeps the default click handling.
 */
final class ScreenOffOnlyClickListener implements Preference.OnPreferenceClickListener {

    ScreenOffOnlyClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.screenOff = controller.screenOffOnlyPref.isChecked();
        return false;
    }

    final HeadSetController controller;
}
