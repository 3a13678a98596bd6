package com.bradevo.headphonecontroller;

/**
 * Asks for notification policy access off the listener's thread.
 */
final class HeadSetController$21$1 implements Runnable {

    HeadSetController$21$1(HeadSetController$21 listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
    }

    final HeadSetController$21 parent;
}
