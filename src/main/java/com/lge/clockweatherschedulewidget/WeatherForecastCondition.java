/*
 * Plain holder for one forecast entry, with no behaviour of its own. Every field starts null.
 * Accessors are provided for sunrise, sunset, daytime high, night-time low and the daytime icon.
 */
package com.lge.clockweatherschedulewidget;

/***********************************************************************************************
 * ClockWeatherScheduleWidget <WeatherForecastCondition>
 * File Name   : WeatherForecastCondition.java
 * Description : referred on weatherForecast Condition(weatherCondition)
 **********************************************************************************************/
public class WeatherForecastCondition {

	// Field
	private String date 						= null;
	private String daytimeWindDirection 		= null;
	private String nighttimeWindDirection 		= null;
	private String daytimeWindSpeed 			= null;
	private String nighttimeWindSpeed 			= null;
	private String humidity						= null;
	private String sunRise 						= null;
	private String sunSet 						= null;
	/**
	 * Integer wrappers let a missing temperature stay null, and unboxing one that was never set
	 * throws NullPointerException.
	 */
	private Integer dayTimeHighTemp 			= null;
	private Integer nightTimeLowTemp  	 		= null;
	private Integer realFeelDayTimeHighTemp 	= null;
	private Integer realFeelNightTimeLowTemp 	= null;
	private String dayTimeWtText 				= null;
	private String nightTimeWtText 				= null;
	private Integer maxUV 						= null;

	private String dayCode 						= null;
	/**
	 * Rain and snow amounts are Float rather than Integer.
	 */
	private Float dayTimeRainAmount 			= null;
	private Float nightTimeRainAmount 			= null;
	private Float dayTimeSnowAmount 			= null;
	private Float nightTimeSnowAmount 			= null;
	private Integer dayTimeIcon 				= null;
	private Integer nightTimeIcon 				= null;
	private String dayShortWtText 				= null;
	private String nightShortWtText 			= null;
	private String dayLongWtText 				= null;
	private String nightLongWtText 				= null;

	// Get/Set Functions
	public String getSunRise() { return sunRise; }
	public void setSunRise(String sunRise) { this.sunRise = sunRise; }
	public String getSunSet() { return sunSet; }
	public void setSunSet(String sunSet) { this.sunSet = sunSet; }
	public Integer getDayTimeHighTemp() { return dayTimeHighTemp; }
	/**
	 * Stores the value as given, with no range or null check.
	 */
	public void setDayTimeHighTemp(Integer dayTimeHighTemp) {
		this.dayTimeHighTemp = dayTimeHighTemp; }
	public Integer getNightTimeLowTemp() { return nightTimeLowTemp; }
	public void setNightTimeLowTemp(Integer nightTimeLowTemp) {
		this.nightTimeLowTemp = nightTimeLowTemp; }

	/**
	 * Stores the value as given, so null is accepted.
	 */
	public void setDayTimeIcon(Integer dayTimeIcon) { this.dayTimeIcon = dayTimeIcon; }
	public Integer getDayTimeIcon() { return dayTimeIcon; }

}
