/*
 * Applies a new click interval. It sets the shared clickSpeedMs, persists it, syncs the delay list
 * and shows the value in the category title.
 */
package com.bradevo.headphonecontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

final class ClickSpeedChangeListener implements Preference.OnPreferenceChangeListener {
    ClickSpeedChangeListener(HeadSetController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object val) {
        HeadSetController.clickSpeedMs = Integer.valueOf(val.toString());
        // Saved as "ClickInterval" in private preferences named after the package. commit writes
        // synchronously.
        SharedPreferences.Editor editor = HeadSetController.appContext.getSharedPreferences(HeadSetController.appContext.getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE).edit();
        editor.putInt("ClickInterval", HeadSetController.clickSpeedMs);
        editor.commit();
        int index = controller.delayListPref.findIndexOfValue(val.toString());
        // A value missing from the list selects the first entry, while clickSpeedMs keeps the
        // value given.
        if (index != -1)
            controller.delayListPref.setValueIndex(index);
        else
            controller.delayListPref.setValueIndex(0);
        // For 300, the title ends in "(current:300 ms)".
        controller.clickSpeedCategory.setTitle(String.format("%s (current:%s ms)", HeadSetController.appContext.getResources().getString(R.string.ClickSpeed), HeadSetController.clickSpeedMs.toString()));
        return false;
    }

    final HeadSetController controller;
}
