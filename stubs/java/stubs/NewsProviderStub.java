package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Replaces the news app's provider, content://com.lge.android.news.provider/news: one in-memory
 * SQLite table "news" with the columns DailyBriefingDataSource reads (summary text, thumbnail
 * PNG blob, ...). A query takes its selection and its order with the " LIMIT n" that the widget
 * appends; an insert notifies the observers of the inserted URI.
 * Register: Robolectric.setupContentProvider(NewsProviderStub.class, "com.lge.android.news.provider")
 */
public class NewsProviderStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT,"
				+ " pubDate INTEGER, source TEXT, description TEXT, guid TEXT, createdDate INTEGER,"
				+ " summary TEXT, thumbnail BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] orderAndLimit = SqlOrder.split(sortOrder);
		return db.query("news", projection, selection, selectionArgs, null, null, orderAndLimit[0],
				orderAndLimit[1]);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("news", null, values));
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
		return "vnd.android.cursor.dir/news";
	}
}
