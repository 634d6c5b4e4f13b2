/*
 * Static helpers for a clock-and-weather widget: cached preferences, an in-memory registry of
 * widget ids and positions, a clock that can fall back to NTP, city rows in the widget's content
 * provider, day/night and time-zone arithmetic, and setting weather and clock-digit images. All
 * state sits in static fields, so every caller shares one set of NTP flags, one widget-id list and
 * one cached preference object. currentTimeMillis feeds getAppWidgetCrntIcon and addUserCity, and
 * both getIsDay overloads pass cursor strings to isDay, which parses sunrise and sunset through
 * getTimeAsInt. getUsercityUpdateMsg reaches the instance method isSameDay through the private
 * singleton.
 */
package com.lge.clockweatherschedulewidget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class WeatherUtil
{
	private static WeatherUtil _instance = new WeatherUtil();

	
	/**
	 * NTP state shared by currentTimeMillis, getNtpTime and the two setters: whether a measured
	 * offset is usable, and whether querying has been given up.
	 */
	private static boolean _hasNtpTime = false;
	private static boolean _isNtpTriedEnough = false;
	/**
	 * Device clock minus NTP time in milliseconds, forced to 0 when the two are within a minute of
	 * each other.
	 */
	private static long _time_difference = 0;
	/**
	 * Consecutive failed NTP requests; a success or setNtpTriedEnough(false) resets it to 0.
	 */
	private static int _cnt_ntp = 0;

	// 1 for Korean, 0 for any other language
	private static int _system_locale = 0;
	
	private static WeatherUtil getInstance() {

		
		if(_instance == null) {
			_instance = new WeatherUtil();
		}

		
		return _instance;
	}

	private static SharedPreferences _pref;
	private static SharedPreferences.Editor _editor;
	
	
	/**
	 * Creates the editor once and hands the same instance to every caller, so edits from different
	 * callers share one pending batch until someone commits.
	 */
	public static SharedPreferences.Editor getPrefEditor(Context context) {

		
		if(_editor == null){
			_editor = getSharedPreferences(context).edit();
		}

		
		return _editor;
	}
	
	/**
	 * Cached after the first call, so the Context passed later is ignored.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {


		if(_pref == null){
			_pref = PreferenceManager.getDefaultSharedPreferences(context);
		}

		
		return _pref;
	}
	
	
	
	public static void sleepThread(long millis) {

		
		// An interrupt is printed and swallowed, so the method just returns early and the caller
		// is not told.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {

			e.printStackTrace();
			
		}

		
	}

	/**
	 * @param network, locale
	 * @return always TRUE
	*/
	@SuppressWarnings("unused")
	public static boolean isDefaultFahrenheit(String network, String locale) {

		
		return true;
	}

	/**
	 * Saves the in-memory id list as one colon-joined string, e.g. ids 12 and 15 become "12:15";
	 * an empty list stores "".
	 */
	public static void storeAppWidgetInfo(Context context) {

		
		SharedPreferences.Editor editor;
		String appwidget_ids = "";
		
		editor = getPrefEditor(context);
		
		List<Integer> ids = getAppWidgetIds();
		
		Iterator<Integer> iter = ids.iterator();
		while (iter.hasNext()) {
			appwidget_ids += Integer.toString(iter.next());
			if(iter.hasNext()) {
				appwidget_ids += ":";
			}
		}
		
		editor.putString("clockweather_appwidget_ids", appwidget_ids);
		editor.commit();

		
	}
	
	/**
	 * Returns false and leaves the list alone for a duplicate id or any id of 0 or below.
	 */
	public static boolean addAppWidgetId(int appwidget_id) {

		
		boolean result = false;
		if(!_appwidget_ids.contains(appwidget_id) && appwidget_id > 0) {
			_appwidget_ids.add(appwidget_id);
			result = true;
		}

		
		return result;
		
	}
	
	public static boolean existAppWidgetId(Integer appwidget_id) {

		
		return _appwidget_ids.contains(appwidget_id);
		
	}

	/**
	 * Lives only in memory, so it starts empty in each new process until ids are added again.
	 */
	private static List<Integer> _appwidget_ids = new LinkedList<Integer>();
	
	/**
	 * Maps widget id to position; a later call for the same id overwrites the earlier position.
	 */
	private static HashMap<Integer, Integer> _animation_info = new HashMap<Integer, Integer>();
	
	public static void setAppWidgetPos(int appwidget_id, int pos) {
		_animation_info.put(appwidget_id, pos);
	}
	
	/**
	 * Returns positions only, without their widget ids, in the HashMap's key iteration order,
	 * which is not the order they were set.
	 */
	public static int[] getAppWidgetPos() {

		
		int hash_size = _animation_info.size();
		Iterator<Integer> iterator = _animation_info.keySet().iterator();
		int[] pos = new int[hash_size];
		
		for (int i = 0; i < hash_size; i++) {

			pos[i] = _animation_info.get(iterator.next());
			
		}
		
		return pos;
		
	}
	

	/**
	 * Hands out the live list itself, so changes made by the caller change the registry.
	 */
	public static List<Integer> getAppWidgetIds() {

		
		return _appwidget_ids;

	}
	
	/**
	 * Sorting by set_time ascending makes the first row the smallest value; with no rows or a null
	 * cursor the result is 0.
	 */
	public static long getMinSetTime(Context context) {

		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, null, null, null, "set_time asc");
		
		long set_time = 0;
		if(cursor !=null && cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {

				int index = cursor.getColumnIndex("set_time");
				set_time = cursor.getLong(index);
				
			}
			closeCursor(cursor);
		}

		closeCursor(cursor);
		
		return set_time;
		
	}
	
	public static void closeCursor(Cursor cursor) {

		if(cursor != null) {
			cursor.close();
		}

		
	}
	
	/**
	 * Must run before getLocale reflects the current default locale; until then getLocale returns
	 * 0.
	 */
	public static void setLocale() {

		_system_locale = 
				(Locale.getDefault().getLanguage().equals("ko") 
						|| Locale.getDefault().getLanguage().equals("ko_KR"))
					? 1 : 
						0;
		
	}
	
	public static int getLocale() {
		
		
		return _system_locale;
		
	}
	
	/**
	 * Compares year, month and day of month, each read in its own calendar's time zone.
	 */
	private boolean isSameDay(Calendar day1, Calendar day2)
	{
		
		int year1 = day1.get(Calendar.YEAR);
		int month1 = day1.get(Calendar.MONTH);
		int day1_of_month = day1.get(Calendar.DAY_OF_MONTH);
		
		int year2 = day2.get(Calendar.YEAR);
		int month2 = day2.get(Calendar.MONTH);
		int day2_of_month = day2.get(Calendar.DAY_OF_MONTH);
		
		boolean is_same_day = ((year1 == year2) && (month1 == month2) && (day1_of_month == day2_of_month));

		
		return is_same_day;
		
	}
	
	/**
	 * An update_time of -1 yields the failure message. Otherwise the time of day is shown only
	 * when the update is earlier than current_time and on the same calendar day, e.g. an update at
	 * 09:05 seen at 14:00 gives "09:05" or "09:05 AM" depending on the 24-hour setting; an update
	 * on an earlier day, or one later than current_time, gives "MM/dd".
	 */
	public static String getUsercityUpdateMsg(long update_time, Context context, long current_time) {

		
		StringBuilder msg = new StringBuilder();
		
		if(update_time != -1)
		{
			msg.append(context.getString(R.string.forecast_update_success_pre));
			msg.append(": ");
			Calendar local_cal = new GregorianCalendar();
			local_cal.setTimeInMillis(current_time);
			
			Calendar update_cal = new GregorianCalendar();
			update_cal.setTimeInMillis(update_time);
			Date update_date = update_cal.getTime();
			
			SimpleDateFormat format = new SimpleDateFormat();
			
			if(local_cal.after(update_cal) && getInstance().isSameDay(local_cal, update_cal)) {
				
				if (DateFormat.is24HourFormat(context)) {
					format.applyPattern("HH:mm");
				} else {
					format.applyPattern("hh:mm a");
				}

				
				msg.append(format.format(update_date));
				
			} else {
				
				format.applyPattern("MM/dd");
				msg.append(format.format(update_date));
				
			}

			
		} else {
			
			msg.append(context.getString(R.string.forecast_update_failed));

			
		}

		
		return msg.toString();
	}
	
	public static long currentTimeMillis(Context context) {

		
		long _time = 0;
		// With automatic date setting, or after NTP has failed enough times, the device clock is
		// used and the stored offset is marked unusable; otherwise a stored offset is reused, and
		// only when none exists is the network queried.
		if(isDateSettingAuto(context) || _isNtpTriedEnough) {
			_hasNtpTime = false;
			_time = System.currentTimeMillis();
		} else if(_hasNtpTime) {
			_time = getStoredNtpTime();
		} else {
			_time = getNtpTime();
		}
		return _time;
	}
	
	public static void setHasNtpTime(boolean entered) {

		_hasNtpTime = entered;

		
	}
	
	public static void setNtpTriedEnough(boolean tried_enough) {

		_isNtpTriedEnough = tried_enough;
		// Turning the flag on keeps the failure count; turning it off resets the count so querying
		// starts afresh.
		_cnt_ntp = tried_enough ? _cnt_ntp : 0;

		
	}
	
	private static long getStoredNtpTime() {
		// Applies the offset measured by the last getNtpTime call without touching the network.
		return System.currentTimeMillis() - _time_difference;
	}
	
	private static long getNtpTime() {

		
		SntpClient client = new SntpClient();
		String ntp_server = null;
		long time_temp = 0;
		
		Calendar ntp_calendar = new GregorianCalendar();
		
		// The server name comes from the NTP_SERVER property of a system config file; a missing or
		// unreadable file switches to a public pool server instead.
		Properties properties = new Properties();
		try {
			File file = new File("/etc/gps.conf");
			FileInputStream stream = new FileInputStream(file);
			properties.load(stream);
			stream.close();
		} catch (FileNotFoundException e_file) {
			Log.e("WeatherUtil", "TH: file exception- "+e_file);
			ntp_server = "pool.ntp.org";
		} catch (IOException e_io) {
			Log.e("WeatherUtil", "TH: io exception- "+e_io);
			ntp_server = "pool.ntp.org";
		}
		
		if(ntp_server == null) {
			ntp_server = properties.getProperty("NTP_SERVER", null);
		}
		
		// The request waits at most 2000 ms.
		if(client.requestTime(ntp_server
				, 2000)) { 
			time_temp = client.getNtpTime();
			_hasNtpTime = true;
			_isNtpTriedEnough = false;
			_cnt_ntp = 0;
		} else {
			// Every failure returns the device clock. The counter only grows below 4, so the fifth
			// failure in a row marks NTP as tried enough and currentTimeMillis stops querying
			// until setNtpTriedEnough(false).
			if(_cnt_ntp > 3) {
				time_temp = System.currentTimeMillis();
				_isNtpTriedEnough = true;
			} else {
				time_temp = System.currentTimeMillis();
				_isNtpTriedEnough = false;
				_cnt_ntp++;
			}
			// won't set _hasNtpTime
		}
		
		ntp_calendar.setTimeInMillis(time_temp);
		
		// set time difference to get stored time after, 1 minute for network delay
		_time_difference = System.currentTimeMillis() - ntp_calendar.getTimeInMillis();
		
		if(Math.abs(_time_difference) <= 60000L) {
			_time_difference = 0;
		}

		
		return ntp_calendar.getTimeInMillis();
		
	}
	
	/**
	 * Missing AUTO_TIME leaves the default of true, so the device clock is used.
	 */
	private static boolean isDateSettingAuto(Context context) {
		boolean isDateAuto = true;
		
		ContentResolver cr = context.getContentResolver();
		try {
			isDateAuto = Settings.System.getInt(cr, Settings.System.AUTO_TIME) > 0;
		} catch (Settings.SettingNotFoundException e) {
			// setting missing: treat the date as set automatically
		}
		
		return isDateAuto;
	}
	
	/**
	 * Converts through the -40 point where both scales meet: 50°F gives (50+40)/1.8 = 50, minus 40
	 * = 10°C; 212°F gives 252/1.8 = 140, minus 40 = 100°C.
	 */
	public static int getCelsiusTemp(int fahrenheit) {

		
		return Math.round((fahrenheit+40)/1.8F) - 40;
		
	}
	
	/**
	 * Expects the cursor on a row and looks columns up by name; a null cursor counts as daytime.
	 */
	public static boolean getIsDay(Cursor cursor, Calendar utc_calendar) {

		
		boolean isDay = true;
		
		
		
		if(cursor == null) {
			isDay = true;
		} else {
			String[] dayInfo = 
				{cursor.getString(cursor.getColumnIndex("is_daylight"))
					, cursor.getString(cursor.getColumnIndex("sunrise"))
					, cursor.getString(cursor.getColumnIndex("sunset"))
					, cursor.getString(cursor.getColumnIndex("timezone"))};
			
			isDay = isDay(dayInfo, utc_calendar);
			
		}

		
		return isDay;
	}
	
	/**
	 * Same as the overload above, but with column indexes supplied by the caller so no name lookup
	 * is done per call.
	 */
	public static boolean getIsDay(Cursor cursor, Calendar utc_calendar, int COL_IS_DAYLIGHT_SAVING, int COL_SUNRISE, int COL_SUNSET, int COL_TIMEZONE) {

		
		boolean isDay = true;
		
		
		
		if(cursor == null) {
			isDay = true;
		} else {
			String[] dayInfo = 
				{cursor.getString(COL_IS_DAYLIGHT_SAVING)
					, cursor.getString(COL_SUNRISE)
					, cursor.getString(COL_SUNSET)
					, cursor.getString(COL_TIMEZONE)};
			
			isDay = isDay(dayInfo, utc_calendar);
			
		}

		
		return isDay;
	}

	/**
	 * Returns {hour, minute, date, am_pm}, with am_pm left empty in 24-hour mode. The passed
	 * calendar is shifted in place by the zone offset and then by obs_daylight whole hours. The
	 * zone string is "hours:minutes", and the minutes take the sign of the hours: "5:30" adds 5.5
	 * hours and "-3:30" subtracts 3.5 hours.
	 */
	public static String[] getCurrentTime(
			Context context, Calendar calendar, int obs_daylight, 
			String timeZone) {

		
		String[] crnt_time = new String[4];
		
		String am_pm = "";
		String hour = "";
		String minute = "";
		String date = "";

		String[] tz_parts = timeZone.split(":");
		int tz_hour = Integer.parseInt(tz_parts[0]);
		int tz_min = Integer.parseInt(tz_parts[1]);
		
		long offset = 3600000L * tz_hour; 
		
		tz_min = (tz_hour < 0) ? -1 * tz_min : tz_min;
		offset += 60000L * tz_min;
		offset += calendar.getTimeInMillis();
		calendar.setTimeInMillis(offset);
		
		// daylight
		calendar.setTimeInMillis(
				(obs_daylight * 3600000L) 
				+ calendar.getTimeInMillis());

		// date
		SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateFormat(context);
		// The date uses the user's date format before the pattern is replaced below for hour and
		// minute.
		date = dateFormat.format(calendar.getTime());

		if(DateFormat.is24HourFormat(context)) {
			dateFormat.applyPattern("HH");
			hour = dateFormat.format(calendar.getTime());
		} else {
			// AM / PM
			dateFormat.applyPattern("a");
			am_pm = dateFormat.format(calendar.getTime());

			// hour
			dateFormat.applyPattern("hh");
			hour = dateFormat.format(calendar.getTime());
		}

		// minute
		dateFormat.applyPattern("mm");
		minute = dateFormat.format(calendar.getTime());

		crnt_time[0] = hour;
		crnt_time[1] = minute;
		crnt_time[2] = date;
		crnt_time[3] = am_pm;
		
		return crnt_time;

	}

	public static String getAppWidgetCrntIcon(Context context) {


		StringBuilder builder = new StringBuilder(); 
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, null, null, null, 
				"set_time asc");
		
		if(cursor !=null && cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {

				// Subtracting the device's GMT offset makes the calendar's fields, read in the
				// default zone, show UTC wall-clock time, which isDay then moves by the city's own
				// offset.
				Time time = new Time();
				time.set(currentTimeMillis(context));
				
				long s_time = time.toMillis(false);
				long gmt_off = time.gmtoff * 1000L;    // milliseconds
				s_time -= gmt_off;
				
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(s_time);

				boolean isDay = getIsDay(cursor, cal);
				int icon = cursor.getInt(18);
				
				// The result has the form "isDay:icon", e.g. "false:7"; with no rows it stays the
				// empty string.
				builder.append(isDay);
				builder.append(":");
				builder.append(icon);
			}

		}
		
		closeCursor(cursor);
		return builder.toString();
		
	}
	
	/**
	 * fields needs at least nine entries, and fields[8] must parse as an int or a
	 * NumberFormatException is thrown. For a GPS city, a location status of 1 stores nothing and
	 * returns false, 2 rewrites the existing is_gps=1 row, and any other status falls through to a
	 * fresh insert with is_gps 1.
	 */
	public static boolean addUserCity(Context context, String[] fields, boolean gps)
	{
		
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		
		long crnt_time = WeatherUtil.currentTimeMillis(context);

		if(gps) {
			// the GPS city sorts before every other stored city
			crnt_time = WeatherUtil.getMinSetTime(context) - 1;
			switch(MyLocationFinder.getMyLocationStatus(context, fields[2], fields[1])) {
			case 1:
				return false;
			case 2:
				values.put("country_en", fields[0]);
				values.put("country_ko", fields[1]);
				values.put("state_en", fields[2]);
				values.put("state_ko", fields[3]);
				values.put("city_en", fields[4]);
				values.put("city_ko", fields[5]);
				values.put("request", fields[6]);
				values.put("timezone", fields[7]);
				values.put("worldcity_id", Integer.parseInt(fields[8]));
				values.put("set_time", crnt_time);
				values.put("is_gps", 1);
				// the new place has no weather yet, so ForecastUpdater downloads it
				values.put("lastUpdated", -1);
				contentResolver.update(ClockWeatherContentProvider.UserCity.CONTENT_URI, values, "is_gps=1", null);
				return true;
			default:
				break;
			}
		} 

		
		values.put("country_en", fields[0]);
		values.put("country_ko", fields[1]);
		values.put("state_en", fields[2]);
		values.put("state_ko", fields[3]);
		values.put("city_en", fields[4]);
		values.put("city_ko", fields[5]);
		values.put("request", fields[6]);
		values.put("timezone", fields[7]);
		values.put("worldcity_id", Integer.parseInt(fields[8]));
		values.put("set_time", crnt_time);
		values.put("is_gps", (gps) ? 1 : 0);
		contentResolver.insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, values);
		
		return true;
	}


	/**
	 * Each of the seven Calendar weekdays maps to a full-name string resource.
	 */
	public static String getDayString(
			Context context, Calendar calendar)
	{
		String day = null;
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			day = context.getString(R.string.sun);
			break;
		case Calendar.MONDAY:
			day = context.getString(R.string.mon);
			break;
		case Calendar.TUESDAY:
			day = context.getString(R.string.tue);
			break;
		case Calendar.WEDNESDAY:
			day = context.getString(R.string.wed);
			break;
		case Calendar.THURSDAY:
			day = context.getString(R.string.thu);
			break;
		case Calendar.FRIDAY:
			day = context.getString(R.string.fri);
			break;
		case Calendar.SATURDAY:
			day = context.getString(R.string.sat);
			break;
		}
		
		return day;
	}

	/**
	 * Same mapping as getDayString, using the short-name resources.
	 */
	public static String getDayShortString(
			Context context, Calendar calendar)
	{
		String day = null;
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			day = context.getString(R.string.sun_s);
			break;
		case Calendar.MONDAY:
			day = context.getString(R.string.mon_s);
			break;
		case Calendar.TUESDAY:
			day = context.getString(R.string.tue_s);
			break;
		case Calendar.WEDNESDAY:
			day = context.getString(R.string.wed_s);
			break;
		case Calendar.THURSDAY:
			day = context.getString(R.string.thu_s);
			break;
		case Calendar.FRIDAY:
			day = context.getString(R.string.fri_s);
			break;
		case Calendar.SATURDAY:
			day = context.getString(R.string.sat_s);
			break;
		}
		
		return day;
	}

	public static void updateRemoteViewslargeIcon(
			RemoteViews views, int icon_index, int image_id, boolean is_day) {

		
		if(views == null) {
			return;
		}
		
		// Indexes outside 1 to 44 fall back to 3 by day or 33 by night before the drawable is
		// looked up.
		icon_index = (icon_index > 0) && (icon_index < 45) ? icon_index
                : (is_day) ? 3 : 33; 		
		
		if(is_day) {
			views.setImageViewResource(image_id, 
					WeatherUtilHelper.getLargeIconDay(icon_index));
		} else {
			views.setImageViewResource(image_id, 
					WeatherUtilHelper.getLargeIconNight(icon_index));
		}
		
	}
	
	public synchronized static void updateLargeIcon(
			ImageView layout, int icon_index, boolean is_day)
	{
		if(layout == null) {
			return;
		}
		
		icon_index = (icon_index > 0) && (icon_index < 45) ? icon_index
                : (is_day) ? 3 : 33; 
		
		if(is_day) {
			layout.setBackgroundResource(WeatherUtilHelper.getLargeIconDay(icon_index));
		} else {
			layout.setBackgroundResource(WeatherUtilHelper.getLargeIconNight(icon_index));
		}	
	}

	public synchronized static void updateSmallIcon(
			ImageView layout, int icon_index)
	{
		if(layout == null) {
			return;
		}
		
		// With no day/night variant here, any index outside 1 to 44 falls back to 3.
		icon_index = (icon_index > 0) && (icon_index < 45) ? icon_index
                : 3;
		
		layout.setImageResource(WeatherUtilHelper.getSmallIcon(icon_index));
	}
	
	/**
	 * hour and minute must each hold at least two characters, e.g. "07" and "45" give digits 0, 7,
	 * 4 and 5; each digit goes with its slot position 0 to 3 so a separate image can be chosen per
	 * slot.
	 */
	public synchronized static void updateRemoteViewsTimeImages(RemoteViews views, int[] time_ids,
			String hour, String minute)
	{

		
		int hour_tens = 0;
		int hour_ones = 0;
		int min_tens = 0;
		int min_ones = 0;
		
		hour_tens = Character.digit(hour.charAt(0), 10);
		hour_ones = Character.digit(hour.charAt(1), 10);
		
		min_tens = Character.digit(minute.charAt(0), 10);
		min_ones = Character.digit(minute.charAt(1), 10);


		views.setImageViewResource(time_ids[0], WeatherUtilHelper.getClockNumber(0, hour_tens));
		views.setImageViewResource(time_ids[1], WeatherUtilHelper.getClockNumber(1, hour_ones));
		views.setImageViewResource(time_ids[2], WeatherUtilHelper.getClockNumber(2, min_tens));
		views.setImageViewResource(time_ids[3], WeatherUtilHelper.getClockNumber(3, min_ones));
	}

	/**
	 * Same digit split as updateRemoteViewsTimeImages, applied directly to four ImageViews.
	 */
	public synchronized static void updateTimeImages(ImageView[] time_views,
			String hour, String minute)
	{


		int hour_tens = 0;
		int hour_ones = 0;
		int min_tens = 0;
		int min_ones = 0;

		hour_tens = Character.digit(hour.charAt(0), 10);
		hour_ones = Character.digit(hour.charAt(1), 10);

		min_tens = Character.digit(minute.charAt(0), 10);
		min_ones = Character.digit(minute.charAt(1), 10);


		time_views[0].setImageResource(WeatherUtilHelper.getClockNumber(0, hour_tens));
		time_views[1].setImageResource(WeatherUtilHelper.getClockNumber(1, hour_ones));
		time_views[2].setImageResource(WeatherUtilHelper.getClockNumber(2, min_tens));
		time_views[3].setImageResource(WeatherUtilHelper.getClockNumber(3, min_ones));
	}
	
	/**
	 * Gives minutes since midnight: "6:45 AM" is 6*60 + 45 = 405, and "7:30 PM" is 450 + 720 =
	 * 1170. Only the first two characters after the colon are read as minutes. Any parse failure
	 * gives 360 (06:00) when sunRiseSet is 1, or 1080 (18:00) otherwise.
	 */
	public static int getTimeAsInt(String timeOfStr, int sunRiseSet) {
		int retTime;
		
		try {
			String[] timeParts = timeOfStr.split(":");
			retTime = (Integer.parseInt(timeParts[0]) * 60) + Integer.parseInt(timeParts[1].substring(0, 2));		
			
			if(timeOfStr.contains("PM") || timeOfStr.contains("pm"))
			{
				retTime += 720;
			}
		} catch (Exception e) {
			// default sunrise 06:00, sunset 18:00
			retTime = (sunRiseSet == 1) ? 
					360 : 1080;
		}
		
		return retTime;
	}
	
	/**
	 * dayInfo holds the DST flag, sunrise, sunset and zone, in that order. Example: zone "9:00"
	 * with UTC 00:30 gives local 09:30, i.e. curTime 570 (630 with DST); with sunrise 405 and
	 * sunset 1170 it is day because 405 < 570 < 1170.
	 */
	private static boolean isDay(String[] dayInfo, Calendar utc_calendar)
	{
		boolean isDst = "1".equals(dayInfo[0]);
		String strSunRise = dayInfo[1];
		String strSunSet = dayInfo[2];
		String strTimeZone = dayInfo[3];
		
		boolean isDaytime = true;
		
		try {
			Calendar calendar = (Calendar)utc_calendar.clone();
			
			String[] timeZone = strTimeZone.split(":");
			int timezone_hour = Integer.parseInt(timeZone[0]);
			int timezone_minute = Integer.parseInt(timeZone[1]);
			
			long time_offset = 3600000L * timezone_hour;
			timezone_minute = (timezone_hour < 0) ? -1 * timezone_minute : timezone_minute;
			time_offset += 60000L * timezone_minute; 
			time_offset += calendar.getTimeInMillis();
			calendar.setTimeInMillis(time_offset);
			
			int curTime = (calendar.get(Calendar.HOUR_OF_DAY) * 60) 
					+ calendar.get(Calendar.MINUTE);

			curTime += (isDst) ? 60 : 0; 
					
			int sunRise = getTimeAsInt(strSunRise, 1);
			int sunSet = getTimeAsInt(strSunSet, 2);
			
			// When sunrise is not before sunset the daylight span wraps past midnight, e.g.
			// sunrise 1000 and sunset 200 count as day for curTime up to 200 or from 1000 on.
			isDaytime = 
				(sunRise < sunSet) 
				? ((sunRise < curTime) && (curTime < sunSet)) 
				: 
					(
							(sunSet >= curTime) || (curTime >= sunRise)
							);
		} catch (Exception daytime_exception) {
			// unparsable data: treat as daytime
		}
		
		return isDaytime;
	}
}
