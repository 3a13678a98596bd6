/*
 * Applies a new press count for telling the hour. movePressCount receives the old and new counts,
 * and then the list entry, the summary, action code 4 in actionIds and the saved click settings
 * are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class TellHourPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    TellHourPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.tellHourPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts start at 1 and list indexes at 0, so "5" selects index 4 and writes
            // actionIds[5].
            HeadSetController.tellHourPref.setValueIndex(i - 1);
            final Preference tellHourPref = HeadSetController.tellHourPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.tellHourPref.getValue());
            tellHourPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 4;
            controller.saveClickSettings();
        } catch (Exception ex) {
            return false;
        }
        // False keeps the framework from storing newValue again, since setValueIndex already did.
        // Any exception also returns false, leaving earlier steps in place.
        return false;
    }

    final HeadSetController controller;
}
