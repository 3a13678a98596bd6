/*
 * A Runnable held for a RingerMuteOnPauseClickListener. When run, it asks SettingsLoader to
 * request notification policy access through the shared app context.
 */
package com.bradevo.headphonecontroller;

final class RingerMuteOnPauseRestoreAccessRequest implements Runnable {

    RingerMuteOnPauseRestoreAccessRequest(RingerMuteOnPauseClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
    }

    final RingerMuteOnPauseClickListener parent;
}
