/*
 * Turns incoming SMS broadcasts, and a custom "com.bradevo.MMSMonitor" broadcast carrying MMS
 * text, into spoken announcements through HeadSetController's text-to-speech. onReceive caches the
 * context, AudioManager and a ContactNameResolver on first use. It then builds a phrase from the
 * sender name and the concatenated message parts and hands it to speakMessage. speakMessage works
 * on a background thread: it pauses active music with a one-click media-button broadcast, speaks,
 * waits for the speech to end and sends a second click to resume. onInit records in
 * HeadSetController.ttsReady whether the default locale can be spoken.
 */
package com.bradevo.headphonecontroller;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;

import com.bradevo.utils.AdUtils;

import java.util.Locale;

public class MMSReceiver extends BroadcastReceiver implements TextToSpeech.OnInitListener {

    ContentResolver           resolver;
    private int               retryCount    = 0;
    private boolean           enabled       = true;
    private String            lastMessage   = "";
    Context context = null;
    private ContactNameResolver contactLookup = null;
    AudioManager audioManager = null;
    /**
     * The message is spoken only when reading messages and speech are both enabled in
     * HeadSetController and AdUtils does not report speech as blocked; otherwise it is dropped
     * without notice.
     */
    private void speakMessage(final String message) {
	if (HeadSetController.readMessageEnabled && HeadSetController.speechAllowed
	        && !AdUtils.isSpeechBlocked(context)) {
	    new Thread(new Runnable() {
		@Override
		public void run() {
		    try {
			// sleep some ms before starting
			Thread.sleep(HeadSetController.speakDelay);
		    } catch (InterruptedException e) {
		    }
		    // save the state of the media player: if it is active we
		    // want to re-start it after speaking
		    boolean forcedAudio = audioManager.isMusicActive();

		    // forcedAudio is read once before pausing, so the same value decides whether the
		    // matching resume click is sent after the speech.
		    if (forcedAudio) {
			// stop the music
			HeadSetController.simulatedClick = true;
			Intent mediaClick = new Intent();
			mediaClick.putExtra("clickCount", 1);
			mediaClick
			        .setAction("HeadSetController.MediaButtonIntentReceiver");
			context.sendOrderedBroadcast(mediaClick, null, null,
			        null, -1, null, null);
			// The 1 s pause gives the player time to stop, so the wait loops below do not take the
			// still-playing music for the speech.
			try {
			    Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		    }
		    HeadSetController.speakText(message);

		    // wait until the spoken text starts (at most 2 s) and ends
		    if (audioManager != null) {
			// The first loop polls at most 20 times at 100 ms, about 2 s, for speech to start; the
			// second waits in 300 ms steps with no upper bound while audio stays active. Without
			// an AudioManager the else branch instead waits (words + 1) * 500 ms, e.g. 9 words
			// give 5000 ms.
			int waited = 0;
			while (!audioManager.isMusicActive() && waited++ < 20) {
			    SystemClock.sleep(100);
			}
			while (audioManager.isMusicActive()) {
			    SystemClock.sleep(300);
			}
		    } else
			SystemClock.sleep((message.split(" ").length + 1) * 500);

		    if (forcedAudio) {
			// restart the music
			HeadSetController.simulatedClick = true;
			Intent mediaClick = new Intent();
			mediaClick.putExtra("clickCount", 1);
			mediaClick
			        .setAction("HeadSetController.MediaButtonIntentReceiver");
			context.sendOrderedBroadcast(mediaClick, null, null,
			        null, -1, null, null);
		    }

		}
	    }).start();
	}
    }
    @Override
    public void onReceive(Context context, Intent intent) {
	// Kept in a field because speakMessage's thread and the lazily built helpers use it after this
	// call returns.
	this.context = context;

	if (audioManager == null) {
	    audioManager = (AudioManager) this.context
		    .getSystemService(Context.AUDIO_SERVICE);
	}
	if (resolver == null) {
	    resolver = new ContentResolver(this.context) {
		protected IContentProvider acquireProvider(Context context,
		        String name) {
		    throw new AbstractMethodError();
		}
		protected IContentProvider acquireUnstableProvider(
		        Context context, String name) {
		    throw new AbstractMethodError();
		}
		public boolean releaseProvider(IContentProvider icp) {
		    return false;
		}
		public boolean releaseUnstableProvider(IContentProvider icp) {
		    return false;
		}
		public void unstableProviderDied(IContentProvider icp) {
		}
	    };
	}

	// Built once and reused for later broadcasts delivered to this receiver instance.
	if (this.context != null && contactLookup == null) {
	    contactLookup = new ContactNameResolver(this.context);
	}

	// SMS
	if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION
	        .equals(intent.getAction())) {
	    Bundle bundle = intent.getExtras();
	    SmsMessage[] msgs = null;
	    if (bundle != null) {
		// Retrieve the SMS message received
		Object[] pdus = (Object[]) bundle.get("pdus");
		// Each PDU is one part of a possibly multipart SMS. The parts are decoded in order and
		// their bodies concatenated, while the sender is taken from the first part only.
		msgs = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
		    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}

		String contactNumber = msgs[0].getOriginatingAddress();
		String contactName = contactLookup
		        .resolveCallerName(contactNumber);
		String body = "";
		if (msgs.length >= 0) {
		    for (int i = 0; i < msgs.length; i++) {
			body += msgs[i].getMessageBody();
		    }

		    // The spoken text is the smsfrom string, then the contact name, then ", ", then the
		    // body.
		    String spokenText = this.context.getResources().getString(R.string.smsfrom)
		            + contactName;
		    if (!spokenText.equals(""))
			spokenText += ", ";

		    spokenText += body;
		    speakMessage(spokenText);
		}
	    }
	}

	// MMS
	if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent
	        .getAction())) {
	    if ("application/vnd.wap.mms-message".equals(intent.getType())) {
		
	    }
	} else if ("com.bradevo.MMSMonitor".equals(intent.getAction())) {
	    if ("application/vnd.wap.mms-message".equals(intent.getType())) {
		String message = intent.getStringExtra("message");
		if (!message.equals(""))
		    speakMessage(this.context.getResources().getString(
			    R.string.mmsreceived)
			    + message);
	    }
	}
    }
    @Override
    public void onInit(int status) {
	if (status == TextToSpeech.SUCCESS) {
	    // ttsReady becomes false when the default locale lacks voice data or is unsupported, and
	    // true otherwise; a failed initialization leaves it unchanged.
	    int result = HeadSetController.tts.setLanguage(Locale.getDefault());
	    if (result == TextToSpeech.LANG_MISSING_DATA
		    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
		HeadSetController.ttsReady = false;
	    } else {
		HeadSetController.ttsReady = true;
	    }

	}

    }
}
