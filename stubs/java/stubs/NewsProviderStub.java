package stubs;

/**
 * Replaces the news app's provider, content://com.lge.android.news.provider/news: one in-memory
 * SQLite table "news" with the columns DailyBriefingDataSource reads (summary text, thumbnail
 * PNG blob, ...), queried with the widget's selection, order and LIMIT.
 * Register: Robolectric.setupContentProvider(NewsProviderStub.class, "com.lge.android.news.provider")
 */
public class NewsProviderStub extends TableProviderStub {
	public NewsProviderStub() {
		super("news", "title TEXT, link TEXT, pubDate INTEGER, source TEXT, description TEXT,"
				+ " guid TEXT, createdDate INTEGER, summary TEXT, thumbnail BLOB");
	}
}
