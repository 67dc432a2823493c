/*
 * Edits one widget's alarm as a preference screen. onCreate finds or makes the alarm row for the
 * widget id in the intent, loads it through the reportAlarm callback into the fields, and copies
 * them into the preferences. Each later change updates the matching field and then saves the whole
 * set with Alarms.setAlarm, which also reschedules the next alert. The change can come from a
 * preference, the time picker or the volume observer. So the fields must hold the full current
 * alarm at all times.
 */
package widget.clockfree;

import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.HashSet;
import java.util.Set;

/**
 * The alarm of the widget that opened it (EXTRA_APPWIDGET_ID): on/off, time, repeat days,
 * ringtone, vibrate, volume and message. Every change is saved and the next alert scheduled.
 */
public class AlarmClock extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		TimePickerDialog.OnTimeSetListener, VolumePreference.OnVolumeChangedObserver, Alarms.AlarmSettings {

	/**
	 * Row id of the alarm in AlarmProvider's table, resolved once from the widget id in onCreate.
	 */
	private int mId;
	private boolean mEnabled;
	private int mHour;
	private int mMinutes;
	private Alarms.DaysOfWeek mDaysOfWeek;
	private boolean mVibrate;
	private String mMessage;
	private String mAlert;
	private int mVolume;

	private Preference mTimePref;
	private VolumePreference mVolumePref;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.alarm_prefs);

		int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// getWidgetAlarmId inserts a row when the widget has none, so getAlarm finds one and calls
		// reportAlarm on this before returning; the fields are filled before the preferences below
		// read them.
		mId = Alarms.getWidgetAlarmId(getContentResolver(), widgetId);
		Alarms.getAlarm(getContentResolver(), this, mId);

		mTimePref = findPreference("time");
		mVolumePref = (VolumePreference) findPreference("volume");
		mVolumePref.setOnVolumeChangedObserver(this);
		// Time opens its own picker and volume reports through the observer, so only these five
		// keys reach onPreferenceChange.
		for (String key : new String[] { "enabled", "days", "alert", "vibrate", "message" }) {
			findPreference(key).setOnPreferenceChangeListener(this);
		}

		((CheckBoxPreference) findPreference("enabled")).setChecked(mEnabled);
		((CheckBoxPreference) findPreference("vibrate")).setChecked(mVibrate);
		((EditTextPreference) findPreference("message")).setText(mMessage);
		// Bit i of the day mask becomes the string "i" in the list's value set; Monday and
		// Wednesday, mask 5 (bits 0 and 2), give {"0","2"}.
		Set<String> days = new HashSet<String>();
		for (int i = 0; i < 7; i++) {
			if ((mDaysOfWeek.mDays & (1 << i)) != 0) {
				days.add(String.valueOf(i));
			}
		}
		((MultiSelectListPreference) findPreference("days")).setValues(days);
		updateTimeSummary();
	}

	@Override
	protected void onPause() {
		// Stops a ringtone preview so it does not keep playing after the screen is left.
		mVolumePref.stopVolumePlayer();
		super.onPause();
	}

	@Override
	public void reportAlarm(int idx, boolean enabled, int hour, int minutes, Alarms.DaysOfWeek daysOfWeek,
			boolean vibrate, String message, String alert, int widgetID, int volume) {
		// idx and widgetID are not kept, since mId is already known.
		mEnabled = enabled;
		mHour = hour;
		mMinutes = minutes;
		mDaysOfWeek = daysOfWeek;
		mVibrate = vibrate;
		mMessage = message;
		mAlert = alert;
		mVolume = volume;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == mTimePref) {
			// The picker opens at the saved time in the phone's 12- or 24-hour style and answers
			// through onTimeSet.
			new TimePickerDialog(this, this, mHour, mMinutes, DateFormat.is24HourFormat(this)).show();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("enabled")) {
			mEnabled = (Boolean) newValue;
		} else if (key.equals("days")) {
			// Rebuilds the mask from the selected strings, the reverse of onCreate: {"0","2"}
			// gives 1 | 4 = 5.
			int days = 0;
			for (String day : (Set<String>) newValue) {
				days |= 1 << Integer.parseInt(day);
			}
			mDaysOfWeek = new Alarms.DaysOfWeek(days);
		} else if (key.equals("alert")) {
			mAlert = (String) newValue;
		} else if (key.equals("vibrate")) {
			mVibrate = (Boolean) newValue;
		} else {
			// Any other key is "message", the last of the five registered in onCreate.
			mMessage = (String) newValue;
		}
		saveAlarm();
		// Returning true accepts the new value so the preference keeps it too.
		return true;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinutes = minute;
		updateTimeSummary();
		saveAlarm();
	}

	@Override
	public void onVolumeChanged(int volume) {
		mVolume = volume;
		saveAlarm();
	}

	@Override
	public int getVolume() {
		return mVolume;
	}

	@Override
	public int getAlarmId() {
		return mId;
	}

	private void updateTimeSummary() {
		mTimePref.setSummary(Alarms.formatTime(this, Alarms.calculateAlarm(mHour, mMinutes, mDaysOfWeek)));
	}

	private void saveAlarm() {
		// Writes every field, not only the changed one; setAlarm then reschedules the next alert
		// over all enabled alarms.
		Alarms.setAlarm(this, mId, mEnabled, mHour, mMinutes, mDaysOfWeek, mVibrate, mMessage, mAlert, mVolume);
	}
}
