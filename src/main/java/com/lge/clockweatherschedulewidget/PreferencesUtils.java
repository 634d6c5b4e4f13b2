/*
 * Static helpers that edit the private "daliy_briefing_setting" shared preferences: one clears
 * every per-widget setting key, the other stores one string, and each commits its edit before
 * returning.
 */
package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesUtils
{
	private PreferencesUtils()
	{
	}
	public static void removePreferences(Context context, int appWidgetId)
	{
		Log.d("PreferencesUtils", "start removePreferences() ----------------");
		SharedPreferences prefs = context.getSharedPreferences("daliy_briefing_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
        final int number = DailyBriefingConfig.settingItemKeys.length;
        String key = "";
        for(int i = 0; i < number; i++)
        {
        	// Keys take the form widgetId_itemKey, so widget 7 with item key alarm gives 7_alarm.
        	key = appWidgetId+"_"+DailyBriefingConfig.settingItemKeys[i];
    		prefsEdit.remove(key);
        }
		// A single commit after the loop applies all removals together.
		prefsEdit.commit();
	}
	public static void addPreference(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences("daliy_briefing_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// The key is stored exactly as given, with no widget-id prefix added here.
		prefsEdit.putString(key, value);
		prefsEdit.commit();
	}

}
