package com.bradevo.headphonecontroller.equalizer.ui;

import android.content.Context;
import android.view.View;

/**
 * View slot for the audio visualizer; the settings screen only holds and drops a reference to it.
 */
public class VisualizerView extends View {
	public VisualizerView(Context context) {
		super(context);
	}
}
