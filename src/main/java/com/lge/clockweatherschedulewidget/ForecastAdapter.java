/*
 * Binds rows of a weather cursor into a detail layout that shows current conditions and up to six
 * forecast days. getView inflates the layout for a fresh view, caches its children in a ViewHolder
 * stored as the view's tag, and then hands off to CursorAdapter, which positions the cursor and
 * calls bindView. bindView reads fixed column indices and builds one calendar from the current
 * time. It fills the current-weather section first and the forecast second, and the forecast step
 * advances that same calendar one day per shown day. Temperatures follow a shared preference, and
 * button taps are forwarded to an OnLayoutStatusChanged listener.
 */
package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ForecastAdapter extends CursorAdapter 
{
	private static final String TAG = "ForecastAdapter";
	
	//Relative position of an item within the list
	private static final int ERROR = -2;
	/**
	 * getRelativePos returns one of these values, or ERROR (-2) when the count is below one.
	 * DISABLED marks a one-row list, FAR_LEFT the first row, FAR_RIGHT the last row and INNER any
	 * row between. setIndexIndicator maps each value to left and right arrow flags.
	 */
	private static final int DISABLED = -1;
	private static final int FAR_LEFT = 0;
	private static final int INNER = 1;
	private static final int FAR_RIGHT = 2;
	
	/**
	 * These three fields are set only by initialization, which skips a null context or cursor. A
	 * constructor call with either one null therefore leaves them null, and later calls that use
	 * them assume they are set.
	 */
	private Context _context;
	private LayoutInflater _inflater;
	private SharedPreferences _pref;
	
	/**
	 * Receives both button callbacks. The click handlers call it without a null check, so it must
	 * be set before the first tap.
	 */
	private OnLayoutStatusChanged _listener;
	
	/**
	 * Lets the hosting screen do the work behind the two buttons. The update callback gets the
	 * tapped row's button, progress frame and refresh icon so it can change their state. The link
	 * callback gets a ready ACTION_VIEW intent for the row's URL.
	 */
	public interface OnLayoutStatusChanged
	{
		public void onUpdateButtonClicked(Button btn_update, FrameLayout fl_progress, ImageView iv_refresh);
		public void onLInkButtonClicked(Intent intent);
	}
	
	public void setOnLayoutStatusChangedListener(OnLayoutStatusChanged l)
	{
		Log.d(TAG, "setOnLayoutStatusChangedListener() ---------------------------");
		_listener = l;
	}
	
	public ForecastAdapter(Context context, Cursor c) 
	{
		super(context, c);
		initialization(context, c);
	}
	
	/**
	 * Copies the context and refreshes the preferences, inflater and _item_count from the cursor.
	 * It returns false and changes nothing when either argument is null, so changeCursor with a
	 * null cursor keeps the previous count.
	 */
	private boolean initialization(Context context, Cursor c)
	{
		if(context==null || c==null)
		{
			return false;
		}
		this._context = context;
		_pref = PreferenceManager.getDefaultSharedPreferences(this._context);
		_inflater = LayoutInflater.from(this._context);
		_item_count = c.getCount();
		return true;
	}
	
	@Override
	public void changeCursor (Cursor c)
	{
		// Runs before super.changeCursor so that _item_count already matches the new cursor's row
		// count before any row is rebound.
		initialization(_context, c);
	    super.changeCursor(c);
	}
	
	
	@Override
	public void bindView(View v, Context context, Cursor c) 
	{	
		Log.d(TAG, "bindView() ---------------------------");
		// getView attaches the holder as the tag through setViews, and recycled views come back
		// from that same path, so every view reaching here carries one.
		ViewHolder holder = (ViewHolder) v.getTag();
		
		Time _time = new Time();
		long _current_time = WeatherUtil.currentTimeMillis(context);
		
		_time.set(_current_time);
		long _system_time = _time.toMillis(false);
		// toMillis(false) returns the same instant, and subtracting gmtoff seconds shifts it back
		// by the local UTC offset. With gmtoff 32400 the value drops by 32,400,000 ms, and the
		// calendar below holds that shifted instant.
		_system_time = _system_time - _time.gmtoff*1000L;
		
		Calendar _calendar = new GregorianCalendar();
		_calendar.setTimeInMillis(_system_time);
		
		//last update time (-1 when never updated) and observation daylight flag
		long _last_update = c.getLong(15);
		int _daylight = c.getInt(11);
		boolean isDay = WeatherUtil.getIsDay(c, _calendar);
		
		// Both updates receive the same calendar, and updateForecastLayout advances it one day per
		// forecast label. The current-weather update must therefore run first to see the starting
		// date.
		updateCurrentWeatherLayout(holder, c, _calendar, isDay, _daylight, _last_update, _current_time);
		updateForecastLayout(holder, c, _calendar, _last_update);
	}
	
	private void updateCurrentWeatherLayout(final ViewHolder holder, Cursor c, Calendar _calendar, boolean isDay,
			int _daylight, long _last_update, long _current_time)
	{
		Log.d(TAG, "updateCurrentWeatherLayout() ---------------------------");
		// Column 9 feeds a timezone string to WeatherUtil.getCurrentTime, and column 43 supplies
		// the URL the link button opens. The URL is final so the click handler can capture it.
		String _timezone = c.getString(9);
		final String _info_url = c.getString(43);
		
		//set city names & country names
		String _city_name = null;
		String _country_name = null;
		
		// Locale code 1 reads the name pair from columns 8 and 3; any other value uses columns 7
		// and 2.
		switch(WeatherUtil.getLocale())
		{
		case 1:
			_city_name = c.getString(8);
			_country_name = c.getString(3);
			break;
		default:
			_city_name = c.getString(7);
			_country_name = c.getString(2);
			break;
		}
		
		// A stored last-update of -1 means no data yet. setCurrentWeatherLayoutVisibility receives
		// that case as isUpdated false.
		boolean isUpdated = _last_update != -1;
		
		//Set date, time information
		String[] _current_time_info = WeatherUtil.getCurrentTime(_context, _calendar, _daylight, _timezone);
		String _date = WeatherUtil.getDayShortString(_context, _calendar).toUpperCase();
		
		// A missing key counts as Fahrenheit. Any other stored value sends every reading through
		// getCelsiusTemp.
		boolean _is_fahrenheit = _pref.getString("clockweather_temperature_scale", "Fahrenheit").equals("Fahrenheit");
		int _current_temp = 0;
		int _real_feel_temp = 0;
		int _high_temp = 0;
		int _low_temp = 0;
		String _temp_info = null;
		
		int crnt_weather_code = c.getInt(18);
		if(_is_fahrenheit)
		{
			_real_feel_temp 		= c.getInt(20);
			_current_temp 			= c.getInt(19);
			_high_temp				= c.getInt(23);
			_low_temp				= c.getInt(22);
		}
		else
		{
			_real_feel_temp 		= WeatherUtil.getCelsiusTemp(c.getInt(20));
			_current_temp 			= WeatherUtil.getCelsiusTemp(c.getInt(19));
			_high_temp 				= WeatherUtil.getCelsiusTemp(c.getInt(23));
			_low_temp				= WeatherUtil.getCelsiusTemp(c.getInt(22));
		}
				
		// Packed as current:realfeel:high:low, so 72, 70, 80 and 60 become "72:70:80:60". The high
		// and low come from columns 23 and 22, the same columns updateForecastLayout uses for the
		// first forecast day.
		_temp_info = Integer.toString(_current_temp)+":"+Integer.toString(_real_feel_temp)+":"+Integer.toString(_high_temp)+":"+Integer.toString(_low_temp);
		
		//Set region information
		String[] _contents = new String[9];
		// Slot 0 joins name and country with a colon. A null value shows up as the text "null".
		_contents[0] = _city_name+":"+_country_name;
		// Slots are filled out of index order, but only the index matters to
		// setContentsOfCurrentWeather. Slots 1, 2, 3 and 4 take elements 2, 0, 1 and 3 of the time
		// array, and slot 8 takes the upper-cased short day string.
		_contents[1] = _current_time_info[2];
		_contents[8] = _date;
		_contents[2] = _current_time_info[0];
		_contents[3] = _current_time_info[1];
		_contents[4] = _current_time_info[3];
		_contents[5] = _temp_info;
		// Weather code and day flag as "code:flag"; for example, code 12 in daylight gives
		// "12:true".
		_contents[6] = Integer.toString(crnt_weather_code)+":"+Boolean.toString(isDay);
		_contents[7] = WeatherUtil.getUsercityUpdateMsg(_last_update, _context, _current_time);
		
		ForecastActivityHelper.setContentsOfCurrentWeather(holder, _contents);
		ForecastActivityHelper.setCurrentWeatherLayoutVisibility(holder, _context, isUpdated);
		// Listeners are replaced on every bind because views are recycled. Each closure captures
		// this row's holder and URL, so a tap acts on the row currently shown.
		holder.btn_update.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				_listener.onUpdateButtonClicked(holder.btn_update, holder.fl_refresh_p, holder.iv_refresh);
			}
		});
        // Shows the pressed image on ACTION_DOWN and restores the left normal image on ACTION_UP
        // or ACTION_CANCEL. Returning false leaves the event unconsumed, so the click listener
        // above still fires.
        holder.btn_update.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
	             {   
					holder.btn_update.setBackgroundResource(R.drawable.widget_daily_weather_detail_pre);
	             }
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					holder.btn_update.setBackgroundResource(R.drawable.widget_daily_weather_detail_left_nor);
				}
				
				return false;
			}
		});
		holder.btn_link.setOnClickListener(new View.OnClickListener() 
		{
        	@Override
        	public void onClick(View v) 
        	{
        		_listener.onLInkButtonClicked(new Intent(Intent.ACTION_VIEW, Uri.parse(_info_url)));
        	}
        });
        
        // Gives the same press feedback as the update button, but restores the right-side normal
        // image.
        holder.btn_link.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
	             {   
					holder.btn_link.setBackgroundResource(R.drawable.widget_daily_weather_detail_pre);
	             }
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					holder.btn_link.setBackgroundResource(R.drawable.widget_daily_weather_detail_right_nor);
				}
				
				return false;
			}
		});
	}
	
	/**
	 * getView always passes a non-null view to super.getView, and CursorAdapter calls newView only
	 * when it receives none. This null result is therefore not reached from getView.
	 */
	@Override
	public View newView(Context _context, Cursor c, ViewGroup parent) 
	{
		Log.d(TAG, "newView() ---------------------------");
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// A recycled view already carries its holder, so inflation and view lookups happen only
		// for a fresh view. The layout is inflated without a parent, so the root's XML layout
		// params are not applied.
		if (v == null) 
		{
			Log.d(TAG, "getView() ---------------------------");
			v = _inflater.inflate(R.layout.forecast_activity, null);
			ViewHolder holder = new ViewHolder();
			setViews(holder, v);
		}
		// CursorAdapter moves the cursor to position and then calls bindView with this view. It
		// throws IllegalStateException if the move fails.
		return super.getView(position, v, parent); 
	}
	
	/**
	 * Caches each looked-up child of forecast_activity once per inflation, so bindView avoids
	 * repeated findViewById calls. The forecast fields come in six numbered slots, one per
	 * forecast day, which updateForecastLayout gathers into arrays by index.
	 */
	public class ViewHolder
	{
		//Current Weather
		public ImageView iv_crnt_icon;
		public TextView tv_city;
		public TextView tv_date; //Date
		public TextView tv_date_day;
		public ImageView iv_hour_l, iv_hour_r, iv_min_l, iv_min_r; //Time
		public TextView tv_ampm;
		public TextView tv_crnt_temp, tv_realfeel, tv_realfeel_title, tv_realfeel_mark;
		public ImageView iv_realfeel_img, iv_crnt_img;
		public TextView tv_high_temp, tv_low_temp;
		public ImageView iv_high_img, iv_low_img;
		public Button btn_update, btn_link;
		public ImageView iv_refresh;
		public FrameLayout fl_refresh_p;
		public TextView tv_status;
		//Forecast Weather
		public ImageView iv_ic_day_1, iv_ic_day_2, iv_ic_day_3, iv_ic_day_4, iv_ic_day_5, iv_ic_day_6;
		public TextView tv_day_1, tv_day_2, tv_day_3, tv_day_4, tv_day_5, tv_day_6;
		public TextView tv_day_1_h, tv_day_2_h, tv_day_3_h, tv_day_4_h, tv_day_5_h, tv_day_6_h;
		public TextView tv_day_1_l, tv_day_2_l, tv_day_3_l, tv_day_4_l, tv_day_5_l, tv_day_6_l;
		public ImageView iv_day_1_h, iv_day_2_h, iv_day_3_h, iv_day_4_h, iv_day_5_h, iv_day_6_h;
		public ImageView iv_day_1_l, iv_day_2_l, iv_day_3_l, iv_day_4_l, iv_day_5_l, iv_day_6_l;
	}
	
	/**
	 * Fills the holder from the inflated layout's ids and stores it as the view's tag. That tag is
	 * bindView's only link to these views, so it must be set before super.getView binds.
	 */
	private void setViews(ViewHolder holder, View v)
	{
		//@ Current Weather - Basic Information
		holder.iv_crnt_icon = (ImageView)v.findViewById(R.id.forecast_currentIcon); 
		holder.tv_city = (TextView)v.findViewById(R.id.city_name);
		holder.tv_date = (TextView)v.findViewById(R.id.detail_date);
		holder.tv_date_day = (TextView)v.findViewById(R.id.detail_date_day);
		holder.iv_hour_l = (ImageView)v.findViewById(R.id.detail_hour_l);
		holder.iv_hour_r = (ImageView)v.findViewById(R.id.detail_hour_r);
		holder.iv_min_l = (ImageView)v.findViewById(R.id.detail_min_l);
		holder.iv_min_r = (ImageView)v.findViewById(R.id.detail_min_r);
		holder.tv_ampm = (TextView)v.findViewById(R.id.detail_ampm);
		//@ Current Weather - Temperature Information
		holder.tv_crnt_temp = (TextView)v.findViewById(R.id.detail_today_temp);
		holder.tv_realfeel = (TextView)v.findViewById(R.id.detail_realfeel);
		holder.tv_realfeel_title = (TextView)v.findViewById(R.id.detail_realfeel_title);
		holder.tv_realfeel_mark = (TextView)v.findViewById(R.id.detail_realfeel_mark);
		holder.iv_realfeel_img = (ImageView)v.findViewById(R.id.detail_realfeel_img);
		holder.tv_high_temp = (TextView)v.findViewById(R.id.detail_today_high); 
		holder.tv_low_temp = (TextView)v.findViewById(R.id.detail_today_low);
		holder.iv_high_img = (ImageView)v.findViewById(R.id.detail_today_high_img);
		holder.iv_low_img = (ImageView)v.findViewById(R.id.detail_today_low_img);
		holder.iv_crnt_img = (ImageView)v.findViewById(R.id.detail_temp_img);
		//@ Forecast Weather - Icon
		holder.iv_ic_day_1 = (ImageView)v.findViewById(R.id.next1_icon);
		holder.iv_ic_day_2 = (ImageView)v.findViewById(R.id.next2_icon);
		holder.iv_ic_day_3 = (ImageView)v.findViewById(R.id.next3_icon);
		holder.iv_ic_day_4 = (ImageView)v.findViewById(R.id.next4_icon);
		holder.iv_ic_day_5 = (ImageView)v.findViewById(R.id.next5_icon);
		holder.iv_ic_day_6 = (ImageView)v.findViewById(R.id.next6_icon);
		//@ Forecast Weather - Day information
		holder.tv_day_1 = (TextView)v.findViewById(R.id.next1_text);
		holder.tv_day_2 = (TextView)v.findViewById(R.id.next2_text);
		holder.tv_day_3 = (TextView)v.findViewById(R.id.next3_text);
		holder.tv_day_4  = (TextView)v.findViewById(R.id.next4_text);
		holder.tv_day_5 = (TextView)v.findViewById(R.id.next5_text);
		holder.tv_day_6 = (TextView)v.findViewById(R.id.next6_text);
		//@ Forecast Weather - High Temperature
		holder.tv_day_1_h = (TextView)v.findViewById(R.id.next1_high);
		holder.tv_day_2_h = (TextView)v.findViewById(R.id.next2_high);
		holder.tv_day_3_h = (TextView)v.findViewById(R.id.next3_high);
		holder.tv_day_4_h = (TextView)v.findViewById(R.id.next4_high);
		holder.tv_day_5_h = (TextView)v.findViewById(R.id.next5_high);
		holder.tv_day_6_h = (TextView)v.findViewById(R.id.next6_high);
		//@ Forecast Weather - Low Temperature
		holder.tv_day_1_l = (TextView)v.findViewById(R.id.next1_low);
		holder.tv_day_2_l = (TextView)v.findViewById(R.id.next2_low);
		holder.tv_day_3_l = (TextView)v.findViewById(R.id.next3_low);
		holder.tv_day_4_l = (TextView)v.findViewById(R.id.next4_low);
		holder.tv_day_5_l = (TextView)v.findViewById(R.id.next5_low);
		holder.tv_day_6_l = (TextView)v.findViewById(R.id.next6_low);
		//@ Forecast Weather - High Temperature Icon
		holder.iv_day_1_h = (ImageView)v.findViewById(R.id.next1_high_icon);
		holder.iv_day_2_h = (ImageView)v.findViewById(R.id.next2_high_icon);
		holder.iv_day_3_h = (ImageView)v.findViewById(R.id.next3_high_icon);
		holder.iv_day_4_h = (ImageView)v.findViewById(R.id.next4_high_icon);
		holder.iv_day_5_h = (ImageView)v.findViewById(R.id.next5_high_icon);
		holder.iv_day_6_h = (ImageView)v.findViewById(R.id.next6_high_icon);
		//@ Forecast Weather - Low Temperature Icon
		holder.iv_day_1_l = (ImageView)v.findViewById(R.id.next1_low_icon);
		holder.iv_day_2_l = (ImageView)v.findViewById(R.id.next2_low_icon);
		holder.iv_day_3_l = (ImageView)v.findViewById(R.id.next3_low_icon);
		holder.iv_day_4_l = (ImageView)v.findViewById(R.id.next4_low_icon);
		holder.iv_day_5_l = (ImageView)v.findViewById(R.id.next5_low_icon);
		holder.iv_day_6_l = (ImageView)v.findViewById(R.id.next6_low_icon);
		
		holder.btn_update = (Button)v.findViewById(R.id.refresh_forecast);
		holder.btn_link = (Button)v.findViewById(R.id.accuweather_link);
		holder.iv_refresh = (ImageView)v.findViewById(R.id.refresh_forecast_iv);
		holder.fl_refresh_p = (FrameLayout)v.findViewById(R.id.refresh_forecast_p);
		holder.tv_status = (TextView)v.findViewById(R.id.refresh_forecast_status);
		
		v.setTag(holder);
	}
	
	/**
	 * Row count of the current cursor, refreshed by initialization. It is the denominator of the
	 * logged index and the count passed to getRelativePos.
	 */
	private int _item_count;

	/**
	 * Weather codes come from columns 21, 25, 28, 31, 34 and 37. Highs come from 23, 27, 30, 33,
	 * 36 and 39, and lows from 22, 26, 29, 32, 35 and 38.
	 */
	private void updateForecastLayout(ViewHolder holder, Cursor c, Calendar _calendar, long _last_update)
	{
		Log.d(TAG, "updateForecastLayout() ---------------------------");
		boolean isUpdated = _last_update != -1;
		
		// Bounds the label and temperature loops, and stays 6 when no code equals 9999. For codes
		// {3, 7, 9999, 9999, 9999, 9999} the search stops at i = 2, so two days get labels and
		// temperatures.
		int _max_forecast_period = 6;
		int[] _forecast_weather_code = new int[6];
		TextView[] _day_views;
		TextView[] _day_h, _day_l;
		ImageView[] _day_h_img, _day_l_img;
		int[] _forecast_data_h = new int[6];
		int[] _forecast_data_l = new int[6];
		String _temp_scale = null;
	    
		_forecast_weather_code[0] = c.getInt(21);
		_forecast_weather_code[1] = c.getInt(25);
		_forecast_weather_code[2] = c.getInt(28);
		_forecast_weather_code[3] = c.getInt(31);
		_forecast_weather_code[4] = c.getInt(34);
		_forecast_weather_code[5] = c.getInt(37);
		
		//9999 marks the first day without forecast data
		for (int i=0; i<6; i++)
		{
			if (_forecast_weather_code[i] == 9999)
			{
				_max_forecast_period = i;
				break;
			}
		}
		
		//@ Forecast Weather - Icon
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_1, _forecast_weather_code[0]);
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_2, _forecast_weather_code[1]); 
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_3, _forecast_weather_code[2]); 
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_4, _forecast_weather_code[3]); 
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_5, _forecast_weather_code[4]); 
		WeatherUtil.updateSmallIcon(holder.iv_ic_day_6, _forecast_weather_code[5]); 
	    // @ Forecast Weather - Day information
		
		_day_views = new TextView[6];
		_day_views[0] = holder.tv_day_1;
		_day_views[1] = holder.tv_day_2;
		_day_views[2] = holder.tv_day_3;
		_day_views[3] = holder.tv_day_4;
		_day_views[4] = holder.tv_day_5;
		_day_views[5] = holder.tv_day_6;

		// Each pass labels one day and then moves _calendar forward. Day 1 therefore shows the
		// calendar's starting day and day n the date n-1 days later, and the caller's calendar is
		// changed.
		for (int i=0; i<_max_forecast_period; i++)
		{
			_day_views[i].setText(WeatherUtil.getDayString(_context, _calendar));
			_calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		
		
		// @ Forecast Weather - Temperature
		_temp_scale = _pref.getString("clockweather_temperature_scale", "Fahrenheit");
		
		if ("Fahrenheit".equals(_temp_scale))
		{
			_forecast_data_h[0] = c.getInt(23);
			_forecast_data_h[1] = c.getInt(27);
			_forecast_data_h[2] = c.getInt(30);
			_forecast_data_h[3] = c.getInt(33);
			_forecast_data_h[4] = c.getInt(36);
			_forecast_data_h[5] = c.getInt(39);
			
			_forecast_data_l[0] = c.getInt(22);
			_forecast_data_l[1] = c.getInt(26);
			_forecast_data_l[2] = c.getInt(29);
			_forecast_data_l[3] = c.getInt(32);
			_forecast_data_l[4] = c.getInt(35);
			_forecast_data_l[5] = c.getInt(38);
		}
		else
		{
			_forecast_data_h[0] = WeatherUtil.getCelsiusTemp(c.getInt(23));
			_forecast_data_h[1] = WeatherUtil.getCelsiusTemp(c.getInt(27));
			_forecast_data_h[2] = WeatherUtil.getCelsiusTemp(c.getInt(30));
			_forecast_data_h[3] = WeatherUtil.getCelsiusTemp(c.getInt(33));
			_forecast_data_h[4] = WeatherUtil.getCelsiusTemp(c.getInt(36));
			_forecast_data_h[5] = WeatherUtil.getCelsiusTemp(c.getInt(39));
			
			_forecast_data_l[0] = WeatherUtil.getCelsiusTemp(c.getInt(22));
			_forecast_data_l[1] = WeatherUtil.getCelsiusTemp(c.getInt(26));
			_forecast_data_l[2] = WeatherUtil.getCelsiusTemp(c.getInt(29));
			_forecast_data_l[3] = WeatherUtil.getCelsiusTemp(c.getInt(32));
			_forecast_data_l[4] = WeatherUtil.getCelsiusTemp(c.getInt(35));
			_forecast_data_l[5] = WeatherUtil.getCelsiusTemp(c.getInt(38));
		}
		
		_day_h = new TextView[6];
		_day_l = new TextView[6];
		_day_h[0] = holder.tv_day_1_h;
		_day_h[1] = holder.tv_day_2_h;
		_day_h[2] = holder.tv_day_3_h;
		_day_h[3] = holder.tv_day_4_h;
		_day_h[4] = holder.tv_day_5_h;
		_day_h[5] = holder.tv_day_6_h;
		_day_l[0] = holder.tv_day_1_l;
		_day_l[1] = holder.tv_day_2_l;
		_day_l[2] = holder.tv_day_3_l;
		_day_l[3] = holder.tv_day_4_l;
		_day_l[4] = holder.tv_day_5_l;
		_day_l[5] = holder.tv_day_6_l;
		
		_day_h_img = new ImageView[6];
		_day_l_img = new ImageView[6];
		_day_l_img[0] = holder.iv_day_1_l;
		_day_l_img[1] = holder.iv_day_2_l;
		_day_l_img[2] = holder.iv_day_3_l;
		_day_l_img[3] = holder.iv_day_4_l;
		_day_l_img[4] = holder.iv_day_5_l;
		_day_l_img[5] = holder.iv_day_6_l;
		_day_h_img[0] = holder.iv_day_1_h;
		_day_h_img[1] = holder.iv_day_2_h;
		_day_h_img[2] = holder.iv_day_3_h;
		_day_h_img[3] = holder.iv_day_4_h;
		_day_h_img[4] = holder.iv_day_5_h;
		_day_h_img[5] = holder.iv_day_6_h;
		
		// Only the first _max_forecast_period slots are written, and later slots keep the text and
		// visibility the view already had. The high and low icons are only made visible here,
		// never hidden.
		for(int i=0; i<_max_forecast_period; i++)
		{
			_day_h[i].setText(Integer.toString(_forecast_data_h[i]));
			_day_l[i].setText(Integer.toString(_forecast_data_l[i]));
			if(isUpdated)
			{
				_day_l_img[i].setVisibility(View.VISIBLE);
				_day_h_img[i].setVisibility(View.VISIBLE);
			}
		}
		
		// c.getPosition() is zero-based; setIndexIndicator turns it into a 1-based position
		// measured against _item_count.
		setIndexIndicator(holder, c.getPosition());
	}
	
	private void setIndexIndicator(ViewHolder holder, int position)
	{
		Log.d(TAG, "setIndexIndicator() ---------------------------");
		int result = 0;
		
		// The "n/count" string, for example "3/5" for position 2 of five rows, is only written to
		// the log.
		String index = Integer.toString(position+1)+"/"+Integer.toString(_item_count);
	    Log.d(TAG, "setIndexIndicator() --------------1111111111-------------"+position);
		Log.d(TAG, "setIndexIndicator() --------------2222222222-------------"+position+"1");
		Log.d(TAG, "setIndexIndicator() --------------3333333333-------------"+_item_count);
		Log.d(TAG, "setIndexIndicator() --------------4444444444-------------"+index);
		
		// Maps each result to left and right flags: DISABLED gives neither, FAR_LEFT only right,
		// INNER both and FAR_RIGHT only left. ERROR from an empty count falls to default and turns
		// both off.
		result = getRelativePos(position+1, _item_count);
		switch(result)
		{
		case DISABLED:
			setArrowViews(holder, false, false);
		    break;
		case FAR_LEFT:
			setArrowViews(holder, false, true);
		    break;
		case INNER:
			setArrowViews(holder, true, true);
			break;
		case FAR_RIGHT:
			setArrowViews(holder, true, false);
			break;
		default:
			setArrowViews(holder, false, false);
			break;
		}
	}
	
	/**
	 * Expects a 1-based position between 1 and count, and returns ERROR for a count below one and
	 * DISABLED for a count of exactly one.
	 */
	private int getRelativePos(int position, int count)
	{
		Log.d(TAG, "getRelativePos() ---------------------------");
		int result = INNER;
		
		if(count < 1)
		{
			result = ERROR;
		}
		else if(count == 1)
		{
			result = DISABLED;
		}
		else
		{
			// With count 5, position 1 gives 1/5 = 0 and 1%5 = 1, so FAR_LEFT. Position 3 gives
			// 3%5 = 3, so INNER, and position 5 gives 5/5 = 1, so FAR_RIGHT. With count 2, only
			// FAR_LEFT and FAR_RIGHT occur.
			if(position/count == 1)
			{
				result = FAR_RIGHT;
			}
			else if(position % count > 1)
			{
				result = INNER;
			}
			else
			{
				result = FAR_LEFT;
			}
		}
		
		return result;
	}
	
	/**
	 * Receives the arrow flags chosen in setIndexIndicator. The body only logs the call and
	 * changes no view.
	 */
	private void setArrowViews(ViewHolder holder, boolean left_on, boolean right_on)
	{
		Log.d(TAG, "setArrowViews() ---------------------------");
	}
}
