package widget.clockfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The widgets' alarms: one row each in AlarmProvider's table, the next alert scheduled with
 * AlarmManager for AlarmReceiver, and one snooze kept in SharedPreferences.
 */
public class Alarms {
	/** The extra that names the alarm in the scheduled alert and in AlarmAlert's intent. */
	static final String ALARM_ID = "alarm_id";

	static final Uri CONTENT_URI = Uri.parse("content://widget.clockfree.alarm/alarm");
	static final String TABLE = "alarms";
	static final String _ID = "_id";
	static final String ENABLED = "enabled";
	static final String HOUR = "hour";
	static final String MINUTES = "minutes";
	static final String DAYS_OF_WEEK = "daysofweek";
	static final String VIBRATE = "vibrate";
	static final String MESSAGE = "message";
	static final String ALERT = "alert";
	static final String WIDGET_ID = "widgetid";
	static final String VOLUME = "volume";
	/** In the order reportAlarm takes them. */
	private static final String[] COLUMNS = { _ID, ENABLED, HOUR, MINUTES, DAYS_OF_WEEK, VIBRATE,
		MESSAGE, ALERT, WIDGET_ID, VOLUME };

	private static final String PREFERENCES = "AlarmClock";
	private static final String PREF_SNOOZE_ID = "snooze_id";
	private static final String PREF_SNOOZE_TIME = "snooze_time";

	public interface AlarmSettings {
		void reportAlarm(int idx, boolean enabled, int hour, int minutes, DaysOfWeek daysOfWeek,
				boolean vibrate, String message, String alert, int widgetID, int volume);
	}

	/**
	 * The repeat days as bits, Monday in bit 0 to Sunday in bit 6. No bit set means a one-time
	 * alarm.
	 */
	static final class DaysOfWeek {
		final int mDays;

		DaysOfWeek(int days) {
			mDays = days;
		}

		/** Days from c's day to the next set day: 0 when c's day is set, or when none is. */
		int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return 0;
			}
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int dayCount = 0;
			while ((mDays & (1 << ((today + dayCount) % 7))) == 0) {
				dayCount++;
			}
			return dayCount;
		}
	}

	/** An alarm's id and the time of its coming alert in ms. */
	static final class NextAlert {
		int id = -1;
		long alert = Long.MAX_VALUE;

		long getAlert() {
			return alert;
		}
	}

	/** Reports the alarm's row to alarmSetting; nothing when there is no such alarm. */
	static void getAlarm(ContentResolver contentResolver, AlarmSettings alarmSetting, int alarmId) {
		Cursor cur = contentResolver.query(CONTENT_URI, COLUMNS, _ID + "=?",
				new String[] { String.valueOf(alarmId) }, null);
		if (cur.moveToFirst()) {
			alarmSetting.reportAlarm(cur.getInt(0), cur.getInt(1) == 1, cur.getInt(2), cur.getInt(3),
					new DaysOfWeek(cur.getInt(4)), cur.getInt(5) == 1, cur.getString(6), cur.getString(7),
					cur.getInt(8), cur.getInt(9));
		}
		cur.close();
	}

	/** The id of the widget's alarm, which is made, off, the first time it is asked for. */
	static int getWidgetAlarmId(ContentResolver contentResolver, int widgetId) {
		Cursor cur = contentResolver.query(CONTENT_URI, new String[] { _ID }, WIDGET_ID + "=?",
				new String[] { String.valueOf(widgetId) }, null);
		try {
			if (cur.moveToFirst()) {
				return cur.getInt(0);
			}
		} finally {
			cur.close();
		}
		ContentValues values = new ContentValues();
		values.put(WIDGET_ID, widgetId);
		return (int) ContentUris.parseId(contentResolver.insert(CONTENT_URI, values));
	}

	/** Saves the alarm and schedules the next alert. */
	static void setAlarm(Context context, int id, boolean enabled, int hour, int minutes,
			DaysOfWeek daysOfWeek, boolean vibrate, String message, String alert, int volume) {
		ContentValues values = new ContentValues();
		values.put(ENABLED, enabled ? 1 : 0);
		values.put(HOUR, hour);
		values.put(MINUTES, minutes);
		values.put(DAYS_OF_WEEK, daysOfWeek.mDays);
		values.put(VIBRATE, vibrate ? 1 : 0);
		values.put(MESSAGE, message);
		values.put(ALERT, alert);
		values.put(VOLUME, volume);
		context.getContentResolver().update(CONTENT_URI, values, _ID + "=?",
				new String[] { String.valueOf(id) });
		setNextAlert(context);
	}

	/** Deletes the removed widget's alarm and schedules the next alert of the others. */
	static void deleteWidgetAlarm(Context context, int widgetId) {
		context.getContentResolver().delete(CONTENT_URI, WIDGET_ID + "=?", new String[] { String.valueOf(widgetId) });
		setNextAlert(context);
	}

	/** A one-time alarm is turned off once it has rung; a repeating one stays on. */
	static void disableAlert(Context context, int id) {
		ContentValues values = new ContentValues();
		values.put(ENABLED, 0);
		context.getContentResolver().update(CONTENT_URI, values, _ID + "=? AND " + DAYS_OF_WEEK + "=0",
				new String[] { String.valueOf(id) });
	}

	/** The time at which an alarm of that hour, minutes and days rings next. */
	static Calendar calculateAlarm(int hour, int minutes, DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		if (hour < nowHour || (hour == nowHour && minutes <= nowMinute)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, daysOfWeek.getNextAlarm(c));
		return c;
	}

	/** The earliest coming alert of the enabled alarms; Long.MAX_VALUE when none is on. */
	static NextAlert calculateNextAlert(Context context) {
		NextAlert next = new NextAlert();
		Cursor cur = context.getContentResolver().query(CONTENT_URI, COLUMNS, ENABLED + "=?",
				new String[] { "1" }, null);
		while (cur.moveToNext()) {
			long alert = calculateAlarm(cur.getInt(2), cur.getInt(3), new DaysOfWeek(cur.getInt(4)))
					.getTimeInMillis();
			if (alert < next.alert) {
				next.id = cur.getInt(0);
				next.alert = alert;
			}
		}
		cur.close();
		return next;
	}

	/**
	 * Schedules AlarmReceiver for the next alert, or for the snooze when that comes first, and
	 * cancels it when nothing is due.
	 */
	static void setNextAlert(Context context) {
		NextAlert next = calculateNextAlert(context);
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
		long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, 0);
		if (snoozeId != -1 && snoozeTime < next.alert) {
			next.id = snoozeId;
			next.alert = snoozeTime;
		}

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(ALARM_ID, next.id);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (next.alert == Long.MAX_VALUE) {
			am.cancel(sender);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next.alert, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next.alert, sender);
		}
	}

	static void saveSnoozeAlert(Context context, int id, long time) {
		context.getSharedPreferences(PREFERENCES, 0).edit()
				.putInt(PREF_SNOOZE_ID, id)
				.putLong(PREF_SNOOZE_TIME, time)
				.commit();
	}

	static void disableSnoozeAlert(Context context) {
		context.getSharedPreferences(PREFERENCES, 0).edit()
				.remove(PREF_SNOOZE_ID)
				.remove(PREF_SNOOZE_TIME)
				.commit();
	}

	/** The time in the phone's 12- or 24-hour style. */
	static String formatTime(Context context, Calendar c) {
		String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
		return DateFormat.format(format, c).toString();
	}
}
