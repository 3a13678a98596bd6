/*
 * Transparent activity that shows one of two dialogs, chosen by the "all" int extra, and finishes
 * when the dialog ends. With no extras, the first dialog asks for the overlay permission. On API
 * 23 and later without that permission it opens the system overlay settings for this package;
 * otherwise it records the request as answered and allowed. Any extras bundle shows the second
 * dialog instead, whose OK opens settings through AdUtils. The outcome of the first dialog is kept
 * in answered and overlayAllowed.
 */
package com.bradevo.headphonecontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.bradevo.utils.AdUtils;

public class askForRight extends extActivity {
    private final String tag     = "com.bradevo.headphonecontroller.askForRight";
    private boolean      checked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.transaparent);
	activity = this;
	context = this;

	Bundle b = getIntent().getExtras();
	// -1 marks a launch without extras. Bundle.getInt returns 0 for a missing key, so an extras
	// bundle without "all" still selects the second dialog.
	int all = -1;
	if (b != null)
	    all = b.getInt("all");

	if (all == -1)
	    new AlertDialog.Builder(activity)
		    .setMessage(R.string.askMessage)
		    .setPositiveButton(R.string.askOK,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,
		                        int whichButton) {
		                    try {
		                        // ask for the overlay permission if it is
		                        // still missing
		                        if (activity != null) {
		                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		                                if (!Settings.canDrawOverlays(context)) {
		                                    // answered is left unset here, because the user's
		                                    // choice is made on the settings screen opened next.
		                                    overlayAllowed = false;
		                                    Intent intent = new Intent(
		                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
		                                            Uri.parse("package:"
		                                                    + context.getPackageName()));
		                                    activity.startActivityForResult(intent, 1);
		                                } else {
		                                    answered = true;
		                                    overlayAllowed = true;
		                                }
		                            } else {
		                                answered = true;
		                                overlayAllowed = true;
		                            }
		                        } else {
		                            answered = true;
		                            overlayAllowed = false;
		                        }
		                        // Every OK path ends the activity here, including the one that has
		                        // just launched the settings screen.
		                        finish();
		                    } catch (Exception e) {
		                    }
		                }
		            })
		    .setNegativeButton(R.string.askCancel,

		    new DialogInterface.OnClickListener() {
			// Cancel, Back and dismissal all finish the activity, so it never stays open once its
			// dialog is gone.
			public void onClick(DialogInterface dialog,
			        int whichButton) {
			    finish();
			}
		    })

		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    finish();
			}
		    })

		    .setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			    finish();
			}
		    })

		    .create().show();
	else
	    new AlertDialog.Builder(activity)
		    .setMessage(R.string.askMessage2)
		    .setPositiveButton(R.string.askOK,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,
		                        int whichButton) {
		                    try {
		                        // OK here does not call finish itself. The dialog closes when its
		                        // button is pressed, and the dismiss listener then ends the
		                        // activity.
		                        AdUtils.openSettings(activity);
		                    } catch (Exception e) {
		                    }
		                }
		            })
		    .setNegativeButton(R.string.askCancel,

		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
			        int whichButton) {
			    finish();
			}
		    })

		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    finish();
			}
		    })

		    .setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			    finish();
			}
		    })

		    .create().show();

    }
}
