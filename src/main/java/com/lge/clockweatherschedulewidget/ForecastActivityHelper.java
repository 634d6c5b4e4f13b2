/*
 * Static helpers for filling the current-weather part of a forecast page held in a
 * ForecastAdapter.ViewHolder. One sets which views are visible from the 24-hour setting and
 * whether data has been updated; the other splits packed strings into fields and writes text, time
 * digit images and the large weather icon.
 */
package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ForecastActivityHelper {

	/**
	 * Does nothing if either argument is null; am/pm is hidden in 24-hour mode, and the
	 * temperature, RealFeel and icon views show only when isUpdated is true.
	 */
	public static void setCurrentWeatherLayoutVisibility(
			ForecastAdapter.ViewHolder holder, Context context, boolean isUpdated) {
		Log.d("ForecastActivityHelper", "setCurrentWeatherLayoutVisibility() ----------");
		if (holder != null && context != null) {
			holder.tv_ampm.setVisibility(DateFormat.is24HourFormat(
					context) ? View.INVISIBLE : View.VISIBLE);
			holder.tv_crnt_temp.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.tv_high_temp.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.tv_low_temp.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.tv_realfeel.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.tv_realfeel_title.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.tv_realfeel_mark.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.iv_realfeel_img.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.iv_crnt_img.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.iv_high_img.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
			holder.iv_low_img.setVisibility(isUpdated ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public static void setContentsOfCurrentWeather(
			ForecastAdapter.ViewHolder holder, String[] contents) {
		Log.d("ForecastActivityHelper", "setContentsOfCurrentWeather() ----------");
		if (contents == null || holder == null) return;
		// contents: 0 city, 1 date, 2 hour, 3 minute, 4 am/pm, 5 temperatures, 6 icon, 7 status, 8 day
		String[] city_info = contents[0].split(":");
		String[] icon_info = contents[6].split(":");
		String[] temp_info = contents[5].split(":");
		
		holder.tv_city.setText(city_info[0]);
		holder.tv_date.setText(contents[1]);
		holder.tv_date_day.setText(contents[8].toUpperCase());
		holder.tv_ampm.setText(contents[4].toUpperCase());
		holder.tv_crnt_temp.setText(temp_info[0]);
		holder.tv_realfeel.setText(temp_info[1]);
		holder.tv_high_temp.setText(temp_info[2]);
		holder.tv_low_temp.setText(temp_info[3]);
		holder.tv_status.setText(contents[7]);

		ImageView[] ivs = {
				holder.iv_hour_l,
				holder.iv_hour_r,
				holder.iv_min_l,
				holder.iv_min_r
		};
		// A non-numeric icon id throws NumberFormatException; Boolean.valueOf yields true only for
		// "true", ignoring case.
		int crnt_icon = Integer.parseInt(icon_info[0]);
		boolean isDay = Boolean.valueOf(icon_info[1]);
		// The hour and minute strings go with the four image views in the order hour left, hour
		// right, minute left, minute right.
		WeatherUtil.updateTimeImages(
				ivs, contents[2], 
				contents[3]);
		WeatherUtil.updateLargeIcon(holder.iv_crnt_icon, crnt_icon, isDay);
	}

}
