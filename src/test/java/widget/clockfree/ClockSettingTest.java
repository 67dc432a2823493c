/*
 * Drives the widget's settings activity, ClockSetting, through Robolectric for widget 7 and checks
 * what it leaves on external storage, in shared preferences and in the intents it starts. Each
 * test opens a fresh settings screen and walks one path through it. A path may pick a photo source
 * from a dialog, answer the started activity with receiveResult, run CropClockPhoto from the
 * intent the settings started, and press OK or Cancel. MediaStoreStandIn is registered under the
 * media store authority before the screen opens, so the settings' media lookups get fixed answers.
 * Image files are found by name in the app's image folder through Host.image.
 */
package widget.clockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ClockSettingTest {
	/**
	 * Widget id handed to the settings screen; the saved files and preference keys carry it, as in
	 * "FrameNum-7" or the file named 7 plus roundFilenameExt.
	 */
	private static final int ID = 7;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ClockSetting setting;

	@Before
	public void open() {
		// The settings and the cropper read and write photos under external storage, so every test
		// starts with it reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered before the settings open, so media store calls and queries made by the app
		// reach MediaStoreStandIn below.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// A new settings activity per test, so dialogs, started intents and results from one test
		// do not carry into the next.
		setting = Host.openSettings(ID);
	}

	/** The phone's media store (the host's part): a file is scanned as it is; a pick is served one row. */
	public static class MediaStoreStandIn extends ContentProvider {
		static final String PICKED = "/sdcard/DCIM/picked.jpg";

		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers any call by wrapping the path passed as arg in a file Uri under EXTRA_STREAM, so
		 * the scanned Uri points at the same file that was passed in.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		/**
		 * Whatever Uri or selection is asked for, the cursor holds one row with PICKED as its only
		 * value. The caller's projection must therefore name exactly one column, or
		 * MatrixCursor.addRow rejects the row.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor row = new MatrixCursor(projection);
			row.addRow(new Object[] { PICKED });
			return row;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Clicks an entry of the settings list by position with no view. Position 0 leads to the store
	 * link, 1 to the photo-source dialog, and 6 to the restriction dialog, as the tests below use
	 * them.
	 */
	private void menu(int position) {
		((ListView) setting.findViewById(R.id.clock_setting_list)).performItemClick(null, position, 0);
	}

	/**
	 * Opens the photo-source dialog from list entry 1 and clicks item source in it. It returns the
	 * intent the settings then started: a camera capture for 0, a pick carrying EXTRA_OUTPUT and
	 * outputX/outputY for 1, and a pick answered with a data Uri for 2.
	 */
	private Intent choosePhoto(int source) {
		menu(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(setting).getNextStartedActivity();
	}

	/** A 600x300 photo: red, green and blue thirds. */
	private static Bitmap thirds() {
		Bitmap photo = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		// The first clip narrows the full canvas to x 0..199. Each REPLACE clip after it sets a
		// new region, so green fills 200..599 and blue then overwrites 400..599, leaving red,
		// green and blue 200 px wide each.
		canvas.clipRect(0, 0, 200, 300);
		canvas.drawColor(Color.RED);
		canvas.clipRect(200, 0, 600, 300, android.graphics.Region.Op.REPLACE);
		canvas.drawColor(Color.GREEN);
		canvas.clipRect(400, 0, 600, 300, android.graphics.Region.Op.REPLACE);
		canvas.drawColor(Color.BLUE);
		return photo;
	}

	/**
	 * Checks that the intent targets CropClockPhoto, then runs it through its full start-up
	 * lifecycle with that intent.
	 */
	private CropClockPhoto crop(Intent intent) {
		assertEquals(CropClockPhoto.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CropClockPhoto.class, intent).setup().get();
	}

	private static Bitmap decode(String name) {
		return BitmapFactory.decodeFile(Host.image(name).getPath());
	}

	@Test
	public void cameraPhotoIsCroppedAndOkMovesItToTheWidgetsFiles() throws Exception {
		Intent capture = choosePhoto(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera's part by writing the test photo where the capture intent asked for the
		// output.
		Host.writePng(thirds(), new File(output.getPath()));
		// A camera app that also hands back a result intent is judged by the file all the same.
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// Even with a non-null result intent, the settings start the crop screen. That start is
		// taken off the queue here, so the crop intent read below comes from the second delivery
		// with null data.
		assertEquals(CropClockPhoto.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, null);

		Intent cropIntent = shadowOf(setting).getNextStartedActivity();
		CropClockPhoto cropper = crop(cropIntent);
		// The photo view is the first child of the crop area. The drag from x 100 to x 200 moves
		// it 100 px right.
		View photo = ((FrameLayout) cropper.findViewById(R.id.crop_photo_area)).getChildAt(0);
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));
		// Next and then OK make the cropper write the square and round files checked below.
		cropper.findViewById(R.id.crop_next).performClick();
		cropper.findViewById(R.id.crop_ok).performClick();

		Bitmap square = decode(ClockSetting.squareFilename);
		Bitmap round = decode(ClockSetting.roundFilename);
		assertEquals(292, square.getWidth());
		assertEquals(292, square.getHeight());
		// Dragged 100 px right, the middle of the cut shows the red third.
		assertEquals(Color.RED, square.getPixel(146, 146));
		assertEquals(Color.RED, round.getPixel(146, 146));
		// The square cut keeps an opaque corner, while the round cut leaves pixel (2, 2)
		// transparent outside the circle.
		assertEquals(255, Color.alpha(square.getPixel(2, 2)));
		assertEquals(0, Color.alpha(round.getPixel(2, 2)));

		// The crop result is passed back to the settings before OK. OK then stores the photo under
		// this widget's id-based names and removes the shared temporary round and camera files.
		shadowOf(setting).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		setting.findViewById(R.id.clock_setting_ok_btn).performClick();
		assertTrue(Host.image(ID + ClockSetting.roundFilenameExt).exists());
		assertTrue(Host.image(ID + ClockSetting.squareFilenameExt).exists());
		assertFalse(Host.image(ClockSetting.roundFilename).exists());
		assertFalse(Host.image(ClockSetting.cameraImageFileName).exists());
		SharedPreferences prefs = setting.getSharedPreferences(ClockSetting.PREFS_NAME, 0);
		assertEquals(2, prefs.getInt("FrameNum-" + ID, 0));
	}

	@Test
	public void galleryCropBecomesRoundAndSquareFiles() throws Exception {
		Intent pick = choosePhoto(1);
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picked bitmap takes the size the pick intent asked for in outputX and outputY, so
		// the file written to EXTRA_OUTPUT matches the request.
		Bitmap picked = Bitmap.createBitmap(pick.getIntExtra("outputX", 0), pick.getIntExtra("outputY", 0),
				Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.GREEN);
		Host.writePng(picked, new File(output.getPath()));
		// For this source, the settings cut the square and round files at once on the result, with
		// no crop screen in between.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent());

		Bitmap square = decode(ClockSetting.squareFilename);
		Bitmap round = decode(ClockSetting.roundFilename);
		assertEquals(292, square.getWidth());
		assertEquals(Color.GREEN, square.getPixel(2, 2));
		assertEquals(Color.GREEN, round.getPixel(146, 146));
		assertEquals(0, Color.alpha(round.getPixel(2, 2)));
	}

	@Test
	public void advancedPickOpensCropScreenOrShowsLoadingError() {
		Intent pick = choosePhoto(2);
		// The content Uri is resolved by a query to MediaStoreStandIn, whose single row gives the
		// PICKED path. The settings hand that path to the crop screen as imageFilePath.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		Intent cropIntent = shadowOf(setting).getNextStartedActivity();
		assertEquals(CropClockPhoto.class.getName(), cropIntent.getComponent().getClassName());
		assertEquals(MediaStoreStandIn.PICKED, cropIntent.getStringExtra("imageFilePath"));

		pick = choosePhoto(2);
		// No provider serves this authority, so the path cannot be resolved and the settings show
		// the image-loading error dialog instead of starting a crop.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		assertEquals(setting.getString(R.string.image_loading_error_str),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void cropScreenGalleryChoiceCropsThePickedPhotoAndUndecodableFileCancels() throws Exception {
		Intent capture = choosePhoto(0);
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Host.writePng(thirds(), shot);
		shadowOf(setting).receiveResult(capture, Activity.RESULT_OK, null);
		Intent cropIntent = shadowOf(setting).getNextStartedActivity();
		CropClockPhoto cropper = crop(cropIntent);
		// The crop screen's gallery button finishes it. Passing its result code to the settings
		// makes them start an ACTION_PICK whose answer reopens the crop screen on the picked path.
		cropper.findViewById(R.id.crop_gallery).performClick();
		shadowOf(setting).receiveResult(cropIntent, shadowOf(cropper).getResultCode(), null);
		Intent pick = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		Intent reopened = shadowOf(setting).getNextStartedActivity();
		assertEquals(CropClockPhoto.class.getName(), reopened.getComponent().getClassName());
		assertEquals(MediaStoreStandIn.PICKED, reopened.getStringExtra("imageFilePath"));

		// The captured file now holds text, so a new cropper built from the same intent cannot
		// decode it. It cancels, finishes and shows the damaged-image toast.
		FileOutputStream out = new FileOutputStream(shot);
		out.write("not an image".getBytes());
		out.close();
		cropper = crop(cropIntent);
		assertTrue(cropper.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		assertEquals("Sorry, the image is crashed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okSavesSettingsAndSchedulesUpdateAndCancelRemovesTemporaryFiles() throws Exception {
		setting.findViewById(R.id.clock_setting_ok_btn).performClick();
		SharedPreferences prefs = setting.getSharedPreferences(ClockSetting.PREFS_NAME, 0);
		assertEquals(ID, prefs.getInt("WidgetID-" + ID, 0));
		assertEquals(ClockSetting.defaultPhotoZoom, prefs.getInt("PhotoZoom-" + ID, 0));
		// Equal to the current elapsed time, so the first widget refresh is scheduled to run at
		// once.
		assertEquals(SystemClock.elapsedRealtime(), shadowOf(Host.alarms()).peekNextScheduledAlarm().triggerAtTime);
		assertTrue(setting.isFinishing());

		ClockSetting second = Host.openSettings(ID);
		// The three shared temporary files are created by hand, to show that Cancel deletes any
		// that exist.
		String[] temporary = { ClockSetting.roundFilename, ClockSetting.squareFilename, ClockSetting.cameraImageFileName };
		for (String name : temporary) {
			Host.image(name).createNewFile();
		}
		second.findViewById(R.id.clock_setting_cancel_btn).performClick();
		for (String name : temporary) {
			assertFalse(Host.image(name).exists());
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		assertTrue(second.isFinishing());
	}

	@Test
	public void okButtonShowsWholeInsideTheWindow() {
		View ok = setting.findViewById(R.id.clock_setting_ok_btn);
		int[] at = new int[2];
		ok.getLocationInWindow(at);
		// The OK button gets its full declared height, and its bottom edge lies within the
		// window's decor view.
		assertEquals(ok.getLayoutParams().height, ok.getHeight());
		assertTrue(at[1] + ok.getHeight() <= setting.getWindow().getDecorView().getHeight());
	}

	@Test
	public void storePartnerAndMailLinksStartTheirIntents() {
		menu(0);
		assertEquals("market://details?id=widget.clock", shadowOf(setting).getNextStartedActivity().getDataString());

		View partner = setting.findViewById(R.id.clock_setting_dodolink_btn);
		// Touch down alone starts nothing; the partner link fires on the release that follows.
		partner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(null, shadowOf(setting).getNextStartedActivity());
		partner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Intent.ACTION_VIEW, shadowOf(setting).getNextStartedActivity().getAction());

		// Each pass reopens the restriction dialog from list entry 6. The positive button opens
		// the store link, the neutral one the mail link, and the negative one starts nothing.
		// Every button closes the dialog and leaves the settings open.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		String[] links = { "market://details?id=widget.clock", "mailto:support@developer.example", null };
		for (int i = 0; i < buttons.length; i++) {
			menu(6);
			AlertDialog restriction = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(setting.getString(R.string.restriction_message_str), shadowOf(restriction).getMessage());
			restriction.getButton(buttons[i]).performClick();
			// The dialog's button handling is posted to the main looper, so it must be idled
			// before the started intent can be read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(setting).getNextStartedActivity();
			assertEquals(links[i], started == null ? null : started.getDataString());
			assertFalse(restriction.isShowing());
		}
		assertFalse(setting.isFinishing());
	}

	@Test
	public void unwritableCardShowsErrorDialogWhoseOkLeaves() {
		// External storage now points at a folder that does not exist under the temporary root.
		// Opening the settings shows the card error, and the dialog's OK finishes the activity.
		ShadowEnvironment.setExternalStorageDirectory(new File(folder.getRoot(), "no-card").toPath());
		ClockSetting noCard = Host.openSettings(ID);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(noCard.getString(R.string.sdcard_error_str), shadowOf(error).getMessage());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(noCard.isFinishing());
	}

	@Test
	public void copyFileCopiesAndSaysFalseForMissingSource() throws Exception {
		File source = folder.newFile("source");
		FileOutputStream out = new FileOutputStream(source);
		// A 20000-byte source, copied below, must arrive with the same length.
		out.write(new byte[20000]);
		out.close();
		File copy = new File(folder.getRoot(), "copy");
		assertTrue(ClockSetting.copyFile(source, copy));
		assertEquals(20000, copy.length());

		// A missing source makes copyFile return false rather than throw. copyToFile then replaces
		// the 20000-byte copy, leaving 3 bytes, not 20003.
		assertFalse(ClockSetting.copyFile(new File(folder.getRoot(), "missing"), copy));
		assertTrue(ClockSetting.copyToFile(new ByteArrayInputStream(new byte[3]), copy));
		assertEquals(3, copy.length());
	}
}
