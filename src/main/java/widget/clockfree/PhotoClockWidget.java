/*
 * Draws each home-screen widget as one bitmap. The widget's stored photo is stretched to the
 * chosen frame, zoomed and offset, and optionally masked to a circle. The frame and digit images
 * are then drawn over it, and the result is sent through RemoteViews with a hand layout and a tap
 * action that opens ClockSetting. Per-widget choices live in SharedPreferences under keys
 * formatted with the widget id, and photo and output files live in a folder on external storage,
 * named from the id. An outside update broadcast is handled at once and again three seconds later
 * through an AlarmManager broadcast whose data URI carries the custom scheme and the id. onDeleted
 * cancels that alarm and removes the preferences, and a deletion broadcast also removes the files.
 */
package widget.clockfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Time;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

public class PhotoClockWidget extends AppWidgetProvider {
	public Context staticContext;
	public static Time currentTime;
	public static PendingIntent pendingIntent;
	public static int clockMinutes = 60;
	/**
	 * Text size given to paintMy in onEnabled.
	 */
	public static int textSize = 35;
	/**
	 * Shared by every widget instance: created in onEnabled and passed to each drawBitmap call in
	 * updateAppWidget.
	 */
	public static Paint paintMy;
	public Timer timer;
	/**
	 * Chooses which of two output names, the id followed by 0 or 1, saveToTempFile writes next.
	 * Being static, it is shared by all widgets and flips on every save for any of them.
	 */
	static int nameRotate = 0;
	/**
	 * Quarter-circle points filled by calculateCoordinateXY and read by the round mask in
	 * updateAppWidget, so that call must come first. Index i is the point at angle i times pi
	 * divided by the frame width.
	 */
	private int[] coX;
	private int[] coY;

	/**
	 * Redraws each requested widget on its own; an IOException from one widget is printed and the
	 * loop goes on with the next.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			try {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every file this widget can own in the image folder: the plain name, the two
	 * alternating outputs with 0 and 1 appended, and the round and square photo files. File.delete
	 * just returns false for a missing file, so absent files are skipped.
	 */
	public void deleteWidgetRecord(int mAppWidgetId) {
		String fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
						 + ClockSetting.imageFolderName + File.separator + mAppWidgetId + ClockSetting.imageFileExt;
		File fileNormal = new File(fileSrc);
		fileNormal.delete();
		
		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
						+ ClockSetting.imageFolderName + File.separator + mAppWidgetId + "0" + ClockSetting.imageFileExt;
		File fileZero = new File(fileSrc);
		fileZero.delete();

		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
						+ ClockSetting.imageFolderName + File.separator + mAppWidgetId + "1" + ClockSetting.imageFileExt;
		File fileOne = new File(fileSrc);
		fileOne.delete();

		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
						+ ClockSetting.imageFolderName + File.separator + mAppWidgetId + ClockSetting.roundFilenameExt
						 + ClockSetting.imageFileExt;
		File fileRound = new File(fileSrc);
		fileRound.delete();

		fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
						+ ClockSetting.imageFolderName + File.separator + mAppWidgetId + ClockSetting.squareFilenameExt 
						+ ClockSetting.imageFileExt;
		File fileSquare = new File(fileSrc);
		fileSquare.delete();
	}

	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// super.onReceive is not called on this branch, so onDeleted runs once, through the
		// explicit call below, after the files are gone.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 	{
			final Bundle onReceiveBundle = intent.getExtras();
			if (onReceiveBundle != null) {
				final int appWidgetId = onReceiveBundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 	{
					deleteWidgetRecord(appWidgetId);
					this.onDeleted(context, new int[] { appWidgetId });
				}
			}
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))  {
			// Intents with the custom scheme are the delayed ones scheduled below. They skip
			// rescheduling and only reach super.onReceive, which turns them into onUpdate, so a
			// delayed update never schedules another.
			if (!ClockSetting.URI_SCHEME.equals(intent.getScheme())) {
				final Bundle onReceiveBundle = intent.getExtras();
				if (onReceiveBundle == null) {
					return;
				}
				final int[] appWidgetIds = onReceiveBundle.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds == null) {
					return;
				}
				for (int i : appWidgetIds) {
					final SharedPreferences config = context.getSharedPreferences(ClockSetting.PREFS_NAME, Context.MODE_PRIVATE);
					// Value stored under this id's key, or -1 when absent; only a stored 0 stops
					// the delayed update.
					int mAppWidgetId = config.getInt(String.format(ClockSetting.PREFS_WIDGET_ID_FIELD_PATTERN, i), -1);
					if (appWidgetIds == null) {
						return;
					}

					if (mAppWidgetId != 0) {
						final Intent widgetUpdate = new Intent();
						widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { i });
						// The data URI ends with the widget id, for example <scheme>://widget/id/7
						// for id 7. PendingIntent matching compares data but not extras, so this
						// keeps each widget's PendingIntent separate although all use request code
						// 0.
						widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(ClockSetting.URI_SCHEME + "://widget/id/"), String.valueOf(i)));
						final PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						// One-shot alarm three seconds from now on the elapsed-time clock, which
						// does not wake the device. Setting the same PendingIntent again replaces
						// the earlier alarm.
						alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, newPending);
					}
				}
			}
			// The base class turns the original broadcast into an onUpdate call now; the alarms
			// above add a second update three seconds later.
			super.onReceive(context, intent);
		}
		else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * For each id: cancels the delayed-update alarm, deletes every preference key for that id, and
	 * removes its alarm records through Alarms.
	 */
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			final Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(ClockSetting.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			// Same action and data as the scheduled intents. Extras don't count in matching, so
			// this cancels those alarms even though it sets EXTRA_APPWIDGET_ID rather than
			// EXTRA_APPWIDGET_IDS.
			final PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
			
			final SharedPreferences config = context.getSharedPreferences(ClockSetting.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(String.format(ClockSetting.PREFS_WIDGET_ID_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_FRAME_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_DIGIT_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_HAND_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_SHAPE_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_PHOTO_X_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_PHOTO_Y_FIELD_PATTERN, appWidgetId));
			configEditor.remove(String.format(ClockSetting.PREFS_PHOTO_ZOOM_FIELD_PATTERN, appWidgetId));
			// commit writes synchronously and returns once the keys are removed.
			configEditor.commit();
			Alarms.deleteWidgetAlarm(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * mkdir creates only the last folder level, so this needs the storage root to exist already.
	 */
	public void onEnabled(Context context) {
		String imageFolder = Environment.getExternalStorageDirectory().toString()
						+ File.separator + ClockSetting.imageFolderName;
		File pathFile = new File(imageFolder);
		if ( !pathFile.exists() ) {
			pathFile.mkdir();
		}
		
		paintMy = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMy.setTextSize(textSize);
		paintMy.setStrokeWidth(10);
		super.onEnabled(context);
	}

	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int mAppWidgetId) throws IOException {
		Bitmap clockBitmap;
		
		final SharedPreferences config = context.getSharedPreferences(ClockSetting.PREFS_NAME, Context.MODE_PRIVATE);
		// Shape, frame, digit, hand, offset and zoom all come from preferences keyed by this id.
		// The defaults are shape 0, frame 1, digit 1, hand 1 and offsets 0.
		int photoShape = config.getInt(String.format(ClockSetting.PREFS_SHAPE_FIELD_PATTERN, mAppWidgetId), 0);
		String externalStorageState = Environment.getExternalStorageState();
		// While the medium is being checked its files can't be read, so no image is pushed.
		// Cancelling before setting leaves exactly one pending retry.
		if (externalStorageState.compareTo(Environment.MEDIA_CHECKING) == 0) {
			final Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mAppWidgetId });
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(ClockSetting.URI_SCHEME + "://widget/id/"),
				String.valueOf(mAppWidgetId)));
			final PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
			// update the widget in 5 seconds
			alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, newPending);
		}
		else {
			String fileSrc;
			// The round shape reads the round photo file; every other shape value reads the square
			// one.
			if (photoShape == ClockSetting.ROUND_SHAPE) {
				fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
											+ ClockSetting.imageFolderName + File.separator
											+ mAppWidgetId + ClockSetting.roundFilenameExt + ClockSetting.imageFileExt;
			}
			else {
				fileSrc = Environment.getExternalStorageDirectory().toString() + File.separator
											+ ClockSetting.imageFolderName + File.separator
											+ mAppWidgetId + ClockSetting.squareFilenameExt + ClockSetting.imageFileExt;
			}
			File file = new File(fileSrc);
			// Once a photo is on disk, this widget's pending delayed update is cancelled; it is
			// matched by action and data alone.
			if (file.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				clockBitmap = BitmapFactory.decodeFile(fileSrc, options);
				final Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(ClockSetting.URI_SCHEME + "://widget/id/"),
						String.valueOf(mAppWidgetId)));
				final PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarms.cancel(newPending);
			}
			else {
				// Until a photo is saved, the bundled default image is drawn.
				clockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
			}
			// decodeFile returns null for an unreadable or corrupt file. The user is told, the
			// default image is tried instead, and if that also fails nothing is pushed.
			if (clockBitmap == null) {
				Toast.makeText(context, "Sorry, the image is crashed.", Toast.LENGTH_SHORT).show();
				clockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
				if (clockBitmap == null) {
					return;
				}
			}

			int frameNum = config.getInt(String.format(ClockSetting.PREFS_FRAME_FIELD_PATTERN, mAppWidgetId), 1);
			Bitmap frameBitmap;
			// Frame numbers are 1-based; any stored value outside 1..maxFrameNum falls back to the
			// first frame. Digit numbers and hand layouts below follow the same rule.
			if ((frameNum <= ClockSetting.maxFrameNum) && (frameNum >= 1)) {
				frameBitmap = BitmapFactory.decodeResource(context.getResources(), ClockSetting.clockFrames[frameNum - 1]);
			}
			else
				frameBitmap = BitmapFactory.decodeResource(context.getResources(), ClockSetting.clockFrames[0]);
			
			int digitNum = config.getInt(String.format(ClockSetting.PREFS_DIGIT_FIELD_PATTERN, mAppWidgetId), 1);
			Bitmap digitBitmap;
			if ((digitNum <= ClockSetting.maxDigitNum) && (digitNum >= 1)) {
				digitBitmap = BitmapFactory.decodeResource(context.getResources(), ClockSetting.clockDigits[digitNum - 1]);
			}
			else
				digitBitmap = BitmapFactory.decodeResource(context.getResources(), ClockSetting.clockDigits[0]);

			int handNum = config.getInt(String.format(ClockSetting.PREFS_HAND_FIELD_PATTERN, mAppWidgetId), 1);

			// The canvas takes the frame's size, so anything drawn later is clipped to it.
			Bitmap bitmapOrg = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), 
							Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapOrg);
			int photoX = config.getInt(String.format(ClockSetting.PREFS_PHOTO_X_FIELD_PATTERN, mAppWidgetId), 0);
			int photoY = config.getInt(String.format(ClockSetting.PREFS_PHOTO_Y_FIELD_PATTERN, mAppWidgetId), 0);
			// Zoom is stored in tenths: a stored 15 gives 1.5f and 10 gives 1.0f.
			float photoZoom = config.getInt(String.format(ClockSetting.PREFS_PHOTO_ZOOM_FIELD_PATTERN, mAppWidgetId), 
							ClockSetting.defaultPhotoZoom) / 10.0f;

			// scale to fit clock when image height is smaller than frame height ;
			if (clockBitmap.getHeight() < frameBitmap.getHeight()) {
				int width = clockBitmap.getWidth();
				int height = clockBitmap.getHeight();
				// Width and height are scaled separately, so the photo is stretched to exactly the
				// frame size. For example, a 200 by 300 photo on a 150 by 150 frame gets factors
				// 0.75 and 0.5 and becomes 150 by 150.
				float scaleWidth = ((float) frameBitmap.getWidth()) / width;
				float scaleHeight = ((float) frameBitmap.getHeight()) / height;
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleHeight);

				clockBitmap = Bitmap.createBitmap(clockBitmap, 0, 0, width, height,
								matrix, false);
			}
			// scale it down to fit clock when image height is bigger than frame height
			else if (clockBitmap.getHeight() > frameBitmap.getHeight()) {
					// Same stretch for a taller photo. When the heights already match, nothing is
					// scaled, even if the widths differ.
					int width = clockBitmap.getWidth();
					int height = clockBitmap.getHeight();
					float scaleWidth = ((float) frameBitmap.getWidth()) / width;
					float scaleHeight = ((float) frameBitmap.getHeight()) / height;
					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BIT MAP
					matrix.postScale(scaleWidth, scaleHeight);

					clockBitmap = Bitmap.createBitmap(clockBitmap, 0, 0, width, height,
									matrix, false);
			}

			// Zoom is applied on top of the stretch. The sizes in the next statement are read from
			// the unzoomed bitmap before the assignment, so it copies the whole zoomed image. For
			// example, 150 by 150 at 1.5f becomes 225 by 225.
			Bitmap zoomedBitmap = Bitmap.createScaledBitmap(clockBitmap, 
								(int) (clockBitmap.getWidth() * photoZoom), 
								(int) (clockBitmap.getHeight() * photoZoom),
								false);
			clockBitmap= Bitmap.createBitmap(zoomedBitmap, 0, 0, 
								(int) (clockBitmap.getWidth() * photoZoom), 
								(int) (clockBitmap.getHeight() * photoZoom));

			// Stored offsets shift the photo left and up, and parts outside the canvas are
			// clipped. The photo is drawn first so the mask below clears only photo pixels; the
			// frame and digits are drawn afterwards.
			canvas.drawBitmap(clockBitmap, -photoX, -photoY, paintMy);

			if (photoShape == ClockSetting.ROUND_SHAPE) {
				int width = frameBitmap.getWidth();
				int halfWidth = width / 2;
				// points of the first quarter circle of radius width / 2
				calculateCoordinateXY(width * 2);
				for (int i = 0; i < halfWidth; i++) {
					 // On the point's row, clears every pixel from the point to the right edge,
					 // then mirrors that run left-right and top-bottom with width - x and width -
					 // y. The mirrored values reach 1 but never 0, and both axes use width. A
					 // pixel value of 0 is fully transparent.
					 for (int x = coX[i]; x < width; x++) {
							 bitmapOrg.setPixel(x, coY[i], 0);
							 bitmapOrg.setPixel(width - x, coY[i], 0);
							 bitmapOrg.setPixel(x, width - coY[i], 0);
							 bitmapOrg.setPixel(width - x, width - coY[i], 0);
					 }
					 // The last point has no next point to compare with.
					 if (i >= halfWidth - 1) {
							 continue;
					 }
					 // clear the rows skipped between two successive points.
					 if (coY[i + 1] - coY[i] > 1) {
						// Rows between two points more than one row apart are cleared from the
						// earlier point's x. That x is the larger one, since cos falls as the
						// angle grows.
						for (int y = coY[i] + 1; y < coY[i + 1]; y++) {
							for (int x = coX[i]; x < width; x++) {
									 bitmapOrg.setPixel(x, y, 0);
									 bitmapOrg.setPixel(width - x, y, 0);
									 bitmapOrg.setPixel(x, width - y, 0);
									 bitmapOrg.setPixel(width - x, width - y, 0);
							 }
						}
					 }
					 // skip the following points on the same row
					 else if (coY[i + 1] - coY[i] == 0) {
							 // Moves i to the last point of a run sharing one row, and the outer
							 // i++ steps past it. The row is therefore cleared only once, from the
							 // run's first and largest x.
							 for (i = i + 1; i < halfWidth - 1 && (coY[i + 1] - coY[i] == 0); i++)
									 ;
					 }
				}

				// clear the top row and the left column
				for (int x = 0; x < width; x++) {
						// Mirrored coordinates never reach 0, so the top row and the left column
						// are cleared here.
						bitmapOrg.setPixel(x, 0, 0);
				}
				for (int y = 0; y < width; y++) {
						bitmapOrg.setPixel(0, y, 0);
				}
			}
			// organize them to make a clock bitmap.
			canvas.drawBitmap(frameBitmap, 0.0f, 0.0f, paintMy);
			canvas.drawBitmap(digitBitmap, 0.0f, 0.0f, paintMy);

			Intent intent = new Intent(context, ClockSetting.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The id in the data URI keeps each widget's tap intent distinct. With request code 0
			// and flags 0, matching intents would share one PendingIntent that keeps the first
			// extras.
			intent.setData(ContentUris.withAppendedId(Uri.EMPTY, mAppWidgetId));
			// Being static, this holds the intent of whichever widget was drawn last.
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			RemoteViews remoteViews;
			if ((handNum <= ClockSetting.maxHandNum) && (handNum >= 1)) {
				// The hand number picks the layout, so the hands come from the layout, not from
				// the bitmap.
				remoteViews = new RemoteViews(context.getPackageName(), ClockSetting.clockLayouts[handNum - 1]);
			}
			else
				remoteViews = new RemoteViews(context.getPackageName(), ClockSetting.clockLayouts[0]);

			remoteViews.setOnClickPendingIntent(R.id.clock_photo, pendingIntent);

			// When a path comes back, the saved file is read through MediaStore first. The URI is
			// used only if that decode succeeds, and the test bitmap is then recycled. Otherwise,
			// or when no path comes back, the bitmap itself is sent.
			String savedFileName = saveToTempFile(bitmapOrg, mAppWidgetId);
			if (savedFileName != null) {
					Uri uri= Uri.fromFile(new File(savedFileName));
					Bitmap b = null;
					try {
							b = MediaStore.Images.Media.getBitmap(
							context.getContentResolver(),
							uri);
					}
					catch (IOException e) {
					}
					if (b == null) { // the URI cannot be opened, so pass the bitmap itself
							remoteViews.setImageViewBitmap(R.id.clock_photo, bitmapOrg);
					}
					else {
							b.recycle();
							remoteViews.setImageViewUri(R.id.clock_photo, uri);
					}
			}
			else {
					remoteViews.setImageViewBitmap(R.id.clock_photo, bitmapOrg);
			} 

			appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);
		}
	}

	/**
	 * Writes bmp as PNG to one of two alternating names in the image folder. It returns the
	 * absolute path, or null when the storage root is not both readable and writable or the
	 * written file is empty. For example, with nameRotate 0 it deletes <id>0, writes <id>1 and
	 * leaves nameRotate at 1. Since nameRotate is shared, the name a widget gets also depends on
	 * saves for other widgets. An IOException from opening the stream reaches the caller.
	 */
	private String saveToTempFile(Bitmap bmp, int widgetID) throws IOException {
		String metaData = null;
		
		File root= Environment.getExternalStorageDirectory();
		if (root.canWrite() && root.canRead()) {
			String ori;
			String newFilename;
			if (nameRotate == 0) {
				ori = ClockSetting.imageFolderName + File.separator + widgetID + nameRotate
							+ ClockSetting.imageFileExt;
				nameRotate = 1;
				newFilename = ClockSetting.imageFolderName + File.separator + widgetID + nameRotate
							+ ClockSetting.imageFileExt;
			}
			else {
				ori = ClockSetting.imageFolderName + File.separator + widgetID + nameRotate
							+ ClockSetting.imageFileExt;
				nameRotate = 0;
				newFilename = ClockSetting.imageFolderName + File.separator + widgetID + nameRotate
							+ ClockSetting.imageFileExt;
			}
			File oriFile = new File(root, ori);
			oriFile.delete();
			File file = new File(root, newFilename);
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			if (file.length() != 0) {
				metaData = root.toString() + File.separator + newFilename;
			}
		}
		else
			android.util.Log.d("PhotoClockWidget", "*************PhotoClockWidget.java saveToTempFile root can not write");
		return metaData;
	}
	
	/**
	 * Fills coX and coY with size/4 points on a circle of radius size/4 - 1 centred at (size/4,
	 * size/4), stepping the angle by 2*pi/size from 0. The points span just under a quarter turn,
	 * with x falling and y rising. Multiplying and dividing by 10 to the power 0 changes nothing,
	 * so each coordinate is simply rounded. For example, size 200 gives 50 points with step
	 * pi/100, and i = 25 gives (85, 85). The one spare slot in each array stays 0.
	 */
	private void calculateCoordinateXY(int size) {
		coX = new int[size / 4 + 1];
		coY = new int[size / 4 + 1];

		int halfWidth = size / 4;
		int halfHeight = size / 4;
		double angle = 0.0, angleUnit = Math.PI * 2.0 / size;

		for (int i = 0; i < size / 4; i++) {
			if (angle >= Math.PI * 2.0)
				break;

			coX[i] = (int) (Math.round((halfWidth - 1) * Math.cos(angle)* 
					Math.pow(10, 0))/ Math.pow(10,0)) + halfWidth;
			coY[i] = (int) (Math.round((halfWidth - 1) * Math.sin(angle)* 
					Math.pow(10, 0)) / Math.pow(10, 0)) + halfHeight;
			angle += angleUnit;
		}
	}
}
