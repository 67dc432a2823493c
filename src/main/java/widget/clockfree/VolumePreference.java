/*
 * A list preference whose dialog picks a volume by item index. The observer supplies the starting
 * index and the alarm id and receives the chosen index, while AlarmKlaxon previews each pick.
 */
package widget.clockfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class VolumePreference extends ListPreference {
	private OnVolumeChangedObserver mOnVolumeChangedObserver;
	private int mVolume;

	private AlarmKlaxon klaxon = null;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		klaxon = AlarmKlaxon.getInstance(context);
	}

	/**
	 * Must be set before the dialog opens; the dialog code calls the observer without a null
	 * check.
	 */
	void setOnVolumeChangedObserver(OnVolumeChangedObserver onVolumeChangedObserver) {
		mOnVolumeChangedObserver = onVolumeChangedObserver;
	}

	/**
	 * Playback always stops on close. Confirming reports mVolume to the observer; any other close
	 * resets mVolume from it.
	 */
	protected void onDialogClosed(boolean positiveResult) {

		if (klaxon != null)
			klaxon.stopVolume();
		
		if (positiveResult) {
			mOnVolumeChangedObserver.onVolumeChanged(mVolume);
		}
		else {
			mVolume = mOnVolumeChangedObserver.getVolume();
		}
	}

	public void stopVolumePlayer() {
		if (klaxon != null)
			klaxon.stopVolume();
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null) {
			throw new IllegalStateException("VolumePreference requires an entries array and an entryValues array.");
		}
		// The observer's volume becomes the checked item index, so it must lie within entries, or
		// be -1 for no selection.
		mVolume = mOnVolumeChangedObserver.getVolume();

		builder.setSingleChoiceItems(entries, mVolume, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int radioitem) {
				mVolume = radioitem;

				// Item 1 stops any preview; every other item plays at that index for the
				// observer's alarm.
				if (mVolume != 1) {
					if (klaxon != null)
						klaxon.playVolume(getContext(),
										mOnVolumeChangedObserver.getAlarmId(),
										mVolume);
				}
				else {
					if (klaxon != null)
						klaxon.stopVolume();
				}
			}
		});
	}

	public interface OnVolumeChangedObserver {
		void onVolumeChanged(int volume);

		int getVolume();

		int getAlarmId();
	}
}
