/*
 * Maps weather condition codes and clock digits to drawable resource IDs for the widget, using
 * static lookup tables. The three icon getters take a condition index from 0 to 44 and read the
 * night, day or small table at that position, replacing any index outside that range with 33.
 * getClockNumber picks a digit image from a two-level table by digit position and digit value,
 * clamping each out-of-range argument to 0. Every table is static and final, so no state is built
 * at runtime and the methods can be called in any order.
 */
package com.lge.clockweatherschedulewidget;

import android.util.Log;

/**
 * Holds only static members; each lookup reads a fixed array and has no side effect apart from the
 * debug log in getClockNumber.
 */
public class WeatherUtilHelper {

    /*
     * LARGE_ICON_NIGHT_LARGE icon mapping for night time, no RTL
     */
    private static final int[] LARGE_ICON_NIGHT_LARGE = {
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_37_night_hazy_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large, 
        R.drawable.widget_weather_07_night_cloudy_large,
        R.drawable.widget_weather_08_night_dreamy_large,
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_11_night_fog_large,
        R.drawable.widget_weather_12_night_shower_large,
        R.drawable.widget_weather_40_night_mostly_cloudy_with_showers_large,
        R.drawable.widget_weather_40_night_mostly_cloudy_with_showers_large,
        R.drawable.widget_weather_15_night_thunderstorms_large,
        R.drawable.widget_weather_42_night_mostly_cloudy_with_thunder_showers_large,
        R.drawable.widget_weather_42_night_mostly_cloudy_with_thunder_showers_large,
        R.drawable.widget_weather_18_night_rain_large,
        R.drawable.widget_weather_19_night_flurries_large, 
        R.drawable.widget_weather_44_night_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_44_night_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_22_night_snow_large,
        R.drawable.widget_weather_44_night_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_24_night_ice_large,
        R.drawable.widget_weather_25_night_sleet_large,
        R.drawable.widget_weather_25_night_sleet_large,
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_25_night_sleet_large, 
        R.drawable.widget_weather_30_night_hot_large,
        R.drawable.widget_weather_31_night_cold_large,
        R.drawable.widget_weather_32_night_wind_large, 
        R.drawable.widget_weather_33_night_clear_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_37_night_hazy_large, 
        R.drawable.widget_weather_36_night_intermittent_clouds_large,
        R.drawable.widget_weather_40_night_mostly_cloudy_with_showers_large,
        R.drawable.widget_weather_40_night_mostly_cloudy_with_showers_large,
        R.drawable.widget_weather_42_night_mostly_cloudy_with_thunder_showers_large,
        R.drawable.widget_weather_42_night_mostly_cloudy_with_thunder_showers_large,
        R.drawable.widget_weather_44_night_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_44_night_mostly_cloudy_with_snow_large
    };
    
    /*
     * LARGE_ICON_DAY_LARGE icon mapping for day time, no RTL
     */
    private static final int[] LARGE_ICON_DAY_LARGE = {
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_01_day_sunny_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_05_day_hazy_sunshine_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_07_day_cloudy_large, 
        R.drawable.widget_weather_08_day_dreamy_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_11_day_fog_large,
        R.drawable.widget_weather_12_day_shower_large,
        R.drawable.widget_weather_14_day_mostly_sunny_with_showers_large,
        R.drawable.widget_weather_14_day_mostly_sunny_with_showers_large,
        R.drawable.widget_weather_15_day_thunderstorms_large,
        R.drawable.widget_weather_16_day_mostly_cloudy_with_thunder_shower_large,
        R.drawable.widget_weather_16_day_mostly_cloudy_with_thunder_shower_large,
        R.drawable.widget_weather_18_day_rain_large, 
        R.drawable.widget_weather_21_day_partly_sunny_with_flurries_large,
        R.drawable.widget_weather_21_day_partly_sunny_with_flurries_large, 
        R.drawable.widget_weather_21_day_partly_sunny_with_flurries_large,
        R.drawable.widget_weather_22_day_snow_large,
        R.drawable.widget_weather_23_day_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_24_day_ice_large,
        R.drawable.widget_weather_25_day_sleet_large,
        R.drawable.widget_weather_25_day_sleet_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_25_day_sleet_large,
        R.drawable.widget_weather_30_day_hot_large,
        R.drawable.widget_weather_31_day_cold_large,
        R.drawable.widget_weather_32_day_wind_large,
        R.drawable.widget_weather_01_day_sunny_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_05_day_hazy_sunshine_large,
        R.drawable.widget_weather_04_day_intermittent_clouds_large,
        R.drawable.widget_weather_14_day_mostly_sunny_with_showers_large,
        R.drawable.widget_weather_14_day_mostly_sunny_with_showers_large,
        R.drawable.widget_weather_16_day_mostly_cloudy_with_thunder_shower_large, 
        R.drawable.widget_weather_16_day_mostly_cloudy_with_thunder_shower_large,
        R.drawable.widget_weather_23_day_mostly_cloudy_with_snow_large,
        R.drawable.widget_weather_23_day_mostly_cloudy_with_snow_large
    };
    
    /*
     * Small icon mapping, no RTL
     */
    private static final int[] SMALL_ICON = {
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon02_mostly_sunny,
        R.drawable.widget_weather_icon03_partly_sunny,
        R.drawable.widget_weather_icon04_intermittent_clouds,
        R.drawable.widget_weather_icon05_hazy_sunshine,
        R.drawable.widget_weather_icon06_mostly_cloudy,
        R.drawable.widget_weather_icon07_cloudy,
        R.drawable.widget_weather_icon08_dreamy,
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon11_fog,
        R.drawable.widget_weather_icon12_shower,
        R.drawable.widget_weather_icon13_mostly_cloudy_with_showers,
        R.drawable.widget_weather_icon14_mostly_sunny_with_showers,
        R.drawable.widget_weather_icon15_thunderstorms,
        R.drawable.widget_weather_icon16_mostly_cloudy_with_thunder_shower,
        R.drawable.widget_weather_icon17_party_sunny_with_thunder_shower,
        R.drawable.widget_weather_icon18_rain,
        R.drawable.widget_weather_icon19_flurries,
        R.drawable.widget_weather_icon20_mostly_cloudy_with_flurries,
        R.drawable.widget_weather_icon21_partly_sunny_with_flurries,
        R.drawable.widget_weather_icon22_snow,
        R.drawable.widget_weather_icon23_mostly_cloudy_with_snow,
        R.drawable.widget_weather_icon24_ice,
        R.drawable.widget_weather_icon25_sleet,
        R.drawable.widget_weather_icon26_freezing_rain,
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon01_sunny,
        R.drawable.widget_weather_icon29_rain_and_snow_mixed,
        R.drawable.widget_weather_icon30_hot,
        R.drawable.widget_weather_icon31_cold,
        R.drawable.widget_weather_icon32_wind,
        R.drawable.widget_weather_icon33_clear,
        R.drawable.widget_weather_icon34_mostly_clear,
        R.drawable.widget_weather_icon35_partly_cloudy,
        R.drawable.widget_weather_icon36_intermittent_clouds,
        R.drawable.widget_weather_icon37_hazy,
        R.drawable.widget_weather_icon38_mostly_cloudy,
        R.drawable.widget_weather_icon39_partly_cloudy_with_showers,
        R.drawable.widget_weather_icon40_mostly_cloudy_with_showers,
        R.drawable.widget_weather_icon41_partly_cloudy_with_thunder_showers,
        R.drawable.widget_weather_icon42_mostly_cloudy_with_thunder_showers,
        R.drawable.widget_weather_icon43_mostly_cloudy_with_flurries,
        R.drawable.widget_weather_icon44_mostly_cloudy_with_snow
    };
    
    /*
     * Clock number mapping, no RTL 
     */
    private static final int[][] CLOCK_NUMBERS_LARGE = {
        {R.drawable.widget_weather_clock_1_0_large,
         R.drawable.widget_weather_clock_1_1_large, 
         R.drawable.widget_weather_clock_1_2_large},
         
        {R.drawable.widget_weather_clock_2_0_large,
         R.drawable.widget_weather_clock_2_1_large,
         R.drawable.widget_weather_clock_2_2_large,
         R.drawable.widget_weather_clock_2_3_large,
         R.drawable.widget_weather_clock_2_4_large,
         R.drawable.widget_weather_clock_2_5_large,
         R.drawable.widget_weather_clock_2_6_large,
         R.drawable.widget_weather_clock_2_7_large,
         R.drawable.widget_weather_clock_2_8_large,
         R.drawable.widget_weather_clock_2_9_large},
         
        {R.drawable.widget_weather_clock_3_0_large,
         R.drawable.widget_weather_clock_3_1_large,
         R.drawable.widget_weather_clock_3_2_large,
         R.drawable.widget_weather_clock_3_3_large, 
         R.drawable.widget_weather_clock_3_4_large,
         R.drawable.widget_weather_clock_3_5_large},
         
        {R.drawable.widget_weather_clock_4_0_large,
         R.drawable.widget_weather_clock_4_1_large,
         R.drawable.widget_weather_clock_4_2_large,
         R.drawable.widget_weather_clock_4_3_large,
         R.drawable.widget_weather_clock_4_4_large,
         R.drawable.widget_weather_clock_4_5_large,
         R.drawable.widget_weather_clock_4_6_large,
         R.drawable.widget_weather_clock_4_7_large,
         R.drawable.widget_weather_clock_4_8_large,
         R.drawable.widget_weather_clock_4_9_large}
    };
    
    private static final String[] DEFAULT_CITIES = { 
        "ORG:1:Seoul:South Korea"  
        }; 
    
    private static final String[] CELSIUS_OPERATORS = {
        };
    
    private static final String[] CELSIUS_LOCALES = {
        };

    // Out-of-range indexes fall back to icon 33
    public static int getLargeIconNight(int index) {
        // Each icon table has 45 entries, so 0–44 is exactly its index range. Several codes share
        // one night drawable: index 1 and index 33 both give the night clear image, while index 7
        // gives the night cloudy image.
        return LARGE_ICON_NIGHT_LARGE[(index <= 44 && index >= 0) ? index : 33];
    }
    
    public static int getLargeIconDay(int index) {
        // Uses the same bounds as the night table, but here the fallback 33 gives the day sunny
        // image. For example, getLargeIconDay(-5) and getLargeIconDay(1) both return
        // widget_weather_01_day_sunny_large, while index 0 returns the intermittent-clouds image.
        return LARGE_ICON_DAY_LARGE[(index <= 44 && index >= 0) ? index : 33];
    }
    
    public static int getSmallIcon(int index) {
        // Unlike the large tables, most positions here match the number in the drawable name:
        // index 22 gives icon22_snow and index 33 gives icon33_clear. Indexes 0, 1, 9, 10, 27 and
        // 28 all give the sunny icon.
        return SMALL_ICON[(index <= 44 && index >= 0) ? index : 33];
    }
 
    /**
     * Rows 0 to 3 of the digit table hold 3, 10, 6 and 10 images, which are the ranges of the two
     * hour digits and two minute digits of an HH:MM display. The value clamp covers only 0–9, so
     * callers must keep value below the length of the chosen row.
     */
    public static int getClockNumber(int pos, int value) {
    	Log.d("WeatherUtilHelper","getClockNumber() ----------");
        // An out-of-range position falls back to row 0 and an out-of-range value to column 0. For
        // example, getClockNumber(3, 12) returns widget_weather_clock_4_0_large, and
        // getClockNumber(-1, 1) returns widget_weather_clock_1_1_large.
        pos = (pos < 0 || pos > 3) ? 0 : pos;
        value = (value < 0 || value > 9) ? 0 : value;
        return CLOCK_NUMBERS_LARGE[pos][value];
    }

}
