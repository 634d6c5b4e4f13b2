package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the stubs that replace other apps' content providers: one in-memory SQLite table,
 * queried with the caller's selection and its sort order, from which a trailing " LIMIT n" (the
 * widget appends one, as ContentResolver.query has no limit) goes to SQLite's LIMIT. An insert
 * notifies the observers of the inserted URI.
 */
abstract class TableProviderStub extends ContentProvider {
	private static final Pattern LIMIT = Pattern.compile("^(.*?)\\s*\\bLIMIT\\s+(\\d+)\\s*$",
			Pattern.CASE_INSENSITIVE);

	private final String table;
	private final String columns;
	private SQLiteDatabase db;
	/** The cursor the latest query returned, so a test can see whether its caller closed it. */
	public Cursor last;

	TableProviderStub(String table, String columns) {
		this.table = table;
		this.columns = columns;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String order = sortOrder;
		String limit = null;
		Matcher m = (sortOrder == null) ? null : LIMIT.matcher(sortOrder);
		if (m != null && m.matches()) {
			order = m.group(1);
			limit = m.group(2);
		}
		if (order != null && order.trim().isEmpty()) {
			order = null;
		}
		return last = db.query(table, projection, selection, selectionArgs, null, null, order, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert(table, null, values));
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
		return "vnd.android.cursor.dir/" + table;
	}
}
