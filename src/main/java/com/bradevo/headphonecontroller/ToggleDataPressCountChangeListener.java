/*
 * Applies a new press count for toggling mobile data. movePressCount receives the old and new
 * counts, and then the list entry, the summary, action code 8 in actionIds and the saved click
 * settings are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class ToggleDataPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    ToggleDataPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.toggleDataPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts begin at 1 and entries at index 0, so "3" selects index 2 and sets
            // actionIds[3].
            HeadSetController.toggleDataPref.setValueIndex(i - 1);
            final Preference toggleDataPref = HeadSetController.toggleDataPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.toggleDataPref.getValue());
            toggleDataPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 8;
            controller.saveClickSettings();
        }
        catch (Exception ex) {
            return false;
        }
        // Returning false stops the framework from storing newValue again, since setValueIndex
        // did. An exception also returns false, after whatever steps ran before it.
        return false;
    }

    final HeadSetController controller;
}
