/*
 * Tests the frame, digit and hand chooser, FrameHandSelector, as the settings of widget 9 open it.
 * Each test starts it from settings list entry 2 and keeps that start intent. The intent is used
 * to rebuild the chooser and to hand its result back to the settings, whose OK saves the choice in
 * shared preferences. ok() presses the chooser's set button and returns its result. The chooser
 * stays as it is after that, so a test can keep changing it and call ok() again to read the new
 * state.
 */
package widget.clockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameHandSelectorTest {
	private static final int ID = 9;
	private ClockSetting setting;
	private Intent selectorIntent;
	private FrameHandSelector selector;

	@Before
	public void openFramesFromSettings() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setting = Host.openSettings(ID);
		((ListView) setting.findViewById(R.id.clock_setting_list)).performItemClick(null, 2, 0);
		// Kept so the chooser can be rebuilt after files change and so its result can be returned
		// to this same settings screen.
		selectorIntent = shadowOf(setting).getNextStartedActivity();
		selector = Robolectric.buildActivity(FrameHandSelector.class, selectorIntent).setup().get();
	}

	private void click(int button, int times) {
		for (int i = 0; i < times; i++) {
			selector.findViewById(button).performClick();
		}
	}

	/**
	 * Asserts RESULT_OK and finishing after the set button, then returns the extras that describe
	 * the current frame, digits, hand, shape and photo offset and zoom.
	 */
	private Intent ok() {
		click(R.id.frame_hand_set, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertTrue(selector.isFinishing());
		return shadowOf(selector).getResultIntent();
	}

	@Test
	public void previousAndNextWrapInEachModeAndOkHandsEveryChoiceToSettings() {
		// The expected values follow if each mode starts at choice 1 and wraps. Frames go 1 to the
		// last, then 1, then 2. Digits go from 1 to clockDigits.length. Hands go from 1 to the
		// length, then to length - 1.
		click(R.id.frame_hand_previous, 1);
		click(R.id.frame_hand_next, 2);
		click(R.id.frame_hand_mode, 1);
		click(R.id.frame_hand_previous, 1);
		click(R.id.frame_hand_mode, 1);
		click(R.id.frame_hand_previous, 2);
		click(R.id.shape_switch, 1);
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		selector.findViewById(R.id.frame_hand_image).draw(new Canvas(screen));
		Bitmap frame = BitmapFactory.decodeResource(selector.getResources(), ClockSetting.clockFrames[1]);
		// The 292 px clock is centred in a 320 by 376 area, which puts its left edge at 14 and its
		// top at 42. Frame pixel (5, 146) must therefore appear at screen (19, 188).
		assertEquals(frame.getPixel(5, 146), screen.getPixel((320 - 292) / 2 + 5, (376 - 292) / 2 + 146));
		Intent result = ok();
		assertEquals(ClockSetting.ENUM_HAND_SELECTION, result.getIntExtra(ClockSetting.SELECTION_TYPE, -1));

		// Feeding the result back and pressing OK in the settings stores each choice under this
		// widget's preference keys.
		shadowOf(setting).receiveResult(selectorIntent, Activity.RESULT_OK, result);
		setting.findViewById(R.id.clock_setting_ok_btn).performClick();
		SharedPreferences prefs = setting.getSharedPreferences(ClockSetting.PREFS_NAME, 0);
		assertEquals(2, prefs.getInt("FrameNum-" + ID, 0));
		assertEquals(ClockSetting.clockDigits.length, prefs.getInt("DigitNum-" + ID, 0));
		assertEquals(ClockSetting.clockHands.length - 1, prefs.getInt("HandNum-" + ID, 0));
		assertEquals(ClockSetting.SQUARE_SHAPE, prefs.getInt("ShapeNum-" + ID, 0));
	}

	@Test
	public void dragMovesThePhotoZoomStaysWithinBoundsAndReloadResets() {
		selector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The offset is the start point minus the current one: 100 - 60 = 40 and 100 - 70 = 30. A
		// drag left and up gives positive values.
		selector.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 60, 70, 0));
		Intent dragged = ok();
		assertEquals(40, dragged.getIntExtra(ClockSetting.CURR_PHOTO_X, 0));
		assertEquals(30, dragged.getIntExtra(ClockSetting.CURR_PHOTO_Y, 0));

		click(R.id.zoom_in, 10);
		assertEquals(14, ok().getIntExtra(ClockSetting.CURR_PHOTO_ZOOM, 0));
		// Twenty steps down from 14 end at 4, not -6, so the zoom does not go below 4.
		click(R.id.zoom_out, 20);
		assertEquals(4, ok().getIntExtra(ClockSetting.CURR_PHOTO_ZOOM, 0));

		// Reload restores the default zoom and a zero offset. The -1 default on the read makes
		// sure X was actually written as 0.
		click(R.id.photo_reload, 1);
		Intent reloaded = ok();
		assertEquals(ClockSetting.defaultPhotoZoom, reloaded.getIntExtra(ClockSetting.CURR_PHOTO_ZOOM, 0));
		assertEquals(0, reloaded.getIntExtra(ClockSetting.CURR_PHOTO_X, -1));
	}

	@Test
	public void shapeSwitchToAPhotoOfAnotherSizeZoomsAboutThatPhotosCentre() throws Exception {
		// Only the round file is written, 400 px square. The chooser is rebuilt so it loads this
		// file, while the square shape it switches to has no file of its own.
		Host.writePng(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), Host.image(ClockSetting.roundFilename));
		selector = Robolectric.buildActivity(FrameHandSelector.class, selectorIntent).setup().get();
		click(R.id.shape_switch, 1);
		click(R.id.zoom_in, 1);
		// The square shape falls back to the 292 px default image, which zoom 11 makes 321 px.
		assertEquals((321 - 292) / 2, ok().getIntExtra(ClockSetting.CURR_PHOTO_X, 0));
	}

	@Test
	public void restrictionDialogBuyOpensStoreAndCloses() {
		// With true, the dialog shows the second restriction message. Unlike in the settings, its
		// buy button also finishes the chooser.
		selector.displayRestrictionDialog(true);
		AlertDialog restriction = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(selector.getString(R.string.restriction_message_str_2), shadowOf(restriction).getMessage());
		restriction.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=widget.clock", shadowOf(selector).getNextStartedActivity().getDataString());
		assertTrue(selector.isFinishing());
	}
}
