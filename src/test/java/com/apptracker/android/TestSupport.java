package com.apptracker.android;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Finds views. */
public final class TestSupport {

    /** The views of the given type under root, in layout order. */
    public static <T extends View> void find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
    }
}
