/*
 * Stand-in for the Google Mobile Ads banner view (not available here): a plain view the app can hold and destroy.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void destroy() {
		setVisibility(GONE);
	}
}
