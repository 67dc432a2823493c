package widget.clockfree;

/**
 * Writes the app's messages to Android's log under one tag.
 */
class Log {
	static final String LOGTAG = "PhotoClock";

	static void v(String logMe) {
		android.util.Log.v(LOGTAG, logMe);
	}
}
