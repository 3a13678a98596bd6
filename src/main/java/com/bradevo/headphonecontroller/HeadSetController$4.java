package com.bradevo.headphonecontroller;

import android.preference.Preference;

final class HeadSetController$4 implements Preference.OnPreferenceChangeListener {

    HeadSetController$4(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // Runs before setValueIndex, so getValue() still returns the old press count.
            HeadSetController.replaceClickAction(controller, HeadSetController.holdActionPref.getValue(), (String) newValue);
            // Assumes entry value i sits at index i-1. For example, "4" selects index 3.
            int i = Integer.valueOf((String) newValue).intValue();
            HeadSetController.holdActionPref.setValueIndex(i - 1);
            final Preference holdActionPref = HeadSetController.holdActionPref;
            StringBuilder nextPrefString = new StringBuilder();

            nextPrefString.append(HeadSetController.appContext.getResources().getString(R.string.pressureCount)).append(HeadSetController.holdActionPref.getValue());
            holdActionPref.setSummary((CharSequence) nextPrefString.toString());
            // Maps press count i to action 5. A bad value throws, and the method returns false.
            HeadSetController.clickActions[i] = 5;
            HeadSetController.saveClickActions(controller);


        } catch (Exception ex) {
            return false;
        }
        // Returns false because the value was already applied through setValueIndex.
        return false;
    }

    final HeadSetController controller;
}
