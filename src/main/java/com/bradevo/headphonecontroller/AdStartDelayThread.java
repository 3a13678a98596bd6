/*
 * Waits ten seconds off the calling thread, then sends an empty message to the controller's
 * uiHandler.
 */
package com.bradevo.headphonecontroller;

import android.os.Message;
import android.os.SystemClock;

final class AdStartDelayThread extends Thread {

    AdStartDelayThread(HeadSetController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void run() {
        // SystemClock.sleep ignores interrupts, so the full delay always passes.
        SystemClock.sleep(10000L);
        controller.uiHandler.sendMessage(Message.obtain(controller.uiHandler));
    }

    final HeadSetController controller;
}
