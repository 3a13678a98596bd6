/*
 * Clears the media-button registration when the shared component is set, then repeats the
 * service's headset-connected handling; meant to run on its own thread.
 */
package com.bradevo.headphonecontroller;

final class FastRegisterTask implements Runnable {
    final MediaButtonIntentReceiver receiver;

    FastRegisterTask(MediaButtonIntentReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (HeadSetController.mediaButtonComponent != null) {
            BradeVoService.releaseReceiver();
        }
        HeadSetController.bradeVoService.onHeadsetConnected();
    }
}
