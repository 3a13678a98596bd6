package com.apptracker.android;

import android.content.Context;
import android.content.Intent;

import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleActivity;
import com.apptracker.android.module.AppModuleControllerBase;

/** Starts the activity that shows an ad module, and hands it the module's controller. */
public class AppModuleLauncher {
    private static AppModuleControllerBase controller;

    public static void startActivity(Context context, AppModuleControllerBase moduleController, AppAd ad) {
        controller = moduleController;
        Intent intent = new Intent(context, AppModuleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The controller of the module last started. */
    public static AppModuleControllerBase getController() {
        return controller;
    }
}
