/*
 * Robolectric tests that drive the alarm features through their screens. Helpers set an alarm by
 * clicking AlarmClock's preferences and dialogs, and read the alert that the shadow AlarmManager
 * holds next. Others fire that alert through Host and open the AlarmAlert that AlarmReceiver
 * started, or peek at AlarmKlaxon's private players. Before each test, feedRingtoneAndFrame makes
 * the default alarm sound known to the shadow media player and picks frame 3 for widget WIDGET.
 */
package widget.clockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Several tests also use WIDGET + 1 as a second widget with its own alarm row.
	 */
	private static final int WIDGET = 5;
	private final Context context = Host.context();

	@Before
	public void feedRingtoneAndFrame() {
		// The phone's default alarm sound, as the host's media player knows it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Frame 3, 1-based, which the ringing test checks as clockFrames[2].
		context.getSharedPreferences(ClockSetting.PREFS_NAME, 0).edit().putInt("FrameNum-" + WIDGET, 3).commit();
	}

	private AlarmClock openAlarm(int widgetId) {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(AlarmClock.class, intent).setup().get();
	}

	private static void click(AlarmClock clock, String key) {
		PreferenceScreen screen = clock.getPreferenceScreen();
		// Clicks the preference as its list would, with its order as the item position, then idles
		// the main looper so the dialog or change it causes has happened.
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The coming time that is minutesAhead from now, in whole minutes. */
	private static Calendar ahead(int minutesAhead) {
		Calendar at = Calendar.getInstance();
		// Whole minutes match calculateAlarm, which zeroes seconds and milliseconds, so
		// triggerAtTime compares exactly: at 10:15:42, ahead(120) is 12:15:00.000.
		at.setTimeInMillis(System.currentTimeMillis() + minutesAhead * 60000L);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at;
	}

	/** Sets the widget's alarm on AlarmClock: time, on, and a message. */
	private AlarmClock setAlarm(int widgetId, Calendar at, String message) {
		AlarmClock clock = openAlarm(widgetId);
		click(clock, "time");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		pressOk(picker);
		// Clicking toggles the box: a new row is off, so this turns it on, but it would turn off
		// an alarm that is already on.
		click(clock, "enabled");
		click(clock, "message");
		((EditTextPreference) clock.getPreferenceScreen().findPreference("message")).getEditText().setText(message);
		pressOk(ShadowAlertDialog.getLatestAlertDialog());
		return clock;
	}

	private static ScheduledAlarm next() {
		return shadowOf(Host.alarms()).peekNextScheduledAlarm();
	}

	private static boolean sounding(String player) {
		// getInstance ignores its context, so null reaches the same instance the receiver used.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(AlarmKlaxon.getInstance(null), player);
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/** Fires the scheduled alert and opens the AlarmAlert that the receiver started. */
	private ActivityController<AlarmAlert> ring() throws Exception {
		Host.fireNextAlarm();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		// setup runs the started AlarmAlert through create, start and resume with the receiver's
		// alarm id extra.
		return Robolectric.buildActivity(AlarmAlert.class, started).setup();
	}

	@Test
	public void settingAnAlarmSavesItAndSchedulesTheReceiverOnItsNextDay() {
		Calendar at = ahead(120);
		AlarmClock clock = setAlarm(WIDGET, at, "Wake up");
		assertEquals(AlarmManager.RTC_WAKEUP, next().type);
		assertEquals(at.getTimeInMillis(), next().triggerAtTime);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(next().operation).getSavedIntent().getComponent().getClassName());

		// With only the weekday three days on chosen, getNextAlarm counts 3 days. (DAY_OF_WEEK +
		// 5) % 7 is the Monday-0 index DaysOfWeek uses; Friday, 6, gives 4.
		at.add(Calendar.DAY_OF_YEAR, 3);
		click(clock, "days");
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(days).clickOnItem((at.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		pressOk(days);
		assertEquals(at.getTimeInMillis(), next().triggerAtTime);

		// A new screen reads the row, so it shows what was saved.
		AlarmClock reopened = openAlarm(WIDGET);
		assertTrue(((CheckBoxPreference) reopened.getPreferenceScreen().findPreference("enabled")).isChecked());
		assertEquals("Wake up", ((EditTextPreference) reopened.getPreferenceScreen().findPreference("message")).getText());

		// Turning it off leaves no enabled alarm, so setNextAlert cancels and nothing is
		// scheduled.
		click(reopened, "enabled");
		assertNull(next());
	}

	@Test
	public void theAlertIsScheduledExactly() {
		setAlarm(WIDGET, ahead(120), "Wake up");
		// setExact gives a window of zero length.
		assertEquals(0, next().getWindowLengthMs());
	}

	@Test
	public void removingAWidgetDeletesItsAlarmAndSchedulesAnotherWidgets() throws Exception {
		setAlarm(WIDGET, ahead(60), "Removed");
		Calendar other = ahead(120);
		setAlarm(WIDGET + 1, other, "Kept");
		// Expects the widget provider's delete broadcast to remove WIDGET's row, leaving WIDGET +
		// 1's alert, 60 minutes later, as next.
		Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(context, PhotoClockWidget2x2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));

		Cursor rows = context.getContentResolver().query(Alarms.CONTENT_URI, null, Alarms.WIDGET_ID + "=?",
				new String[] { String.valueOf(WIDGET) }, null);
		assertEquals(0, rows.getCount());
		rows.close();
		assertEquals(other.getTimeInMillis(), next().triggerAtTime);
	}

	@Test
	public void ringingShowsTheWidgetsClockAndMessageWithSoundAndDismissStopsIt() throws Exception {
		setAlarm(WIDGET, ahead(120), "Wake up");
		AlarmAlert alert = ring().get();
		// A rung alarm sounds, vibrates (new rows vibrate) and holds the wake lock.
		assertTrue(sounding("mMediaPlayer"));
		assertTrue(vibrating());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("Wake up", ReflectionHelpers.getField(alert, "mAlarmMessage"));

		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		alert.findViewById(R.id.alarm_clock_photo).draw(new Canvas(screen));
		Bitmap frame = BitmapFactory.decodeResource(alert.getResources(), ClockSetting.clockFrames[2]);
		// The frame is drawn centred: frame pixel (5,146) should land at screen (14 + 5, 42 +
		// 146).
		assertEquals(frame.getPixel(5, 146), screen.getPixel((320 - 292) / 2 + 5, (376 - 292) / 2 + 146));

		// Dismiss must stop sound and vibration, release the wake lock and finish.
		alert.findViewById(R.id.alarm_alert_dismiss).performClick();
		assertFalse(sounding("mMediaPlayer"));
		assertFalse(vibrating());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void snoozeRingsAgainIn10MinutesUnlessAnotherAlarmComesFirst() throws Exception {
		setAlarm(WIDGET, ahead(120), "Wake up");
		AlarmAlert alert = ring().get();
		long pressed = System.currentTimeMillis();
		alert.findViewById(R.id.alarm_alert_snooze).performClick();
		assertEquals(alert.getString(R.string.alarm_alert_snooze_set, 10), ShadowToast.getTextOfLatestToast());
		// 10 minutes is 600000 ms after the press, with a second of tolerance for the click.
		assertEquals(pressed + 600000, next().triggerAtTime, 1000);
		assertFalse(sounding("mMediaPlayer"));
		// Firing the snooze rings the alarm again.
		alert = ring().get();
		assertTrue(sounding("mMediaPlayer"));

		// An alarm 5 minutes ahead comes before a 10-minute snooze, so snooze names its time
		// instead, and it stays scheduled.
		Calendar other = ahead(5);
		setAlarm(WIDGET + 1, other, "Earlier");
		alert.findViewById(R.id.alarm_alert_snooze).performClick();
		assertEquals(alert.getString(R.string.alarm_alert_snooze_not_set, Alarms.formatTime(alert, other)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(other.getTimeInMillis(), next().triggerAtTime);
	}

	@Test
	public void timeoutSilencesTheAlarmAndSaysSoBelowTheButtons() throws Exception {
		setAlarm(WIDGET, ahead(120), "Wake up");
		AlarmAlert alert = ring().get();
		// 61 s passes the 60 s ALARM_TIMEOUT_MS, so AlarmKlaxon's timeout stops the sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TextView silenced = alert.findViewById(R.id.silencedText);
		assertEquals(View.VISIBLE, silenced.getVisibility());
		View dismiss = alert.findViewById(R.id.alarm_alert_dismiss);
		// Dismiss keeps its laid-out height and the silenced text sits below it, not over it.
		assertEquals(dismiss.getLayoutParams().height, dismiss.getHeight());
		assertTrue(dismiss.getBottom() <= silenced.getTop());
		// The 1 in the text matches the one-minute timeout.
		assertEquals(alert.getString(R.string.alarm_alert_alert_silenced, 1), silenced.getText().toString());
		assertFalse(alert.findViewById(R.id.alarm_alert_snooze).isEnabled());
		assertFalse(sounding("mMediaPlayer"));
		assertFalse(vibrating());
	}

	@Test
	public void oneTimeAlarmIsOffAfterRingingARepeatingOneStaysOnAndASoundingOneSurvivesRecreation() throws Exception {
		setAlarm(WIDGET, ahead(120), "Once");
		ring();
		// disableAlert turns a one-time alarm off once rung, so nothing is scheduled afterwards.
		assertFalse(((CheckBoxPreference) openAlarm(WIDGET).getPreferenceScreen().findPreference("enabled")).isChecked());
		assertNull(next());

		// setAlarm's enabled click turns the now-off alarm back on.
		AlarmClock clock = setAlarm(WIDGET, ahead(120), "Daily");
		click(clock, "days");
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking all seven items sets every day bit, mask 127.
		for (int day = 0; day < 7; day++) {
			shadowOf(days).clickOnItem(day);
		}
		pressOk(days);
		ActivityController<AlarmAlert> alert = ring();
		assertTrue(((CheckBoxPreference) openAlarm(WIDGET).getPreferenceScreen().findPreference("enabled")).isChecked());
		// Firing moved no clock, so today's time 120 minutes ahead is still next; disableAlert
		// skips rows with days set, so the alarm stays on.
		assertEquals(ahead(120).getTimeInMillis(), next().triggerAtTime);

		// Made again (as on rotation), in the order the host follows for this target.
		Bundle saved = new Bundle();
		alert.pause().saveInstanceState(saved).stop().destroy();
		// AlarmKlaxon saved the id while it was playing, so the new activity, set up from that
		// bundle, plays it again.
		assertFalse(sounding("mMediaPlayer"));
		Robolectric.buildActivity(AlarmAlert.class, alert.getIntent()).setup(saved);
		assertTrue(sounding("mMediaPlayer"));
	}

	@Test
	public void volumePreviewPlaysEachLevelAndIndexOneStopsIt() {
		AlarmClock clock = openAlarm(WIDGET);
		click(clock, "volume");
		AlertDialog volumes = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 starts a preview.
		shadowOf(volumes).clickOnItem(2);
		assertTrue(sounding("mVolumePlayer"));
		// Choosing index 1 stops the preview.
		shadowOf(volumes).clickOnItem(1);
		assertFalse(sounding("mVolumePlayer"));
		pressOk(volumes);
		// OK saves index 1, which a new screen reads back from the row.
		assertEquals(1, openAlarm(WIDGET).getVolume());
	}
}
