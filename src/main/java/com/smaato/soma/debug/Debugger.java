package com.smaato.soma.debug;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Debug tracing of the SDK. Mode 0 turns it off; any other mode logs each traced method start.
 */
public class Debugger {

    private static int debugMode;

    public static void setDebugMode(int mode) {
        debugMode = mode;
    }

    /**
     * Logs the start of the method that created {@code marker} (an anonymous {@code new Object(){}}), or the
     * marker's class when it was not made inside a method.
     */
    public static void methodStart(Object marker) {
        if (debugMode == 0 || marker == null) {
            return;
        }
        Method method = marker.getClass().getEnclosingMethod();
        Log.d("SOMA", "start " + (method != null ? method.getDeclaringClass().getSimpleName() + "." + method.getName()
                : marker.getClass().getSimpleName()));
    }
}
