/*
 * Stores the widgets' alarms in one SQLite table and serves it as a content provider. query,
 * update and delete pass the caller's selection straight to the table and never read the URI, so
 * rows are picked only by the selection and its arguments. insert adds a row and answers with that
 * row's URI under Alarms.CONTENT_URI.
 */
package widget.clockfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms table, one row per widget alarm, at Alarms.CONTENT_URI. Rows are chosen by the
 * selection and its arguments.
 */
public class AlarmProvider extends ContentProvider {
	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(android.content.Context context) {
			// Creates the database file at version 1 on first use.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only the widget id is required, and getWidgetAlarmId inserts just that, so a new
			// alarm is off at 08:00, one-time (days 0), vibrating, with an empty message, volume
			// index 0 and a null alert, which AlarmKlaxon plays as the default alarm sound.
			db.execSQL("CREATE TABLE " + Alarms.TABLE + " ("
					+ Alarms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Alarms.ENABLED + " INTEGER NOT NULL DEFAULT 0, "
					+ Alarms.HOUR + " INTEGER NOT NULL DEFAULT 8, "
					+ Alarms.MINUTES + " INTEGER NOT NULL DEFAULT 0, "
					+ Alarms.DAYS_OF_WEEK + " INTEGER NOT NULL DEFAULT 0, "
					+ Alarms.VIBRATE + " INTEGER NOT NULL DEFAULT 1, "
					+ Alarms.MESSAGE + " TEXT NOT NULL DEFAULT '', "
					+ Alarms.ALERT + " TEXT, "
					+ Alarms.WIDGET_ID + " INTEGER NOT NULL, "
					+ Alarms.VOLUME + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// The helper opens the database on the first getReadableDatabase or getWritableDatabase
		// call, not here.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(Alarms.TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(Alarms.TABLE, null, values);
		// SQLite's insert returns -1 on failure, which gives null; row 4 gives the content URI
		// ending in /4.
		return id < 0 ? null : ContentUris.withAppendedId(Alarms.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(Alarms.TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(Alarms.TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
