/*
 * Activity that asks the user to share the app, offering Facebook, Twitter and a later option.
 * Either share button hands off to SocialSharer and stores shared=ok in the package-named
 * preferences, which stops SettingsLoader from scheduling the prompt again. The later option
 * stores today's date as sharedDate, so the prompt can return once more than 30 days have passed.
 * onDestroy saves that date too, so every close of the screen restarts the wait.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradevo.utils.SocialSharer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class shareMe extends Activity implements View.OnClickListener {

	private final String rateMeClassName = "com.bradevo.headphonecontroller.RateMe";
	private boolean pending=false;
	private final String contactEmail  = "support@mail.example";
	private boolean saveDateOnDestroy=true;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.shareme);	
	    
	    // The ids are named for a rating screen: here i_love_it is the Facebook button, needs_work
	    // the Twitter button and maybe_later the postpone button.
	    Button btniloveIt = (Button) findViewById(R.id.i_love_it);
		Button btnMayBeLater = (Button) findViewById(R.id.maybe_later);
		Button btnneedsWork = (Button) findViewById(R.id.needs_work);
		
		View iloveitBtn = findViewById(R.id.i_love_it);
		View needsworkBtn = findViewById(R.id.needs_work);
		View maybelaterBtn = findViewById(R.id.maybe_later);

		iloveitBtn.setOnClickListener(this);
		needsworkBtn.setOnClickListener(this);
		maybelaterBtn.setOnClickListener(this);
		btniloveIt.setText(getResources().getString(R.string.shareMeOnFaceBook));
		btnneedsWork.setText(getResources().getString(R.string.shareMeOnTweeter));
		btnMayBeLater.setText(getResources().getString(R.string.shareMayBeLater));

		TextView txtTitle = (TextView) findViewById(R.id.txtrateTitle);
		// The title gets the version string appended in parentheses.
		txtTitle.setText(getResources().getString(R.string.shareMeTitle) + " ("+ getResources().getString(R.string.version) + ")" );		

		
	}

	@Override
	public void onClick(View v) {


		// This is the same package-named file that SettingsLoader reads the shared and sharedDate
		// keys from.
		SharedPreferences mPreferences = getSharedPreferences(getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE); 
        SharedPreferences.Editor settings = mPreferences.edit(); 
		SocialSharer sharer = new SocialSharer(this);

		switch (v.getId())
		{
			case R.id.i_love_it:
				sharer.shareOnFacebook();
			    settings.putString("shared", "ok");
			    settings.commit();
			    finish();
				break;
			case R.id.needs_work:
				sharer.shareOnTwitter();
			    settings.putString("shared", "ok");
			    settings.commit();
			    finish();
				break;
			case R.id.maybe_later:
			    saveShareDate(); //save date and reapeat
			    finish();
				break;

		}
	}
    private void saveShareDate() {
		SharedPreferences mPreferences = getSharedPreferences(getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE); 
        SharedPreferences.Editor settings = mPreferences.edit(); 
	    Date todayDate = new Date();	      	   
	    // Stored as month-day-year text, which SettingsLoader passes to AdUtils.parseDate to
	    // measure the prompt's age.
	    settings.putString("sharedDate", new SimpleDateFormat("MM-dd-yyyy").format(todayDate));
	    settings.commit();		
	}
    


	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    // saveDateOnDestroy stays true, so this also runs after a share button, though shared=ok
	    // already stops the prompt from returning.
	    if(saveDateOnDestroy) saveShareDate();
	}



}
