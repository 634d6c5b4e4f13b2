/*
 * Formats epoch milliseconds as hour-minute text in 24-hour or 12-hour form.
 */
package com.lge.clockweatherschedulewidget.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {
	private DateUtils() { // don't allow instantiate
	}

	public static String getFormatedTime(long timeMillis, boolean flag24Hour) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				getTimePattern(flag24Hour));
		return dateFormat.format(new Date(timeMillis));
	}

	private static String getTimePattern(boolean flag24Hour) {
		// hh has no AM/PM marker, so 13:05 and 01:05 both format as 01:05.
		return flag24Hour ? "HH:mm" : "hh:mm";
	}
}
