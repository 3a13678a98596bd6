/*
 * Applies a new press count for calling the last contact. movePressCount gets the old and new
 * counts, and then the list entry, the summary, the actionIds slot (code 7) and the saved click
 * settings are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class CallLastContactPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    CallLastContactPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.callLastContactPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts start at 1 and list entries at index 0, so "3" selects index 2 and sets
            // actionIds[3].
            HeadSetController.callLastContactPref.setValueIndex(i - 1);
            final Preference callLastContactPref = HeadSetController.callLastContactPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.callLastContactPref.getValue());
            callLastContactPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 7;
            controller.saveClickSettings();

        } catch (Exception ex) {
            return false;
        }
        // setValueIndex has already stored the value. Returning false keeps the framework from
        // storing newValue a second time. An exception also returns false, and any steps done
        // before it stay done.
        return false;
    }

    final HeadSetController controller;
}
