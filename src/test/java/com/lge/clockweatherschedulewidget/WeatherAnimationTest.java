/*
 * Drives the weather animation through Robolectric with a single Seoul city whose icon is 18, and
 * UpdateService already started. launcher() fakes the top task and the widget's workspace.
 * trigger() sends an action, lets UpdateService start ForecastUpdater, runs that update to its
 * finish broadcast and returns the activity started, or null. Tests cover the animation starting,
 * its absence when unavailable or under another launcher, icon-to-frame mapping with existing
 * resources, and WeatherScreenActivity finishing on bad input or stop broadcasts.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The weather animation: the launcher's broadcasts, ForecastUpdater, WeatherScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAnimationTest {
	/**
	 * Prefix of the app's package, used to build its broadcast action names.
	 */
	private static final String PKG = "com.lge.clockweatherschedulewidget.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Static state left by another test, such as a running flag or the animation switch, would
		// change what the triggers do.
		TestSupport.reset();
		ContentValues values = new ContentValues();
		values.put("city_en", "Seoul");
		values.put("timezone", "9:00");
		values.put("lastUpdated", System.currentTimeMillis());
		values.put("today_crnt_icon", 18);
		// Icon 18 is the one the play test expects to map to animation 1.
		app.getContentResolver().insert(ClockWeatherContentProvider.UserCity.CONTENT_URI, values);
		// The service is created and started here so that its receivers handle the broadcasts that
		// launcher() and trigger() send later.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
	}

	/** Plays the launcher: its package on top, and the widget placed on the workspace shown. */
	private void launcher(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Launcher");
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(task);
		// setTasks makes this the only running task ActivityManager reports, so any check of the
		// top package sees pkg.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		// Tells the app that widget 7 sits on workspace 2.
		send(new Intent("com.lge.launcher.SET_WIDGET_WORKSPACE").putExtra("widget_id", 7)
				.putExtra("workspace_num", 2));
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Robolectric posts broadcasts to the main looper, so idle() delivers them before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the trigger, runs the ForecastUpdater that UpdateService starts 1 s later, returns the activity it starts. */
	private Intent trigger(String action) throws InterruptedException {
		send(new Intent(action));
		// Advancing the paused looper clock one second runs UpdateService's delayed start of
		// ForecastUpdater.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(ForecastUpdater.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getBooleanExtra("anim_request", false));

		// A one-element array lets the anonymous receiver set a flag that the polling loop reads.
		final boolean[] finished = { false };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished[0] = true;
			}
		};
		app.registerReceiver(receiver, new IntentFilter(PKG + "action.UPDATE_FINISH"));
		Robolectric.buildService(ForecastUpdater.class, update).create().startCommand(0, 1);
		// run() works on its own thread; its UPDATE_FINISH comes after any activity start
		for (int i = 0; i < 500 && !finished[0]; i++) {
			// Polls up to 500 times every 10 ms, about five seconds in all, and idles the main
			// looper so the finish broadcast from the worker thread gets delivered; the started
			// activity is read only after that.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(finished[0]);
		app.unregisterReceiver(receiver);
		// Returns null when no activity was started, which the negative test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void playAnimationStartsTheFirstCitysAnimation() throws InterruptedException {
		launcher("com.lge.launcher");
		Intent screen = trigger(PKG + "PLAY_ANIMATION");
		assertNotNull(screen);
		assertEquals(WeatherScreenActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(1, screen.getIntExtra("anim_num", -1)); // rainy, for icon 18
		assertEquals(0, screen.getIntExtra("request_from", -1));
		assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void noAnimationWhenUnavailableOrLauncherNotOnTop() throws InterruptedException {
		launcher("com.lge.launcher");
		send(new Intent(PKG + "STATUS_ANIMATION").putExtra("available", false));
		assertNull(trigger(PKG + "PLAY_ANIMATION"));

		send(new Intent(PKG + "STATUS_ANIMATION").putExtra("available", true));
		launcher("com.android.launcher");
		assertNull(trigger(Intent.ACTION_SCREEN_ON));
	}

	@Test
	public void iconsMapToAnimationsWhoseFramesExist() {
		// Pairs of icon number and expected animation number, e.g. icon 18 gives 1, as in the play
		// test.
		int[][] iconToAnim = { { 1, 0 }, { 7, 2 }, { 18, 1 }, { 22, 3 }, { 27, 0 } };
		for (int[] pair : iconToAnim) {
			assertEquals("icon " + pair[0], pair[1], WeatherScreenHelper.getAnimationIcon(pair[0]));
		}
		// Animation 4 uses the same first frame id as animation 0.
		assertEquals(WeatherScreenHelper.getAnimationId(0), WeatherScreenHelper.getAnimationId(4));

		// the frame loop decodes getAnimFrameNr(i) consecutive ids from getAnimationId(i)
		Resources res = app.getResources();
		String[] names = { "sunny_", "rainy_", "cloudy_", "snowy_" };
		for (int i = 0; i < 4; i++) {
			int first = WeatherScreenHelper.getAnimationId(i);
			// Takes the digits after the prefix in the first frame's entry name, so later frames
			// can be checked as start plus k.
			int start = Integer.parseInt(res.getResourceEntryName(first).substring(names[i].length()));
			for (int k = 0; k < WeatherScreenHelper.getAnimFrameNr(i); k++) {
				// Frame k must be the resource at id first + k and named with the next five-digit
				// number, and each must decode to a bitmap, because the frame loop steps through
				// ids by adding k.
				assertEquals(String.format("%s%05d", names[i], start + k), res.getResourceEntryName(first + k));
				assertNotNull(BitmapFactory.decodeResource(res, first + k));
			}
		}
	}

	@Test
	public void screenFinishesOnBadRequestAndOnStopOrWorkspaceChange() {
		Intent bad = new Intent(app, WeatherScreenActivity.class).putExtra("request_from", 2);
		// A request_from of 2, unlike the 0 the play path sends, makes the activity finish during
		// create.
		assertTrue(Robolectric.buildActivity(WeatherScreenActivity.class, bad).create().get().isFinishing());

		// Each action gets a fresh activity, so one finishing cannot mask the other.
		for (String action : new String[] { PKG + "STOP_ANIMATION", "com.lge.launcher.CHANGE_WORKSPACE" }) {
			Intent play = new Intent(app, WeatherScreenActivity.class).putExtra("anim_num", 3)
					.putExtra("request_from", 0);
			// no window focus here: it would start the thread that waits for the surface
			ActivityController<WeatherScreenActivity> screen =
					Robolectric.buildActivity(WeatherScreenActivity.class, play).create().start().resume();
			assertFalse(screen.get().isFinishing());
			send(new Intent(action));
			// isFinishing is checked right after the looper drains, so the broadcast itself must
			// cause finish().
			assertTrue(action, screen.get().isFinishing());
		}
	}
}
