/*
 * A Runnable held for a RingerMuteClickListener. When run, it has SettingsLoader request
 * notification policy access using the shared app context.
 */
package com.bradevo.headphonecontroller;

final class RingerMuteVibrateAccessRequest implements Runnable {

    RingerMuteVibrateAccessRequest(RingerMuteClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
    }

    final RingerMuteClickListener parent;
}
