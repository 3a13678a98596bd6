/*
 * Stand-in for the Facebook Audience Network banner (not available here): a view of the banner's size that
 * shows as a grey box once an ad is loaded and hides when destroyed. It fetches nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends View {
	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
		setVisibility(INVISIBLE);
	}

	public void loadAd() {
		setBackgroundColor(0xFFDDDDDD);
		setVisibility(VISIBLE);
	}

	public void destroy() {
		setVisibility(GONE);
	}
}
