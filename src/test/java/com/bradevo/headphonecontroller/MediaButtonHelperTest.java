/*
 * Calls MediaButtonHelper.sendMediaKeyEvent once with the next key and checks the broadcasts that
 * Robolectric recorded. There must be exactly two media-button intents: a key-down followed by a
 * key-up, both addressed to the given player component and both carrying the same key code.
 */
package com.bradevo.headphonecontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonHelperTest {

    @Test
    public void sendsKeyDownAndUpToThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName player = new ComponentName("com.example.player", "com.example.player.MediaReceiver");

        MediaButtonHelper.sendMediaKeyEvent(app, player, false, KeyEvent.KEYCODE_MEDIA_NEXT, null);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        // These are the expected actions by broadcast index, so the key-down must come before the
        // key-up.
        int[] actions = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP};
        for (int i = 0; i < 2; i++) {
            Intent intent = sent.get(i);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
            assertEquals(player, intent.getComponent());
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(actions[i], event.getAction());
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, event.getKeyCode());
        }
    }
}
