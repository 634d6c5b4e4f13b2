/*
 * Fills the widget's RemoteViews from the first saved city row in the content provider.
 * buildUpdate queries the user-city columns and turns them into an eight-string array of display
 * text, converting temperatures when the scale preference is not Fahrenheit. It passes that array
 * to setWidgetContents to set text and images, then calls setWidgetViewsVisibility to show or hide
 * groups of views. With no saved cities, the regular views are hidden and the empty-city hint
 * appears; otherwise click handlers are attached for a refresh broadcast, and the forecast-screen
 * click is attached in either case. The cursor is closed in a finally block.
 */
package com.lge.clockweatherschedulewidget;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WidgetProviderHelper {

    /**
     * Column order is the contract with buildUpdate, which reads each value by the position noted
     * beside it and passes positions 3–6 to getIsDay. Inserting or reordering a column shifts
     * every read.
     */
    private static final String[] PROJECTION_USERCITY = 
        new String[] { 
        "today_crnt_icon",    /* 0  */
        "today_crnt_temp",    /* 1  */
        "today_crnt_realfeel",/* 2  */
        "is_daylight",        /* 3  */
        "sunrise",            /* 4  */
        "sunset",             /* 5  */
        "timezone",           /* 6  */
        "lastUpdated",        /* 7  */
        "today_high_temp",    /* 8  */
        "today_low_temp",     /* 9  */
        "info_url",           /* 10 */
        "city_en",            /* 11 */
        "city_ko"             /* 12 */
    };
    
    /**
     * Applies one visibility to the city, date and four time-digit views, and ties the conditional
     * views to extra checks. Any visibility other than VISIBLE, INVISIBLE or GONE is treated as
     * VISIBLE. Returns without changes if context or views are null.
     */
    public static void setWidgetViewsVisibility(Context context, RemoteViews v, int visibility, boolean isUpdated) {
    	int vis;
    	Log.d("WidgetProviderHelper","setWidgetViewsVisibility() ----------");
    	if (context == null || v == null) {
            return;
        }
    	
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            vis = visibility;
        } else {
            vis = View.VISIBLE;
        }
        
        // The empty-city hint is shown whenever the regular views are hidden
        if (vis == View.INVISIBLE || vis == View.GONE) {
            v.setViewVisibility(R.id.widget_empty_city, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.widget_empty_city, View.GONE);
        }
        
        v.setViewVisibility(R.id.widget_city, vis);
        v.setViewVisibility(R.id.widget_date, vis);        
        v.setViewVisibility(R.id.widget_time_hour_l, vis);
        v.setViewVisibility(R.id.widget_time_hour_r, vis);
        v.setViewVisibility(R.id.widget_time_min_l, vis);
        v.setViewVisibility(R.id.widget_time_min_r, vis);
        
        // The AM/PM label shows only in 12-hour format. The temperature text and image below show
        // only when isUpdated is true.
        setViewVisibility(v, R.id.widget_ampm, vis, !DateFormat.is24HourFormat(context));

        setViewVisibility(v, R.id.widget_current_temp, vis, isUpdated);
        setViewVisibility(v, R.id.widget_temp_img, vis, isUpdated);

        // The refresh icon shows while no update is running and the progress view while one is.
        // When vis is not VISIBLE, both are INVISIBLE.
        setViewVisibility(v, R.id.widget_refresh_forecast_i, vis, !UpdateService.isUpdateRunning());
        setViewVisibility(v, R.id.widget_refresh_forecast_p, vis, UpdateService.isUpdateRunning());
    }
    
    /**
     * set widget views
     */
    public static void setWidgetContents(Context context, RemoteViews v, String[] listArr) {
    	Log.d("WidgetProviderHelper","setWidgetContents() ----------");
    	if (context == null || v == null || listArr == null) {
	    	return;
	    }
	    	
	    // listArr must hold at least 8 entries in the layout built by buildUpdate: 0 city, 1 date
	    // line, 2 and 3 hour and minute text, 4 AM/PM marker, 5 "current:feel:high:low"
	    // temperatures, 6 "iconCode:isDay", and 7 update message. Only the first temperature field
	    // is displayed, so "72:70:80:65" shows 72.
	    String[] icon_info = listArr[6].split(":");
	    String[] temp_info = listArr[5].split(":");
	    v.setTextViewText(R.id.widget_city, listArr[0]);
	    v.setTextViewText(R.id.widget_date, listArr[1]);
	    v.setTextViewText(R.id.widget_ampm, listArr[4].toUpperCase());
	    v.setTextViewText(R.id.widget_current_temp, temp_info[0]);
	    v.setTextViewText(R.id.widget_refresh, listArr[7]);
    	
    	int[] time_ids = {R.id.widget_time_hour_l, R.id.widget_time_hour_r,
                   R.id.widget_time_min_l, R.id.widget_time_min_r};
    	
        // Integer.parseInt throws NumberFormatException if the icon part is not a number.
        // Boolean.parseBoolean yields true only for "true" ignoring case, so any other text passes
        // false as daylight.
        int crnt_icon = Integer.parseInt(icon_info[0]);
        boolean daylight = Boolean.parseBoolean(icon_info[1]);
        WeatherUtil.updateRemoteViewsTimeImages(v, time_ids, listArr[2], listArr[3]);
        WeatherUtil.updateRemoteViewslargeIcon(v, crnt_icon, R.id.widget_currentIcon, daylight);
    }

    private static void setViewVisibility(RemoteViews v, int resId, int visibility, boolean condition) {
    	Log.d("WidgetProviderHelper","setViewVisibility() ----------");
        // GONE is never passed through: a view hidden here becomes INVISIBLE and keeps its layout
        // space. A VISIBLE request with a false condition also becomes INVISIBLE.
        final int vis = (visibility == View.VISIBLE && condition)? View.VISIBLE : View.INVISIBLE;
        v.setViewVisibility(resId, vis);
    }

    /**
     * Update the widget's text or image content.
     *
     * @param context
     *            Application context
     * @param updateViews
     *            Remote views of the widget to fill in
     */
    public static RemoteViews buildUpdate(Context context, RemoteViews updateViews) {
    	Log.d("WidgetProviderHelper","buildUpdate() ----------" + context + updateViews);
        Cursor userCityCursor = null;
        // context must be non-null here; unlike the setters, this method does not check it before
        // use.
        ContentResolver resolver = context.getContentResolver();
        
        try {
            // Rows are sorted by set_time ascending and only the first is read, so the city with
            // the earliest set_time drives the widget.
            userCityCursor = resolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI,
                                            PROJECTION_USERCITY, null, null, "set_time asc");
            // An empty result hides the regular views, which turns on the empty-city hint. A null
            // cursor skips both branches, so only the forecast click below is set.
            if(userCityCursor != null && userCityCursor.getCount() == 0) {
                setWidgetViewsVisibility(context, updateViews, View.INVISIBLE, false);
            } else if (userCityCursor != null && userCityCursor.getCount() > 0) {
            	if(userCityCursor.moveToFirst()) {
		            String timezone = userCityCursor.getString(6);
		            String city = "";
		            // Locale code 1 picks the city_ko column; every other code uses city_en.
		            int lang = WeatherUtil.getLocale();
		            switch(lang)        
		            {            
		                    // korean    
		                    case 1:         
		                            city = userCityCursor.getString(12);         
		                            break;                                      
		                        
		                    // default: english    
		                    default:         
		                            city = userCityCursor.getString(11);         
		                            break;        
		            }           
		
		            Time time = new Time();
		            long now = WeatherUtil.currentTimeMillis(context);
		            time.set(now);        
		            // gmtoff is the local offset in seconds. Subtracting it shifts the instant so
		            // the Calendar, in the default zone, shows UTC wall-clock fields; at UTC+9,
		            // gmtoff is 32400 and 9 hours are taken off. getIsDay and getCurrentTime
		            // receive this UTC-based calendar together with the city timezone.
		            long utc = time.toMillis(false) - time.gmtoff * 1000;
		            Calendar calendar = new GregorianCalendar();
		            calendar.setTimeInMillis(utc);
		
		            setInfoUrl(userCityCursor.getString(10));
		            long lastUpdated = userCityCursor.getLong(7);
		            int is_daylight = userCityCursor.getInt(3);
		            // A lastUpdated of -1 means there has been no update yet; isUpdated is then
		            // false and the temperature views stay hidden.
		            boolean isUpdated = (lastUpdated != -1);
		            boolean isDay = WeatherUtil.getIsDay(userCityCursor, calendar, 3, 4, 5, 6);
		        
		            String[] current_time = WeatherUtil.getCurrentTime(context, calendar, is_daylight, timezone);
		            String day = WeatherUtil.getDayShortString(context, calendar).toUpperCase();
		            String[] listArr = new String[8];
		
		            // Stored temperatures are used as they are for the Fahrenheit scale. Any other
		            // stored preference string, not only a Celsius one, sends all four values
		            // through getCelsiusTemp.
		            String scale = PreferenceManager.getDefaultSharedPreferences(context).getString(
		                            "clockweather_temperature_scale",
		                            "Fahrenheit");
		            boolean is_Fahrenheit = scale.equals("Fahrenheit");
		            int crnt_temp = is_Fahrenheit ? userCityCursor.getInt(1) : WeatherUtil.getCelsiusTemp(userCityCursor.getInt(1));
		            int crnt_feel = is_Fahrenheit ? userCityCursor.getInt(2) : WeatherUtil.getCelsiusTemp(userCityCursor.getInt(2));
		            int high_temp = is_Fahrenheit ? userCityCursor.getInt(8) : WeatherUtil.getCelsiusTemp(userCityCursor.getInt(8));
		            int low_temp = is_Fahrenheit ? userCityCursor.getInt(9) : WeatherUtil.getCelsiusTemp(userCityCursor.getInt(9));        
		
		            String temps = Integer.toString(crnt_temp) + ":" +
		                           Integer.toString(crnt_feel) + ":" +
		                           Integer.toString(high_temp) + ":" +
		                           Integer.toString(low_temp);
		            // For example, icon code 7 in daytime becomes "7:true", which
		            // setWidgetContents splits back into code and flag.
		            String icon = Integer.toString(userCityCursor.getInt(0)) + ":" +
		                          Boolean.toString(isDay);
		            listArr[0] = city;
		            listArr[1] = current_time[2].toUpperCase() + " " + day;
		            listArr[2] = current_time[0];
		            listArr[3] = current_time[1];
		            listArr[4] = current_time[3];
		            listArr[5] = temps;
		            listArr[6] = icon;
		            listArr[7] = WeatherUtil.getUsercityUpdateMsg(lastUpdated, context, now);
		
		            setWidgetContents(context, updateViews, listArr);
		
		            setWidgetViewsVisibility(context, updateViews, View.VISIBLE, isUpdated);
		            Intent intent = new Intent();
		            intent.setAction("com.lge.clockweatherschedulewidget.action.APPWIDGET_UPDATE");
		            // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse the one
		            // matching broadcast PendingIntent for this action instead of adding a new
		            // one.
		            PendingIntent pend = PendingIntent.getBroadcast(
		                                    context, 0, 
		                                    intent, 
		                                    PendingIntent.FLAG_UPDATE_CURRENT);
		            updateViews.setOnClickPendingIntent(R.id.widget_refresh, pend);
            	}
            }
        } finally {
        	// Runs on every exit, including exceptions from the query or from parsing, so the
        	// cursor is released even when the views are left partly filled.
        	WeatherUtil.closeCursor(userCityCursor);
        }
        
        // Set outside the try so that tapping the current icon opens the forecast screen even when
        // no city is saved or the cursor is null.
        Intent forecast_intent = new Intent(context, ForecastActivity.class);
        PendingIntent forecast_pending_intent = PendingIntent.getActivity(context, 0, forecast_intent, 0);
        updateViews.setOnClickPendingIntent(R.id.widget_currentIcon, forecast_pending_intent);
        return updateViews;
    }
    
    /**
     * Returns the given URL, or a fixed fallback address when it is null.
     */
    private static String setInfoUrl(String url) {
    	Log.d("WidgetProviderHelper","setInfoUrl() ----------");
        String info_url = url;
        return ((info_url != null) ? info_url : "http://www.accuweather.com/");
    }

}
