package widget.clockfree;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start: Robolectric hosts the app only inside JUnit, so this does the launcher's part. It
 * places a 2x2 widget, opens ClockSetting for it as a launcher opens a configure activity,
 * presses OK, fires the refresh that OK scheduled, and draws the settings screen and the widget
 * to target/start.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppWidgetManager widgets = AppWidgetManager.getInstance(Host.context());
		int id = shadowOf(widgets).createWidget(PhotoClockWidget2x2.class, R.layout.widget_hand_1);

		ClockSetting setting = Host.openSettings(id);
		File out = new File("target/start");
		out.mkdirs();
		save(setting.getWindow().getDecorView(), new File(out, "clock_setting.png"));

		setting.findViewById(R.id.clock_setting_ok_btn).performClick();
		Host.fireNextAlarm();

		View widget = shadowOf(widgets).getViewFor(id);
		widget.measure(View.MeasureSpec.makeMeasureSpec(292, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(292, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 292, 292);
		save(widget, new File(out, "widget.png"));
		System.out.println("Widget " + id + " configured; screens drawn to " + out.getAbsolutePath());
	}

	private static void save(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Host.writePng(bitmap, file);
	}
}
