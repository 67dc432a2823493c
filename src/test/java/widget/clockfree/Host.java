package widget.clockfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The Android host's part that Robolectric leaves to the start and the tests: a broadcast, and a
 * due alarm's broadcast, goes to every receiver that the manifest names for it (data schemes and
 * explicit components included); a configure activity is opened with the widget's id.
 */
final class Host {
	private Host() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static AlarmManager alarms() {
		return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
	}

	static void broadcast(Intent intent) throws Exception {
		for (ResolveInfo info : context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context(), intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the next scheduled alarm, which is then no longer scheduled. */
	static void fireNextAlarm() throws Exception {
		broadcast(shadowOf(shadowOf(alarms()).getNextScheduledAlarm().operation).getSavedIntent());
	}

	static ClockSetting openSettings(int widgetId) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(ClockSetting.class, configure).setup().get();
	}

	/** A file in the app's image folder, by its name without the extension. */
	static File image(String name) {
		return new File(Environment.getExternalStorageDirectory(),
				ClockSetting.imageFolderName + File.separator + name + ClockSetting.imageFileExt);
	}

	static void writePng(Bitmap bitmap, File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
