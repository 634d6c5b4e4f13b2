/*
 * Checks that the forecast download service fills user city rows from a local weather server stub
 * and broadcasts a start and a finish around each run. Each test inserts rows through the content
 * provider with city() and runs the service through update(). update() listens for the two
 * broadcasts and idles the main looper until the finish arrives. row() then reads each row back as
 * one pipe-joined string for exact comparison. A fresh stub is started and installed as proxy
 * before every test and stopped and cleared after it, so no server state carries between tests.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.WeatherServerStub;

/** The weather download: ForecastUpdater fetches from the weather server stub into usercity rows. */
@RunWith(RobolectricTestRunner.class)
public class ForecastUpdaterTest {
	/**
	 * Broadcast actions are this prefix plus "UPDATE_START" or "UPDATE_FINISH".
	 */
	private static final String ACTION = "com.lge.clockweatherschedulewidget.action.";
	/**
	 * row() reads every entry but the last as a string and the last as a long, so lastUpdated must
	 * stay the final name here.
	 */
	private static final String[] COLUMNS = ("today_crnt_icon today_crnt_temp today_crnt_realfeel is_daylight sunrise"
			+ " sunset info_url today_icon today_high_temp today_low_temp next1_icon next1_high_temp next1_low_temp"
			+ " next2_icon next2_high_temp next2_low_temp next3_icon next3_high_temp next3_low_temp next4_icon"
			+ " next4_high_temp next4_low_temp next5_icon next5_high_temp next5_low_temp next6_icon next6_high_temp"
			+ " next6_low_temp lastUpdated").split(" ");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test method, so this is the start time of the current
	 * test; row() prints any lastUpdated at or after it as "new".
	 */
	private final long start = System.currentTimeMillis();
	private WeatherServerStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		stub = new WeatherServerStub();
		stub.start();
		stub.useAsProxy();
		// with UpdateService alive ForecastUpdater does not wait 1.5 s for it
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		stub.stop();
		WeatherServerStub.clearProxy();
	}

	/**
	 * A lastUpdated of -1 means "never fetched": neither lastUpdated nor today_crnt_temp is
	 * written, so the provider's defaults stand. city_en and request both get the request string,
	 * and the returned URI addresses the one inserted row for row().
	 */
	private Uri city(String request, long lastUpdated, int temp) {
		ContentValues values = new ContentValues();
		values.put("city_en", request);
		values.put("request", request);
		if (lastUpdated != -1) {
			values.put("lastUpdated", lastUpdated);
			values.put("today_crnt_temp", temp);
		}
		return app.getContentResolver().insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, values);
	}

	/** The row's COLUMNS joined by '|', its lastUpdated as "new" when set during this test. */
	private String row(Uri uri) {
		try (Cursor c = app.getContentResolver().query(uri, COLUMNS, null, null, null)) {
			assertTrue(c.moveToFirst());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < COLUMNS.length - 1; i++) {
				sb.append(c.getString(i)).append('|');
			}
			// Read as a number rather than text so it can be compared with start; for example, a
			// row seeded with 1000 prints "1000", and one the service rewrote prints "new".
			long lastUpdated = c.getLong(COLUMNS.length - 1);
			return sb.append(lastUpdated >= start ? "new" : Long.toString(lastUpdated)).toString();
		}
	}

	/** Runs the service as the host does and returns the broadcasts it sent, once UPDATE_FINISH came. */
	private List<String> update(boolean user) throws InterruptedException {
		// Actions are kept in arrival order, so the assertions also check that UPDATE_START came
		// before UPDATE_FINISH.
		final List<String> sent = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter(ACTION + "UPDATE_START");
		filter.addAction(ACTION + "UPDATE_FINISH");
		// Registered before the service starts, otherwise the start broadcast could be sent before
		// anyone listens.
		app.registerReceiver(receiver, filter);
		Intent intent = new Intent(app, ForecastUpdater.class)
				.putExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", user);
		Robolectric.buildService(ForecastUpdater.class, intent).create().startCommand(0, 1);
		// At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so queued
		// broadcasts are delivered. On timeout the partial list is returned and the caller's
		// assertion shows what arrived.
		for (int i = 0; i < 1000 && !sent.contains(ACTION + "UPDATE_FINISH"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Without this, a later update() call in the same test would also fill this list.
		app.unregisterReceiver(receiver);
		return sent;
	}

	/** The toast is shown from a thread of its own, after the main looper handled the request. */
	private int awaitToasts(int count) throws InterruptedException {
		// At most 300 rounds of 10 ms, about 3 s. The real count is returned even when short, so
		// assertEquals reports the number actually shown.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.shownToastCount();
	}

	@Test
	public void newAndStaleCitiesGetCurrentAndSevenDayWeatherAndRecentCityIsLeft() throws InterruptedException {
		// Three cases: one row never fetched, one fetched at epoch millisecond 1000 (long stale),
		// and one fetched a minute before the test began.
		Uri seoul = city("cityId:1001", -1, 0);
		Uri busan = city("cityId:1002", 1000L, 50);
		long recent = start - 60000;
		Uri tokyo = city("cityId:1033", recent, 50);

		// A scheduled run, without the user flag.
		assertEquals(List.of(ACTION + "UPDATE_START", ACTION + "UPDATE_FINISH"), update(false));
		assertEquals("1|75|77|1|5:40 AM|7:50 PM|http://lgelc2.accu-weather.com/widget/lgelc2/forecast.asp?cityId=1001"
				+ "|1|82|66|2|84|67|3|80|65|6|78|64|12|74|62|4|79|63|1|83|66|new", row(seoul));
		// fetched more than 35 minutes ago
		String refetched = row(busan);
		assertTrue(refetched, refetched.startsWith("18|68|65|0|") && refetched.endsWith("|new"));
		// The recently fetched row is untouched: defaults, its seeded temperature of 50, the same
		// default triple for all seven days, and its exact old timestamp instead of "new".
		assertEquals("3|50|0|0|6:00 AM|6:00 PM|http://www.accuweather.com" + "|9999|0|0".repeat(7) + "|" + recent,
				row(tokyo));
	}

	@Test
	public void userUpdateFetchesAgainAndAFailedOneShowsTheToastAndKeepsTheRow() throws InterruptedException {
		Uri busan = city("cityId:1002", 1000L, 50);
		update(true);
		String fetched = row(busan);
		assertTrue(fetched, fetched.startsWith("18|68|65|0|5:30 AM|7:35 PM|") && fetched.endsWith("|new"));
		// a toast would have been asked for before UPDATE_FINISH, on the main looper idled since
		assertEquals(0, ShadowToast.shownToastCount());

		// the server answers an unknown location with its failure document
		Uri unknown = city("cityId:9999", 1000L, 50);
		// Snapshot taken before the failing run, to prove the failure writes nothing.
		String kept = row(unknown);
		assertEquals(List.of(ACTION + "UPDATE_START", ACTION + "UPDATE_FINISH"), update(true));
		// The single failed city yields exactly one toast.
		assertEquals(1, awaitToasts(1));
		assertEquals(app.getString(R.string.weather_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(kept, row(unknown));

		// no server at all
		stub.stop();
		// With the stub stopped the request cannot connect: a second toast appears, and the row
		// fetched earlier keeps its values.
		update(true);
		assertEquals(2, awaitToasts(2));
		assertEquals(fetched, row(busan));
	}
}
