package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Finds the city of the current location: a location fix, then the weather server's answer for
 * that place. searchMyLocation() runs on a background thread and reports to the handler as
 * message 0 with "progress" 100 once it has ended.
 */
public class MyLocationFinder {

	// getUpdateResult() values: 1 found, 2 no fix in time, 3 failed server answer, 4 no provider
	static final int RESULT_NONE = 0;
	static final int RESULT_FOUND = 1;
	static final int RESULT_TIME_OUT = 2;
	static final int RESULT_SERVER_FAILED = 3;
	static final int RESULT_NO_PROVIDER = 4;

	private static final long FIX_TIME_OUT = 10000L;

	private Context _context;
	private Handler _handler;
	private MyLocationInfo _info;
	private volatile int _result = RESULT_NONE;
	private volatile boolean _isStopped = false;
	private final CountDownLatch _fix_latch = new CountDownLatch(1);
	private Location _location;

	private final LocationListener _listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			_location = location;
			_fix_latch.countDown();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationFinder(Context context, Handler handler) {
		_context = context;
		_handler = handler;
	}

	public void searchMyLocation() {
		Log.d("MyLocationFinder", "searchMyLocation() ----------");
		int result = RESULT_NO_PROVIDER;
		LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		String provider = manager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			Location location = getLocation(manager, provider);
			if (location == null) {
				result = RESULT_TIME_OUT;
			} else {
				_info = requestCity(location);
				result = (_info != null) ? RESULT_FOUND : RESULT_SERVER_FAILED;
			}
		}
		// A dismissed search reports nothing found, so the screen stores nothing.
		_result = _isStopped ? RESULT_NONE : result;

		Message msg = _handler.obtainMessage(0);
		Bundle data = new Bundle();
		data.putInt("progress", 100);
		msg.setData(data);
		_handler.sendMessage(msg);
	}

	public void stopSearching() {
		_isStopped = true;
		_fix_latch.countDown();
	}

	public int getUpdateResult() {
		return _result;
	}

	public MyLocationInfo getMyLocationInfo() {
		return _info;
	}

	/**
	 * 1 when the stored GPS city already is this place, 2 when a GPS city of another place is
	 * stored, 0 when no GPS city is stored.
	 */
	public static int getMyLocationStatus(Context context, String state_en, String country_ko) {
		Cursor c = context.getContentResolver().query(ClockWeatherContentProvider.UserCity.CONTENT_URI,
				new String[] { "state_en", "country_ko" }, "is_gps=1", null, null);
		int status = 0;
		if (c != null && c.moveToFirst()) {
			status = (TextUtils.equals(state_en, c.getString(0))
					&& TextUtils.equals(country_ko, c.getString(1))) ? 1 : 2;
		}
		WeatherUtil.closeCursor(c);
		return status;
	}

	/** The last known fix of the provider, else the first update within the time-out **/
	private Location getLocation(LocationManager manager, String provider) {
		Location location = manager.getLastKnownLocation(provider);
		if (location != null || _isStopped) {
			return location;
		}
		manager.requestLocationUpdates(provider, 0, 0, _listener, Looper.getMainLooper());
		try {
			_fix_latch.await(FIX_TIME_OUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// ends the wait like a time-out
		}
		manager.removeUpdates(_listener);
		return _location;
	}

	/** Asks the weather server for the place, or returns null when it gives no city **/
	private MyLocationInfo requestCity(Location location) {
		try {
			// plain decimals: Double.toString writes a value under 0.001 as e.g. "-5.0E-4"
			URL url = new URL("http://lgelc2.accu-weather.com/widget/lgelc2/weather-data.asp?location="
					+ BigDecimal.valueOf(location.getLatitude()).toPlainString() + ","
					+ BigDecimal.valueOf(location.getLongitude()).toPlainString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			AccuWeatherHandler handler = new AccuWeatherHandler();
			InputStream in = conn.getInputStream();
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				XMLReader xr = spf.newSAXParser().getXMLReader();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}
			WeatherCurrentCondition crnt = handler.getWeatherSet().getWeatherCurrentCondition();
			if (crnt.isFailed() || crnt.getCity() == null) {
				return null;
			}
			MyLocationInfo info = new MyLocationInfo();
			info.city_en = crnt.getCity();
			info.state_en = crnt.getState();
			info.timezone = crnt.getTimeZone();
			info.request = crnt.getCityId();
			fillFromWorldCity(info);
			return info;
		} catch (Exception e) {
			Log.w("MyLocationFinder", "TH: " + e);
			return null;
		}
	}

	/** Country and Korean names from the world city row of the same request, if there is one **/
	private void fillFromWorldCity(MyLocationInfo info) {
		info.city_ko = info.city_en;
		info.state_ko = info.state_en;
		info.country_en = "";
		info.country_ko = "";
		WorldCityDBHelper helper = new WorldCityDBHelper(_context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("CITY_LIST", new String[] { "country_en", "country_ko", "state_ko", "city_ko" },
				"request=?", new String[] { info.request }, null, null, null);
		if (c.moveToFirst()) {
			info.country_en = c.getString(0);
			info.country_ko = c.getString(1);
			info.state_ko = c.getString(2);
			info.city_ko = c.getString(3);
		}
		c.close();
		helper.close();
	}
}
