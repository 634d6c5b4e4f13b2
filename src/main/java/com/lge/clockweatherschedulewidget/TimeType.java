/*
 * Marks a time as day or night, with ETimeNone when unset.
 */
package com.lge.clockweatherschedulewidget;

enum TimeType {
	ETimeNone,
	ETimeDay,
	ETimeNight
}
