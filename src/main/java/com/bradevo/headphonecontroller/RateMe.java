package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RateMe extends Activity implements android.view.View.OnClickListener {
    private final String tag = "com.bradevo.headphonecontroller.RateMe";
    private boolean rated = false;
    private final String feedbackEmail = "feedback@app.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.rateme);

	findViewById(R.id.i_love_it).setOnClickListener(this);
	findViewById(R.id.needs_work).setOnClickListener(this);
	findViewById(R.id.maybe_later).setOnClickListener(this);

	final TextView tv = (TextView) findViewById(R.id.txtrateTitle);
	tv.setText(getResources().getString(R.string.rateMeTitle) + " (" + getResources().getString(R.string.version) + ")");
    }

    /**
     * Only the needs-work button clears this flag; it stays true on every other path.
     */
    private boolean rateOnDestroy = true;

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.i_love_it: {
	    // open playstore
	    String link = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getApplicationInfo().packageName;
	    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	    startActivity(in);

	    // This path also reaches onDestroy with rateOnDestroy still true, so both rated and
	    // rateDate end up written.
	    SharedPreferences mPrefs = getSharedPreferences(getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString("rated", "ok");
	    editor.commit();

	    finish();

	    break;
	}
	case R.id.needs_work: {
	    rateOnDestroy = false;
	    // email the developer
	    Intent i = new Intent(Intent.ACTION_SEND);
	    i.putExtra(Intent.EXTRA_EMAIL, new String[] { feedbackEmail });
	    i.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getApplicationInfo().packageName + " - " + getResources().getString(R.string.NeedsImprovement));
	    i.setType("text/plain");
	    startActivity(Intent.createChooser(i, null));

	    finish();

	    break;
	}
	case R.id.maybe_later: {
	    saveRateDate();

	    finish();

	    break;
	}
	}

    }
    private void saveRateDate() {
	SharedPreferences mPrefs = getSharedPreferences(getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = mPrefs.edit();
	Date date = new Date();
	// The date is stored as text in the MM-dd-yyyy pattern, so anything reading rateDate must
	// parse it with the same pattern.
	SimpleDateFormat destFormatter = new SimpleDateFormat("MM-dd-yyyy");
	String newFormat = destFormatter.format(date);
	editor.putString("rateDate", newFormat);
	// commit() writes on the calling thread and overwrites any earlier rateDate.
	editor.commit();
    }
    @Override
    public void onDestroy() {
	super.onDestroy();
	if (rateOnDestroy)
	    saveRateDate();
    }
}
