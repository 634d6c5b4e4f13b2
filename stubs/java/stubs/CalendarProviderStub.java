package stubs;

import android.database.Cursor;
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
public class CalendarProviderStub extends TableProviderStub {
	public CalendarProviderStub() {
		super("instances", "title TEXT, eventLocation TEXT, description TEXT, begin INTEGER,"
				+ " end INTEGER, event_id INTEGER, startDay INTEGER, endDay INTEGER,"
				+ " startMinute INTEGER, endMinute INTEGER, allDay INTEGER DEFAULT 0,"
				+ " selected INTEGER DEFAULT 1");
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
		return super.query(uri, projection, where, args, sortOrder);
	}
}
