/*
 * Applies a new press count for toggling Wi-Fi. movePressCount receives the old and new counts,
 * and then the list entry, the summary, action code 9 in actionIds and the saved click settings
 * are updated.
 */
package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class ToggleWifiPressCountChangeListener implements Preference.OnPreferenceChangeListener {

    ToggleWifiPressCountChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            controller.movePressCount(HeadSetController.toggleWifiPref.getValue(), (String) newValue);
            int i = Integer.valueOf((String) newValue).intValue();
            // Counts start at 1 and list entries at 0, so "2" selects index 1 and writes
            // actionIds[2].
            HeadSetController.toggleWifiPref.setValueIndex(i - 1);
            final Preference toggleWifiPref = HeadSetController.toggleWifiPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.toggleWifiPref.getValue());
            toggleWifiPref.setSummary((CharSequence) nextPrefString.toString());
            HeadSetController.actionIds[i] = 9;
            controller.saveClickSettings();
        } catch (Exception ex) {
            return false;
        }
        // False keeps the framework from storing newValue a second time, since setValueIndex
        // stored it. Any exception also returns false, with earlier steps kept.
        return false;
    }

    final HeadSetController controller;
}
