package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class RingerMuteOnPauseClickListener implements Preference.OnPreferenceClickListener {

    RingerMuteOnPauseClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HeadSetController.ringerMuteOnPauseEnabled = controller.ringerMuteOnPauseCheckbox.isChecked();
        if (HeadSetController.ringerMuteOnPauseEnabled)
        {
            // Stores the current ringer mode in pressCount so that unchecking can restore it.
            HeadSetController.pressCount = HeadSetController.audioManager.getRingerMode();
            if (HeadSetController.ringerControlEnabled)
                try
                {
                    // Mode 1 is AudioManager.RINGER_MODE_VIBRATE. If this throws, access is
                    // requested on a new thread.
                    HeadSetController.audioManager.setRingerMode(1);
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
                HeadSetController.audioManager.setRingerMode(HeadSetController.pressCount);
            }
            catch (Exception ex)
            {
                (new Thread(new RingerMuteOnPauseRestoreAccessRequest(this))).start();
            }
        return false;
    }

    final HeadSetController controller;
}
