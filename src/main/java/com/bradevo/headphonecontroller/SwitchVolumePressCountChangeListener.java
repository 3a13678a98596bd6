/*
 * Applies a new press count for switching volume. movePressCount receives the old and new counts,
 * and then the list entry, the summary, action code 6 in actionIds and the saved click settings
 * are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class SwitchVolumePressCountChangeListener implements Preference.OnPreferenceChangeListener {

    SwitchVolumePressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.switchVolumePref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts begin at 1 and entries at index 0, so "2" selects index 1 and sets
            // actionIds[2].
            HeadSetController.switchVolumePref.setValueIndex(i - 1);
            final Preference switchVolumePref = HeadSetController.switchVolumePref;
            StringBuilder clickActionString = new StringBuilder();

            clickActionString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.switchVolumePref.getValue());
            switchVolumePref.setSummary((CharSequence) clickActionString.toString());
            HeadSetController.actionIds[i] = 6;
            controller.saveClickSettings();
        } catch (Exception ex) {
            return false;
        }
        // False stops the framework from storing newValue a second time, since setValueIndex
        // stored it. An exception also returns false, after any steps that already ran.
        return false;
    }

    final HeadSetController controller;
}
