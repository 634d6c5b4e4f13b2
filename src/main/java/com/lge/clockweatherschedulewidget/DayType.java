/*
 * Declares a none marker followed by nine numbered day constants.
 */
package com.lge.clockweatherschedulewidget;

enum DayType {
	EDayNone,
	EDay1,
	EDay2,
	EDay3,
	EDay4,
	EDay5,
	EDay6,
	EDay7,
	EDay8,
	EDay9
}
