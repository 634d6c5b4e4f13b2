package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Replaces the calendar app's instances provider,
 * content://com.android.calendar/instances/whenbyday/(from Julian day)/(to Julian day): one
 * in-memory SQLite table of event instances with the columns DailyBriefingDataSource reads. A
 * query keeps the instances whose startDay..endDay meet the asked days, then the caller's
 * selection (e.g. "selected = 1") and its order with the appended " LIMIT n". An insert (on any
 * URI of the authority, e.g. .../instances/when) notifies the observers of that URI.
 * Register: Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar")
 */
public class CalendarProviderStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " eventLocation TEXT, description TEXT, begin INTEGER, end INTEGER,"
				+ " event_id INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
				+ " endMinute INTEGER, allDay INTEGER DEFAULT 0, selected INTEGER DEFAULT 1)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 4 || !"whenbyday".equals(path.get(1))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// the instance's days meet from..to: startDay <= to and endDay >= from
		String where = "startDay <= ? AND endDay >= ?";
		String[] args = { path.get(3), path.get(2) };
		if (selection != null) {
			where += " AND (" + selection + ")";
		}
		if (selectionArgs != null) {
			String[] all = new String[2 + selectionArgs.length];
			System.arraycopy(args, 0, all, 0, 2);
			System.arraycopy(selectionArgs, 0, all, 2, selectionArgs.length);
			args = all;
		}
		String[] orderAndLimit = SqlOrder.split(sortOrder);
		return db.query("instances", projection, where, args, null, null, orderAndLimit[0],
				orderAndLimit[1]);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("instances", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/event-instance";
	}
}
