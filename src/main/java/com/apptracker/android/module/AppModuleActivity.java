/*
 * Shows the ad of the controller that AppModuleLauncher stored last. onCreate hands the activity
 * to that controller, and later orientation, pause and resume events are passed on to it. The back
 * key is ignored while a video controller reports its video playing. Otherwise it destroys the
 * module.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.apptracker.android.AppModuleLauncher;

/** Full-screen activity in which a module controller shows its ad. */
public class AppModuleActivity extends Activity {
    private AppModuleControllerBase controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static shared by the whole process, set by the latest startActivity call.
        controller = AppModuleLauncher.getController();
        if (controller == null) {
            // Nothing to show, so the activity closes and every later handler meets a null
            // controller.
            finish();
            return;
        }
        controller.displayModuleInCurrentActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            controller.updateLayout(newConfig.orientation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // a playing video can't be left with the back key
        if (controller instanceof AppVideoModuleController && ((AppVideoModuleController) controller).isVideoPlaying()) {
            return;
        }
        if (controller != null) {
            controller.destroyModule();
        }
        super.onBackPressed();
    }

    /**
     * Public, so code holding this activity can close it.
     */
    public void callFinish() {
        finish();
    }
}
