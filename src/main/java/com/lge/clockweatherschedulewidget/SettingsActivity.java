/*
 * Runs the settings screen for a clock and weather widget. It stores the Celsius or Fahrenheit
 * choice in the default shared preferences. It lists the saved cities read from the content
 * provider in ascending set_time order, and lets the user reorder, delete, open, add or locate
 * them. The static _list holds the displayed order in memory: drags swap set_time values there,
 * and storeUserCityList writes them back to the provider before leaving or reloading. A location
 * search runs on a background thread through MyLocationFinder and reports back through _handler,
 * which hands the outcome to checkUpdateGpsCityResult. On destroy the widget id is either released
 * or registered, and the update service is triggered.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("static-access")
public class SettingsActivity extends Activity implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Widget id being configured, read from the launching intent by setAppWidgetId. It is returned
     * in the configure result, passed to ForecastActivity, and decides in onDestroy whether the id
     * is released or registered.
     */
    private int _appwidget_id;

    private Context _context;

    private Button _btn_celsius;
    private Button _btn_fahrenheit;
    private ImageButton _btn_new_city;
    private MovableListView _lv_usercity;

    private UserCityAdapter _adapter;
    private LayoutInflater _inflater;

    /**
     * Progress dialog that initLocationDlg builds for dialog id 0; onDismiss compares against it
     * so that only this dialog stops the search.
     */
    private ProgressDialog _dlg_updating;

    /**
     * Replaced by a new finder each time dialog 0 is prepared; read by the handler when progress
     * reaches 100 and by onDismiss to stop the search.
     */
    private MyLocationFinder _location_finder;

    /**
     * True once the user presses back or opens a city's detail view; onDestroy keeps the widget id
     * only when this is set or the id is already known.
     */
    private boolean _isBackPushed = false;
    /**
     * Set by a button tap or any pause; while it stays false, the delayed message from
     * tryAutoSearch may open the city search by itself.
     */
    private boolean _hasInteraction = false;
    /**
     * Gates the retry and enable-location dialogs so they only appear while this screen is in
     * front.
     */
    private boolean _isActivityVisible = false;

    /**
     * Static, so it outlives the instance; initialization resets it, and onPause finishes the
     * activity while it is true.
     */
    private static boolean _toDetailView = false;
    private static SharedPreferences _pref = null;

    /**
     * Shared in-memory city list in display order; the adapter holds this same reference, so it is
     * always refilled in place rather than replaced.
     */
    private static List<WorldCityInfo> _list = new LinkedList<WorldCityInfo>();

    /**
     * Lock taken only in onDismiss, around stopping the finder and removing the dialog.
     */
    private static Object _lock = new Object();

    /**
     * A drag only swaps the two entries in memory (reload false); the new order reaches the
     * provider later through storeUserCityList.
     */
    MovableListView.DragListener _drag_listener = new MovableListView.DragListener() {
        public void drag(int from, int to) {
            updateUserCityLayout(from, to, false);
        }
    };

    /**
     * Message 0 carries a "progress" bundle from the location finder; message 1 is the delayed
     * auto-search request posted by tryAutoSearch.
     */
    final Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("SettingsActivity", "handleMessage() ----------");
            switch (msg.what) {
            case 0:
                Bundle data = msg.getData();
                // Only progress 100 counts as finished; any other value is ignored.
                if (data.getInt("progress") == 100) {
                    _dlg_updating.dismiss();
                    // Removing dialog 0 makes the next showDialog(0) build a fresh dialog through
                    // onCreateDialog.
                    removeDialog(0);
                    checkUpdateGpsCityResult(_location_finder.getUpdateResult());
                }
                break;
            case 1:
                // Skipped once the user has tapped a button or the activity has paused, so the
                // search screen never opens over a screen the user has already left or used.
                // Request code 1 is the one onActivityResult handles.
                if (!_hasInteraction) {
                    Intent intent = new Intent(_context, SearchCityActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                break;
            }
        }
    };

    // - Class: UserCityAdapter --------------------------------------------------------------------------
    private class UserCityAdapter extends ArrayAdapter<WorldCityInfo> {

        /**
         * Created only when initialization sees a non-empty list. changeData repeats the check on
         * every refresh, so the inflater is set by the time a first row has to be drawn.
         */
        private LayoutInflater _inflater = null;

        /**
         * The superclass keeps the given list reference (the shared _list), so in-place refills
         * show up after notifyDataSetChanged.
         */
        public UserCityAdapter(Context context, int textViewResourceId, List<WorldCityInfo> objects) {
            super(context, textViewResourceId, objects);
            initialization(context, objects);
        }

        /**
         * Returns true only for a non-null, non-empty list; callers ignore the result.
         */
        private boolean initialization(Context context, List<WorldCityInfo> list) {
            boolean isSuccessful = false;

            if( list != null && !list.isEmpty() ) {
                _inflater = LayoutInflater.from(context);
                isSuccessful = true;
            }

            return isSuccessful;
        }

        public void changeData(Context context, List<WorldCityInfo> list) {
            initialization(context, list);
        }

        /**
         * Caches a row's child views in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView tv_city;
            TextView tv_city_info;
            ImageView iv_mylocation;
            Button btn_del_city;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("SettingsActivity", "getView() ----------");
            // Only new rows are inflated and tagged; a recycled convertView already carries its
            // holder.
            if (convertView == null) {

                convertView = _inflater.inflate(R.layout.setting_citylist_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.tv_city = (TextView) convertView.findViewById(R.id.settings_city);
                holder.tv_city_info = (TextView) convertView.findViewById(R.id.settings_city_info);
                holder.iv_mylocation = (ImageView) convertView.findViewById(R.id.mylocation_img);
                holder.btn_del_city = (Button) convertView.findViewById(R.id.deletecity_btn);
                convertView.setTag(holder);

            }

            // setView runs for new and recycled rows alike, so every property it sets has to be
            // set on both branches of each choice.
            setView(convertView, getItem(position), position);

            return convertView;
        }

        /** Get data and show it **/
        public void setView(View convertView, WorldCityInfo info, int position) {
            Log.d("SettingsActivity", "setView() ----------");
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String country, state, city;

            // Final copies are captured so the click listeners created below refer to this row's
            // city and position.
            boolean isMyLocation = info.isGpsCity;
            final int usercity_id = info.usercity_id;

            final int finPosition = position;

            // Case 1 selects the Korean-language fields; any other locale value uses the English
            // ones.
            switch (WeatherUtil.getLocale()) {
            case 1:
                country = info.country_ko;
                state = info.state_ko;
                city = info.city_ko;
                break;
            default:
                country = info.country_en;
                state = info.state_en;
                city = info.city_en;
                break;
            }

            if (isMyLocation) {
                Log.d("SettingsActivity", "isMyLocation() ----------");
                holder.iv_mylocation.setBackgroundResource(R.drawable.widget_weather_search);
            } else {
                // Resource 0 clears the icon, so a recycled row that showed a GPS city does not
                // keep it.
                holder.iv_mylocation.setBackgroundResource(0);
            }

            // the first city is emphasized
            if (position == 0) {
                holder.tv_city.getPaint().setFakeBoldText(true);
                holder.tv_city.getPaint().setTextSkewX(-0.25f);
            } else {
                // The reset is needed because a recycled row may have been the bold, skewed first
                // row.
                holder.tv_city.getPaint().setFakeBoldText(false);
                holder.tv_city.getPaint().setTextSkewX(0f);
            }

            holder.tv_city.setText(city);

            // Because && binds tighter than ||, the Korea test applies only together with the
            // equality checks. With country "South Korea", state "Seoul" and city "Seoul", only
            // the country is shown. With state "California" and country "USA", the English locale
            // shows "California, USA". The literal "NULL", an empty state or a GPS city also show
            // only the country.
            if (TextUtils.isEmpty(state) || state.equals("NULL") || isMyLocation
                    || isKorea(country) && (city.equals(state) || state.equals(country))) {
                holder.tv_city_info.setText(country);
            } else {
                switch (WeatherUtil.getLocale()) {
                case 1:
                    holder.tv_city_info.setText(country + " " + state);
                    break;
                default:
                    holder.tv_city_info.setText(state + ", " + country);
                    break;
                }
            }

            // remove a city
            holder.btn_del_city.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletion uses the provider row id, not the list position.
                    showDeleteCityDlg(usercity_id);
                }
            });

            // open the forecast detail view
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Drag changes live only in _list, so they are saved before leaving.
                    // _toDetailView makes onPause finish this screen, and _isBackPushed makes
                    // onDestroy keep the widget id. DETAIL_INDEX is the row position in set_time
                    // order.
                    storeUserCityList(_context);
                    _toDetailView = true;
                    _isBackPushed = true;
                    Intent intent = new Intent(_context, ForecastActivity.class);
                    intent.putExtra("APPWIDGET_ID", _appwidget_id);
                    intent.putExtra("DETAIL_INDEX", finPosition);
                    startActivity(intent);
                }
            });
        }

        private boolean isKorea(String country) {
            Log.d("SettingsActivity", "isKorea() ----------");
            // Matches the country name in either the Korean or the English form.
            return "대한민국".equals(country) || "South Korea".equals(country);
        }
    }

    // - Class: UserCityAdapter --------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("SettingsActivity", "onCreate() ----------");
        super.onCreate(savedInstanceState);
        // Must run before updateUserCityLayout, which needs _context, _inflater and the list view
        // set up here.
        initialization();
        updateUserCityLayout();
    }

    @Override
    protected void onResume() {
        Log.d("SettingsActivity", "onResume() ----------");
        super.onResume();
        // Runs on every resume, but the handler ignores the request after the first pause because
        // onPause sets _hasInteraction.
        tryAutoSearch();
    }

    @Override
    protected void onRestart() {
        Log.d("SettingsActivity", "onRestart() ----------");
        super.onRestart();
        _isActivityVisible = true;
        // The in-memory order is saved first and the list is then reread from the provider. This
        // keeps drags and also picks up cities that the search screen added while this screen was
        // stopped.
        storeUserCityList(_context);
        updateUserCityLayout();
    }

    @Override
    protected void onPause() {
        Log.d("SettingsActivity", "onPause() ----------");
        super.onPause();
        // Leaving the screen counts as interaction, so a pending auto-search message will not open
        // the search screen.
        _hasInteraction = true;
        _isActivityVisible = false;
        if (_toDetailView) finish();
    }

    @Override
    protected void onDestroy() {
        Log.d("SettingsActivity", "onDestroy() ----------");
        super.onDestroy();
        // Saves the final order before the instance goes away.
        storeUserCityList(_context);

        // If the user left without pressing back or opening a detail view, and the id is not
        // already registered, the id is released through an AppWidgetHost with host id 0.
        // Otherwise it is added and stored.
        if (!_isBackPushed && !WeatherUtil.existAppWidgetId(_appwidget_id)) {
            AppWidgetHost host = new AppWidgetHost(_context, 0);
            host.deleteAppWidgetId(_appwidget_id);
        } else {
            WeatherUtil.addAppWidgetId(_appwidget_id);
            WeatherUtil.storeAppWidgetInfo(_context);
        }

        // Asks the running service to update, or starts it if it is not alive.
        if (UpdateService.isServiceAlive()) {
            UpdateService.runUpdate();
        } else {
            Intent intent = new Intent(this, UpdateService.class);
            startService(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("SettingsActivity", "onKeyDown() ----------");
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Marks a deliberate exit, so onDestroy keeps the widget id; the key is still passed
            // on to the default handling.
            _isBackPushed = true;
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void tryAutoSearch() {
        Log.d("SettingsActivity", "tryAutoSearch() ----------");
        Cursor c = getUserCityList(_context);
        // With no saved cities, or no cursor, message 1 is posted with a 500 ms delay to open the
        // city search automatically. The cursor is closed in every case.
        if (c == null || c.getCount() <= 0) {
            Message msg = _handler.obtainMessage(1);
            _handler.sendMessageDelayed(msg, 500L);
        }
        WeatherUtil.closeCursor(c);
    }

    private void initialization() {
        Log.d("SettingsActivity", "initialization() ----------");
        // The layout must be set before initViews looks up views.
        setContentView(R.layout.setting_activity);

        setAppWidgetId();
        // RESULT_OK with the widget id is set up front, so the caller receives it however this
        // screen ends.
        setConfigureResult(RESULT_OK, _appwidget_id);

        WeatherUtil.setLocale();

        _context = this;
        // Reset here because the field is static and may still hold true from an earlier instance.
        _toDetailView = false;
        _hasInteraction = false;
        _isActivityVisible = true;
        _inflater = LayoutInflater.from(this);
        // Preferences are loaded before initTemperatureUnit reads them.
        _pref = PreferenceManager.getDefaultSharedPreferences(_context);

        // initViews must run first, since both following steps use the buttons and the list view
        // it looks up.
        initViews();

        initTemperatureUnit();

        initCityListView();
    }

    /** Set codes for front-end view contents and state on UI **/
    private void initViews() {
        Log.d("SettingsActivity", "initViews() ----------");
        _btn_celsius = (Button) findViewById(R.id.celsius_btn);
        _btn_fahrenheit = (Button) findViewById(R.id.fahrenheit_btn);
        _btn_new_city = (ImageButton) findViewById(R.id.newcity_btn);
        _lv_usercity = (MovableListView) findViewById(R.id.city_list);

        _btn_celsius.setOnClickListener(this);
        _btn_fahrenheit.setOnClickListener(this);
        _btn_new_city.setOnClickListener(this);

        _btn_celsius.setOnFocusChangeListener(this);
        _btn_fahrenheit.setOnFocusChangeListener(this);

        _lv_usercity.setItemsCanFocus(true);
        _lv_usercity.setDragListener(_drag_listener);
    }

    private void updateUserCityLayout() {
        Log.d("SettingsActivity", "updateUserCityLayout() ----------");
        updateUserCityLayout(-1, -1, true);
    }

    private void initTemperatureUnit() {
        Log.d("SettingsActivity", "initTemperatureUnit() ----------");
        // Defaults to Celsius when nothing is stored; any stored value other than "Celsius"
        // selects Fahrenheit. setTemperatureUnit also writes the value back.
        String temp_scale = _pref.getString("clockweather_temperature_scale",
                "Celsius");
        if ("Celsius".equals(temp_scale)) {
            setTemperatureUnit(true);
        } else {
            setTemperatureUnit(false);
        }
    }

    private void initCityListView() {
        Log.d("SettingsActivity", "initCityListView() ----------");
        // Each row fades in over 400 ms while sliding down over 300 ms from one row height above
        // its place.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);

        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(300);
        set.addAnimation(animation);

        // A delay of 0.5 starts each row half an animation length after the row before it.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

        _lv_usercity.setLayoutAnimation(controller);
    }

    /** Set codes to be processed when a preference is changed **/
    private void setTemperatureUnit(boolean isCelsius) {
        Log.d("SettingsActivity", "setTemperatureUnit() ----------");
        // Swaps the selected background and the white/black text colors between the two buttons,
        // then saves the choice with a synchronous commit.
        SharedPreferences.Editor ed = _pref.edit();

        if (isCelsius) {
            _btn_fahrenheit.setBackgroundResource(R.drawable.btn_tempunit_normal);
            _btn_celsius.setBackgroundResource(R.drawable.btn_tempunit_selected);

            _btn_fahrenheit.setTextColor(android.graphics.Color.BLACK);
            _btn_celsius.setTextColor(android.graphics.Color.WHITE);

            ed.putString("clockweather_temperature_scale", "Celsius");
        } else {
            _btn_fahrenheit.setBackgroundResource(R.drawable.btn_tempunit_selected);
            _btn_celsius.setBackgroundResource(R.drawable.btn_tempunit_normal);

            _btn_fahrenheit.setTextColor(android.graphics.Color.WHITE);
            _btn_celsius.setTextColor(android.graphics.Color.BLACK);

            ed.putString("clockweather_temperature_scale", "Fahrenheit");
        }
        ed.commit();
    }

    /** Show a dialog to delete a city **/
    private void showDeleteCityDlg(final int usercity_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_confirm));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes the row by id and then reloads from the provider, because the
                        // remaining rows shift positions.
                        Uri usercityUri = ContentUris.withAppendedId(
                                ClockWeatherContentProvider.UserCity.CONTENT_URI, usercity_id);

                        ContentResolver resolver = getContentResolver();
                        resolver.delete(usercityUri, null, null);
                        updateUserCityLayout();
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.create().show();
    }

    private void setAppWidgetId() {
        Log.d("SettingsActivity", "setAppWidgetId() ----------");
        // When started for a result, as a widget configuration screen is, the id comes from the
        // standard app widget extra and falls back to the current field value. Otherwise it comes
        // from the "APPWIDGET_ID" extra, default 0.
        if (getCallingActivity() != null) {
            _appwidget_id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    _appwidget_id);
        } else {
            _appwidget_id = getIntent().getIntExtra("APPWIDGET_ID", 0);
        }
    }

    /** Show a dialog asking whether to retry the location search after it timed out **/
    private synchronized void showSearchInquiryDialog() {
        // Shown only while visible. OK runs showDialog(0), whose preparation step starts a new
        // search.
        if (_isActivityVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setMessage(getString(R.string.gps_time_out));
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showDialog(0);
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            builder.create().show();
        }
    }

    /** Show a dialog asking the user to enable the location service **/
    private synchronized void showLocationEnableInquiryDialog() {
        Log.d("SettingsActivity", "showLocationEnableInquiryDialog() ----------");
        // Shown only while visible; OK opens the system security settings screen.
        if (_isActivityVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(getString(R.string.location_dis_title_dlg));
            builder.setMessage(getString(R.string.location_dis_summary_dlg) + "?");
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            openSecuritySetting();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            builder.create().show();
        }
    }

    private void openSecuritySetting() {
        Log.d("SettingsActivity", "openSecuritySetting() ----------");
        // Targets the system settings security screen explicitly; the new-task flag starts it in
        // its own task.
        ComponentName cn = new ComponentName("com.android.settings",
                "com.android.settings.SecuritySettings");
        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Create a dialog for the given id **/
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d("SettingsActivity", "onCreateDialog() ----------");
        ProgressDialog dialog = null;

        // Only id 0 produces a dialog; any other id returns null.
        switch (id) {
        case 0:
            dialog = initLocationDlg();
            break;
        default:
            break;
        }

        return dialog;
    }

    /** Set codes to be processed before dialog is shown **/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Log.d("SettingsActivity", "onPrepareDialog() ----------");
        switch (id) {
        case 0:
            // onPrepareDialog() runs each time dialog 0 is shown, so every showing creates a new
            // finder, here so that a dismiss stops it, and runs it on a background thread. Its
            // results come back through _handler.
            final MyLocationFinder finder = _location_finder = new MyLocationFinder(_context, _handler);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    finder.searchMyLocation();
                }
            }).start();
            break;
        default:
            break;
        }
    }

    /**
     * A found location is added as a GPS city, forecasts are refreshed and the list is reloaded. A
     * timeout offers a retry, and no provider offers to enable location. Any other result is
     * ignored.
     */
    private void checkUpdateGpsCityResult(int result) {
        Log.d("SettingsActivity", "checkUpdateGpsCityResult() ----------");
        switch (result) {
        case MyLocationFinder.RESULT_FOUND:
            MyLocationInfo info = _location_finder.getMyLocationInfo();

            // Values are passed by position, so their order must match the columns
            // WeatherUtil.addUserCity expects; the true argument marks the city as found by
            // location.
            String[] columnValues = new String[] {
                    info.country_en, info.country_ko, info.state_en, info.state_ko, info.city_en,
                    info.city_ko, info.request, info.timezone, "0"
            };

            WeatherUtil.addUserCity(_context, columnValues, true);

            Intent intent = new Intent(_context, ForecastUpdater.class);
            startService(intent);

            updateUserCityLayout();

            break;

        case MyLocationFinder.RESULT_TIME_OUT:
            showSearchInquiryDialog();
            break;

        case MyLocationFinder.RESULT_NO_PROVIDER:
            showLocationEnableInquiryDialog();
            break;
        default:
            break;
        }
    }

    /** Initialize Progress Dialog for acquiring current location **/
    private ProgressDialog initLocationDlg() {
        Log.d("SettingsActivity", "initLocationDlg() ----------");
        // Progress Dialog
        _dlg_updating = new ProgressDialog(this);
        _dlg_updating.setMessage(getString(R.string.wait));
        _dlg_updating.setTitle(getString(R.string.location_title_exp));
        _dlg_updating.setIndeterminate(true);
        _dlg_updating.setCancelable(true);
        _dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _dlg_updating.setProgress(0);
        _dlg_updating.setMax(0);
        _dlg_updating.setOnDismissListener(this);

        return _dlg_updating;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("SettingsActivity", "onDismiss() ----------");
        // Reacts only to the location dialog. Under the lock the finder is stopped and dialog 0 is
        // removed, so the next search builds a new dialog.
        if (dialog.equals(_dlg_updating)) {
            synchronized (_lock) {
                if (_location_finder != null) _location_finder.stopSearching();
                removeDialog(0);
            }
        }
    }

    /** Save an order of cities in user city list **/
    private synchronized void storeUserCityList(Context context) {
        // Writes each city's set_time to its provider row by id, reusing one cleared
        // ContentValues; an empty list writes nothing.
        Log.d("SettingsActivity", "storeUserCityList() ----------");
        ContentValues values = new ContentValues();

        ContentResolver resolver = context.getContentResolver();
        for (Iterator<WorldCityInfo> iter = _list.iterator(); iter.hasNext();) {
            WorldCityInfo info = iter.next();
            long time = info.set_time;
            String usercity_id = Integer.toString(info.usercity_id);
            Uri uri = Uri.withAppendedPath(ClockWeatherContentProvider.UserCity.CONTENT_URI,
                    usercity_id);

            values.put("set_time", time);
            resolver.update(uri, values, null, null);
            values.clear();
        }
    }

    /** Switch positions of cities in user city list **/
    private void switchCities(int from, int to) {
        Log.d("SettingsActivity", "switchCities() ----------");
        int size = _list.size();
        // Out-of-range indexes or equal indexes leave the list unchanged.
        if (from < 0 || size <= from || to < 0 || size <= to || from == to) {
            return;
        }

        WorldCityInfo fromCity = _list.get(from);
        WorldCityInfo toCity = _list.get(to);

        // The set_time values are swapped along with the positions, so the list stays sorted by
        // set_time. Example: A(10), B(20), C(30) dragged from 0 to 2 becomes C(10), B(20), A(30),
        // which the ascending query reproduces once stored.
        long temp = fromCity.set_time;
        fromCity.set_time = toCity.set_time;
        toCity.set_time = temp;

        _list.set(to, fromCity);
        _list.set(from, toCity);
    }

    /** Update layout for user city list **/
    private void updateUserCityLayout(int from, int to, boolean reload) {
        Log.d("SettingsActivity", "updateUserCityLayout() ----------");
        // Reload rereads the provider and discards unsaved drags; without reload only the
        // requested swap is applied, and -1 means no swap.
        if (reload) {
            reloadUserCityList(_context);
        } else {
            if (from != -1 && to != -1) {
                switchCities(from, to);
            }
        }

        if (_adapter == null) {
            _adapter = new UserCityAdapter(_context, R.layout.setting_citylist_item, _list);
        } else _adapter.changeData(_context, _list);

        _lv_usercity.setAdapter(_adapter);
        _lv_usercity.invalidateViews();
        _adapter.notifyDataSetChanged();

        int count = _list.size();

        // The list view is sized to show every row without scrolling: the row layout height times
        // the count, plus one per row. For example, 60 px rows with 4 cities give 244.
        View item = _inflater.inflate(R.layout.setting_citylist_item, _lv_usercity, false);
        ViewGroup.LayoutParams params = _lv_usercity.getLayoutParams();
        params.height = (item.getLayoutParams().height * count) + count;
        _lv_usercity.setLayoutParams(params);

        // At most six cities: adding is disabled at six or more, matching the check in onClick.
        if (count < 6) {
            _btn_new_city.setEnabled(true);
        } else {
            _btn_new_city.setEnabled(false);
        }
    }

    private Cursor getUserCityList(Context context) {
        Log.d("SettingsActivity", "getUserCityList() ----------");
        ContentResolver resolver = context.getContentResolver();
        // All columns, all rows, ascending set_time, which is the display order.
        Cursor c = resolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, // URI
                null, // Projection
                null, // Selection
                null, // Selection Args
                "set_time asc"); // Sort Order

        return c;
    }

    /** Fill user city list by data from database **/
    private void reloadUserCityList(Context context) {
        Log.d("SettingsActivity", "reloadUserCityList() ----------");
        Cursor c = getUserCityList(context);

        // Refills the shared _list in place, so the adapter keeps seeing the same list.
        populateUserCityList(_list, c);

        WeatherUtil.closeCursor(c);
    }

    /**
     * @param results : user city list
     * @param c : Cursor object which contains user city list
     * @return the filled user city list
     */
    private List<WorldCityInfo> populateUserCityList(List<WorldCityInfo> results, Cursor c) {
        Log.d("SettingsActivity", "populateUserCityList() ----------");
        List<WorldCityInfo> list = null;

        // A null list gets a new one; otherwise the given list is cleared and reused, and then
        // every cursor row is appended.
        if (results == null) {
            list = new LinkedList<WorldCityInfo>();
        } else {
            results.clear();
            list = results;
        }

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                list.add(getUserCityInfo(c));
            }
        }

        return list;
    }

    /** Parse information of a city and fill a WorldCityInfo object field by field **/
    // !Caution: when you modify this method.
    // It should be modified also when any column is added or changed in the user city table.
    private final WorldCityInfo getUserCityInfo(Cursor c) {
        Log.d("SettingsActivity", "getUserCityInfo() ----------");
        assert (c != null && c.getCount() > 0);

        WorldCityInfo info = new WorldCityInfo();

        // Columns are read by fixed index and must match the user city table: 0 is the row id, 1
        // is set_time, and 14 is the GPS flag, where 1 means true.
        info.country_en = c.getString(2);
        info.state_en = c.getString(5);
        info.city_en = c.getString(7);

        info.country_ko = c.getString(3);
        info.state_ko = c.getString(6);
        info.city_ko = c.getString(8);

        info.isGpsCity = c.getInt(14) == 1;
        info.usercity_id = c.getInt(0);
        info.set_time = c.getLong(1);

        return info;
    }

    /** Set the result returned to the caller, carrying the app widget id. **/
    public void setConfigureResult(int result, int appWidgetId) {
        Log.d("SettingsActivity", "setConfigureResult() ----------");
        Intent resultValue = new Intent();
        // The widget id travels back in the standard app widget extra.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(result, resultValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SettingsActivity", "onActivityResult() ----------");
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK
        if (resultCode == RESULT_OK
                && requestCode == 1) {
            if (data.getExtras().getBoolean("ADD_CITY")) {
                Intent intent = new Intent(_context, ForecastUpdater.class);
                startService(intent);
            } else if (data.getExtras().getBoolean("MY_LOCATION")) {

                // Empty criteria with enabledOnly true returns null when no location provider is
                // enabled.
                Criteria criteria = new Criteria();
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                String provider = manager.getBestProvider(criteria, true);

                if (provider == null) {
                    // The flag was cleared by onPause and onResume has not yet run, so it is set
                    // here to let the enable dialog appear.
                    _isActivityVisible = true;
                    showLocationEnableInquiryDialog();
                } else {
                    // Showing dialog 0 runs onPrepareDialog, which starts the background search.
                    showDialog(0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("SettingsActivity", "onClick() ----------");
        switch (v.getId()) {
        case R.id.fahrenheit_btn:
            // A temperature tap marks interaction, so a pending auto-search will not open the
            // search screen.
            _hasInteraction = true;
            setTemperatureUnit(false);
            break;

        case R.id.celsius_btn:
            _hasInteraction = true;
            setTemperatureUnit(true);
            break;

        case R.id.newcity_btn:
            // Opens the search only below six cities; a null list view also passes this check.
            if (_lv_usercity == null || _lv_usercity.getCount() < 6) {
                _hasInteraction = true;
                Intent intent = new Intent(this, SearchCityActivity.class);
                startActivityForResult(intent, 1);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("SettingsActivity", "onFocusChange() ----------");
        switch (v.getId()) {
        case R.id.fahrenheit_btn:
            // Focus on Fahrenheit selects it. On losing focus, the button's background is set
            // again from the saved preference, which defaults to "Fahrenheit" here.
            if (hasFocus) {
                setTemperatureUnit(false);
            } else {
                String unit = _pref.getString("clockweather_temperature_scale",
                        "Fahrenheit");

                if ("Fahrenheit".equals(unit)) {
                    _btn_fahrenheit.setBackgroundResource(R.drawable.btn_tempunit_selected);
                } else {
                    _btn_fahrenheit.setBackgroundResource(R.drawable.btn_tempunit_normal);
                }
            }
            break;
        case R.id.celsius_btn:
            // Any focus change on the Celsius button, gained or lost, selects Celsius.
            setTemperatureUnit(true);
            break;
        default:
            break;
        }
    }
}
