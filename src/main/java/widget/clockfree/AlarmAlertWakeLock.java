package widget.clockfree;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on while an alarm rings. AlarmReceiver acquires it,
 * AlarmAlert releases it.
 */
class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sWakeLock;

	static synchronized void acquire(Context context) {
		if (sWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "PhotoClock:AlarmAlert");
		sWakeLock.acquire();
	}

	static synchronized void release() {
		if (sWakeLock != null) {
			sWakeLock.release();
			sWakeLock = null;
		}
	}
}
