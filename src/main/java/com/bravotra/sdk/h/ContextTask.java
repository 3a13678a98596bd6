package com.bravotra.sdk.h;

import android.content.Context;

public abstract class ContextTask implements Runnable {

    private final Context context;

    public ContextTask(Context context) {
        this.context = context;
    }

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }

}
