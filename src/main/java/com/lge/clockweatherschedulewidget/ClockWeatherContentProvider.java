/*
 * Serves a single SQLite table of user-chosen cities and their cached weather through content
 * URIs, and prepares app state when the provider starts. The static matcher maps each incoming URI
 * to a collection code or a single-row code, and every CRUD method switches on that code before
 * touching the table. Lifecycle onCreate seeds default preferences on first run, copies the
 * world-city database, and builds the open helper that the CRUD methods share. The database file
 * itself opens on the first getReadableDatabase or getWritableDatabase call, so onCreate must run
 * before any query, insert, update or delete.
 */
package com.lge.clockweatherschedulewidget;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.IOException;

public class ClockWeatherContentProvider extends ContentProvider {
	/**
	 * Unmatched URIs yield UriMatcher.NO_MATCH, so delete, insert and update throw
	 * UnsupportedOperationException and getType throws IllegalStateException for them.
	 */
	private static final UriMatcher sUriMatcher;

	// usercity
	private static final int USERCITY = 201;
	private static final int USERCITY_ID = 202;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI("com.lge.clockweatherschedulewidget", "usercity",
				USERCITY);
		// The "#" wildcard matches only a numeric segment, so usercity/7 gets USERCITY_ID while
		// usercity/abc matches nothing; this lets the ID branches run Long.parseLong on path
		// segment 1 (segments are ["usercity", "7"]) without a format error.
		sUriMatcher.addURI("com.lge.clockweatherschedulewidget", "usercity/#",
				USERCITY_ID);
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Schema version 1 is passed here; a database stored at any other version goes through
			// onUpgrade, which rebuilds the tables.
			super(context, "worldclock.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Column defaults fill in placeholder weather for a newly inserted city, such as icon
			// '9999', temperatures 0 and lastUpdated -1, until real data is written. The LONG type
			// name contains none of SQLite's recognised substrings, so those columns get NUMERIC
			// affinity.
			db.execSQL("CREATE TABLE usercity"
					+ " (" + UserCity._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ UserCity.SET_TIME + " LONG DEFAULT 0,"
					+ UserCity.COUNTRY_NAME_EN + " TEXT," + UserCity.COUNTRY_NAME_KO
					+ " TEXT," + UserCity.STATE_CODE + " TEXT,"
					+ UserCity.STATE_NAME_EN + " TEXT," + UserCity.STATE_NAME_KO
					+ " TEXT," + UserCity.CITY_NAME_EN
					+ " TEXT," + UserCity.CITY_NAME_KO + " TEXT,"
					+ UserCity.TIMEZONE + " TEXT," + UserCity.LOCATION_KEY
					+ " TEXT DEFAULT '0'," + UserCity.IS_DAYLIGHT
					+ " INTEGER DEFAULT 0," + UserCity.SUNRISE_TIME
					+ " TEXT DEFAULT '6:00 AM'," + UserCity.SUNSET_TIME
					+ " TEXT DEFAULT '6:00 PM'," + UserCity.IS_GPS
					+ " INTEGER DEFAULT 0," + UserCity.LASTUPDATED
					+ " LONG DEFAULT -1," + UserCity.WORLDCITY_ID + " INTEGER,"
					+ UserCity.TODAY_PREV_ICON + " TEXT DEFAULT '3',"
					+ UserCity.TODAY_CRNT_ICON + " TEXT DEFAULT '3',"
					+ UserCity.TODAY_CRNT_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.TODAY_CRNT_REALFEEL + " INTEGER DEFAULT 0,"
					+ UserCity.TODAY_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.TODAY_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.TODAY_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.TODAY_MOON_PHASE + " INTEGER DEFAULT 1,"
					+ UserCity.NEXT1_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT1_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT1_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT2_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT2_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT2_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT3_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT3_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT3_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT4_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT4_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT4_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT5_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT5_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT5_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT6_ICON + " TEXT DEFAULT '9999',"
					+ UserCity.NEXT6_LOW_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.NEXT6_HIGH_TEMP + " INTEGER DEFAULT 0,"
					+ UserCity.INFO_URL + " TEXT DEFAULT '"
					+ "http://www.accuweather.com" + "');");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The rebuild drops every stored city and its weather, and it also drops a separate
			// appwidgets table if that table exists.
			if (oldVersion != 1) {
				Log.w("ClockWeatherContentProvider",
						"Destroying old data during upgrade.");
				// Kills the table and existing data
				db.execSQL("DROP TABLE IF EXISTS appwidgets");
				db.execSQL("DROP TABLE IF EXISTS usercity");

				// Recreates the database with a new version
				onCreate(db);
			}
		}
	}

	/**
	 * Assigned only in onCreate; all CRUD methods dereference it and share the one helper.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case USERCITY:
			// The caller's where clause and arguments pass straight to SQLite; a null where
			// deletes every row in the table.
			count = db.delete("usercity", where,
					whereArgs);
			break;

		case USERCITY_ID:
			// Parsing to long means the concatenated "_id=" clause can only ever contain digits.
			long userCityId = Long.parseLong(uri.getPathSegments().get(1));
			count = db.delete("usercity", "_id="
					+ userCityId, null);
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String result;
		switch (sUriMatcher.match(uri)) {
		case USERCITY:
			result = "vnd.android.cursor.dir/usercity";
			break;
		case USERCITY_ID:
			result = "vnd.android.cursor.item/usercity";
			break;
		default:
			throw new IllegalStateException();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Uri result = null;
		switch (sUriMatcher.match(uri)) {
		case USERCITY: {
			// Passing city_en as the null-column hack allows an empty ContentValues to still
			// insert a row, with city_en left NULL.
			long rowID = db.insert("usercity",
					UserCity.CITY_NAME_EN, values);
			if (rowID != -1) {
				result = ContentUris.withAppendedId(UserCity.CONTENT_URI,
						rowID);
			}
			break;
		}
		default:
			throw new UnsupportedOperationException();
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case USERCITY:
			qb.setTables("usercity");
			break;

		case USERCITY_ID:
			String userCityId = uri.getPathSegments().get(1);
			qb.setTables("usercity");
			// appendWhere is ANDed with any caller selection, so usercity/5 with selection
			// "is_gps=1" matches only row 5 when that row also has is_gps set.
			qb.appendWhere(UserCity._ID + "=" + userCityId);
			break;
		}

		Cursor c = qb.query(db, // The database to query
				projection, // The columns
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortOrder // The sort order
		);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case USERCITY:
			count = db.update("usercity", values,
					where, whereArgs);
			break;

		case USERCITY_ID:
			// Any where and whereArgs the caller passes are ignored for a single-row URI; only the
			// ID from the path selects the row.
			long userCityId = Long.parseLong(uri.getPathSegments().get(1));
			String WHERE = UserCity._ID + "=" + userCityId;
			count = db.update("usercity", values,
					WHERE, null);
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return count;
	}

	@Override
	public boolean onCreate() {
		// Stores the provider start time in a static field of DailyBriefingProvider.
		DailyBriefingProvider._provider_start_time = System.currentTimeMillis();
		Context context = getContext();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults are written only when the default preferences file holds no keys at all, so an
		// install that already has any preference keeps its values.
		if (pref.getAll().size() == 0) {
			String tempScale = "Fahrenheit";

			if (WeatherUtil.isDefaultFahrenheit("ORG", "some locale")) {
				tempScale = "Fahrenheit";
			}

			// This second check decides the stored scale: Fahrenheit when
			// WeatherUtil.isDefaultFahrenheit returns true, Celsius otherwise.
			if (WeatherUtil.isDefaultFahrenheit("ORG", "some locale")) {
				tempScale = "Fahrenheit";
			} else {
				tempScale = "Celsius";
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("clockweather_temperature_scale", tempScale);
			editor.putString("clockweather_anim_appwidget_ids", "");
			editor.putString("clockweather_anim_appwidget_pos", "");
			editor.putBoolean("clockweather_anim_support", true);
			editor.putString("clockweather_appwidget_ids", "");

			// commit writes synchronously, so the defaults are stored before the world-city
			// database setup begins.
			editor.commit();
		}

		WorldCityDBHelper worldCityDBHelper = null;
		try {
			// An IOException from creating or opening the world-city database becomes an Error,
			// which aborts provider creation. The finally block closes the helper on both the
			// success and failure paths.
			worldCityDBHelper = new WorldCityDBHelper(getContext());
			worldCityDBHelper.createDataBase();
			worldCityDBHelper.openDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} finally {
			if (worldCityDBHelper != null)
				worldCityDBHelper.close();
		}

		// The helper is only constructed here; the usercity database is created or upgraded lazily
		// on first access.
		mOpenHelper = new DatabaseHelper(getContext());
		WeatherUtil.setLocale();

		return true;
	}

	/**
	 * Defines the usercity table
	 * 
	 */
	public static class UserCity implements BaseColumns {
		/**
		 * Matches the USERCITY code, and insert builds row URIs by appending the new ID to it.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.lge.clockweatherschedulewidget/usercity");

		public static final String SET_TIME = "set_time";
		public static final String COUNTRY_NAME_EN = "country_en";
		public static final String COUNTRY_NAME_KO = "country_ko";
		public static final String STATE_CODE = "state_code";
		public static final String STATE_NAME_EN = "state_en";
		public static final String STATE_NAME_KO = "state_ko";
		public static final String CITY_NAME_EN = "city_en";
		public static final String CITY_NAME_KO = "city_ko";
		public static final String TIMEZONE = "timezone";
		public static final String LOCATION_KEY = "request";
		public static final String IS_DAYLIGHT = "is_daylight";
		public static final String SUNRISE_TIME = "sunrise";
		public static final String SUNSET_TIME = "sunset";
		public static final String IS_GPS = "is_gps";
		public static final String LASTUPDATED = "lastUpdated";
		public static final String WORLDCITY_ID = "worldcity_id";

		// today,.. forecast 1,2,3,4,5,6
		public static final String TODAY_PREV_ICON = "today_prev_icon";
		public static final String TODAY_CRNT_ICON = "today_crnt_icon";
		public static final String TODAY_CRNT_TEMP = "today_crnt_temp";
		public static final String TODAY_CRNT_REALFEEL = "today_crnt_realfeel";
		public static final String TODAY_ICON = "today_icon";
		public static final String TODAY_LOW_TEMP = "today_low_temp";
		public static final String TODAY_HIGH_TEMP = "today_high_temp";
		public static final String TODAY_MOON_PHASE = "today_moon_phase";
		public static final String NEXT1_ICON = "next1_icon";
		public static final String NEXT1_LOW_TEMP = "next1_low_temp";
		public static final String NEXT1_HIGH_TEMP = "next1_high_temp";
		public static final String NEXT2_ICON = "next2_icon";
		public static final String NEXT2_LOW_TEMP = "next2_low_temp";
		public static final String NEXT2_HIGH_TEMP = "next2_high_temp";
		public static final String NEXT3_ICON = "next3_icon";
		public static final String NEXT3_LOW_TEMP = "next3_low_temp";
		public static final String NEXT3_HIGH_TEMP = "next3_high_temp";
		public static final String NEXT4_ICON = "next4_icon";
		public static final String NEXT4_LOW_TEMP = "next4_low_temp";
		public static final String NEXT4_HIGH_TEMP = "next4_high_temp";
		public static final String NEXT5_ICON = "next5_icon";
		public static final String NEXT5_LOW_TEMP = "next5_low_temp";
		public static final String NEXT5_HIGH_TEMP = "next5_high_temp";
		public static final String NEXT6_ICON = "next6_icon";
		public static final String NEXT6_LOW_TEMP = "next6_low_temp";
		public static final String NEXT6_HIGH_TEMP = "next6_high_temp";

		public static final String INFO_URL = "info_url";
	}
}
