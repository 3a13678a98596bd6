package com.bradevo.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the Facebook or Twitter share page for the app's store page.
 */
public class SocialSharer {
	private final Activity activity;

	public SocialSharer(Activity activity) {
		this.activity = activity;
	}

	public void shareOnFacebook() {
		open("https://www.facebook.com/sharer/sharer.php?u=");
	}

	public void shareOnTwitter() {
		open("https://twitter.com/intent/tweet?url=");
	}

	private void open(String sharePage) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sharePage + Uri.encode("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))));
	}
}
