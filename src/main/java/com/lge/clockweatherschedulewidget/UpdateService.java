/*
 * Started service that keeps the widget redrawn while it lives. onCreate stores the service as a
 * static context and registers a receiver for time, date, zone, locale, configuration,
 * airplane-mode, shutdown and app actions, a screen on/off receiver, and observers on the
 * auto-time and date-format settings. Most events end in runUpdate, which calls
 * DailyBriefingProvider.updateAppWidget with that context and the _isUpdateRunning flag. Delayed
 * work goes through _handler, which starts ForecastUpdater with a request extra. onDestroy undoes
 * the registrations and clears the context, which makes isServiceAlive return false.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

/***********************************************************************************************
 * ClockWeatherScheduleWidget <UpdateService>
 * File Name   : UpdateService.java
 * Description : referred on update widget service
 **********************************************************************************************/
public class UpdateService extends Service {
	// Field
	private static Context _context = null;
	/**
	 * Serializes the body of runUpdate across callers.
	 */
	private static Object _lock = new Object();
	/**
	 * True only while runUpdate's body runs, and a call that sees it set returns without updating.
	 */
	private static boolean _isThreadRunning = false;
	/**
	 * Set by the UPDATE_START and UPDATE_FINISH actions and passed to the provider on each update.
	 */
	private static boolean _isUpdateRunning = false;
	/**
	 * Static guard that turns repeated register and unregister calls into no-ops.
	 */
	private static boolean _isObserverRegistered = false;
	/**
	 * Static guard for the main receiver, which the screen receiver registers and unregisters on
	 * every screen on and off.
	 */
	private static boolean _isReceiverRegistered = false;


	// Main Thread
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("UpdateService", "onCreate() ----------");
		initialize();
	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.d("UpdateService", "onBind() ----------");
		// Binding is not supported, and clients interact only through started commands and
		// broadcasts.
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("UpdateService", "onStartCommand" + intent);
		Log.d("UpdateService", "onStartCommand" + flags);
		Log.d("UpdateService", "onStartCommand" + startId);

		// Every start command redraws, including the one sent by UpdateReceiver when the service
		// was not alive.
		runUpdate();

		// START_STICKY lets the system recreate the service after it is killed, and onCreate then
		// registers everything again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("UpdateService", "onDestroy() ----------");
		vaporize();
	}

	private void initialize() {

		Log.d("UpdateService", "initialize() ----------");
		setContext(this);
		// Static fields outlive an instance, so a true flag left by a previous instance is cleared
		// here.
		setUpdateState(false);

		registerIntentReceivers();
		registerScrnIntentReceiver();
		registerContentObservers();
	}

	private void vaporize() {

		Log.d("UpdateService", "vaporize() ----------");
		unregisterIntentReceiver();
		unregisterScrnIntentReceiver();
		unregisterContentObservers();
		// Drops pending animation and user-update messages so none fire after the context is
		// cleared below.
		_handler.removeCallbacksAndMessages(null);

		// With the context null, isServiceAlive returns false and UpdateReceiver starts the
		// service again on its next matching broadcast.
		setContext(null);
		setUpdateState(false);
	}

	public static Context getContext() {

		Log.d("UpdateService", "getContext() ----------");
		return _context;
	}

	private static void setContext(Context context) {

		Log.d("UpdateService", "setContext() ----------");
		_context = context;
	}

	public static boolean isServiceAlive() {

		Log.d("UpdateService", "isServiceAlive() ----------");
		return getContext() != null;
	}

	/**
	 * Static so the receivers and observers can call it. It uses the static context, so a call
	 * made before onCreate or after onDestroy passes null to the provider.
	 */
	public static void runUpdate() {

		Log.d("UpdateService", "runUpdate() ----------");

		// If you are already doing update, ignore this request.
		if (!_isThreadRunning) {
			synchronized (_lock) {

				_isThreadRunning = true;

				Log.d("UpdateService", "runUpdate() start>>>>>>>----------" + getContext());
				DailyBriefingProvider.updateAppWidget(getContext(), null, null, isUpdateRunning());
				Log.d("UpdateService", "runUpdate() end>>>>>>>>>----------" + getContext());

				_isThreadRunning = false;
			}//end of synchronized
		}
	}

	/**
	 * Intent Receiver
	 */
	private void registerIntentReceivers() {

		// The screen-on path calls this again while the receiver may still be registered, and the
		// flag stops a second registration.
		if (!_isReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction(Intent.ACTION_DATE_CHANGED);
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			filter.addAction(Intent.ACTION_SHUTDOWN);
			filter.addAction(Intent.ACTION_LOCALE_CHANGED);
			filter.addAction("com.lge.clockweatherschedulewidget.UPDATE_ALL");
			filter.addAction("com.lge.clockweatherschedulewidget.action.UPDATE_START");
			filter.addAction("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH");
			filter.addAction("com.lge.launcher.SET_WIDGET_WORKSPACE");
			filter.addAction("com.lge.clockweatherschedulewidget.PLAY_ANIMATION");
			filter.addAction("com.lge.clockweatherschedulewidget.STATUS_ANIMATION");
			// A null permission and null scheduler mean any sender may deliver, and onReceive runs
			// on the main thread.
			registerReceiver(_receiver, filter, null, null);
			_isReceiverRegistered = true;
		}
	}

	private void unregisterIntentReceiver() {
		if (_isReceiverRegistered) {
			try {
				// IllegalArgumentException means the receiver was not registered, so it is ignored
				// and the flag is still reset.
				unregisterReceiver(_receiver);
			} catch (IllegalArgumentException e) {

			}
			_isReceiverRegistered = false;
		}
	}

	// Intent Receiver
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {

				// The default of 0 makes a missing setting count as airplane mode off.
				int airplane_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				boolean is_airplane_mode_off = airplane_mode == 0;

				if (is_airplane_mode_off) {
					// Only turning airplane mode off schedules a user update, 60000 ms (one
					// minute) later, and turning it on does nothing.
					sendMessageWith(MSG_USER_UPDATE, 60000L);
				}
			} else if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_CONFIGURATION_CHANGED.equals(action)
                    || "com.lge.clockweatherschedulewidget.UPDATE_ALL".equals(action)) {

				runUpdate();
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

				// A manual clock, date or zone change resets WeatherUtil's NTP state before
				// redrawing.
				WeatherUtil.setHasNtpTime(false);
				runUpdate();
			} else if ("com.lge.clockweatherschedulewidget.action.UPDATE_START".equals(action)) {

				// The flag is set before runUpdate so that this redraw already passes the new
				// value, and the FINISH branch does the same with false.
				setUpdateState(true);
				runUpdate();
			} else if ("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH".equals(action)) {

				setUpdateState(false);
				runUpdate();
			} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {

				WeatherUtil.setLocale();
				runUpdate();
			} else if ("com.lge.launcher.SET_WIDGET_WORKSPACE".equals(action)) {

				// getInt returns 0 for a missing key, so only an explicit -1 is swapped for the
				// provider's last widget id below.
				int id = intent.getExtras().getInt("widget_id");
				int pos = intent.getExtras().getInt("workspace_num");

				if (id == -1) {
					id = DailyBriefingProvider.getLastAppWidgetId();
				}

				// Records the id and its workspace position, updates the current workspace, and
				// then persists the widget info.
				WeatherUtil.addAppWidgetId(id);
				WeatherUtil.setAppWidgetPos(id, pos);
				WeatherScreenHelper.setCurrentWorkspace(getContext(), pos);
                WeatherUtil.storeAppWidgetInfo(getContext());
			} else if ("com.lge.clockweatherschedulewidget.PLAY_ANIMATION".equals(action)) {

				// The animation starts 1000 ms after the request.
				sendMessageWith(MSG_START_ANIMATION, 1000L);
			} else if ("com.lge.clockweatherschedulewidget.STATUS_ANIMATION".equals(action)) {

				// An intent without the "available" extra turns animation on.
				boolean status = intent.getBooleanExtra("available", true);
				WeatherScreenHelper.setAnimationAvailable(status);
			} else if (Intent.ACTION_SHUTDOWN.equals(action)) {

				// Reset the workspace number before the service stops.
				WeatherScreenHelper.setCurrentWorkspace(getContext(), 2);
				// stopSelf leads to onDestroy, which unregisters everything and clears the static
				// context.
				stopSelf();
			}
		}
	};

	/**
	 * Unguarded, unlike the main receiver, and called only from initialize, so it stays registered
	 * for the service's whole life.
	 */
	private void registerScrnIntentReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(_scrn_receiver, filter, null, null);
	}

	private void unregisterScrnIntentReceiver() {
		try {
			// Swallows the exception thrown when the receiver is not registered.
			unregisterReceiver(_scrn_receiver);
		} catch (IllegalArgumentException e) {

		}
	}

	// Intent Receiver for screen on/off
	private BroadcastReceiver _scrn_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Screen on registers the main receiver again, because screen off removed it and
				// time ticks stop while the screen is dark.
				registerIntentReceivers();

				// Clears the running flag so that this redraw is not skipped.
				_isThreadRunning = false;
				runUpdate();
				// Schedules the animation 1000 ms after the screen comes on.
				sendMessageWith(MSG_START_ANIMATION, 1000L);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				unregisterIntentReceiver();
			}
		}
	};

	public static boolean isUpdateRunning() {
		return _isUpdateRunning;
	}

	public static void setUpdateState(boolean isUpdateStarted) {
		_isUpdateRunning = isUpdateStarted;
	}

    /***********************************************************
     * Handler for playing animation and user update
    ***********************************************************/
	private static final int MSG_USER_UPDATE = 1;
	/**
	 * The what codes: 0 starts the animation and 1 starts a user update, both through
	 * ForecastUpdater.
	 */
	private static final int MSG_START_ANIMATION = 0;
	/**
	 * With no Looper argument, the Handler binds to the thread that builds the service, which is
	 * the main thread for a service.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.d("UpdateService", "handleMessage() ----------");

			switch (msg.what) {
				case MSG_START_ANIMATION:

					// Start animation
					Intent animation_intent = new Intent(_context, ForecastUpdater.class);
					// The two cases differ only in the boolean extra set on the ForecastUpdater
					// intent.
					animation_intent.putExtra("anim_request", true);
					startService(animation_intent);
					break;

				case MSG_USER_UPDATE:

					// Start user update
					Intent update_intent = new Intent(_context, ForecastUpdater.class);
					update_intent.putExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", true);
					startService(update_intent);
					break;
			}
		}
	};

	/***********************************************************
	 * Observer
	***********************************************************/
	private void registerContentObservers() {

		if (!_isObserverRegistered) {
			Uri uri;

			// Both registrations pass notifyForDescendants true.
			uri = Settings.System.getUriFor(Settings.System.AUTO_TIME);
			registerObserver(uri, _dateAutoObserver);

			uri = Settings.System.getUriFor(Settings.System.DATE_FORMAT);
			registerObserver(uri, _dateformatObserver);

			_isObserverRegistered = true;
		}
	}

	private void registerObserver(Uri uri, ContentObserver contentObserver) {

		getContentResolver().registerContentObserver(uri, true, contentObserver);
	}

	private void unregisterContentObservers() {

		if (_isObserverRegistered) {
			unregisterObserver(_dateformatObserver);
			unregisterObserver(_dateAutoObserver);
			_isObserverRegistered = false;
		}
	}

	private void unregisterObserver(ContentObserver observer) {

		ContentResolver resolver = getContentResolver();
		resolver.unregisterContentObserver(observer);
	}

	// Content Observer for Date Format Change
	private ContentObserver _dateformatObserver = new ContentObserver(new Handler()) {
		// A date-format change redraws at once.
		public void onChange(boolean selfChange) {

			Log.d("UpdateService", "onChange() ----------");
			super.onChange(selfChange);

			runUpdate();
		}
	};

	// Content Observer for Auto Time Observer
	private ContentObserver _dateAutoObserver = new ContentObserver(new Handler()) {
		// An auto-time toggle only resets both NTP flags and does not redraw.
		public void onChange(boolean selfChange) {

			Log.d("UpdateService", "onChange() ----------");
			super.onChange(selfChange);

			WeatherUtil.setHasNtpTime(false);
			WeatherUtil.setNtpTriedEnough(false);
		}
	};

	private void sendMessageWith(int what, long delay) {

		Log.d("UpdateService", "sendMessageWith() ----------");
		// obtainMessage takes a pooled Message, and the delay is in milliseconds.
		Message msg = _handler.obtainMessage(what);
		_handler.sendMessageDelayed(msg, delay);
	}
}
