package widget.clockfree;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;

/**
 * Plays a ringing alarm: its ringtone on the alarm stream at its volume, looping, and vibration
 * when the alarm asks for it, until stop() or the timeout. Also previews a ringtone at a volume
 * for VolumePreference.
 */
class AlarmKlaxon implements Alarms.AlarmSettings {

	interface KillerCallback {
		void onKilled();
	}

	/** The alarm is silenced after this long; AlarmAlert's silenced text says 1 minute. */
	private static final long ALARM_TIMEOUT_MS = 60 * 1000;
	private static final long[] sVibratePattern = new long[] { 500, 500 };
	private static final String ICICLE_ALARM_ID = "AlarmKlaxon.alarmId";

	private static AlarmKlaxon sInstance;

	private int mAlarmId = -1;
	private boolean mPlaying = false;
	private MediaPlayer mMediaPlayer;
	private MediaPlayer mVolumePlayer;
	private Vibrator mVibrator;
	private Handler mTimeout;
	private KillerCallback mKillerCallback;

	/* Filled in by reportAlarm() */
	private String mAlert;
	private boolean mVibrate;
	private int mVolume;

	private final Runnable mKiller = new Runnable() {
		public void run() {
			Log.v("AlarmKlaxon: alarm " + mAlarmId + " timed out");
			stop(null, false);
			if (mKillerCallback != null) {
				mKillerCallback.onKilled();
			}
		}
	};

	static synchronized AlarmKlaxon getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AlarmKlaxon();
		}
		return sInstance;
	}

	@Override
	public void reportAlarm(int idx, boolean enabled, int hour, int minutes, Alarms.DaysOfWeek daysOfWeek,
			boolean vibrate, String message, String alert, int widgetID, int volume) {
		mAlert = alert;
		mVibrate = vibrate;
		mVolume = volume;
	}

	/** Reads the alarm's ringtone, vibrate and volume into the fields above. */
	private void readAlarm(Context context, int alarmId) {
		mAlert = null;
		mVibrate = false;
		mVolume = 0;
		Alarms.getAlarm(context.getContentResolver(), this, alarmId);
	}

	synchronized void play(Context context, int alarmId) {
		stop(context, false);
		readAlarm(context, alarmId);
		mAlarmId = alarmId;
		mMediaPlayer = startPlayer(context, mAlert, mVolume);
		if (mVibrate) {
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(sVibratePattern, 0);
		}
		mTimeout = new Handler();
		mTimeout.postDelayed(mKiller, ALARM_TIMEOUT_MS);
		mPlaying = true;
	}

	/** Stops the sound, the vibration and the timeout. */
	synchronized void stop(Context context, boolean snoozed) {
		mPlaying = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		if (mTimeout != null) {
			mTimeout.removeCallbacks(mKiller);
			mTimeout = null;
		}
	}

	void setKillerCallback(KillerCallback killerCallback) {
		mKillerCallback = killerCallback;
	}

	/** Keeps the sounding alarm, so that a new AlarmAlert can play it again. */
	void onSaveInstanceState(Bundle outState) {
		outState.putInt(ICICLE_ALARM_ID, mPlaying ? mAlarmId : -1);
	}

	synchronized void restoreInstanceState(Context context, Bundle icicle) {
		if (icicle == null) {
			return;
		}
		int alarmId = icicle.getInt(ICICLE_ALARM_ID, -1);
		if (alarmId != -1 && !mPlaying) {
			play(context, alarmId);
		}
	}

	/** Previews the alarm's ringtone at an index of the volume list. */
	synchronized void playVolume(Context context, int alarmId, int volume) {
		stopVolume();
		readAlarm(context, alarmId);
		mVolumePlayer = startPlayer(context, mAlert, volume);
	}

	synchronized void stopVolume() {
		if (mVolumePlayer != null) {
			mVolumePlayer.stop();
			mVolumePlayer.release();
			mVolumePlayer = null;
		}
	}

	/**
	 * Plays the ringtone (the default alarm sound when there is none) looping on the alarm
	 * stream at the volume list's level, or returns null when it cannot be played.
	 */
	private static MediaPlayer startPlayer(Context context, String alert, int volume) {
		Uri uri = (alert == null || alert.length() == 0)
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(alert);
		float level = Integer.parseInt(
				context.getResources().getStringArray(R.array.alarm_volume_values)[volume]) / 100f;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.setVolume(level, level);
			player.prepare();
			player.start();
			return player;
		} catch (Exception e) {
			Log.v("AlarmKlaxon: cannot play " + uri + ": " + e);
			player.release();
			return null;
		}
	}
}
