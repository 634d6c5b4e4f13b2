/*
 * Robolectric tests of ClockWeatherContentProvider through the application's ContentResolver. The
 * first test triggers the provider's first use with a query and then checks the stored
 * temperature-scale preference, the copied worldcities.db and a prefix search in it. The second
 * covers insert, query, update and delete on both the usercity and usercity/# URIs, the default
 * values of unset columns, the MIME types, and how unknown paths fail.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's start from its manifest, and the user city store. */
@RunWith(RobolectricTestRunner.class)
public class ClockWeatherContentProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset();
	}
	/**
	 * Field initializers run when the test object is built, so the resolver and URI exist before
	 * setUp runs.
	 */
	private final ContentResolver resolver = context.getContentResolver();
	private final Uri usercity = ClockWeatherContentProvider.UserCity.CONTENT_URI;

	@Test
	public void startSeedsPreferencesAndCopiesWorldCities() {
		// the manifest's provider is created on its first use
		resolver.query(usercity, null, null, null, null).close();
		// isDefaultFahrenheit answers true for every locale here
		assertEquals("Fahrenheit", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("clockweather_temperature_scale", null));
		assertTrue(context.getDatabasePath("worldcities.db").exists());

		WorldCityDBHelper helper = new WorldCityDBHelper(context);
		// Column 6 of the cursor holds the English name, and the prefix "Se" matches four cities.
		Cursor c = helper.getWorldCities("Se", 2, true);
		List<String> cities = new ArrayList<String>();
		while (c.moveToNext()) {
			cities.add(c.getString(6));
		}
		c.close();
		// a cleared search text lists every city
		c = helper.getWorldCities("", 2, false);
		// An empty search text returns all 40 rows of the bundled world city list.
		assertEquals(40, c.getCount());
		c.close();
		helper.close();
		// The expected order is Seattle, Sendai, Seoul, Seville, which is plain string order.
		assertEquals(List.of("Seattle", "Sendai", "Seoul", "Seville"), cities);
	}

	@Test
	public void insertQueryUpdateDeleteAndTypes() {
		// The ContentValues object is reused, so the second insert (Busan) also gets timezone
		// "9:00".
		ContentValues values = new ContentValues();
		values.put("city_en", "Seoul");
		values.put("timezone", "9:00");
		Uri row = resolver.insert(usercity, values);
		long id = ContentUris.parseId(row);
		values.put("city_en", "Busan");
		resolver.insert(usercity, values);

		// Querying the item URI returns only the first row. Columns that were never set come back
		// as lastUpdated -1 and next1_icon "9999".
		Cursor c = resolver.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Seoul", c.getString(c.getColumnIndex("city_en")));
		assertEquals(-1, c.getLong(c.getColumnIndex("lastUpdated")));
		assertEquals("9999", c.getString(c.getColumnIndex("next1_icon")));
		c.close();

		ContentValues update = new ContentValues();
		update.put("today_crnt_temp", 70);
		// usercity/# updates its own row only; usercity takes the caller's where clause
		assertEquals(1, resolver.update(row, update, null, null));
		update.put("today_crnt_temp", 50);
		// The where clause matches only Busan, so exactly one row changes.
		assertEquals(1, resolver.update(usercity, update, "city_en=?", new String[] { "Busan" }));
		// Sorting by _id ascending puts Seoul (70) before Busan (50).
		c = resolver.query(usercity, new String[] { "city_en", "today_crnt_temp" }, null, null, "_id asc");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(70, c.getInt(1));
		c.moveToNext();
		assertEquals(50, c.getInt(1));
		c.close();

		// Deleting by id removes Seoul. The directory delete with a null where clause then removes
		// the one row left.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(usercity, id), null, null));
		assertEquals(1, resolver.delete(usercity, null, null));
		c = resolver.query(usercity, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();

		// The directory URI answers the dir MIME type and the item URI the item type.
		assertEquals("vnd.android.cursor.dir/usercity", resolver.getType(usercity));
		assertEquals("vnd.android.cursor.item/usercity", resolver.getType(row));
		// The appwidgets path matches no URI of the provider: insert throws
		// UnsupportedOperationException and getType throws IllegalStateException.
		Uri unknown = Uri.parse("content://com.lge.clockweatherschedulewidget/appwidgets");
		try {
			resolver.insert(unknown, values);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			resolver.getType(unknown);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
