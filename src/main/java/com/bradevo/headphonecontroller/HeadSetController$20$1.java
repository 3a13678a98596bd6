package com.bradevo.headphonecontroller;

/**
 * Asks for notification policy access off the listener's thread.
 */
final class HeadSetController$20$1 implements Runnable {

    HeadSetController$20$1(HeadSetController$20 listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        SettingsLoader.requestNotificationPolicyAccess(HeadSetController.appContext);
    }

    final HeadSetController$20 parent;
}
