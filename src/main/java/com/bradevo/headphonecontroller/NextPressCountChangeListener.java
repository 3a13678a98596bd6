/*
 * Applies a new press count for the next action. movePressCount receives the old and new counts,
 * and then the list entry, the summary, action code 2 in actionIds and the saved click settings
 * are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class NextPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    NextPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.nextPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Entries are zero-based and counts start at 1. A value of "2" selects index 1 and
            // writes actionIds[2].
            HeadSetController.nextPref.setValueIndex(i - 1);
            final Preference nextPref = HeadSetController.nextPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.nextPref.getValue());
            nextPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 2;
            controller.saveClickSettings();
        } catch (Exception ex) {
            return false;
        }
        // Returning false stops the framework from storing newValue again, since setValueIndex did
        // it. Any exception also returns false after whatever steps already ran.
        return false;
    }

    final HeadSetController controller;
}
