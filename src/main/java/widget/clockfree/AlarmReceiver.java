package widget.clockfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alert that Alarms.setNextAlert schedules: wakes the device, starts the sound and
 * shows AlarmAlert for the alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra(Alarms.ALARM_ID, -1);
		Log.v("AlarmReceiver.onReceive() id " + id);

		AlarmAlertWakeLock.acquire(context);
		AlarmKlaxon.getInstance(context).play(context, id);

		Intent alert = new Intent(context, AlarmAlert.class);
		alert.putExtra(Alarms.ALARM_ID, id);
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alert);
	}
}
