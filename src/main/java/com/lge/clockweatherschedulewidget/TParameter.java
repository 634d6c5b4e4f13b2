/*
 * Names the weather values a report can carry, such as temperatures, wind, sun times, units, moon
 * phase and failure, with ENone meaning no parameter.
 */
package com.lge.clockweatherschedulewidget;

enum TParameter {
	ENone,

	EWTObsdate,
	EWTRealFeel,
	EWTWindDirection,
	EWTWindSpeed,
	EWTHumidity,
	EWTSunRise,
	EWTSunSet,
	EWTObservationTime,
	EWTCity,
	EWTState,
	EWTTimeZone,

	EWTCurrentTemp,
	EWTCurrentWTText,
	EWTTxtShortDayNight,
	EWTTxtLongDayNight,
	EWTHighTemp,
	EWTLowTemp,
	EWTRealFeelHighTemp,
	EWTRealFeelLowTemp,
	EWTCurrentIcon,
	EWTWeatherIcon,

	EWTempUnit,
	EWSpeedUnit,
	EWDistUnit,

	EWMaxUV,
	
	EWDayCode,
	EWTRainAmount,
	EWTSnowAmount,
	EWFailure,

	EMoonPhase,
	EWTObsDaylight,
	EWTDaylight,
	EWInfoUrl
}
