/*
 * Full-screen screen whose controls bar hides itself a short time after being shown.
 * FullscreenHelper hides and shows the system UI. Its visibility listener moves the controls bar
 * and restarts a 3 s hide timer. Taps on the content toggle visibility, and touches on
 * dummy_button postpone the hide. Every timed hide goes through scheduleHide, which keeps at most
 * one pending hideRunnable on the shared handler.
 */
package com.bradevo.headphonecontroller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.bradevo.headphonecontroller.util.FullscreenHelper;

public class Wizard extends Activity {

    private FullscreenHelper fullscreenHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.wizard);

	final View controlsView = findViewById(R.id.fullscreen_content_controls);
	final View contentView = findViewById(R.id.fullscreen_content);

	fullscreenHelper = FullscreenHelper.getInstance(this, contentView, FullscreenHelper.FLAG_HIDE_NAVIGATION | FullscreenHelper.FLAG_FULLSCREEN);
	fullscreenHelper.setup();

	fullscreenHelper.setOnVisibilityChangeListener(new FullscreenHelper.FullscreenListener() {
	    int controlsHeight;
	    int animTime;

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	    @Override
	    public void onVisibilityChange(boolean visible) {
		// On API 13 and later the bar slides down by its own height, which is read the first time
		// it is nonzero because the view has no height before layout; older versions simply toggle
		// visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    if (controlsHeight == 0) {
			controlsHeight = controlsView.getHeight();
		    }
		    if (animTime == 0) {
			animTime = getResources().getInteger(
			        android.R.integer.config_shortAnimTime);
		    }
		    controlsView.animate()
			    .translationY(visible ? 0 : controlsHeight)
			    .setDuration(animTime);
		} else {
		    controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		if (visible) {

		    scheduleHide(3000);
		}
	    }
	});

	contentView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (fullscreenHelper.isVisible()) {
		    fullscreenHelper.hide();
		} else {
		    fullscreenHelper.show();
		}

	    }
	});

	findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);

	// Hides the UI 100 ms after creation, once the layout exists.
	scheduleHide(100);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
					   @Override
					   public boolean onTouch(View view, MotionEvent motionEvent) {
					       scheduleHide(3000);
					       // Returning false lets the touch continue to the button's normal
					       // handling.
					       return false;
					   }
				       };

    Handler              handler       = new Handler();
    private void scheduleHide(int delayMillis) {
	// Removing the pending runnable first makes a new call replace the earlier hide instead of
	// adding to it. For example, touches at 0 s and again at 2 s hide the UI at 5 s, not at 3 s.
	handler.removeCallbacks(hideRunnable);
	handler.postDelayed(hideRunnable, delayMillis);
    }

    Runnable hideRunnable = new Runnable() {
			      @Override
			      public void run() {
				  fullscreenHelper.hide();
			      }
			  };

    @Override
    protected void onDestroy() {
	super.onDestroy();
    }

}
