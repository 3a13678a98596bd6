/*
 * Applies a new press count for pause/play. movePressCount receives the old and new counts, and
 * then the list entry, the summary, action code 1 in actionIds and the saved click settings are
 * updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class PausePlayPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    PausePlayPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.pausePlayPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts begin at 1 and list indexes at 0, so "1" selects index 0 and sets
            // actionIds[1].
            HeadSetController.pausePlayPref.setValueIndex(i - 1);
            final Preference pausePlayPref = HeadSetController.pausePlayPref;
            StringBuilder pausePlayPrefText = new StringBuilder();

            pausePlayPrefText.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.pausePlayPref.getValue());
            pausePlayPref.setSummary((CharSequence) pausePlayPrefText.toString());
            HeadSetController.actionIds[i] = 1;
            controller.saveClickSettings();
        } catch (Exception ex) {
            return false;
        }
        // False keeps the framework from storing newValue again, since setValueIndex already did.
        // An exception also returns false, leaving any earlier steps in place.
        return false;
    }

    final HeadSetController controller;
}
