package com.smaato.soma;

import android.util.Log;

/**
 * Runs {@link #process()} and reports any crash in it to the log before passing it on; a checked exception is
 * passed on wrapped in a RuntimeException.
 */
public abstract class CrashReportTemplate<T> {

    public abstract T process() throws Exception;

    public T execute() {
        try {
            return process();
        } catch (RuntimeException e) {
            Log.e("SOMA", "Crash in " + getClass().getName(), e);
            throw e;
        } catch (Exception e) {
            Log.e("SOMA", "Crash in " + getClass().getName(), e);
            throw new RuntimeException(e);
        }
    }
}
