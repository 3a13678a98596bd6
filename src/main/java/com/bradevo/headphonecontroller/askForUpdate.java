/*
 * Screen telling the user the installed version is too old, titled from the version and
 * tooOldVersionTitle strings. Its only button opens HeadSetController.storeUrl with a VIEW intent
 * and, unlike the rating screen, leaves this activity open.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class askForUpdate extends Activity implements
	android.view.View.OnClickListener {
    private final String tag     = "com.bradevo.headphonecontroller.askForUpdate";
    private boolean      enabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.askforupdateapp);

	findViewById(R.id.goToPlaystore).setOnClickListener(this);

	final TextView tv = (TextView) findViewById(R.id.txtrateTitle);
	tv.setText(getResources().getString(R.string.version) + " ("
	        + getResources().getString(R.string.tooOldVersionTitle) + ")");
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	// The URL is read from shared static state when the button is pressed, so it has to be set
	// before then for Uri.parse to get a value.
	case R.id.goToPlaystore: {
	    // open playstore
	    Intent in = new Intent(Intent.ACTION_VIEW, Uri
	            .parse(HeadSetController.storeUrl));
	    startActivity(in);

	    break;
	}
	}

    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }

}
