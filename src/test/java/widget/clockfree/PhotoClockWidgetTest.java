/*
 * Checks the 2x2 clock widget's provider as the launcher and system reach it. Each test places a
 * widget, then drives it with broadcasts sent through Host. Some tests configure the widget
 * through ClockSetting's OK first, and Host.fireNextAlarm then runs the refresh that OK scheduled.
 * The drawn clock is read back as the bitmap in the widget's clock_photo view and compared pixel
 * by pixel with bundled drawables. Preferences and image files are named by the widget id, so a
 * test can set them up directly before asking for an update.
 */
package widget.clockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoClockWidgetTest {
	private AppWidgetManager widgets;
	private int id;
	private SharedPreferences prefs;

	@Before
	public void placeWidget() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		widgets = AppWidgetManager.getInstance(Host.context());
		// Places a widget with this provider and layout; the returned id keys its files and
		// preferences.
		id = shadowOf(widgets).createWidget(PhotoClockWidget2x2.class, R.layout.widget_hand_1);
		// The same preference file the settings write, so a test can set a widget's shape, offset
		// or zoom without opening the settings.
		prefs = Host.context().getSharedPreferences(ClockSetting.PREFS_NAME, 0);
	}

	/**
	 * Reads back the bitmap that the last update put into the widget's clock_photo view.
	 */
	private Bitmap clockBitmap() {
		ImageView photo = shadowOf(widgets).getViewFor(id).findViewById(R.id.clock_photo);
		return ((BitmapDrawable) photo.getDrawable()).getBitmap();
	}

	private static int pixel(int drawable, int x, int y) {
		return BitmapFactory.decodeResource(Host.context().getResources(), drawable).getPixel(x, y);
	}

	/**
	 * The explicit component lets Host.broadcast resolve the 2x2 provider, which then updates only
	 * this widget's id.
	 */
	private void systemUpdate() throws Exception {
		Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(Host.context(), PhotoClockWidget2x2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
	}

	@Test
	public void configuredWidgetShowsRoundPhotoFrameAndDigitsAndTapOpensSettings() throws Exception {
		ClockSetting setting = Host.openSettings(id);
		setting.findViewById(R.id.clock_setting_ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(id, shadowOf(setting).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// OK only schedules the refresh, so the alarm must be fired before anything is drawn.
		Host.fireNextAlarm();

		Bitmap clock = clockBitmap();
		// The round default leaves corner pixel (3, 3) transparent. The photo centre, the frame
		// edge and a digit near the top are then matched against their drawables.
		assertEquals(0, Color.alpha(clock.getPixel(3, 3)));
		assertEquals(pixel(R.drawable.default_image, 146, 146), clock.getPixel(146, 146));
		assertEquals(pixel(R.drawable.clockframe_1, 5, 146), clock.getPixel(5, 146));
		assertEquals(pixel(R.drawable.clockdigit_1, 146, 30), clock.getPixel(146, 30));

		// The widget's photo view opens the settings for this same widget id.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.clock_photo).performClick();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ClockSetting.class.getName(), tap.getComponent().getClassName());
		assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void photoIsDrawnWithItsZoomAndOffset() throws Exception {
		Bitmap photo = Bitmap.createBitmap(292, 292, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		for (int x = 0; x < 146; x++) {
			for (int y = 0; y < 292; y++) {
				photo.setPixel(x, y, Color.RED);
			}
		}
		// A square-shape widget reads the file named by its id plus squareFilenameExt.
		Host.writePng(photo, Host.image(id + ClockSetting.squareFilenameExt));
		prefs.edit().putInt("ShapeNum-" + id, ClockSetting.SQUARE_SHAPE).putInt("PhotoX-" + id, 100)
				.putInt("PhotoZoom-" + id, 20).commit();
		systemUpdate();

		// Zoom 2 doubles the red half to 292 px; the offset shifts it 100 px left.
		assertEquals(Color.RED, clockBitmap().getPixel(150, 146));
		assertEquals(Color.BLUE, clockBitmap().getPixel(200, 146));
	}

	@Test
	public void systemUpdateSchedulesRefreshIn3sAndCheckingStorageRetriesIn5s() throws Exception {
		Host.openSettings(id).findViewById(R.id.clock_setting_ok_btn).performClick();
		Host.fireNextAlarm();

		// A system update schedules the next refresh 3000 ms ahead, and the intent of that refresh
		// uses the widget's own Uri scheme.
		systemUpdate();
		ScheduledAlarm refresh = shadowOf(Host.alarms()).peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 3000, refresh.triggerAtTime);
		assertEquals(ClockSetting.URI_SCHEME, shadowOf(refresh.operation).getSavedIntent().getScheme());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		// Firing removes the fired alarm, so the single alarm left is the retry. With storage
		// still checking, that retry comes 5000 ms later.
		Host.fireNextAlarm();
		assertEquals(1, shadowOf(Host.alarms()).getScheduledAlarms().size());
		assertEquals(SystemClock.elapsedRealtime() + 5000, shadowOf(Host.alarms()).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void damagedPhotoShowsToastAndDefaultImage() throws Exception {
		// The square file holds text, so decoding fails. The update shows the damaged-image toast
		// and draws the default image.
		prefs.edit().putInt("ShapeNum-" + id, ClockSetting.SQUARE_SHAPE).commit();
		File photo = Host.image(id + ClockSetting.squareFilenameExt);
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		out.write("not an image".getBytes());
		out.close();
		systemUpdate();

		assertEquals("Sorry, the image is crashed.", ShadowToast.getTextOfLatestToast());
		assertEquals(pixel(R.drawable.default_image, 146, 146), clockBitmap().getPixel(146, 146));
	}

	@Test
	public void removingWidgetDeletesItsFilesSettingsAndPendingRefresh() throws Exception {
		Host.openSettings(id).findViewById(R.id.clock_setting_ok_btn).performClick();
		// The empty name gives the file named by the id alone. Together with "0", "1" and both
		// shape suffixes, these are the files that deletion must remove.
		String[] names = { "", "0", "1", ClockSetting.roundFilenameExt, ClockSetting.squareFilenameExt };
		for (String name : names) {
			Host.image(id + name).createNewFile();
		}
		Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(Host.context(), PhotoClockWidget2x2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

		for (String name : names) {
			assertFalse(Host.image(id + name).exists());
		}
		// No preference key for this widget may be left, so every key ending in "-" plus the id
		// must be gone.
		for (String key : prefs.getAll().keySet()) {
			assertFalse(key, key.endsWith("-" + id));
		}
		assertTrue(shadowOf(Host.alarms()).getScheduledAlarms().isEmpty());
	}
}
