/*
 * Checks the "my location" path from Settings. A MY_LOCATION result from city search opens a
 * progress dialog, and a background search takes a fix from the shadow location manager. The
 * search asks the weather server stub for the city and stores it as a GPS user city. myLocation()
 * fakes the search result, progress() takes the dialog, awaitEnd() idles the main looper until the
 * dialog closes, and rows() dumps the stored cities. With a last known location the search
 * finishes on its own. Without one, awaitListener() waits for the registered listener, and the
 * test then simulates a fix or lets the timeout pass.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

import stubs.WeatherServerStub;

/** My location: Settings gets MY_LOCATION, MyLocationFinder finds the city. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
	/**
	 * One provider is used both to enable location and to build every fix.
	 */
	private static final String GPS = LocationManager.GPS_PROVIDER;
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowLocationManager locations;
	private WeatherServerStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The shadow lets tests set the last known location, simulate fixes and inspect the
		// registered listeners.
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Enabled for every test; noProviderAsksToEnableLocation turns location off instead.
		locations.setProviderEnabled(GPS, true);
		serve(new WeatherServerStub());
	}

	@After
	public void tearDown() {
		stub.stop();
		WeatherServerStub.clearProxy();
	}

	/**
	 * Stops the current stub before the new one starts, so one server runs at a time. stub is null
	 * only on the first call, from setUp.
	 */
	private void serve(WeatherServerStub server) throws Exception {
		if (stub != null)
			stub.stop();
		stub = server;
		stub.start();
		stub.useAsProxy();
	}

	/**
	 * Only latitude and longitude are set; no time or accuracy.
	 */
	private static Location at(double lat, double lon) {
		Location l = new Location(GPS);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** Opens city search from Settings and answers it with MY_LOCATION. */
	private static void myLocation(SettingsActivity a) {
		// The click starts search for a result. receiveResult then hands Settings the reply search
		// would send, so SearchCityActivity never runs.
		a.findViewById(R.id.newcity_btn).performClick();
		shadowOf(a).receiveResult(new Intent(a, SearchCityActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("MY_LOCATION", true));
	}

	/** Returns the progress dialog MY_LOCATION shows. */
	private static ProgressDialog progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the newest dialog is a showing ProgressDialog, so it must be called right
		// after myLocation().
		assertTrue(d instanceof ProgressDialog && d.isShowing());
		return (ProgressDialog) d;
	}

	/** Idles the main looper until the search has reported and closed its progress dialog. */
	private static void awaitEnd(Dialog progress, long millis) throws InterruptedException {
		// A deadline rather than a round count, because callers pass 5 s or 20 s. The idle after
		// the loop runs what the closing posted, and the final assertion turns a timeout into a
		// failure.
		long end = System.currentTimeMillis() + millis;
		while (progress.isShowing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}

	/** A search that ends by itself; returns its progress dialog. */
	private static ProgressDialog search(SettingsActivity a) throws InterruptedException {
		myLocation(a);
		ProgressDialog d = progress();
		awaitEnd(d, 5000);
		return d;
	}

	/** Waits until the search thread listens for a fix (no last known location). */
	private void awaitListener() throws InterruptedException {
		// Up to 500 rounds of 10 ms; exactly one listener must be registered by then.
		for (int i = 0; i < 500 && locations.getLocationUpdateListeners().isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(1, locations.getLocationUpdateListeners().size());
	}

	/** Whether the search thread SettingsActivity started still runs (its report not yet sent). */
	private static boolean searching() {
		// Scans every live thread's stack for a MyLocationFinder frame; any hit counts as still
		// searching.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(MyLocationFinder.class.getName()))
					return true;
		return false;
	}

	/** The stored cities by set_time: names, country, request, time zone, is_gps, lastUpdated. */
	private String rows() {
		// The column order matches the expected strings below, and ordering by set_time puts a row
		// with a lower set_time first.
		Cursor c = app.getContentResolver().query(ClockWeatherContentProvider.UserCity.CONTENT_URI,
				new String[] { "city_en", "city_ko", "state_ko", "country_en", "country_ko", "request",
						"timezone", "is_gps", "lastUpdated", "set_time" }, null, null, "set_time asc");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : "|").append(c.getString(i));
			sb.append('\n');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void foundCityIsStoredFirstAndDownloaded() throws Exception {
		// A plain, non-GPS city with set_time 5000 that has been fetched once.
		ContentValues seoul = new ContentValues();
		seoul.put("city_en", "Seoul");
		seoul.put("set_time", 5000L);
		seoul.put("lastUpdated", 1L);
		app.getContentResolver().insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, seoul);
		// Greenwich: a longitude that Double.toString would write as -5.0E-4
		locations.setLastKnownLocation(GPS, at(51.4779, -0.0005));
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		ProgressDialog d = search(a);

		// London is stored as a GPS city with set_time 4999, one below Seoul's 5000, so it comes
		// first; lastUpdated -1 shows no weather yet, while Seoul is left as inserted.
		assertEquals("London|런던|잉글랜드|United Kingdom|영국|cityId:1016|0:00|1|-1|4999\n"
				+ "Seoul|null|null|null|null|0|null|0|1|5000\n", rows());
		WorldCityInfo first = (WorldCityInfo) ((ListView) a.findViewById(R.id.city_list)).getAdapter()
				.getItem(0);
		assertTrue(first.isGpsCity);
		assertEquals("London", first.city_en);
		// Storing the city also starts the forecast download.
		assertEquals(ForecastUpdater.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The progress dialog is still the newest, so no error or retry dialog followed.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void samePlaceKeepsOneGpsRowAnotherPlaceReplacesIt() throws Exception {
		locations.setLastKnownLocation(GPS, at(37.57, 126.98));
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		search(a);
		ContentValues updated = new ContentValues();
		updated.put("lastUpdated", 7L);
		// Marks every row with lastUpdated 7, so the next search shows whether the GPS row was
		// kept or rewritten.
		app.getContentResolver().update(ClockWeatherContentProvider.UserCity.CONTENT_URI, updated, null, null);

		// no last known location: the fix comes as an update, near Seoul again
		locations.setLastKnownLocation(GPS, null);
		myLocation(a);
		ProgressDialog d = progress();
		awaitListener();
		// Near the first fix, so it should resolve to the same city.
		locations.simulateLocation(at(37.6, 127.1));
		awaitEnd(d, 5000);
		// The listener is removed once a fix has arrived.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		// Still one row, with lastUpdated 7 kept; only set_time moved to -1.
		assertEquals("Seoul|서울|서울|South Korea|대한민국|cityId:1001|9:00|1|7|-1\n", rows());

		// the replaced row holds the new city and waits for its weather
		locations.setLastKnownLocation(GPS, at(35.7, 139.7));
		search(a);
		// The one row now holds Tokyo, with lastUpdated back to -1 and set_time -2.
		assertEquals("Tokyo|도쿄|도쿄|Japan|일본|cityId:1033|9:00|1|-1|-2\n", rows());
	}

	@Test
	public void serverAnswerOutsideWorldListKeepsItsNamesAndFailureStoresNothing() throws Exception {
		// A stub whose only city is not in the world city list.
		serve(new WeatherServerStub(Collections.singletonList("1099|Springfield|Ohio|39.92|-83.81|-5|1|70|70|1|"
				+ "6:00 AM|8:00 PM" + String.join("", Collections.nCopies(7, "|1,80,60,33,70,55")))));
		locations.setLastKnownLocation(GPS, at(40.0, -84.0));
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		search(a);
		// Names and state come from the server answer, and both country fields are empty; city_ko
		// repeats the English name.
		assertEquals("Springfield|Springfield|Ohio|||cityId:1099|-5:00|1|-1|-1\n", rows());

		// an answer with no city (failure document) stores nothing and asks nothing
		app.getContentResolver().delete(ClockWeatherContentProvider.UserCity.CONTENT_URI, null, null);
		// With an empty city list the stub answers with its failure document.
		serve(new WeatherServerStub(Collections.<String>emptyList()));
		ProgressDialog d = search(a);
		assertEquals("", rows());
		// No dialog followed the progress dialog.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noProviderAsksToEnableLocation() {
		locations.setLocationEnabled(false);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		myLocation(a);
		// Lets the dialog request posted to the main looper run.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.location_dis_title_dlg), shadowOf(dialog).getTitle());
		// No search started, so no progress dialog was shown.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void noFixInTimeOffersRetryAndADismissedSearchStoresNothing() throws Exception {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		myLocation(a);
		ProgressDialog d = progress();
		awaitListener();

		// FIX_TIME_OUT (10 s) passes with no fix
		awaitEnd(d, 20000);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gps_time_out), shadowOf(retry).getMessage().toString());
		// The timeout also removes the location listener.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// retry searches again; the user cancels that search
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		d = progress();
		awaitListener();
		// Cancelling the progress dialog is the user's dismissal.
		d.cancel();
		// Waits up to about 5 s for the search thread to end, idling so anything it posts is
		// handled.
		for (int i = 0; i < 500 && searching(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(searching());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		// A cancelled search shows no dialog of its own afterwards.
		assertEquals(d, ShadowDialog.getLatestDialog());
		assertEquals("", rows());
	}
}
