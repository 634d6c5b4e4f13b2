/*
 * A widget configuration screen that shows a multiple-choice list of briefing sections and stores
 * each section's on/off flag in the "daliy_briefing_setting" preferences under
 * "<appWidgetId>_<settingKey>". onCreate validates the widget ID and forces the first section on.
 * onResume reloads the check marks from preferences. The OK button writes all flags, refreshes
 * that widget through DailyBriefingProvider, and returns RESULT_OK with the ID.
 */
package com.lge.clockweatherschedulewidget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class DailyBriefingConfig extends ListActivity {

	private static String TAG = "DailyBriefingConfig";
	// index 0 is always enabled and cannot be turned off
	public static final String[] settingItemKeys = {
			"key_setting_weather_enable",
			"key_setting_news_enable",
			"key_setting_schedule_enable" };

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an ID, and in that case
	 * onCreate finishes at once.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private Button settingOkButton;
	private ArrayAdapter<CharSequence> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.daily_briefing_config);

		settingOkButton = (Button) findViewById(R.id.settingOkButton);

		// onResume and settingOkButtonOnClick index settingItemKeys by adapter position, so
		// R.array.setting_items may hold no more entries than settingItemKeys has (three).
		adapter = ArrayAdapter.createFromResource(this, R.array.setting_items,
				android.R.layout.simple_list_item_multiple_choice);
		setListAdapter(adapter);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Runs only after the widget ID check, so its preference keys always use a real widget ID.
		setDefault();
	}

	private void setDefault() {
		SharedPreferences pref = getSharedPreferences(
				"daliy_briefing_setting",
				MODE_PRIVATE);
		// Key example: widget 42 reads "42_key_setting_weather_enable".
		boolean isSetting = pref.getBoolean(appWidgetId + "_"
				+ settingItemKeys[0], false);
		if (!isSetting) {
			SharedPreferences.Editor editPref = pref.edit();
			editPref.putBoolean(appWidgetId + "_" + settingItemKeys[0], true);
			editPref.commit();
			getListView().setItemChecked(0, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences pref = getSharedPreferences(
				"daliy_briefing_setting",
				MODE_PRIVATE);
		int count = adapter.getCount();
		// Items with no stored flag show unchecked, except item 0, which setDefault has already
		// stored as true.
		for (int i = 0; i < count; i++) {
			String key = appWidgetId + "_" + settingItemKeys[i];
			boolean isSetting = pref.getBoolean(key, false);
			getListView().setItemChecked(i, isSetting);
		}

		// Each resume sets a new click listener, which replaces the previous one, so the button
		// never has more than one handler.
		init();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "position  >>>>> " + position);

		if (getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			boolean isChecked = l.isItemChecked(position);
			// Re-checks item 0 whenever a click leaves it unchecked, which keeps the first section
			// on in the UI.
			if (position == 0 && !isChecked) {
				getListView().setItemChecked(position, true);
			}
		}
	}

	public void init() {
		settingOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "init()" + v);
				settingOkButtonOnClick();
			}
		});
	}

	public void settingOkButtonOnClick() {
		Log.d(TAG, "settingOkButtonOnClick()");
		SharedPreferences pref = getSharedPreferences(
				"daliy_briefing_setting",
				MODE_PRIVATE);
		SharedPreferences.Editor editPref = pref.edit();

		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			String key = appWidgetId + "_" + settingItemKeys[i];
			boolean isSetting = getListView().isItemChecked(i);
			// Stores item 0 as true even if the list state says otherwise, matching the rule
			// enforced in onListItemClick.
			if (i == 0) {
				isSetting = true; // always enabled
			}
			editPref.putBoolean(key, isSetting);
		}
		Log.d(TAG, "position pref  >>>> " + pref);
		editPref.commit();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The widget is redrawn with the new flags before the result goes back to the host.
		DailyBriefingProvider.updateAppWidget(this, appWidgetManager,
				appWidgetId, false);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

}
