/*
 * Mirrors the equalizer checkbox into equalizerEnabled and applies it to the bound service. When
 * on, the equalizer is released and set up again. When off, it is only released.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

import com.bradevo.utils.NotificationHelper;

final class EqualizerClickListener implements Preference.OnPreferenceClickListener {

    EqualizerClickListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Set first, so the flag is current even when no service is bound yet and the method
        // returns early.
        HeadSetController.equalizerEnabled = controller.equalizerPref.isChecked();
        // Shows a starting notification only while the service is not yet bound; the service sets
        // the effects up as it starts.
        if (HeadSetController.bradeVoService == null) {
            NotificationHelper n = new NotificationHelper(HeadSetController.appContext);
            n.setup(R.string.app_name, R.string.srv_Starting, R.drawable.icon, HeadSetController.class);
            n.show();
            return false;
        }
        if (HeadSetController.equalizerEnabled)
        {
            // Release comes before both setup calls, so setup starts from a released equalizer. It
            // is called first with true and then with false.
            HeadSetController.bradeVoService.releaseEqualizer();
            HeadSetController.bradeVoService.setupEqualizer(true);
            HeadSetController.bradeVoService.setupEqualizer(false);
        }
        else
            HeadSetController.bradeVoService.releaseEqualizer();

        // False leaves the click to the checkbox's default handling.
        return false;
    }

    final HeadSetController controller;
}
