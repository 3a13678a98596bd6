package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the permission prompt: the activity and context its dialogs use, and what the user answered.
 */
public class extActivity extends Activity {
	protected Activity activity;
	protected Context context;
	protected boolean overlayAllowed = false;
	protected boolean answered = false;
}
