/*
 * A Service that, on each start command, stores the user-update and animation flags from the
 * intent, starts UpdateService if it is not alive, and then runs itself on a new thread. Only one
 * such thread proceeds at a time. It broadcasts UPDATE_START, downloads and parses XML for each
 * stored city whose data is missing or stale (or for every city on a user update), and writes the
 * current conditions and seven forecast entries back to the provider. It then broadcasts
 * UPDATE_FINISH and stops the service. A pass with no failures may launch WeatherScreenActivity
 * with an animation; failures counted in _failed_count trigger a toast only on user updates. The
 * flags are static, so they must be set before the thread starts.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ForecastUpdater extends Service implements Runnable {
	
	/**
	 * Static; when true, every city is fetched regardless of age, and failures are reported by
	 * toast.
	 */
	private static boolean _doUserUpdate = false;
	/**
	 * Static; one of the conditions checked by isAnimationAvailable.
	 */
	private static boolean _isAnimationRequested = false;
	/**
	 * Static monitor that serializes the update body across all service instances.
	 */
	private static Object _lock = new Object();
	/**
	 * Set under the class lock at the start of run and cleared inside _lock near the end; a thread
	 * that finds it set returns without broadcasting or stopping the service.
	 */
	private static boolean _isThreadRunning = false;
	private Context _context;
	
	/**
	 * True only when checkUpdateService had to start UpdateService; run then waits 1.5 s before
	 * updating.
	 */
	private boolean _isServiceStarting = false;
	/**
	 * Incremented once per failing city: a non-OK response, a null or failed parse result, a read
	 * error, or any other exception.
	 */
	private int _failed_count = 0;
	
	/**
	 * Column order matters: index 0 is the row id, 1 the location request, and 2 the lastUpdated
	 * time in milliseconds.
	 */
	private static final String[] PROJECTION_USERCITY = new String[] {
		"_id",
		"request",
		"lastUpdated"
	};

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset so that only a start that actually launches UpdateService causes the delay in run.
		_isServiceStarting = false;
		
		setContext(this);
		setUserTryToUpdate(intent.getBooleanExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", false));
		setAnimationRequest(intent.getBooleanExtra("anim_request", false));
		
		// Must run before the thread starts so that run sees the _isServiceStarting value set
		// here.
		checkUpdateService(getContext());
		
		new Thread(this).start();
		
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("ForecastUpdater", "onBind() ----------");
		return null;
	}
	
	private void setContext(Context context){ 
		Log.d("ForecastUpdater", "setContext() ----------");
		_context = context;
	}
	
	private Context getContext() {
		Log.d("ForecastUpdater", "getContext() ----------");
		return _context;
	}

	@Override
	public void run() {
		String anim_info;
		String[] detail;
		int icon;
		
		Log.d("ForecastUpdater", "run() ----------");
		
		// The check and the set happen under one lock, so two threads cannot both pass.
		synchronized (ForecastUpdater.class) {
			if (_isThreadRunning)
				return;
			else 
				_isThreadRunning = true;
		}
		
		if (_isServiceStarting) {
			_isServiceStarting = false;
			// Holds the update back 1.5 s after UpdateService has just been started.
			WeatherUtil.sleepThread(1500L);
		}		

		synchronized (_lock) {
			sendBroadcast(new Intent("com.lge.clockweatherschedulewidget.action.UPDATE_START"));

			if (updateWeather()) {
				if (isAnimationAvailable(this)) {
					anim_info = WeatherUtil.getAppWidgetCrntIcon(this);
					if (anim_info != null) {
						// The second colon-separated field is parsed as the icon number; for
						// example "a:12" gives icon 12.
						detail = anim_info.split(":");
	
						icon = Integer.parseInt(detail[1]);
						Intent intent = new Intent(this, WeatherScreenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("anim_num", WeatherScreenHelper.getAnimationIcon(icon));
						intent.putExtra("request_from", 0);
						startActivity(intent);
					}
				}
			}
			// Cleared before the finish broadcast, while _lock is still held.
			_isThreadRunning = false;
			
			sendBroadcast(new Intent("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH"));
			stopSelf();
		}
	}
	
	/**
	 * Check whether weather animation task is available mostly
	 * @param context 
	 * @return true means it is ready to get weather animation, or false
	 */
	private boolean isAnimationAvailable(Context context) {
		Log.d("ForecastUpdater", "isAnimationAvailable() ----------");
		// All five checks must hold: support, availability, an explicit request, the launcher on
		// top and the weather workspace shown.
		if (WeatherScreenHelper.isAnimationSupported() && WeatherScreenHelper.isAnimationAvailable())
			if (_isAnimationRequested) 
				if (WeatherScreenHelper.isLauncherOnTop(context))
					if (WeatherScreenHelper.isWeatherWorkspace(context))
						return true;
		return false;
	}
	
	private boolean updateWeather() {
		
		Log.d("ForecastUpdater", "updateWeather() ----------");
		
		Cursor cursor = null; 
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, PROJECTION_USERCITY, null, null, null);
			// An empty table returns false without raising _failed_count, so no animation and no
			// toast follow.
			if (cursor != null && cursor.getCount() <= 0) {
				cursor.close();
				return false;
			}
			
			if (cursor == null)
				return false;
			
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				long timestamp = cursor.getLong(2);
				// A row counts as stale once at least 2,100,000 ms (35 minutes) have passed; for
				// example, lastUpdated 1,000,000 and now 3,200,000 gives 2,200,000, so it is
				// refreshed.
				boolean isUpdateNecessary = (2100000 <= (WeatherUtil.currentTimeMillis(this.getContext()) - timestamp));
				// A timestamp of -1 marks a city that has never been fetched.
				if (timestamp == -1 || isUpdateNecessary || _doUserUpdate) {
					String request = cursor.getString(1);
					try {
						// The stored request value is appended to the query string unchanged.
						String url = "http://lgelc2.accu-weather.com/widget/lgelc2/weather-data.asp?location=" + request;
						URL updateURL = new URL(url);
						
						HttpURLConnection httpConnection = (HttpURLConnection) updateURL.openConnection();
						// A connect or read timeout throws, and the outer catch counts it as a
						// failure.
						httpConnection.setConnectTimeout(5000);
						httpConnection.setReadTimeout(5000);

						int responseCode = httpConnection.getResponseCode();
						
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream in = null;
							try {
								in = httpConnection.getInputStream();
								SAXParserFactory spf = SAXParserFactory.newInstance();
								spf.setNamespaceAware(true);
								SAXParser sp = spf.newSAXParser();
								XMLReader xr = sp.getXMLReader();
								try {
									// Turns off external entity resolution where the parser
									// supports these features.
									xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
									xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								} catch (SAXException e) {
									// The parser does not know these features; keep its defaults
								}

								AccuWeatherHandler handler = new AccuWeatherHandler();
								xr.setContentHandler(handler);
								xr.parse(new InputSource(in));

								WeatherSet cityset = handler.getWeatherSet();

								// Only a non-null set whose current condition did not fail is
								// written; the row is addressed by appending its id to the content
								// URI.
								if (cityset != null && !cityset.getWeatherCurrentCondition().isFailed()) {
									Uri uri = Uri.withAppendedPath(ClockWeatherContentProvider.UserCity.CONTENT_URI, id);
									ContentValues values = new ContentValues();

									setForecastData(cityset, values, cursor);
									
									resolver.update(uri, values, null, null);
								}
								else
									_failed_count++;
									
							} catch (IOException e) {
								_failed_count++;
								Log.w("ForecastUpdater", "Could not read data.", e);
							} finally {
								if (in != null) {
									try {
											in.close();
									} catch (IOException e) {
										Log.w("ForecastUpdater", "Could not close InputStream.", e);
									}
								}
							}
						} else {
							_failed_count++;
							Log.e("ForecastUpdater", "TH: response code-" + responseCode);
						}
						httpConnection.disconnect();
					} catch (Exception e) {
						_failed_count++;
						Log.w("ForecastUpdater", "TH: " + e);
					}
				}
			}
			
			// The update only counts as done when nothing failed
			return _failed_count <= 0;
			
		} finally {
			// Runs on every return, including the early ones, so the cursor is closed and any
			// failures are reported.
			WeatherUtil.closeCursor(cursor);
			// Network error popup
			if(_failed_count > 0)
			{
				// Waits 500 ms before queuing the toast message.
				WeatherUtil.sleepThread(500);
				String msg = getString(R.string.weather_unavailable);
				sendMessageToHandler(_toast_handler, msg, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Set whether user tries to update the weather data <br>
	 * This is related with check about weather update frequency
	 * @param doUserUpdate
	 */
	public static void setUserTryToUpdate(boolean doUserUpdate) {
		Log.d("ForecastUpdater", "setUserTryToUpdate() ----------");
		_doUserUpdate = doUserUpdate;
	}
	
	public static void setAnimationRequest(boolean isAnimRequested) {
		Log.d("ForecastUpdater", "setAnimationRequest() ----------");
		_isAnimationRequested = isAnimRequested;
	}
	
	private void checkUpdateService(Context context) {
		if (!UpdateService.isServiceAlive()) {
			startService(new Intent(context, UpdateService.class));
			_isServiceStarting = true;
		}
	}
	
	/**
	 * We can access the Handler from other threads (non-UI thread)
	 * when we allow access it instead of directly update the UIs
	 */
	private final Handler _toast_handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds the service, so
		// messages sent from the update thread are handled there.
		@Override
		public void handleMessage(Message msg) {
			// Reads the keys that sendMessageToHandler puts in the bundle.
			final String error_msg = msg.getData().getString("error_msg");
			final int popup_time = msg.getData().getInt("popup_time");
			
			// Show the toast from a separate thread that runs its own Looper until the toast is gone
			new Thread(new Runnable() {
                @Override
                public void run() {
           		 Log.d("ForecastUpdater", "run() ----------");
                    // Prepares a Looper for this background thread so that the Toast and the
                    // delayed Handler can be created on it.
                    Looper.prepare();
                    Toast.makeText(getContext(), error_msg , popup_time).show();
                    // Quits the looper after 5 s, which ends Looper.loop and lets the thread
                    // finish.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    }, 5000L);
                    Looper.loop();
                }
       		}).start();                      	
		}
	};
	
	/**
	 * Only when we try to update data by user
	 * we need some notify the error instead of doing it silently.
	 * 
	 * @param handler
	 * @param error_msg
	 * @param popup_time
	 */
	private void sendMessageToHandler(Handler handler, String error_msg, int popup_time) {
		// Background refreshes stay silent; only user-triggered updates post the message.
		if(_doUserUpdate) {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("error_msg", error_msg);
			bundle.putInt("popup_time", popup_time);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	private void setForecastData(WeatherSet cityset, ContentValues values, Cursor cursor) {
		// Copies the current condition and forecast entries 0 to 6 into column values: entry 0
		// supplies today's icon, temperatures, sunrise and sunset, and entries 1 to 6 fill next1
		// to next6. A list with fewer than seven entries throws, the caller counts a failure, and
		// the row is left unchanged.
		Log.d("ForecastUpdater", "setForecastData() ----------");
		values.put("today_crnt_icon", cityset.getWeatherCurrentCondition().getWeatherIcon());
		values.put("today_crnt_temp", cityset.getWeatherCurrentCondition().getCurrentTemp());
		values.put("today_crnt_realfeel", cityset.getWeatherCurrentCondition().getRealFeelTemp());
		values.put("today_moon_phase", cityset.getWeatherCurrentCondition().getMoonPhase());
		// Stamping the current time makes the next run's staleness check treat this row as fresh
		// for 35 minutes.
		values.put("lastUpdated", WeatherUtil.currentTimeMillis(this.getContext()));
		values.put("is_daylight", cityset.getWeatherCurrentCondition().getDaylight());
		values.put("sunrise", cityset.getWeatherForecastConditions().get(0).getSunRise());
		values.put("sunset", cityset.getWeatherForecastConditions().get(0).getSunSet());
		values.put("info_url", cityset.getWeatherCurrentCondition().getInfoUrl());
		values.put("today_icon", cityset.getWeatherForecastConditions().get(0).getDayTimeIcon());
		values.put("today_low_temp", cityset.getWeatherForecastConditions().get(0).getNightTimeLowTemp());
		values.put("today_high_temp", cityset.getWeatherForecastConditions().get(0).getDayTimeHighTemp());
		values.put("next1_icon", cityset.getWeatherForecastConditions().get(1).getDayTimeIcon());
		values.put("next1_high_temp", cityset.getWeatherForecastConditions().get(1).getDayTimeHighTemp());
		values.put("next1_low_temp", cityset.getWeatherForecastConditions().get(1).getNightTimeLowTemp());
		values.put("next2_icon", cityset.getWeatherForecastConditions().get(2).getDayTimeIcon());
		values.put("next2_high_temp",cityset.getWeatherForecastConditions().get(2).getDayTimeHighTemp());
		values.put("next2_low_temp", cityset.getWeatherForecastConditions().get(2).getNightTimeLowTemp());
		values.put("next3_icon", cityset.getWeatherForecastConditions().get(3).getDayTimeIcon());
		values.put("next3_high_temp", cityset.getWeatherForecastConditions().get(3).getDayTimeHighTemp());
		values.put("next3_low_temp", cityset.getWeatherForecastConditions().get(3).getNightTimeLowTemp());
		values.put("next4_icon", cityset.getWeatherForecastConditions().get(4).getDayTimeIcon());
		values.put("next4_high_temp", cityset.getWeatherForecastConditions().get(4).getDayTimeHighTemp());
		values.put("next4_low_temp", cityset.getWeatherForecastConditions().get(4).getNightTimeLowTemp());
		values.put("next5_icon", cityset.getWeatherForecastConditions().get(5).getDayTimeIcon());
		values.put("next5_high_temp", cityset.getWeatherForecastConditions().get(5).getDayTimeHighTemp());
		values.put("next5_low_temp", cityset.getWeatherForecastConditions().get(5).getNightTimeLowTemp());
		values.put("next6_icon",cityset.getWeatherForecastConditions().get(6).getDayTimeIcon());
		values.put("next6_high_temp", cityset.getWeatherForecastConditions().get(6).getDayTimeHighTemp());
		values.put("next6_low_temp", cityset.getWeatherForecastConditions().get(6).getNightTimeLowTemp());
	}
}
