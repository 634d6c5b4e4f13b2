/*
 * Holds one weather result: a current condition that stays null until set, and a forecast list
 * that starts empty with room for seven entries. The getter returns the list itself, so callers
 * fill it by adding to it directly.
 */
package com.lge.clockweatherschedulewidget;

import java.util.ArrayList;

public class WeatherSet {
    private WeatherCurrentCondition currentCondition;
    private ArrayList<WeatherForecastCondition> forecastConditions;

    public WeatherSet()
    {
        currentCondition = null;
        forecastConditions = new ArrayList<WeatherForecastCondition>(7);
    }

    public WeatherCurrentCondition getWeatherCurrentCondition()
    {
        return currentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition currentWeather)
    {
        currentCondition = currentWeather;
    }

    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions()
    {
        return forecastConditions;
    }
}
