/*
 * Puts the app classes' static fields back to their starting values by reflection. reset() writes
 * each scalar field through set() and empties each collection in place through clear(). Both find
 * the private field through field() and turn reflection failures into AssertionError, so a renamed
 * or missing field fails the test at once.
 */
package com.lge.clockweatherschedulewidget;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The app keeps its state in static fields, which outlive the application that Robolectric makes
 * anew for each test. Tests call reset() first so each starts as a fresh process would.
 */
final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Call this before building any service or activity in a test, since those read these fields;
	 * values such as -1 for _current_workspace and 28 for _nr_index_token are what a freshly
	 * loaded class holds.
	 */
	static void reset() {
		set(UpdateService.class, "_context", null);
		set(UpdateService.class, "_isThreadRunning", false);
		set(UpdateService.class, "_isUpdateRunning", false);
		set(UpdateService.class, "_isObserverRegistered", false);
		set(UpdateService.class, "_isReceiverRegistered", false);
		set(WeatherUtil.class, "_pref", null);
		set(WeatherUtil.class, "_editor", null);
		set(WeatherUtil.class, "_hasNtpTime", false);
		set(WeatherUtil.class, "_isNtpTriedEnough", false);
		set(WeatherUtil.class, "_cnt_ntp", 0);
		// Collections are emptied rather than replaced, so the field keeps the same instance and
		// any code holding it sees it empty.
		clear(WeatherUtil.class, "_appwidget_ids");
		clear(WeatherUtil.class, "_animation_info");
		set(WeatherScreenHelper.class, "_current_workspace", -1);
		set(WeatherScreenHelper.class, "_isAnimationAvailable", true);
		set(ForecastUpdater.class, "_isThreadRunning", false);
		set(ForecastUpdater.class, "_doUserUpdate", false);
		set(ForecastUpdater.class, "_isAnimationRequested", false);
		set(ForecastActivity.class, "_fl_progress_bar", null);
		set(ForecastActivity.class, "_iv_image_btn", null);
		set(SettingsActivity.class, "_toDetailView", false);
		clear(SettingsActivity.class, "_list");
		set(SearchCityActivity.class, "_hasTypedText", false);
		set(SearchCityActivity.class, "_isUserCharSet", false);
		set(SearchCityActivity.class, "_nr_index_token", 28);
		clear(SearchCityActivity.class, "_list");
	}

	private static Field field(Class<?> type, String name) {
		try {
			// getDeclaredField finds only fields declared on this exact class, and setAccessible
			// lets private static fields be read and written.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> type, String name, Object value) {
		try {
			// The null receiver selects the static field; reflection unboxes wrapper values for
			// primitive fields, so false and 0 fit boolean and int fields.
			field(type, name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void clear(Class<?> type, String name) {
		try {
			Object value = field(type, name).get(null);
			// Any value that is not a Map is cast to Collection.
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else {
				((Collection<?>) value).clear();
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
