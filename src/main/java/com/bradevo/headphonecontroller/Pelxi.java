/*
 * Inflates the pixel layout and calls finish() within the same onCreate; the log line is written
 * only when the debug constant is true.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.os.Bundle;

import com.bradevo.utils.AdUtils;

// A one-pixel activity that closes itself right away
public class Pelxi extends Activity {

    final Boolean debug = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pixel);
	if (debug)
	    AdUtils.writeLog("/data/data/com.bradevo.headphonecontroller/Pixel.log",
		    "HIDDEN Pixel");
	finish();
    }
}
