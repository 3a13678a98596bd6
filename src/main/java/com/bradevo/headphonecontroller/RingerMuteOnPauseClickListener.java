/*
 * Applies the mute-on-pause checkbox straight to the ringer. Checking saves the current mode and
 * sets vibrate, and unchecking restores the saved mode. Ringer changes need ringerControlEnabled.
 * A failure starts a thread that requests notification policy access, and the change is not
 * retried.
 */
package com.bradevo.headphonecontroller;

import android.media.AudioManager;
import android.preference.Preference;

final class RingerMuteOnPauseClickListener implements Preference.OnPreferenceClickListener {

    RingerMuteOnPauseClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.ringerMuteOnPauseEnabled = controller.ringerMuteOnPauseCheckbox.isChecked();
        // Example: the ringer is on normal and the box is checked, so savedRingerMode holds normal
        // and the ringer goes to vibrate. Unchecking then sets normal again.
        if (HeadSetController.ringerMuteOnPauseEnabled)
        {
            // Stores the current ringer mode so that unchecking can restore it.
            HeadSetController.savedRingerMode = HeadSetController.audioManager.getRingerMode();
            if (HeadSetController.ringerControlEnabled)
                try
                {
                    // If this throws, access is
                    // requested on a new thread.
                    HeadSetController.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                catch (Exception ex)
                {
                    (new Thread(new RingerMuteOnPauseVibrateAccessRequest(this))).start();
                }
        } else
        if (HeadSetController.ringerControlEnabled)
            try
            {
                // Restores the mode saved when the option was enabled.
                HeadSetController.audioManager.setRingerMode(HeadSetController.savedRingerMode);
            }
            catch (Exception ex)
            {
                (new Thread(new RingerMuteOnPauseRestoreAccessRequest(this))).start();
            }
        // Returning false keeps the checkbox's default toggle.
        return false;
    }

    final HeadSetController controller;
}
