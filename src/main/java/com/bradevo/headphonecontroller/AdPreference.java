/*
 * Preference whose view comes from the base Preference and is kept in a field; release() tears
 * down the ad view, container and host activity it holds, each only when set, and clears each
 * reference so a second call skips those steps.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

public class AdPreference extends Preference {

	private View view = null;

	private AdView adView = null;

	LinearLayout container = null;

	Activity activity = null;

	public AdPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdPreference(Context context) {
		super(context);
	}


	@Override
	protected View onCreateView(ViewGroup parent) {
		view = super.onCreateView(parent);

		return view;
	}

	/**
	 * The ad view is destroyed before its container is emptied, and the host activity is finished
	 * last; any Throwable from the closing base-class call is swallowed.
	 */
	public final void release() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (container != null) {
			container.removeAllViews();
			container = null;
		}
		if (activity != null) {
			activity.finish();
			activity = null;
		}
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

}
