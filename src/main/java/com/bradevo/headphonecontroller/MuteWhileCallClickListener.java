/*
 * Mirrors the mute-while-call checkbox into muteWhileCallEnabled.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class MuteWhileCallClickListener implements Preference.OnPreferenceClickListener{

    MuteWhileCallClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.muteWhileCallEnabled = controller.muteWhileCallCheckbox.isChecked();
        // Turning mute off also clears muteRestoreEnabled, so restore is never left on without
        // mute. Turning it on leaves restore as it was.
        if (!HeadSetController.muteWhileCallEnabled)
            HeadSetController.muteRestoreEnabled = false;
        return false;
    }

    final HeadSetController controller;
}
