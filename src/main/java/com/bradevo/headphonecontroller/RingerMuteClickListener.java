/*
 * Reacts to the ringer-mute checkbox, but only while mute-on-pause is on. Checking saves the
 * current ringer mode and switches to vibrate, and unchecking puts the saved mode back. Both
 * changes also need ringerControlEnabled. If setRingerMode throws, a new thread asks for
 * notification policy access, and the change is not retried.
 */
package com.bradevo.headphonecontroller;

import android.media.AudioManager;
import android.preference.Preference;

final class RingerMuteClickListener implements Preference.OnPreferenceClickListener {

    RingerMuteClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.ringerMuteEnabled = controller.ringerMuteCheckbox.isChecked();
        // With mute-on-pause off, neither block runs and only ringerMuteEnabled changes.
        if (HeadSetController.ringerMuteOnPauseEnabled && HeadSetController.ringerMuteEnabled)
        {
            // Keeps the current ringer mode so the block below can restore it.
            HeadSetController.savedRingerMode = HeadSetController.audioManager.getRingerMode();
            // savedRingerMode is overwritten even when ringer control is off, so a later restore
            // uses this reading.
            if (HeadSetController.ringerControlEnabled)
                try
                {
                    // If this throws, access is
                    // requested on a new thread.
                    HeadSetController.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                catch (Exception ex)
                {
                    (new Thread(new RingerMuteVibrateAccessRequest(this))).start();
                }
        }
        // Never runs together with the block above, because ringerMuteEnabled must differ.
        if (HeadSetController.ringerMuteOnPauseEnabled && !HeadSetController.ringerMuteEnabled && HeadSetController.ringerControlEnabled)
        {
            try
            {
                // savedRingerMode is shared with RingerMuteOnPauseClickListener, so whichever
                // listener saved last decides the mode restored here.
                HeadSetController.audioManager.setRingerMode(HeadSetController.savedRingerMode);
            }
            catch (Exception ex)
            {
                (new Thread(new RingerMuteRestoreAccessRequest(this))).start();
            }
        }
        // Returning false keeps the checkbox's default toggle.
        return false;
    }

    final HeadSetController controller;
}
