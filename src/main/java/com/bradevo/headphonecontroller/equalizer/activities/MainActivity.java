/*
 * Builds a vertical column of three labeled seek bars in code, each starting from its static level
 * in HeadSetController. Moving any bar calls saveLevels. saveLevels copies all three bars back
 * into the statics, asks the service to apply them when it is running, and commits all three
 * values under the equalizer keys.
 */
package com.bradevo.headphonecontroller.equalizer.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradevo.headphonecontroller.HeadSetController;
import com.bradevo.headphonecontroller.R;

/**
 * Equalizer screen: bass boost, loudness and virtualizer levels. Each change goes to the service's
 * effects and is saved where SettingsLoader loads it from.
 */
public class MainActivity extends Activity {
	/**
	 * Maximum for the bass boost and virtualizer bars, which run from 0 up to this value.
	 */
	static final int MAX_STRENGTH = 1000;
	/**
	 * Used only as the loudness bar's maximum.
	 */
	static final int MAX_GAIN_MB = 2000;

	SeekBar bassBoostBar;
	SeekBar loudnessBar;
	SeekBar virtualizerBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		bassBoostBar = addLevel(layout, R.string.equalizerBassBoost, MAX_STRENGTH, HeadSetController.bassBoost);
		loudnessBar = addLevel(layout, R.string.equalizerLoudness, MAX_GAIN_MB, HeadSetController.loudnessEnhancer);
		virtualizerBar = addLevel(layout, R.string.equalizerVirtualizer, MAX_STRENGTH, HeadSetController.virtualizer);
		setContentView(layout);
	}

	/**
	 * Adds a label and a bar set to level. The listener is attached after setProgress, so the
	 * starting value does not trigger a save.
	 */
	private SeekBar addLevel(LinearLayout layout, int label, int max, int level) {
		TextView title = new TextView(this);
		title.setText(label);
		layout.addView(title);
		SeekBar bar = new SeekBar(this);
		bar.setMax(max);
		bar.setProgress(level);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This fires on every change, whether from the user or from code, so one drag
				// commits many times.
				saveLevels();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(bar);
		return bar;
	}

	void saveLevels() {
		// The bars are assigned in the order bass, loudness, virtualizer, so a null virtualizerBar
		// means onCreate has not assigned all three yet, and the save is skipped.
		if (virtualizerBar == null) {
			return;
		}
		HeadSetController.bassBoost = bassBoostBar.getProgress();
		HeadSetController.loudnessEnhancer = loudnessBar.getProgress();
		// The value is narrowed to short, and values up to 1000 fit without loss.
		HeadSetController.virtualizer = (short) virtualizerBar.getProgress();
		if (HeadSetController.bradeVoService != null) {
			HeadSetController.bradeVoService.applyLevels();
		}
		// Mode 0 is private mode, in the same package-named file the other settings use.
		SharedPreferences.Editor editor = getSharedPreferences(getApplicationInfo().packageName, 0).edit();
		editor.putInt("equalizerBassBoost", bassBoostBar.getProgress());
		editor.putInt("equalizerLoudnessEnhancer", loudnessBar.getProgress());
		editor.putInt("equalizerVirtualizer", virtualizerBar.getProgress());
		// commit writes synchronously on every change.
		editor.commit();
	}
}
