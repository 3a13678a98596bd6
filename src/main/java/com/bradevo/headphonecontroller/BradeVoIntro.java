/*
 * Activity that only shows the intro layout when it is created.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.os.Bundle;

public class BradeVoIntro extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);
	}

}
