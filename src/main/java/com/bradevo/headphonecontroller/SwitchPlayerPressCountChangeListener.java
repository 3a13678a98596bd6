/*
 * Applies a new press count for switching players. movePressCount receives the old and new counts,
 * and then the list entry, the summary, action code 5 in actionIds and the saved click settings
 * are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class SwitchPlayerPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    SwitchPlayerPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.switchPlayerPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts start at 1 and list entries at index 0, so "3" selects index 2 and writes
            // actionIds[3].
            HeadSetController.switchPlayerPref.setValueIndex(i - 1);
            final Preference switchPlayerPref = HeadSetController.switchPlayerPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.switchPlayerPref.getValue());
            switchPlayerPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 5;
            controller.saveClickSettings();


        } catch (Exception ex) {
            return false;
        }
        // Returning false keeps the framework from storing newValue again, since setValueIndex
        // already did. Any exception also returns false, with earlier steps left as they are.
        return false;
    }

    final HeadSetController controller;
}
