/*
 * Shows the user's saved cities as a swipeable gallery of forecast pages, one page per row of the
 * user city table, oldest set_time first. onCreate reads the widget id and the starting page,
 * opens settings if no city is saved, then queries the city cursor and binds it to a
 * ForecastAdapter. A private receiver listens for update start and finish broadcasts, which toggle
 * the refresh image and progress frame of the page that asked for the update and then requery the
 * cursor. Minute ticks only rebind the pages. On destroy the receiver and cursor are released and
 * an UpdateService refresh is triggered.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ForecastActivity extends Activity implements
		ForecastAdapter.OnLayoutStatusChanged {

	/**
	 * Set to this activity in initialization and used to build the gallery, adapter and intents.
	 */
	private Context _context;

	private Cursor _cursor = null;

	private ForecastGallery _gallery = null;
	private ForecastAdapter _adapter = null;
	/**
	 * Gallery position of the shown city; it comes from saved state or the DETAIL_INDEX extra, the
	 * selection listener keeps it current, and onSaveInstanceState stores it.
	 */
	private int _index = 0;
	/**
	 * Set by updateForecast from the page whose update button was pressed, then shown or hidden by
	 * the broadcast callbacks; being static they are shared by every instance of this activity.
	 */
	private static FrameLayout _fl_progress_bar;
	private static ImageView _iv_image_btn;
	private WeatherReceiver _receiver;

	private TextView cityIndex;
	boolean customTitleSupported;
	/**
	 * Forwarded to SettingsActivity as the APPWIDGET_ID extra.
	 */
	private int _appWidgetId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ForecastActivity", "onCreate() ----------");
		// requestWindowFeature has to run before any setContentView call; its result decides
		// whether customTitleBar installs the custom title layout.
		customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.forecast_activity);
		// initialization swaps the content view for the gallery and leaves the city cursor open in
		// _cursor.
		initialization(savedInstanceState);		
		customTitleBar();
		// initLayout returns false when the city query gave no cursor, so the activity closes.
		if (!initLayout()) {
			finish();
		}
	}

	/**
	 * cityIndex is looked up before initLayout binds the adapter, because the gallery's selection
	 * listener writes the page counter into it.
	 */
	public void customTitleBar() {
		if (customTitleSupported) {
			 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
			 TextView weatherTitle = (TextView)findViewById(R.id.title_weather);
			 cityIndex = (TextView)findViewById(R.id.city_index);
			 initLayout();
			 weatherTitle.setText(getResources().getString(R.string.accuweather_label));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d("ForecastActivity", "onDestroy() ----------");
		super.onDestroy();
		// vaporize unregisters the receiver and closes the cursor.
		vaporize();
		// Both branches lead to a refresh: a running UpdateService is asked to run now, otherwise
		// the service is started.
		if (UpdateService.isServiceAlive()) {
			UpdateService.runUpdate();
		} else {
			startService(new Intent(this, UpdateService.class));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("ForecastActivity", "onSaveInstanceState() ----------");
		// Read back under the same key by setViewIndex.
		outState.putInt("SavedIndex", _index);
		super.onSaveInstanceState(outState);
	}

	private void initialization(Bundle savedInstanceState) {
		Log.d("ForecastActivity", "initialization() ----------");
		initAppWidgetId();
		// When no city is saved this opens settings and calls finish; finish only schedules the
		// close, so the remaining setup still runs.
		tryOpenSettings();
		_context = this;
		// A dim amount of 1.0 fully darkens whatever lies behind this window.
		initWindows(1.0f);
		
		// Closes any cursor still held before the new one is queried at the end of this method.
		WeatherUtil.closeCursor(_cursor);

		_gallery = new ForecastGallery(_context);
		_gallery.setGravity(Gravity.BOTTOM);
		_gallery.setAlwaysDrawnWithCacheEnabled(true);
		_gallery.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Returning false leaves the touch to the gallery, so swiping between pages keeps working.
		_gallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is zero-based, so the first of three cities shows "1/3".
				cityIndex.setText((position+1)+"/"+_adapter.getCount());
				_index = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Replaces the forecast_activity layout set in onCreate with the gallery.
		setContentView(_gallery);

		// _index must be set before initLayout uses it to select the starting page.
		setViewIndex(savedInstanceState);
		
		registerReceiver();
		
		// This cursor stays open for the adapter's lifetime and is closed in vaporize.
		_cursor = getUserCityList();
	}

	private void tryOpenSettings() {
		Log.d("ForecastActivity", "tryOpenSettings() ----------");
		if (isCityListEmpty()) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("APPWIDGET_ID", _appWidgetId);
			startActivity(intent);
			finish();
		}
	}
	
	private void initWindows(float dim_amount) {
		Log.d("ForecastActivity", "initWindows() ----------");
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = dim_amount;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	private void registerReceiver() {
		Log.d("ForecastActivity", "registerReceiver() ----------");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lge.clockweatherschedulewidget.action.UPDATE_START");
		filter.addAction("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH");
		filter.addAction(Intent.ACTION_TIME_TICK);
		_receiver = new WeatherReceiver();
		registerReceiver(_receiver, filter);
	}
	
	private void vaporize() {
		Log.d("ForecastActivity", "vaporize() ----------");
		unregisterReceiver(_receiver);
		WeatherUtil.closeCursor(_cursor);
	}
	
	/**
	 * A null cursor counts as empty; the cursor is closed right after counting.
	 */
	private boolean isCityListEmpty() {
		Cursor cursor = getUserCityList();
		if (cursor != null) {
			int num = cursor.getCount();
			cursor.close();
			if (num > 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * All columns and all rows, sorted by set_time ascending; the gallery pages follow this order.
	 */
	private Cursor getUserCityList() {
		return this.getContentResolver().query(
				ClockWeatherContentProvider.UserCity.CONTENT_URI,
				null,
				null,
				null,
				"set_time asc");
	}

	/**
	 * true requeries the cursor, hands it to the adapter and reselects the current position so the
	 * same page stays shown; a failed requery closes the activity. false only rebinds the pages
	 * without querying again.
	 */
	private void updateLayout(boolean isUpdateRequest) {
		Log.d("ForecastActivity", "updateLayout() ----------");
		// Nothing can be refreshed until initLayout has built the adapter.
		if(_cursor==null || _adapter==null) return;
		if (isUpdateRequest) {
			if (_cursor.requery()) {
				_adapter.changeCursor(_cursor);
				_gallery.setSelection(_gallery.getSelectedItemPosition());
			} else {
				finish();
			}
		} else {
			_adapter.notifyDataSetChanged();
		}
		_gallery.invalidate();
	}

	/**
	 * The first call creates the adapter and registers this activity as its listener; later calls
	 * only notify the existing adapter. Both reattach it and select _index.
	 */
	private boolean initLayout() {
		Log.d("ForecastActivity", "initLayout() ----------");
		if (_cursor == null || _gallery == null) {
			return false;
		}
		if (_adapter == null) {
			_adapter = new ForecastAdapter(_context, _cursor);
			_adapter.setOnLayoutStatusChangedListener(this);
		} else {
			_adapter.notifyDataSetChanged();
		}
		_gallery.setAdapter(_adapter);
		_gallery.setSelection(_index);

		return true;
	}

	/**
	 * A data URI holding only a number, such as "5", gives id 5; otherwise the standard widget
	 * extra is used, then the app's own extra, and -1 if neither is present.
	 */
	private void initAppWidgetId() {
		Log.d("ForecastActivity", "initAppWidgetId() ----------");
		Uri appwidget_uri = getIntent().getData();
		if (appwidget_uri != null) {
			_appWidgetId = Integer.parseInt(appwidget_uri.toString());
		} else {
			_appWidgetId = getIntent().getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Fall back to the app's own extra when the standard one is absent
			if (_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				_appWidgetId = getIntent().getIntExtra(
						"APPWIDGET_ID",
						-1);
			}
		}		
	}

	/**
	 * Saved state takes precedence over the DETAIL_INDEX extra; with neither, the first page is
	 * shown.
	 */
	private void setViewIndex(Bundle savedInstanceState) {
		Log.d("ForecastActivity", "setViewIndex() ----------");
		_index = 0;
		if (savedInstanceState != null) {
			_index = savedInstanceState.getInt("SavedIndex");
		} else {
			_index = getIntent().getIntExtra("DETAIL_INDEX", _index);
		}
	}

	/**
	 * Stores the page's progress frame and image so the broadcast callbacks can toggle them, then
	 * starts ForecastUpdater marked as a user-requested update.
	 */
	private void updateForecast(Button button, FrameLayout layout,  
			ImageView view) {
		Log.d("ForecastActivity", "updateForecast() ----------");
		_fl_progress_bar = layout;
		_iv_image_btn = view;
		Intent intent = new Intent(_context, ForecastUpdater.class);
		intent.putExtra("com.lge.clockweatherschedulewidget.USER_UPDATE", true);
		startService(intent);		
	}

	private void setViewVisibility(View view, int visibility) {
		Log.d("ForecastActivity", "setViewVisibility() ----------");
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("ForecastActivity", "onCreateOptionsMenu() ----------");
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the case handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.settings))
			.setIcon(R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ForecastActivity", "onOptionsItemSelected() ----------");
		boolean ret = false;
		switch (item.getItemId()) {
		// Opens settings for the same widget and closes this activity.
		case 0:
			Intent intent = new Intent(_context, SettingsActivity.class);
			intent.putExtra("APPWIDGET_ID", _appWidgetId);
			startActivity(intent);
			finish();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * May be called off the UI thread, so the view changes are posted through runOnUiThread.
	 */
	public void onForecastUpdateStarted() {
		Log.d("ForecastActivity", "onForecastUpdateStarted() ----------");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setViewVisibility(_iv_image_btn, View.INVISIBLE);
				setViewVisibility(_fl_progress_bar, View.VISIBLE);
			}
		});
	}
	
	/**
	 * Restores the refresh image, hides the progress frame and requeries so the pages show the new
	 * data.
	 */
	public void onForecastUpdateFinished() {
		Log.d("ForecastActivity", "onForecastUpdateFinished() ----------");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setViewVisibility(_iv_image_btn, View.VISIBLE);
				setViewVisibility(_fl_progress_bar, View.INVISIBLE);
				updateLayout(true);
			}
		});
	}
	
	/**
	 * A null intent is ignored.
	 */
	@Override
	public void onLInkButtonClicked(Intent intent) {
		Log.d("ForecastActivity", "onLInkButtonClicked() ----------");
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	@Override
	public void onUpdateButtonClicked(Button btn, FrameLayout fl, 
			ImageView iv) {
		Log.d("ForecastActivity", "onUpdateButtonClicked() ----------");
		updateForecast(btn, fl, iv);
	}
	
    /**
     * Registered in registerReceiver and unregistered in vaporize; ACTION_TIME_TICK arrives once a
     * minute and only triggers a rebind.
     */
    private class WeatherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d("ForecastActivity", "onReceive() ----------");
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
            	updateLayout(false);
            } else if ("com.lge.clockweatherschedulewidget.action.UPDATE_START".equals(action)) {
            	onForecastUpdateStarted();
            } else if ("com.lge.clockweatherschedulewidget.action.UPDATE_FINISH".equals(action)) {
            	onForecastUpdateFinished();
            }
        }
    }

}
