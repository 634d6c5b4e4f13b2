/*
 * Static helpers that read news items and calendar instances from other apps' content providers
 * and format timestamps for display. Both nested data sources pass through the shared query
 * method, which adds an optional SQL LIMIT by appending it to the sort order. The getString and
 * getBitmap helpers read a column from a cursor, optionally moving to a row first. getDateAndTime
 * shows a time for today and a day/month date for any other day, following system settings.
 */
package com.lge.clockweatherschedulewidget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DailyBriefingDataSource {
	/**
	 * These shared formats use the default locale and time zone in effect when the class loads.
	 */
	private static final SimpleDateFormat DATE_MM_DD_FORMAT = new SimpleDateFormat("MM/dd");
	private static final SimpleDateFormat DATE_DD_MM_FORMAT = new SimpleDateFormat("dd/MM");
	private static final SimpleDateFormat TIME_24_FORMAT = new SimpleDateFormat("HH:mm");
	
	/**
	 * The limit rides on the sort order string: sortOrder "pubDate DESC" with limit 5 becomes
	 * "pubDate DESC LIMIT 5", and a null sortOrder with limit 3 becomes " LIMIT 3". A limit of
	 * zero or less leaves the sort order unchanged.
	 */
	private static Cursor query(Context context, Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
		if (limit > 0) {
			if (sortOrder == null) sortOrder = "";
			sortOrder =  sortOrder + " LIMIT " + limit;
		}
		ContentResolver cr = context.getContentResolver();
		return cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
	}
	
	public static String getString(Cursor cursor, int columnIndex, int rowIndex) {
		// A negative rowIndex reads from the cursor's current position, and the boolean result of
		// moveToPosition is not checked.
		if (rowIndex >= 0) {
			cursor.moveToPosition(rowIndex);
		}
		return cursor.getString(columnIndex);
	}
	
	public static Bitmap getBitmap(Cursor cursor, int columnIndex, int rowIndex) {
		if (rowIndex >= 0) {
			cursor.moveToPosition(rowIndex);
		}
		byte[] data = cursor.getBlob(columnIndex);
		// Returns null for a NULL blob, and BitmapFactory also returns null when the bytes cannot
		// be decoded.
		return (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	public static String getDateAndTime(Context context, long timeInMillis) {
		Date date = new Date(timeInMillis);
		Date today = new Date();
		ContentResolver cr = context.getContentResolver();
		SimpleDateFormat dateFormat;
		
		// Stays 12 when the TIME_12_24 setting is missing or unreadable; any stored value other
		// than 12, such as 24, selects the "HH:mm" format.
		int hour_format = 12;
		try {
			hour_format = Settings.System.getInt(cr, Settings.System.TIME_12_24);
		} catch(Exception e) {
		}

		// Compares year, month and day in the local time zone, so a time from earlier today shows
		// only the time, while the same clock time yesterday shows a date.
		if (date.getYear() == today.getYear()
				&& date.getMonth() == today.getMonth()
				&& date.getDate() == today.getDate()) {
			if(hour_format == 12)
				dateFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
			else
				dateFormat = TIME_24_FORMAT;
		} else {
			String pattern = Settings.System.getString(cr, Settings.System.DATE_FORMAT);
			if (pattern == null || pattern.length() == 0) {
				dateFormat = DATE_MM_DD_FORMAT;
			} else {
				// Only the order of day and month is taken from the system pattern: "dd-MM-yyyy"
				// gives "dd/MM", while "yyyy-MM-dd" or an empty pattern gives "MM/dd".
				if(pattern.startsWith("dd")) {
					dateFormat = DATE_DD_MM_FORMAT;
				} else {
					dateFormat = DATE_MM_DD_FORMAT;
				}
			}
		}
		return dateFormat.format(date);
	}

	public static final class NewsDataSource {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://com.lge.android.news.provider"), "news");
		private static final String[] PROJECTIONS = new String[] { NewsColumns.ID, NewsColumns.TITLE, NewsColumns.LINK, NewsColumns.PUB_DATE, NewsColumns.SOURCE, NewsColumns.DESCRIPTION, NewsColumns.GUID, NewsColumns.CREATED_TIME, NewsColumns.SUMMARY, NewsColumns.THUMBNAIL };

		public static Cursor retrieveRecentNews(Context context, int limit) {
			// Returns the newest items first, capped at limit rows when limit is positive.
			return query(context, CONTENT_URI, PROJECTIONS, null, null, NewsColumns.PUB_DATE + " DESC", limit);
		}

		public static class NewsColumns {
			public static final String ID = "_id";
			public static final String TITLE = "title";
			public static final String LINK = "link";
			public static final String PUB_DATE = "pubDate";
			public static final String SOURCE = "source";
			public static final String DESCRIPTION = "description";
			public static final String GUID = "guid";
			public static final String CREATED_TIME = "createdDate";
			public static final String SUMMARY = "summary";
			public static final String THUMBNAIL = "thumbnail";
			
			private NewsColumns() {}
		}
	}
	
	public static final class CalendarDataSource {
		public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/instances/when");
		public static final Uri CONTENT_URI_BY_DAY = Uri.parse("content://com.android.calendar/instances/whenbyday");
		private static final String[] PROJECTIONS = new String[] { CalendarColumns.ID, CalendarColumns.TITLE, CalendarColumns.LOCATION, CalendarColumns.DESCRIPTION, CalendarColumns.BEGIN_TIME, CalendarColumns.END_TIME, CalendarColumns.EVENT_ID, CalendarColumns.START_DAY, CalendarColumns.END_DAY, CalendarColumns.START_MINUTE, CalendarColumns.END_MINUTE, CalendarColumns.ALL_DAY, CalendarColumns.SELECTED };

		public static Cursor retrieveTodayEvents(Context context, long fromInMillis, long toInMillis, int limit) {
			Uri contentUri = getCalendarInstanceDayUri(fromInMillis, toInMillis);
			// Keeps only instances whose selected column equals 1, earliest begin time first.
			return query(context, contentUri, PROJECTIONS, CalendarColumns.SELECTED + " = 1", null, CalendarColumns.BEGIN_TIME + " ASC", limit);
		}
		
		protected static Uri getCalendarInstanceDayUri(long fromInMillis, long toInMillis) {
			// The two bounds become extra path segments, so from 1000 and to 2000 give
			// .../instances/whenbyday/1000/2000.
			return Uri.withAppendedPath(CONTENT_URI_BY_DAY, fromInMillis + "/" + toInMillis);
		}
		
		public static class CalendarColumns {
			public static final String ID = "_id";
			public static final String TITLE = "title";
			public static final String DESCRIPTION = "description";
			public static final String LOCATION = "eventLocation";
			public static final String BEGIN_TIME = "begin";
			public static final String END_TIME = "end";
			public static final String EVENT_ID = "event_id";
			public static final String START_DAY = "startDay";
			public static final String END_DAY = "endDay";
			public static final String START_MINUTE = "startMinute";
			public static final String END_MINUTE = "endMinute";
			public static final String ALL_DAY = "allDay";
			public static final String SELECTED = "selected";
			
			private CalendarColumns() {}
		}
	}
}
