/*
 * Mutable holder for one current-weather observation together with city, state, time zone, unit
 * and failure data. It is filled through setters and read through getters, with no logic of its
 * own. Every field starts null except info_url and city_id, which start as empty strings, and
 * isFailed, which starts false. Numeric values are Integer wrappers, so an unset value stays null
 * and unboxing it into an int throws NullPointerException.
 */
package com.lge.clockweatherschedulewidget;

/***********************************************************************************************
 * ClockWeatherScheduleWidget <WeatherCurrentCondition>
 * File Name   : WeatherCurrentCondition.java
 * Description : referred on weatherCurrent Condition(weatherCondition)
 **********************************************************************************************/
public class WeatherCurrentCondition {
	// Field
	private Integer realFeelTemp    = null;
	private String windDirection    = null;
	private String windSpeed        = null;
	private String humidity         = null;
	private String sunRise          = null;
	private String sunSet           = null;
	private String observationTime  = null;
	private Integer currentTemp     = null;
	private String currentWtText    = null;
	private Integer weatherIcon     = null;

	private Integer moonPhase		= null;
	private Integer obs_daylight	= null;

	/**
	 * Starts as an empty string rather than null, so reading it before it is set gives "" and not
	 * null.
	 */
	private String info_url = "";
	private String city_id = "";

	private String city = null;
	private String state = null;
	private String timeZone = null;
	private String tempUnit = null;
	private String distUnit = null;
	private String speedUnit = null;
	private String failMessage = null;
	/**
	 * Separate from failMessage, and setFailure changes only this flag and never the message.
	 */
	private boolean isFailed = false;

	// Set Functions
	public void setInfoUrl(String info_url) { this.info_url = info_url; }
	// Get Functions
	public String getInfoUrl() { return this.info_url; }
	// Set Functions
	public void setCityId(String city_id) { this.city_id = city_id; }
	// Get Functions
	public String getCityId() { return this.city_id; }

	/**
	 * Boxed Integer, so null means not set.
	 */
	public void setMoonPhase(Integer moonPhase) { this.moonPhase = moonPhase;}
	public Integer getMoonPhase() { return this.moonPhase; }

	/**
	 * The accessors are named Daylight but store obs_daylight.
	 */
	public void setDaylight(Integer obs_daylight) { this.obs_daylight = obs_daylight; }
	public Integer getDaylight() { return this.obs_daylight; }
	// Get Functions
	public Integer getRealFeelTemp() { return realFeelTemp; }
	public void setRealFeelTemp(Integer realFeelTemp) { this.realFeelTemp = realFeelTemp; }
	// Set Functions
	public void setHumidity(String humidity) { this.humidity = humidity; }
	// Get Functions
	public Integer getCurrentTemp() { return currentTemp; }
	// Set Functions
	public void setCurrentTemp(Integer currentTemp) { this.currentTemp = currentTemp; }
	// Set Functions
	public void setCurrentWtText(String currentWtText) { this.currentWtText = currentWtText; }
	// Get Functions
	public Integer getWeatherIcon() { return weatherIcon; }
	// Set Functions
	public void setWeatherIcon(Integer weatherIcon) { this.weatherIcon = weatherIcon; }

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public void setFailMessage(String failMessage) { this.failMessage = failMessage; }
	/**
	 * The caller sets the failure flag and the message with separate calls.
	 */
	public void setFailure(boolean isFailed) { this.isFailed = isFailed; }
	public boolean isFailed() { return isFailed; }
}
