/*
 * Vibrates to confirm a volume-mode toggle: a 200 ms pulse, a 300 ms pause and then a 300 ms pulse
 * if the mode is now on, and only the 300 ms pulse if it is off; it uses the receiver's context.
 */
package com.bradevo.headphonecontroller;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

final class VibrateTask implements Runnable {
    final MediaButtonIntentReceiver receiver;
    final String tag;

    VibrateTask(MediaButtonIntentReceiver receiver, String tag) {
        this.receiver = receiver;
        this.tag = tag;
    }

    @Override
    public final void run() {
        Vibrator vibrator = (Vibrator) this.receiver.context.getSystemService(Context.VIBRATOR_SERVICE);
        if (HeadSetController.volumeWarningMode) {
            vibrator.vibrate(200L);
            SystemClock.sleep(300L);
        }
        vibrator.vibrate(300L);
    }
}
