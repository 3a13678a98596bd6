/*
 * A Runnable held for a RingerMuteClickListener. When run, it asks SettingsLoader to request
 * notification policy access through the shared app context.
 */
package com.bradevo.headphonecontroller;

final class RingerMuteRestoreAccessRequest implements Runnable {

    RingerMuteRestoreAccessRequest(RingerMuteClickListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
    }

    final RingerMuteClickListener parent;
}
