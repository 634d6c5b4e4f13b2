/*
 * Checks SettingsActivity against user cities inserted through the content provider. The unit
 * buttons write the temperature scale preference, and the list shows the stored cities and marks
 * the first and GPS ones. Rows can be deleted, dragged and tapped, and the add button leads to
 * SearchCityActivity and back. start() builds a fresh activity and idles the main looper, so only
 * cities added with addCity() before it are shown. Tests that start again first tear the old
 * activity down through controller. storedCities() reads rows by set_time; the drag test uses it
 * to read back the order saved when the activity is left.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings: temperature unit, user city list, and the way to city search. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * The application context, shared by the activity and the direct provider queries.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * set_time sets the list order, lowest first, and a gps of 1 marks a GPS city.
	 */
	private void addCity(String name, long setTime, int gps) {
		ContentValues values = new ContentValues();
		values.put("city_en", name);
		values.put("set_time", setTime);
		values.put("is_gps", gps);
		resolver.insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, values);
	}

	private void start() {
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		// Runs work the activity posted during setup before a test looks at its views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.city_list);
	}

	private TextView cityView(int row) {
		// getChildAt only sees rows that are laid out, so row must be on screen.
		return (TextView) list().getChildAt(row).findViewById(R.id.settings_city);
	}

	/**
	 * Whether the row's city is emphasized. The host's Paint drops setFakeBoldText (isFakeBoldText
	 * stays false), so the skew set on the same branch tells the first row.
	 */
	private boolean emphasized(int row) {
		// Any nonzero skew counts as emphasized, and only the first row is expected to have one.
		return cityView(row).getPaint().getTextSkewX() != 0f;
	}

	private List<String> storedCities() {
		List<String> cities = new ArrayList<String>();
		// A null projection returns all columns, so city_en is found by name.
		Cursor c = resolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, null, null, null,
				"set_time asc");
		while (c.moveToNext()) {
			cities.add(c.getString(c.getColumnIndex("city_en")));
		}
		c.close();
		return cities;
	}

	@Test
	public void unitButtonsStoreTheTemperatureScale() {
		start();
		activity.findViewById(R.id.fahrenheit_btn).performClick();
		assertEquals("Fahrenheit", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("clockweather_temperature_scale", null));
		activity.findViewById(R.id.celsius_btn).performClick();
		assertEquals("Celsius", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("clockweather_temperature_scale", null));
	}

	@Test
	public void withNoCitySearchOpensAfter500msUnlessTheUserActs() {
		start();
		ShadowActivity shadow = shadowOf(activity);
		// Nothing is started before the 500 ms delay runs out.
		assertNull(shadow.getNextStartedActivityForResult());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(SearchCityActivity.class.getName(), started.intent.getComponent().getClassName());
		// Search is started for a result with request code 1.
		assertEquals(1, started.requestCode);

		// a tap within the delay keeps the search closed
		controller.pause().stop().destroy();
		start();
		activity.findViewById(R.id.celsius_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cityPickedInSearchIsListedAndFetched() {
		start();
		activity.findViewById(R.id.newcity_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Settings is paused and stopped while search is in front.
		controller.pause().stop();

		// Search is built with the exact intent Settings sent, so its result matches that request.
		ActivityController<SearchCityActivity> search = Robolectric.buildActivity(SearchCityActivity.class,
				started.intent).setup();
		((TextView) search.get().findViewById(R.id.search)).setText("London");
		ListView results = (ListView) search.get().findViewById(R.id.search_list);
		// Picks the first London result.
		results.performItemClick(null, 0, 0);
		assertTrue(search.get().isFinishing());

		// Hands Settings the result code and intent search finished with.
		shadowOf(activity).receiveResult(started.intent, shadowOf(search.get()).getResultCode(),
				shadowOf(search.get()).getResultIntent());
		// Bringing Settings back to the front shows the new city.
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list().getCount());
		assertEquals("London", cityView(0).getText().toString());
		// Adding a city also starts the forecast download.
		assertEquals(ForecastUpdater.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deleteAfterConfirmationRemovesTheCity() {
		addCity("Seoul", 100, 0);
		addCity("Tokyo", 200, 0);
		start();
		// Deleting asks for confirmation first; until the positive button is pressed both cities
		// stay.
		list().getChildAt(0).findViewById(R.id.deletecity_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Tokyo"), storedCities());
		assertEquals(1, list().getCount());
		assertEquals("Tokyo", cityView(0).getText().toString());
	}

	/**
	 * The event lands at the middle of row in the list's coordinates: half its width across, its
	 * top plus half its height down.
	 */
	private void touch(View view, int action, View row) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, row.getWidth() / 2f,
				row.getTop() + row.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void dragSwapsCitiesAndTheOrderIsStoredOnLeaving() {
		addCity("Seoul", 100, 0);
		addCity("Tokyo", 200, 0);
		addCity("Paris", 300, 0);
		start();
		ListView list = list();
		View row0 = list.getChildAt(0);
		View row1 = list.getChildAt(1);
		// Down on the first row, move to the second and up there swaps the two rows.
		touch(list, MotionEvent.ACTION_DOWN, row0);
		touch(list, MotionEvent.ACTION_MOVE, row1);
		touch(list, MotionEvent.ACTION_UP, row1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tokyo", cityView(0).getText().toString());
		assertEquals("Seoul", cityView(1).getText().toString());
		// Emphasis follows position: Tokyo, now first, is the emphasized row.
		assertTrue(emphasized(0));
		assertFalse(emphasized(1));

		// The new order is written only once the activity is left.
		controller.pause().stop().destroy();
		// Paris was not dragged and keeps its place.
		assertEquals(List.of("Tokyo", "Seoul", "Paris"), storedCities());
	}

	@Test
	public void rowTapOpensItsForecast() {
		addCity("Seoul", 100, 0);
		addCity("Tokyo", 200, 0);
		start();
		list().getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForecastActivity.class.getName(), intent.getComponent().getClassName());
		// DETAIL_INDEX is the tapped row's position.
		assertEquals(1, intent.getIntExtra("DETAIL_INDEX", -1));
		controller.pause();
		// Opening a forecast finishes Settings.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listMarksFirstAndGpsCitiesAndHoldsAtMostSix() {
		// One GPS city plus four others makes five, below the limit, so adding stays enabled.
		addCity("Seoul", 100, 1);
		for (int i = 1; i < 5; i++) {
			addCity("City" + i, 100 + i, 0);
		}
		start();
		assertTrue(activity.findViewById(R.id.newcity_btn).isEnabled());
		assertTrue(emphasized(0));
		assertFalse(emphasized(1));
		// Only the GPS row gets the location marker background.
		assertNotNull(list().getChildAt(0).findViewById(R.id.mylocation_img).getBackground());
		assertNull(list().getChildAt(1).findViewById(R.id.mylocation_img).getBackground());

		controller.pause().stop().destroy();
		// A sixth city is added while no activity is open.
		addCity("City5", 105, 0);
		start();
		assertEquals(6, list().getCount());
		// At six cities the add button is disabled.
		assertFalse(activity.findViewById(R.id.newcity_btn).isEnabled());
	}
}
