package com.bradevo.headphonecontroller.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars over a full-screen content view and reports each change.
 * Flags: 2 hides the navigation bar as well, 4 makes the layout full screen.
 */
public class FullscreenHelper {
	public static final int FLAG_HIDE_NAVIGATION = 2;
	public static final int FLAG_FULLSCREEN = 4;

	public interface FullscreenListener {
		void onVisibilityChange(boolean visible);
	}

	private final View content;
	private final int flags;
	private boolean visible = true;
	private FullscreenListener listener = new FullscreenListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	private FullscreenHelper(Activity activity, View content, int flags) {
		this.content = content;
		this.flags = flags;
	}

	public static FullscreenHelper getInstance(Activity activity, View content, int flags) {
		return new FullscreenHelper(activity, content, flags);
	}

	public void setup() {
		int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		if ((flags & FLAG_FULLSCREEN) != 0) {
			layout |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
			layout |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		}
		content.setSystemUiVisibility(layout);
	}

	public void setOnVisibilityChangeListener(FullscreenListener listener) {
		this.listener = listener;
	}

	public boolean isVisible() {
		return visible;
	}

	public void hide() {
		int hidden = content.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN;
		if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
			hidden |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		content.setSystemUiVisibility(hidden);
		visible = false;
		listener.onVisibilityChange(false);
	}

	public void show() {
		content.setSystemUiVisibility(content.getSystemUiVisibility()
				& ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
		visible = true;
		listener.onVisibilityChange(true);
	}
}
