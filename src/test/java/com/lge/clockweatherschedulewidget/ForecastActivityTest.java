/*
 * Robolectric tests of ForecastActivity. Each test stores cities through the usercity URI, sets
 * the temperature scale in the default preferences, builds the activity with start and compares
 * the texts of the gallery pages. Every test must call start, because tearDown destroys the
 * controller that start sets. Pages are fetched from the ForecastGallery adapter with no view to
 * reuse, so they are bound at the moment they are asked for. The tests cover the "n/total" title,
 * both temperature scales, the saved index, a never-updated city, DETAIL_INDEX, the refresh
 * broadcasts, the info link, the menu, and starting with no city stored.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.TimeZone;

/** The forecast screen: one gallery page per stored city. */
@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, because Sunday is 1 in Calendar.
	 */
	private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
			"Friday", "Saturday" };
	private final Application app = RuntimeEnvironment.getApplication();
	private final Uri usercity = ClockWeatherContentProvider.UserCity.CONTENT_URI;

	/**
	 * Set by start and used by tearDown and saveInstanceState.
	 */
	private ActivityController<ForecastActivity> controller;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		// closes the activity's city cursor
		controller.pause().stop().destroy();
	}

	/** Stores an updated city; temperatures are °F: current f, RealFeel f+9, high f+18, low f-9. */
	private Uri addCity(String name, String timezone, long setTime, int f) {
		// For f = 50 this stores current 50, RealFeel 59, high 68 and low 41.
		ContentValues v = new ContentValues();
		v.put("city_en", name);
		v.put("timezone", timezone);
		v.put("set_time", setTime);
		v.put("lastUpdated", System.currentTimeMillis());
		v.put("today_crnt_icon", "1");
		v.put("today_crnt_temp", f);
		v.put("today_crnt_realfeel", f + 9);
		v.put("today_icon", "2");
		v.put("today_high_temp", f + 18);
		v.put("today_low_temp", f - 9);
		// Day i stores high f+18+9i, low f-9-9i and icon "i+2". For f = 50, day 1 stores 77 and
		// 32.
		for (int i = 1; i <= 6; i++) {
			v.put("next" + i + "_icon", String.valueOf(i + 2));
			v.put("next" + i + "_high_temp", f + 18 + 9 * i);
			v.put("next" + i + "_low_temp", f - 9 - 9 * i);
		}
		// Built from the city name so the link test can match the exact URL.
		v.put("info_url", "http://www.accuweather.com/" + name);
		return app.getContentResolver().insert(usercity, v);
	}

	private void setScale(String scale) {
		// commit writes the value synchronously, so the next page bind reads the new scale.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("clockweather_temperature_scale", scale).commit();
	}

	private ForecastActivity start(Intent intent) {
		// setup takes the activity to the resumed state. Idling the main looper then runs the work
		// the activity posted, before any view is read.
		controller = Robolectric.buildActivity(ForecastActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static ViewGroup gallery(ForecastActivity activity) {
		// The first child of the content frame is taken to be the ForecastGallery; page() casts
		// it.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static View page(ForecastActivity activity, int position) {
		ViewGroup gallery = gallery(activity);
		// With a null view to reuse, the adapter builds and binds a new page, so it reflects the
		// preferences in force right now.
		return ((ForecastGallery) gallery).getAdapter().getView(position, null, gallery);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static String title(ForecastActivity activity) {
		// The title is looked up from the window's decor view, not from a page.
		return text(activity.getWindow().getDecorView(), R.id.city_index);
	}

	private static final int[][] FORECAST = {
			{ R.id.next1_text, R.id.next1_high, R.id.next1_low },
			{ R.id.next2_text, R.id.next2_high, R.id.next2_low },
			{ R.id.next3_text, R.id.next3_high, R.id.next3_low },
			{ R.id.next4_text, R.id.next4_high, R.id.next4_low },
			{ R.id.next5_text, R.id.next5_high, R.id.next5_low },
			{ R.id.next6_text, R.id.next6_high, R.id.next6_low } };

	/** Asserts city, temperatures (current, RealFeel, high, low) and six days from the city's today. */
	private static void assertPage(View page, String city, String tz, String temps, int[] highs,
			int[] lows) {
		assertEquals(city, text(page, R.id.city_name));
		assertEquals(temps, text(page, R.id.detail_today_temp) + ":" + text(page, R.id.detail_realfeel)
				+ ":" + text(page, R.id.detail_today_high) + ":" + text(page, R.id.detail_today_low));
		assertTrue(text(page, R.id.refresh_forecast_status).startsWith("Last update: "));
		// "GMT" plus the offset, e.g. "GMT+09:00", makes the expected day names follow the city's
		// own date.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT" + tz));
		// The date shows the first three letters in upper case, e.g. "MON".
		assertEquals(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3).toUpperCase(),
				text(page, R.id.detail_date_day));
		// Row i is labelled with the full name of the day i days after the city's today, and the
		// day advances after each row.
		for (int i = 0; i < 6; i++) {
			assertEquals(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1], text(page, FORECAST[i][0]));
			assertEquals(String.valueOf(highs[i]), text(page, FORECAST[i][1]));
			assertEquals(String.valueOf(lows[i]), text(page, FORECAST[i][2]));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Test
	public void pagesShowEachCityInChosenScaleWithTitleIndex() {
		addCity("Seoul", "9:00", 100, 50);
		addCity("New York", "-5:00", 200, 32);
		setScale("Fahrenheit");
		ForecastActivity activity = start(new Intent(app, ForecastActivity.class));

		// The gallery starts on the first of two cities.
		assertEquals("1/2", title(activity));
		// The six rows show today, then stored days 1 to 5. Highs run 68 (today), 77, 86, 95, 104,
		// 113 (day 5), so day 6's 122 is never shown. Lows run 41, 32, 23, 14, 5, -4.
		assertPage(page(activity, 0), "Seoul", "+09:00", "50:59:68:41",
				new int[] { 68, 77, 86, 95, 104, 113 }, new int[] { 41, 32, 23, 14, 5, -4 });
		// the scale is read on each bind: Celsius goes through getCelsiusTemp
		setScale("Celsius");
		// New York's °F values 32, 41, 50 and 23 convert to 0, 5, 10 and -5 °C. Each 9 °F step in
		// the rows becomes 5 °C, giving highs 10 to 35.
		assertPage(page(activity, 1), "New York", "-05:00", "0:5:10:-5",
				new int[] { 10, 15, 20, 25, 30, 35 }, new int[] { -5, -10, -15, -20, -25, -30 });

		((ForecastGallery) gallery(activity)).setSelection(1);
		// Idling lets the selection change reach the activity, which then updates the title to
		// "2/2".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/2", title(activity));
		// the city swiped to is the one kept across recreation
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The selected position is saved under "SavedIndex".
		assertEquals(1, saved.getInt("SavedIndex"));
		// a gallery made with a style attribute draws as well
		new ForecastGallery(activity, null, 0).computeScroll();
	}

	@Test
	public void cityNeverUpdatedHidesTemperaturesAndForecastDays() {
		// A city given only a name and timezone keeps the column defaults, such as lastUpdated -1
		// and icons "9999".
		ContentValues v = new ContentValues();
		v.put("city_en", "Tokyo");
		v.put("timezone", "9:00");
		app.getContentResolver().insert(usercity, v);
		View page = page(start(new Intent(app, ForecastActivity.class)), 0);

		assertEquals("Tokyo", text(page, R.id.city_name));
		// "Update failed" replaces the "Last update: " text.
		assertEquals("Update failed", text(page, R.id.refresh_forecast_status));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.detail_today_temp).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.detail_realfeel).getVisibility());
		// today's icon 9999 marks no forecast data: no day is labelled
		assertEquals("", text(page, R.id.next1_text) + text(page, R.id.next1_high));
	}

	@Test
	public void detailIndexOpensOnThatPage() {
		addCity("Seoul", "9:00", 100, 50);
		addCity("London", "0:00", 200, 50);
		ForecastActivity activity = start(
				new Intent(app, ForecastActivity.class).putExtra("DETAIL_INDEX", 1));

		ForecastGallery gallery = (ForecastGallery) gallery(activity);
		// DETAIL_INDEX 1 selects the second stored city, London.
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("London", text(gallery.getSelectedView(), R.id.city_name));
		// The selected page is as wide as the gallery.
		assertEquals(gallery.getWidth(), gallery.getSelectedView().getWidth());
		assertEquals("2/2", title(activity));
	}

	@Test
	public void refreshRunsUserUpdateAndShowsProgressThenNewValues() {
		// The row URI is kept so the test can change this city's data later.
		Uri seoul = addCity("Seoul", "9:00", 100, 50);
		setScale("Fahrenheit");
		ForecastActivity activity = start(new Intent(app, ForecastActivity.class));
		View page = ((ForecastGallery) gallery(activity)).getSelectedView();

		page.findViewById(R.id.refresh_forecast).performClick();
		// Clicking refresh starts ForecastUpdater with USER_UPDATE set to true; Robolectric
		// records the service intent and the test reads it here.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(ForecastUpdater.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getBooleanExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", false));

		// The UPDATE_START broadcast shows the progress view and hides the refresh icon; idling
		// runs the receiver first.
		app.sendBroadcast(new Intent("com.lge.clockweatherschedulewidget.action.UPDATE_START"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.refresh_forecast_p).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.refresh_forecast_iv).getVisibility());

		ContentValues v = new ContentValues();
		v.put("today_crnt_temp", 77);
		// The row changes before UPDATE_FINISH, so the page bound after the finish broadcast reads
		// 77.
		app.getContentResolver().update(seoul, v, null, null);
		app.sendBroadcast(new Intent("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, page.findViewById(R.id.refresh_forecast_p).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.refresh_forecast_iv).getVisibility());
		// The selected view is fetched again after the finish broadcast, and that view shows the
		// new value.
		View shown = ((ForecastGallery) gallery(activity)).getSelectedView();
		assertEquals("77", text(shown, R.id.detail_today_temp));
	}

	@Test
	public void linkOpensInfoUrlAndMenuOpensSettings() {
		addCity("Seoul", "9:00", 100, 50);
		ForecastActivity activity = start(new Intent(app, ForecastActivity.class));

		// The link opens the city's stored info_url with ACTION_VIEW.
		page(activity, 0).findViewById(R.id.accuweather_link).performClick();
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.accuweather.com/Seoul"), link.getData());

		// Menu item 0 starts SettingsActivity and the forecast screen finishes.
		assertTrue(shadowOf(activity).clickMenuItem(0));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noCityOpensSettingsAndFinishes() {
		// No city is stored. The widget id passed as EXTRA_APPWIDGET_ID (7) should reach the
		// settings screen as the "APPWIDGET_ID" extra.
		ForecastActivity activity = start(new Intent(app, ForecastActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(7, settings.getIntExtra("APPWIDGET_ID", 0));
		assertTrue(activity.isFinishing());
	}
}
