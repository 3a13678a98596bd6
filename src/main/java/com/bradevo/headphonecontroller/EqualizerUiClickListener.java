/*
 * Opens the equalizer activity when the equalizer is enabled, and otherwise shows a short warning
 * toast.
 */
package com.bradevo.headphonecontroller;

import android.content.Intent;
import android.preference.Preference;
import android.widget.Toast;

import com.bradevo.headphonecontroller.equalizer.activities.MainActivity;

final class EqualizerUiClickListener implements Preference.OnPreferenceClickListener {

    EqualizerUiClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (HeadSetController.equalizerEnabled)
        {
            // If the service reports equalizerReady as false, setupEqualizer(false) runs before
            // the activity is started.
            if (!HeadSetController.bradeVoService.equalizerReady)
                HeadSetController.bradeVoService.setupEqualizer(false);
            controller.startActivity(new Intent(HeadSetController.appContext, MainActivity.class));
        }
        else
        {
            Toast.makeText(HeadSetController.appContext, R.string.equalizerUI_warning, Toast.LENGTH_SHORT).show();
        }
        // True marks the click as handled in both branches.
        return true;
    }

    final HeadSetController controller;
}
