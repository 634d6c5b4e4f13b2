/*
 * Tests the daily briefing widget end to end, with Robolectric's ShadowAppWidgetManager as host.
 * place() creates the widget and runs the UpdateService that its update started, and the helpers
 * read back the widget's inflated views by id. City, news and calendar rows go in through the
 * app's own provider URIs, with stub providers registered under the news and calendar authorities,
 * and broadcasts are delivered by idling the main looper. Tests cover the first city's clock and
 * weather, configuration, the news and schedule sections, refresh and progress states, observers,
 * and settings cleanup on deletion.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubs.CalendarProviderStub;
import stubs.NewsProviderStub;

/** The home-screen widget: placed by Robolectric's AppWidgetManager as the host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Prefix of the widget's own action names; UPDATE_START, UPDATE_FINISH and
	 * DAILYBRIEFING_REFRESH_START are appended to it.
	 */
	private static final String ACTION = "com.lge.clockweatherschedulewidget.action.";
	/**
	 * Clock digit views in reading order (hour tens, hour units, minute tens, minute units),
	 * matched against the digits 0 to 3 from face().
	 */
	private static final int[] CLOCK = { R.id.widget_time_hour_l, R.id.widget_time_hour_r,
			R.id.widget_time_min_l, R.id.widget_time_min_r };
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * Preference file that holds the per-widget section switches, keyed as the widget id followed
	 * by _key_setting_<section>_enable.
	 */
	private final SharedPreferences settings =
			context.getSharedPreferences("daliy_briefing_setting", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		// Without this, static fields would carry a previous test's widget ids and flags into this
		// one.
		TestSupport.reset();
	}

	/** The host places a widget: its APPWIDGET_UPDATE starts UpdateService, which draws it. */
	private int place() {
		// Creating the widget sends its update, which starts UpdateService; the shadow only
		// records that start, so runStartedService builds the service and runs it.
		int id = widgets.createWidget(DailyBriefingProvider.class, R.layout.layout_all_dailybriefing);
		runStartedService();
		return id;
	}

	/** Places a widget, turns one section on in its settings and redraws it. */
	private int placeWith(String section) {
		int w = place();
		// commit() writes synchronously, so the redraw that follows reads the new switch.
		settings.edit().putBoolean(w + "_key_setting_" + section + "_enable", true).commit();
		broadcast(new Intent("com.lge.clockweatherschedulewidget.UPDATE_ALL"));
		return w;
	}

	private void runStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Fails if the recorded start is for any other service.
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int widget, int id) {
		return widgets.getViewFor(widget).findViewById(id);
	}

	private String text(int widget, int id) {
		return ((TextView) view(widget, id)).getText().toString();
	}

	private int shown(int widget, int id) {
		return view(widget, id).getVisibility();
	}

	private int image(int widget, int id) {
		// Gives the resource id the shown drawable was created from, so tests compare it against
		// R.drawable ids.
		return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
	}

	private Uri addCity(String city, String timezone, long setTime, long lastUpdated) {
		ContentValues values = new ContentValues();
		values.put("city_en", city);
		values.put("timezone", timezone);
		values.put("set_time", setTime);
		values.put("lastUpdated", lastUpdated);
		values.put("today_crnt_icon", "1");
		// The stored 77 shows as is under Fahrenheit and as 25 under Celsius, since (77 - 32) × 5
		// / 9 = 25.
		values.put("today_crnt_temp", 77);
		// sunrise equal to sunset wraps around the whole day: always day
		values.put("sunrise", "0:00 AM");
		values.put("sunset", "0:00 AM");
		return resolver.insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, values);
	}

	/** Date with short weekday, the four clock digit images and AM/PM of a zone at a time. */
	private List<Object> face(String zone, long time) {
		java.text.DateFormat date = DateFormat.getDateFormat(context);
		// This pattern yields text such as 0930 MON AM: characters 0 to 3 are the clock digits, 5
		// to 8 the weekday, and from 9 the AM or PM marker.
		SimpleDateFormat clock = new SimpleDateFormat("hhmm EEE a");
		date.setTimeZone(TimeZone.getTimeZone(zone));
		clock.setTimeZone(TimeZone.getTimeZone(zone));
		String s = clock.format(new Date(time));
		List<Object> face = new ArrayList<Object>();
		// The date line is the locale's short date, upper-cased, then a space and the upper-cased
		// short weekday.
		face.add(date.format(new Date(time)).toUpperCase() + " " + s.substring(5, 8).toUpperCase());
		for (int i = 0; i < 4; i++) {
			// Each digit character becomes its number, 0 to 9, which is mapped to the drawable for
			// that clock position.
			face.add(WeatherUtilHelper.getClockNumber(i, s.charAt(i) - '0'));
		}
		face.add(s.substring(9));
		return face;
	}

	/** The widget shows the zone's face as of before or of now (the minute may tick between). */
	private void assertFace(int widget, String zone, long before) {
		List<Object> shown = new ArrayList<Object>();
		shown.add(text(widget, R.id.widget_date));
		for (int id : CLOCK) {
			shown.add(image(widget, id));
		}
		shown.add(text(widget, R.id.widget_ampm));
		List<Object> now = face(zone, System.currentTimeMillis());
		assertTrue(shown + " vs " + now, shown.equals(face(zone, before)) || shown.equals(now));
	}

	@Test
	public void firstCityShowsClockWeatherAndScale() {
		// London is inserted first but has the larger set_time, and the test expects Seoul, with
		// set_time 1, to be the city shown.
		addCity("London", "0:00", 2, 0);
		Uri seoul = addCity("Seoul", "9:00", 1, System.currentTimeMillis());
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("clockweather_temperature_scale", "Fahrenheit").commit();
		long before = System.currentTimeMillis();
		int w = place();

		assertEquals("Seoul", text(w, R.id.widget_city));
		// Seoul's stored timezone 9:00 is checked as GMT+09:00.
		assertFace(w, "GMT+09:00", before);
		assertEquals(R.drawable.widget_weather_01_day_sunny_large, image(w, R.id.widget_currentIcon));
		assertEquals("77", text(w, R.id.widget_current_temp));
		assertEquals(View.VISIBLE, shown(w, R.id.widget_current_temp));
		assertTrue(text(w, R.id.widget_refresh).startsWith("Last update "));
		assertEquals(View.GONE, shown(w, R.id.widget_empty_city));

		// Celsius, and a sunrise just before a sunset a minute later: night all day
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("clockweather_temperature_scale", "Celsius").commit();
		ContentValues night = new ContentValues();
		night.put("sunset", "0:01 AM");
		resolver.update(seoul, night, null, null);
		// The scale change and the new sunset reach the widget only through this redraw.
		broadcast(new Intent("com.lge.clockweatherschedulewidget.UPDATE_ALL"));
		assertEquals("25", text(w, R.id.widget_current_temp));
		assertEquals(R.drawable.widget_weather_33_night_clear_large, image(w, R.id.widget_currentIcon));
	}

	@Test
	public void daylightSavingCityShowsTheIconOfItsShownClock() {
		// the zone's clock, an hour ahead for daylight saving, shows 12:xx, just after sunrise
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		// (47 - hour) % 24 - 12 puts the zone's standard time at 11 o'clock: for hour 5, 42 % 24 -
		// 12 = 6 and 5 + 6 = 11. The daylight-saving hour makes the shown clock 12, just after the
		// 11:59 AM sunrise, so the day icon means the shown clock was used.
		Uri city = addCity("Auckland", ((47 - hour) % 24 - 12) + ":00", 1, System.currentTimeMillis());
		ContentValues dst = new ContentValues();
		dst.put("is_daylight", 1);
		dst.put("sunrise", "11:59 AM");
		dst.put("sunset", "11:00 PM");
		resolver.update(city, dst, null, null);
		int w = place();
		assertEquals(R.drawable.widget_weather_01_day_sunny_large, image(w, R.id.widget_currentIcon));
	}

	@Test
	public void onUpdateWithNoCityShowsTheHintAloneAndSetsUpTheFirstStart() {
		int w = widgets.createWidget(DailyBriefingProvider.class, R.layout.layout_all_dailybriefing);
		// onUpdate is called directly, with no city stored and no service run, so this drawing
		// comes from the provider alone.
		widgets.getAppWidgetProviderFor(w).onUpdate(context, AppWidgetManager.getInstance(context), new int[] { w });
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		assertFalse(pref.getBoolean("clockweather_is_firsttime", true));
		assertEquals(3, pref.getInt("clockweather_current_workspace", -1));
		assertEquals(View.VISIBLE, shown(w, R.id.widget_empty_city));
		for (int id : new int[] { R.id.widget_city, R.id.widget_date, R.id.widget_time_hour_l,
				R.id.widget_time_min_r, R.id.widget_ampm, R.id.widget_current_temp }) {
			assertEquals(View.INVISIBLE, shown(w, id));
		}
	}

	@Test
	public void configurationStoresSectionsRedrawsAndReturnsTheId() {
		int w = place();
		// The configuration activity reads the widget id from the standard EXTRA_APPWIDGET_ID
		// extra.
		Intent start = new Intent(context, DailyBriefingConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w);
		DailyBriefingConfig config = Robolectric.buildActivity(DailyBriefingConfig.class, start).setup().get();
		ListView list = config.getListView();
		// Three sections; weather at position 0 is checked from the start.
		assertEquals(3, list.getCount());
		assertTrue(list.isItemChecked(0));
		list.performItemClick(null, 0, 0); // weather cannot be turned off
		// Position 1 turns news on, and schedule at position 2 stays off.
		list.performItemClick(null, 1, 1);
		assertTrue(list.isItemChecked(0));
		// OK stores the switches, redraws the widget, and returns the id with RESULT_OK, the
		// result an app widget host expects from configuration.
		config.findViewById(R.id.settingOkButton).performClick();

		assertTrue(settings.getBoolean(w + "_key_setting_weather_enable", false));
		assertTrue(settings.getBoolean(w + "_key_setting_news_enable", false));
		assertFalse(settings.getBoolean(w + "_key_setting_schedule_enable", true));
		assertEquals(View.VISIBLE, shown(w, R.id.news_container));
		assertEquals(View.GONE, shown(w, R.id.schedule_container));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(w, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());

		// Without an id extra the activity cancels and finishes at once.
		Activity noId = Robolectric.buildActivity(DailyBriefingConfig.class).setup().get();
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
	}

	@Test
	public void newsShowsNewestSummariesWithThumbnails() {
		// The stub answers under the news authority. Checks of stub.last after each redraw require
		// the widget to have closed what it read.
		NewsProviderStub stub = Robolectric.setupContentProvider(NewsProviderStub.class, "com.lge.android.news.provider");
		int w = placeWith("news");
		// With no news rows, the empty message shows and a tap opens the news settings rather than
		// the list.
		assertEquals(View.VISIBLE, shown(w, R.id.news_no_event));
		assertTrue(stub.last.isClosed());
		assertEquals(View.GONE, shown(w, R.id.news_articles_flipper));
		assertTapOpens(w, R.id.news_container, "com.lge.android.newswidget.NewsSettingsActivity");

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 PNG, so the decoded thumbnail's width can be checked.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues older = new ContentValues();
		older.put("summary", "Older story");
		// pubDate orders the items, so 200 is newer and comes first as item 1.
		older.put("pubDate", 100);
		resolver.insert(DailyBriefingDataSource.NewsDataSource.CONTENT_URI, older);
		ContentValues newer = new ContentValues();
		newer.put("summary", "Newer story");
		newer.put("pubDate", 200);
		newer.put("thumbnail", png.toByteArray());
		resolver.insert(DailyBriefingDataSource.NewsDataSource.CONTENT_URI, newer);
		// the widget's observer redraws it on the provider's change
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, shown(w, R.id.news_no_event));
		assertEquals(View.VISIBLE, shown(w, R.id.news_articles_flipper));
		assertEquals("Newer story", text(w, R.id.news_item1_subject));
		assertEquals(View.VISIBLE, shown(w, R.id.news_item1_img_thumbnail));
		ImageView thumbnail = view(w, R.id.news_item1_img_thumbnail);
		assertEquals(4, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		assertEquals("Older story", text(w, R.id.news_item2_subject));
		// The older story has no thumbnail, so its image view is hidden.
		assertEquals(View.GONE, shown(w, R.id.news_item2_img_thumbnail));
		assertTrue(stub.last.isClosed());
		assertTapOpens(w, R.id.news_container, "com.lge.android.newswidget.NewsListActivity");
	}

	@Test
	public void newsFlipperShowsEachItemInTurn() {
		Robolectric.setupContentProvider(NewsProviderStub.class, "com.lge.android.news.provider");
		// Four items with pubDate 1 to 4; Story 4 is the newest and fills the first slot.
		for (int i = 1; i <= 4; i++) {
			ContentValues item = new ContentValues();
			item.put("summary", "Story " + i);
			item.put("pubDate", i);
			resolver.insert(DailyBriefingDataSource.NewsDataSource.CONTENT_URI, item);
		}
		int w = placeWith("news");
		// the launcher's window, shown on the screen, holds the widget
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		try {
			Robolectric.buildActivity(Activity.class).setup().get().setContentView(widgets.getViewFor(w));
		} finally {
			System.clearProperty("robolectric.areWindowsMarkedVisible");
		}
		ViewFlipper flipper = view(w, R.id.news_articles_flipper);
		assertEquals("Story 4", text(w, R.id.news_item1_subject));
		assertEquals(0, flipper.getDisplayedChild());
		// Advancing exactly one flip interval moves the flipper from child 0 to child 1.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(flipper.getFlipInterval()));
		assertEquals(1, flipper.getDisplayedChild());
	}

	private Intent assertTapOpens(int widget, int id, String activity) {
		view(widget, id).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity, started.getComponent().getClassName());
		return started;
	}

	private void addEvent(String title, Calendar begin, int selected) {
		long millis = begin.getTimeInMillis();
		// startDay and endDay are local Julian day numbers; getJulianDay takes the zone offset in
		// seconds, hence the division by 1000.
		int day = Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("begin", millis);
		values.put("end", millis + 3600000L);
		values.put("startDay", day);
		values.put("endDay", day);
		// An event with selected 0 is expected to stay off the widget.
		values.put("selected", selected);
		resolver.insert(DailyBriefingDataSource.CalendarDataSource.CONTENT_URI, values);
	}

	private Calendar today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void scheduleShowsTodaysSelectedEvents() throws InterruptedException {
		// Calendar is lenient, so hour 24 rolls over to midnight at the start of tomorrow.
		Calendar midnight = today(24, 0);
		long toMidnight = midnight.getTimeInMillis() - System.currentTimeMillis();
		if (toMidnight < 60000) { // keep the whole test on one day
			// Sleeping past midnight plus a second keeps today() and the widget's date on the same
			// day for the rest of the test.
			Thread.sleep(toMidnight + 1000);
		}
		CalendarProviderStub stub = Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		int w = placeWith("schedule");
		assertEquals(View.VISIBLE, shown(w, R.id.schedule_container));
		assertEquals(View.VISIBLE, shown(w, R.id.calendar_no_event));
		assertTrue(stub.last.isClosed());
		// today(0, 0) is used only for its day of month.
		assertEquals(Integer.toString(today(0, 0).get(Calendar.DAY_OF_MONTH)), text(w, R.id.calendar_date));
		assertEquals(new SimpleDateFormat("E").format(new Date()), text(w, R.id.calendar_weekday));

		// Events are inserted out of time order, one of them hidden and one tomorrow, so only
		// Standup and Review should show, sorted by start.
		addEvent("Review", today(15, 0), 1);
		addEvent("Hidden calendar", today(11, 0), 0);
		addEvent("Standup", today(9, 30), 1);
		Calendar tomorrow = today(10, 0);
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		addEvent("Tomorrow", tomorrow, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, shown(w, R.id.calendar_no_event));
		// Times use a 12-hour clock with two spaces before the title and a separate AM or PM view,
		// so 15:00 shows as 03:00 with PM.
		assertEquals("09:30  Standup", text(w, R.id.calendar_item1));
		assertEquals(View.VISIBLE, shown(w, R.id.calendar_time1_am));
		assertEquals(View.GONE, shown(w, R.id.calendar_time1_pm));
		assertEquals("03:00  Review", text(w, R.id.calendar_item2));
		assertEquals(View.GONE, shown(w, R.id.calendar_time2_am));
		assertEquals(View.VISIBLE, shown(w, R.id.calendar_time2_pm));
		// The third slot is hidden because only two events qualify.
		assertEquals(View.GONE, shown(w, R.id.calendar_schedule_event_item3));
		assertTrue(stub.last.isClosed());
		String calendar = "com.android.calendar.LaunchActivity";
		assertEquals(3, assertTapOpens(w, R.id.calendar_schedule_items, calendar).getIntExtra("DETAIL_VIEW_MODE", -1));
		assertEquals(0, assertTapOpens(w, R.id.calendar_date, calendar).getIntExtra("DETAIL_VIEW_MODE", -1));
	}

	@Test
	public void refreshStartsTheServiceAndDeletionRemovesSettings() {
		int w = widgets.createWidget(DailyBriefingProvider.class, R.layout.layout_all_dailybriefing);
		// the host's update requests are left unserved: the service is not running
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Before the service runs, this shows widget_refresh_forecast_p and hides _i; running the
		// service swaps them back.
		broadcast(new Intent(ACTION + "DAILYBRIEFING_REFRESH_START"));
		assertEquals(View.VISIBLE, shown(w, R.id.widget_refresh_forecast_p));
		assertEquals(View.GONE, shown(w, R.id.widget_refresh_forecast_i));
		runStartedService();
		assertEquals(View.GONE, shown(w, R.id.widget_refresh_forecast_p));
		assertEquals(View.VISIBLE, shown(w, R.id.widget_refresh_forecast_i));
		// a running service is not started again
		broadcast(new Intent("com.lge.launcher.CHANGE_WORKSPACE"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Widget w + 1's key must survive deleting w, so only w's keys are removed.
		settings.edit().putBoolean(w + "_key_setting_news_enable", true)
				.putBoolean(w + "_key_setting_schedule_enable", true)
				.putBoolean((w + 1) + "_key_setting_news_enable", true).commit();
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w));
		assertFalse(settings.contains(w + "_key_setting_news_enable"));
		assertFalse(settings.contains(w + "_key_setting_schedule_enable"));
		assertTrue(settings.contains((w + 1) + "_key_setting_news_enable"));
		// Deleting the widget also leaves last_update_datetime stored.
		assertNotNull(settings.getString("last_update_datetime", null));
	}

	@Test
	public void disableUnregistersTheObserversThatEnableRegistered() {
		place();
		Uri news = DailyBriefingDataSource.NewsDataSource.CONTENT_URI;
		Uri calendar = DailyBriefingDataSource.CalendarDataSource.CONTENT_URI;
		// Placing the widget registers exactly one observer on each URI.
		assertEquals(1, shadowOf(resolver).getContentObservers(news).size());
		assertEquals(1, shadowOf(resolver).getContentObservers(calendar).size());
		// the disable broadcast reaches a new provider instance
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, shadowOf(resolver).getContentObservers(news).size());
		assertEquals(0, shadowOf(resolver).getContentObservers(calendar).size());
	}

	@Test
	public void serviceRedrawsOnTickAndSwitchesProgressState() {
		// lastUpdated -1 leaves the city marked as never updated.
		Uri city = addCity("Seoul", "9:00", 1, -1);
		int w = place();
		// never updated: no temperature
		assertEquals(View.INVISIBLE, shown(w, R.id.widget_current_temp));

		ContentValues delhi = new ContentValues();
		delhi.put("timezone", "5:30");
		// A half-hour offset, 5:30, must reach the clock; the tick redraw shows it as GMT+05:30.
		resolver.update(city, delhi, null, null);
		long before = System.currentTimeMillis();
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertFace(w, "GMT+05:30", before);

		broadcast(new Intent(ACTION + "UPDATE_START"));
		// UPDATE_START and UPDATE_FINISH toggle the service's static running flag and swap the two
		// refresh views together.
		assertTrue(UpdateService.isUpdateRunning());
		assertEquals(View.VISIBLE, shown(w, R.id.widget_refresh_forecast_p));
		assertEquals(View.GONE, shown(w, R.id.widget_refresh_forecast_i));
		broadcast(new Intent(ACTION + "UPDATE_FINISH"));
		assertFalse(UpdateService.isUpdateRunning());
		assertEquals(View.GONE, shown(w, R.id.widget_refresh_forecast_p));
		assertEquals(View.VISIBLE, shown(w, R.id.widget_refresh_forecast_i));

		// airplane mode off asks a user weather update a minute later
		broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		// Checking at 59 and then 60 seconds of looper time pins the delay to exactly one minute.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(59));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ForecastUpdater.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getBooleanExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", false));
	}
}
