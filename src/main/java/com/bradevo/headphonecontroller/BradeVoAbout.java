/*
 * Activity that only shows the about layout when it is created.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.os.Bundle;

public class BradeVoAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
	}

}
