/*
 * Preference that hosts a 320x50 banner inside its own view: onCreateView casts the context to an
 * Activity and the view to a LinearLayout, adds a new banner, starts loading it, and registers
 * itself in HeadSetController.fbAdPreference so reloadAd can be reached from elsewhere. release
 * undoes this and clears that static reference.
 */
package com.bradevo.headphonecontroller;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FbAdPreference extends Preference {

	private View view = null;

	private AdView adView = null;

	LinearLayout container = null;

	Activity activity = null;

	public FbAdPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FbAdPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		view = super.onCreateView(parent);
		// The context must be an Activity and the base view a LinearLayout, or these casts throw
		// ClassCastException.
		activity = (Activity) getContext();

		container = (LinearLayout) view;

		// Fixed 320x50 banner using HeadSetController.adUnitId; a banner of an earlier view goes.
		if (adView != null) adView.destroy();
		adView = new AdView(activity, HeadSetController.adUnitId,
				AdSize.BANNER_320_50);

		container = (LinearLayout) view;
		container.addView(adView);
		adView.loadAd();

		HeadSetController.fbAdPreference = this;

		return view;
	}

	public final void reloadAd() {
		try {
			// Reloads only while this preference is registered and a banner exists; any exception
			// from loading is swallowed.
			if (HeadSetController.fbAdPreference != null && adView != null) {
				adView.loadAd();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Destroys the banner before emptying the container, finishes the host activity, and drops the
	 * static registration so reloadAd stops acting.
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
			HeadSetController.fbAdPreference = null;
			super.finalize();
		} catch (Throwable e) {
		}
	}

}
