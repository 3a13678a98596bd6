package com.apptracker.android.listener;

import java.util.ArrayList;

/** Receives the bodies of a server exchange; null when the server could not be reached. */
public interface AppListener {
    void onServerSync(ArrayList<String> responses);
}
