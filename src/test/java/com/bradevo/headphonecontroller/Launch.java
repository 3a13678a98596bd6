package com.bradevo.headphonecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android does: the launcher entry of the manifest, resolved through the
 * package manager, is created and resumed. Prints the settings screen and writes target/screen.png.
 * Run with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** The started screen's lifecycle, for tests that stop it and start the app again. */
	static ActivityController<? extends Activity> controller;

	/**
	 * The device: one media player installed, sounds that play. Android creates a bound service after the
	 * binding activity's onCreate and hands its binder to the caller; under Robolectric the host does that.
	 */
	static Activity start() throws Exception {
		installPlayer(RuntimeEnvironment.getApplication(), "com.example.music", "Music");
		return startAsInstalled();
	}

	/** The start with only the players installed so far. */
	static Activity startAsInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ServiceController<BradeVoService> service = Robolectric.buildService(BradeVoService.class, new Intent(app, BradeVoService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BradeVoService.class), service.get().new LocalBinder());

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Intent intent = new Intent(main).setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		controller = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).create();
		// The bound service is created after the activity's onCreate has returned, before the connection is made.
		service.create();
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		Activity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void installPlayer(Application app, String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName receiver = new ComponentName(pkg, pkg + ".MediaButtonReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	static void print(PreferenceGroup group, String indent, StringBuilder out) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			out.append(indent).append(p.getTitle() != null ? p.getTitle() : p.getClass().getSimpleName()).append(p.getSummary() == null ? "" : "  [" + p.getSummary() + "]");
			if (p instanceof android.preference.CheckBoxPreference) {
				out.append(((android.preference.CheckBoxPreference) p).isChecked() ? "  (on)" : "  (off)");
			}
			out.append('\n');
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "    ", out);
			}
		}
	}

	@Test
	public void main() throws Exception {
		PreferenceActivity activity = (PreferenceActivity) start();
		StringBuilder out = new StringBuilder(activity.getTitle() + "\n");
		print(activity.getPreferenceScreen(), "  ", out);
		System.out.println(out);

		// The whole list, laid out at phone width and as tall as its rows need.
		View decor = activity.getWindow().getDecorView();
		int width = 1080;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, 8000);
		int height = Math.min(8000, activity.getListView().getChildCount() == 0 ? 2000
				: activity.getListView().getChildAt(activity.getListView().getChildCount() - 1).getBottom() + 300);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream outFile = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFile);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
