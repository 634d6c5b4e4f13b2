/*
 * Builds the daily briefing home-screen widget, combining weather, recent news and today's
 * calendar events into one RemoteViews per widget id. Broadcasts arrive in onReceive, which does
 * one of three things: makes sure UpdateService runs, clears the settings of a deleted widget, or
 * hands the intent to the platform's own dispatch. onEnabled registers content observers on the
 * news and calendar providers, and any change there redraws every placed instance through
 * updateAppWidget. Drawing reads per-widget toggles from a private preference file, fills each
 * section, and wires the refresh and launch taps before pushing the views. Static fields hold the
 * context captured in onEnabled and the widget id most recently seen by onUpdate.
 */
package com.lge.clockweatherschedulewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lge.clockweatherschedulewidget.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyBriefingProvider extends AppWidgetProvider {
    private final static String TAG = "DailyBriefingProvider";
    /**
     * Serves two purposes: finding every placed instance of this widget, and setting the provider
     * component's enabled state.
     */
    private static final ComponentName COMPONENT_NAME = new ComponentName("com.lge.clockweatherschedulewidget", "com.lge.clockweatherschedulewidget.DailyBriefingProvider");
    public static long _provider_start_time = 0;
    /**
     * Written only by onUpdate, which stores the first id of each batch; read back through
     * getLastAppWidgetId.
     */
    private static int _last_appwidget_id = 0;
    /**
     * Static so that the static observers can reach it. It is assigned only in onEnabled, so
     * observer callbacks depend on onEnabled having run in this process.
     */
    private static Context context;
    private ContentResolver resolver;

    /**
     * new Handler() binds to the looper of the thread that first loads this class. onChange passes
     * a null manager and null ids, so updateAppWidget looks up and redraws every placed instance.
     */
    private static ContentObserver newsContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "<onchange> observe news content");
            updateAppWidget(context, null, null, false);
        }
    };

	private static ContentObserver calendarContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "<onchange> observe calendar content");
            updateAppWidget(context, null, null, false);
        }
    };

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(TAG, "onDisabled() ---------------------------");
		// The resolver is an instance field, and a provider object can be created fresh for each
		// broadcast, so it may be null here even after onEnabled ran.
		if (this.resolver == null) {
		    this.resolver = context.getContentResolver();
        }
        this.resolver.unregisterContentObserver(this.newsContentObserver);
		Log.d(TAG, "    - unregister news content observer");
        this.resolver.unregisterContentObserver(this.calendarContentObserver);
		Log.d(TAG, "    - unregister calendar content observer");
		PackageManager pm = context.getPackageManager();
		// Leaves the component in the enabled state, the same setting onEnabled applies.
		pm.setComponentEnabledSetting(COMPONENT_NAME, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	 @Override
	 public void onEnabled(Context context) {
		 super.onEnabled(context);
		 Log.d(TAG, "onEnabled() ---------------------------");
		 this.context = context;
		 this.resolver = context.getContentResolver();
		 // Passing true for descendants means a change under any child URI of the news provider
		 // also triggers a redraw.
		 this.resolver.registerContentObserver(DailyBriefingDataSource.NewsDataSource.CONTENT_URI, true, this.newsContentObserver);
		 Log.d(TAG, "    - register news content observer");
		 this.resolver.registerContentObserver(DailyBriefingDataSource.CalendarDataSource.CONTENT_URI, true, this.calendarContentObserver);
		 Log.d(TAG, "    - register calendar content observer");
		 PackageManager pm = context.getPackageManager();
		 pm.setComponentEnabledSetting(COMPONENT_NAME, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	 }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate() ---------------------------");
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId, false);
		}

        // Check is first start
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstTime = pref.getBoolean("clockweather_is_firsttime", true);
        if (isFirstTime) {
            // Only the first id of the batch is used here and below, so this code expects a
            // non-empty array.
            initPreloadAppWidgetInfo(context, pref, appWidgetIds[0]);
        }
		setLastAppWidgetId( appWidgetIds[0] );
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() ---------------------------");
		final String action = intent.getAction();
		Log.d(TAG, "    action = " + action);
		// For these four actions the only effect is starting UpdateService if needed.
		// super.onReceive is not called for them, so onUpdate is not dispatched from this path.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || "com.lge.launcher.CHANGE_WORKSPACE".equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            checkUpdateService(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// The code expects getExtras() to be non-null for a delete broadcast.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Deletion and disable are dispatched here directly rather than through super. The
				// enable action and everything else fall through to super.onReceive.
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			this.onDisabled(context);
		} else {
			super.onReceive(context, intent);
		}
		Log.d(TAG, "onReceive()"+context);
		Log.d(TAG, "onReceive()"+intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onDeleted() ---------------------------");
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Drops the stored settings of each removed instance so they do not outlive the
			// widget.
			PreferencesUtils.removePreferences(context, appWidgetId);
		}
	}

	/**
	 * A null manager or null id array both mean "all instances". The ids are then resolved from
	 * COMPONENT_NAME, and the method returns early when no widget is placed.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean updateStatus) {
		Log.d(TAG, "updateAppWidget(array) ---------------------------");
		Log.d(TAG, "updateAppWidget() updateStatus Start   >>>>   " + updateStatus);
		if (appWidgetManager == null) {
			Log.d(TAG, "    input AppWidgetManager was null and then create new it.");
			appWidgetManager = AppWidgetManager.getInstance(context);
		}

		if (appWidgetIds == null) {
			Log.d(TAG, "    input appWidgetIds was null.");
			appWidgetIds = appWidgetManager.getAppWidgetIds(COMPONENT_NAME);
			Log.d(TAG, "    appWidgetIds length = " + (appWidgetIds == null ? 0 : appWidgetIds.length));
			if (appWidgetIds == null || appWidgetIds.length == 0) {
				Log.d(TAG, "    appWidgetIds is null or empty and then process terminate." + (appWidgetIds == null ? 0 : appWidgetIds.length));
				return;
			}
		}

		Log.d(TAG, "updateAppWidget() updateStatus >>>>>>>>  " + updateStatus);
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId, updateStatus);
		}
	}

	/**
	 * Each call builds a fresh RemoteViews and replaces the whole widget layout. Any view not
	 * touched here falls back to its inflated layout default, so each section has to be set again
	 * on every call.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean updateStatus) {
		Log.d(TAG, "updateAppWidget() ---------------------------");
		Log.d(TAG, "    context : " + context.getClass().getName());

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_all_dailybriefing);

		// 1. Weather
		updateWeatherView(context, views);

		// 2. News
        SharedPreferences pref = context.getSharedPreferences("daliy_briefing_setting", Context.MODE_PRIVATE);

		boolean newsEnabled = pref.getBoolean(appWidgetId + "_key_setting_news_enable", false);
		if (newsEnabled) {
			views.setViewVisibility(R.id.news_container, View.VISIBLE);
			boolean hasNews = updateNewsView(context, views);
			Intent newsIntent = new Intent();
			// When articles exist, a tap opens the news list; when there are none, it opens the
			// news settings screen.
			if (hasNews) {
                newsIntent.setComponent(new ComponentName("com.lge.android.newswidget", "com.lge.android.newswidget.NewsListActivity"));
            } else {
                newsIntent.setComponent(new ComponentName("com.lge.android.newswidget", "com.lge.android.newswidget.NewsSettingsActivity"));
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newsIntent, 0);
			views.setOnClickPendingIntent(R.id.news_container, pendingIntent);
		}

		// 3. Calendar(Schedule)
        boolean scheduleEnabled = pref.getBoolean(appWidgetId + "_key_setting_schedule_enable", false);
        // The schedule is hidden first and shown only when enabled, so turning the toggle off
        // hides the section on the next redraw.
        views.setViewVisibility(R.id.schedule_container, View.GONE);
        if (scheduleEnabled) {
		    views.setViewVisibility(R.id.schedule_container, View.VISIBLE);
			updateScheduleView(context, views);
			Intent calendarDateIntent = new Intent();
			calendarDateIntent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
			calendarDateIntent.putExtra("DETAIL_VIEW_MODE", 0);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, calendarDateIntent, 0);
			views.setOnClickPendingIntent(R.id.calendar_date, pendingIntent);

			Intent scheduleIntent = new Intent();
			scheduleIntent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
			scheduleIntent.putExtra("DETAIL_VIEW_MODE", 3);
			// Request codes 0 and 3 keep these two calendar PendingIntents separate. Both target
			// the same activity and differ only in their extras, and PendingIntent matching
			// ignores extras.
			PendingIntent invokePendingIntent = PendingIntent.getActivity(
					context, 3, scheduleIntent, 0);
			views.setOnClickPendingIntent(R.id.calendar_schedule_items, invokePendingIntent);
		}

		setRefreshTime(context, views);
		// When updateStatus is false, the stop intent is set after the start intent on the same
		// view, so the END broadcast is the one that takes effect, with the i indicator shown and
		// the p indicator hidden. When true, only the start intent is set, with i hidden and p
		// shown.
		if (updateStatus) {
		    setUpdateStartClickIntent(context, views);
		} else {
		    setUpdateStartClickIntent(context, views);
			setUpdateStopClickIntent(context, views);
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
		Log.d(TAG, "updateAppWidget() 2222222----------"+appWidgetId+views);
	}

	/**
	 * Starts UpdateService only when its static alive check reports that it is not running.
	 */
	private static final void checkUpdateService(final Context context) {
		if (!UpdateService.isServiceAlive()) {
			context.startService(new Intent(context, UpdateService.class));
		}
	}

	private static final void setLastAppWidgetId(int appWidgetId) {
		_last_appwidget_id = appWidgetId;
	}

	public static final int getLastAppWidgetId() {
        Log.d(TAG,"getLastAppWidgetId() ----------");
		return _last_appwidget_id;
	}

	private void initPreloadAppWidgetInfo(Context context, SharedPreferences pref, int appWidgetId) {
		// Runs once, from the first onUpdate that sees the flag still true. commit() writes
		// synchronously, so the flag is already false when this returns.
		WeatherScreenHelper.setCurrentWorkspace(context, 3);
		WeatherUtil.storeAppWidgetInfo(context);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("clockweather_is_firsttime", false);
        editor.commit();
    }

	private static void setRefreshTime(Context context, RemoteViews views) {
		Log.d(TAG, "setRefreshTime() ---------------------------"+context);
		Log.d(TAG, "setRefreshTime() ---------------------------"+views);

		// A time of zero is treated as a failed update and shows the failure text instead of a
		// timestamp.
		long current_time = WeatherUtil.currentTimeMillis(context);

		String forecastWeatherTime = DailyBriefingDataSource.getDateAndTime(context, current_time);
		// The formatted time is stored before the success check, so a value is recorded even when
		// the time is zero.
		PreferencesUtils.addPreference(context, "last_update_datetime", forecastWeatherTime);

		String refreshTimeStr = null;
		Resources res = context.getResources();
		boolean isJP = false;
		TextView refreshTime = null;
		if (current_time != 0) {
			String prefix = res.getString(R.string.forecast_update_success_pre);
			refreshTimeStr = prefix + " " + forecastWeatherTime;
		} else {
			refreshTimeStr = res.getString(R.string.forecast_update_failed);
		}

		if (views != null) {
			views.setTextViewText(R.id.widget_refresh, refreshTimeStr);
		} else if (isJP) {
			refreshTimeStr += res.getString(R.string.forecast_update_failed);
			refreshTime.setText(refreshTimeStr);
		}
	}

	private static void setUpdateStartClickIntent(Context context, RemoteViews views) {
		Intent upIntent = new Intent("com.lge.clockweatherschedulewidget.action.DAILYBRIEFING_REFRESH_START");
		// The start and end refresh intents both use request code 0 but have different actions, so
		// they remain distinct PendingIntents.
		PendingIntent paUpdate = PendingIntent.getBroadcast(context, 0, upIntent, 0);
		views.setOnClickPendingIntent(R.id.widget_refresh, paUpdate);
        views.setViewVisibility(R.id.widget_refresh_forecast_i, View.GONE);
        views.setViewVisibility(R.id.widget_refresh_forecast_p, View.VISIBLE);
    }

	private static void setUpdateStopClickIntent(Context context, RemoteViews views) {
		Intent upIntent = new Intent("com.lge.clockweatherschedulewidget.action.DAILYBRIEFING_REFRESH_END");
		PendingIntent paUpdate = PendingIntent.getBroadcast(context, 0, upIntent, 0);
		views.setOnClickPendingIntent(R.id.widget_refresh, paUpdate);
		views.setViewVisibility(R.id.widget_refresh_forecast_i, View.VISIBLE);
		views.setViewVisibility(R.id.widget_refresh_forecast_p, View.GONE);
	}

	private static void updateWeatherView(Context context, RemoteViews views) {
		Log.d(TAG, "updateWeatherView>>>>>>>>>>>>>>>"+views);
        WidgetProviderHelper.buildUpdate(context, views);
	}

	private static boolean updateNewsView(Context context, RemoteViews views) {
		Log.d(TAG, "updateNewsView() -------------------------");
		boolean hasNews;

		// Asks for at most four rows, one for each of the four article slots below.
		Cursor cursor = DailyBriefingDataSource.NewsDataSource.retrieveRecentNews(context, 4);
		if (cursor == null || cursor.getCount() == 0) {
			views.setViewVisibility(R.id.news_articles_flipper, View.GONE);
			views.setViewVisibility(R.id.news_no_event, View.VISIBLE);
			hasNews = false;
		} else {
			views.setViewVisibility(R.id.news_articles_flipper, View.VISIBLE);
			views.setViewVisibility(R.id.news_no_event, View.GONE);
			int index = 0;
			// The index picks a fixed slot for each row, and any row past the fourth falls to the
			// default case and is ignored. A row with no thumbnail hides its image view, so only
			// the summary text shows.
			while (cursor.moveToNext()) {
			    // column 8: summary, column 9: thumbnail image
			    final String summary = DailyBriefingDataSource.getString(cursor, 8, -1);
			    final Bitmap thumbnail = DailyBriefingDataSource.getBitmap(cursor, 9, -1);

			    Log.d(TAG, "    summary[" + index + "] : " + summary);
				switch (index++) {
				case 0:
					if (thumbnail == null) {
						views.setViewVisibility(R.id.news_item1_img_thumbnail, View.GONE);
					} else {
					    views.setViewVisibility(R.id.news_item1_img_thumbnail, View.VISIBLE);
                        views.setImageViewBitmap(R.id.news_item1_img_thumbnail, thumbnail);
					}
					views.setTextViewText(R.id.news_item1_subject, summary);
					break;
				case 1:
                    if (thumbnail == null) {
                        views.setViewVisibility(R.id.news_item2_img_thumbnail, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.news_item2_img_thumbnail, View.VISIBLE);
                        views.setImageViewBitmap(R.id.news_item2_img_thumbnail, thumbnail);
                    }
					views.setTextViewText(R.id.news_item2_subject, summary);
					break;
				case 2:
                    if (thumbnail == null) {
                        views.setViewVisibility(R.id.news_item3_img_thumbnail, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.news_item3_img_thumbnail, View.VISIBLE);
                        views.setImageViewBitmap(R.id.news_item3_img_thumbnail, thumbnail);
                    }
					views.setTextViewText(R.id.news_item3_subject, summary);
					break;
				case 3:
                    if (thumbnail == null) {
                        views.setViewVisibility(R.id.news_item4_img_thumbnail, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.news_item4_img_thumbnail, View.VISIBLE);
                        views.setImageViewBitmap(R.id.news_item4_img_thumbnail, thumbnail);
                    }
					views.setTextViewText(R.id.news_item4_subject, summary);
					break;
				default:
					break;
				}
			}
			hasNews = true;
		}
		// Reached from both branches, so the cursor is closed whether or not any rows came back.
		WeatherUtil.closeCursor(cursor);
		return hasNews;
	}

	private static void updateScheduleView(Context context, RemoteViews views) {
		Log.d(TAG, "updateScheduleView() --------------------------------");
		// Every event row and both status views start hidden, and only the ones needed for this
		// result are shown below.
		views.setViewVisibility(R.id.calendar_today_event, View.GONE	);
		views.setViewVisibility(R.id.calendar_no_event, View.GONE);
		views.setViewVisibility(R.id.calendar_schedule_event_item1, View.GONE);
		views.setViewVisibility(R.id.calendar_schedule_event_item2, View.GONE);
		views.setViewVisibility(R.id.calendar_schedule_event_item3, View.GONE);

		long currentTimeInMillis = System.currentTimeMillis();
		final Time today = new Time();
		today.set(currentTimeInMillis);
		// Julian day of the local date. Because begin equals end, the query covers today only; an
		// event starting tomorrow is excluded.
		long begin = Time.getJulianDay(today.toMillis(false), today.gmtoff);
		long end = begin;

		views.setTextViewText(R.id.calendar_date, Integer.toString(today.monthDay));
		// The "E" pattern gives the short weekday name in the default locale, shown beside the day
		// of the month.
		SimpleDateFormat df = new SimpleDateFormat("E");
		views.setTextViewText(R.id.calendar_weekday, df.format(new Date(currentTimeInMillis)));

		// Limited to three events, matching the three schedule rows.
		Cursor cursor = DailyBriefingDataSource.CalendarDataSource.retrieveTodayEvents(context, begin, end, 3);
		if (cursor == null || cursor.getCount() == 0) {
			Log.d(TAG, "no upcoming events...");
			views.setViewVisibility(R.id.calendar_no_event, View.VISIBLE);
		} else {
			Log.d(TAG, "event count = " + cursor.getCount());
			int index = 0;
			while (cursor.moveToNext()) {
				Log.d(TAG, "  @@ event index = " + index);
				int amLayoutId = -1;
				int pmLayoutId = -1;
				int titleId = -1;
				// A row at index 3 or later would leave all three ids at -1; the limit of three
				// passed to the query keeps the index within 0 to 2.
				switch (index) {
                case 0:
                    views.setViewVisibility(R.id.calendar_schedule_event_item1, View.VISIBLE);
                    amLayoutId = R.id.calendar_time1_am;
                    pmLayoutId = R.id.calendar_time1_pm;
                    titleId = R.id.calendar_item1;
                    break;

                case 1:
                    views.setViewVisibility(R.id.calendar_schedule_event_item2, View.VISIBLE);
                    amLayoutId = R.id.calendar_time2_am;
                    pmLayoutId = R.id.calendar_time2_pm;
                    titleId = R.id.calendar_item2;
                    break;

                case 2:
                    views.setViewVisibility(R.id.calendar_schedule_event_item3, View.VISIBLE);
                    amLayoutId = R.id.calendar_time3_am;
                    pmLayoutId = R.id.calendar_time3_pm;
                    titleId = R.id.calendar_item3;
                    break;

                default:
                    break;
                }

				// column 4: event begin time, column 1: event title
				long beginMillis = cursor.getLong(4);
				Calendar beginDatetime = Calendar.getInstance();
				beginDatetime.setTimeInMillis(beginMillis);
				// AM_PM is taken in the default time zone, so an event at 13:30 local time shows
				// the PM badge. Both badges are hidden first so that only one ends up visible.
				int amPM = beginDatetime.get(Calendar.AM_PM);

                views.setViewVisibility(amLayoutId, View.GONE);
                views.setViewVisibility(pmLayoutId, View.GONE);
                if (amPM == Calendar.AM) {
                    views.setViewVisibility(amLayoutId, View.VISIBLE);
                } else {
                    views.setViewVisibility(pmLayoutId, View.VISIBLE);
                }

                boolean is24Hour = false;
                try {
                    // If TIME_12_24 has never been set, SettingNotFoundException is thrown and
                    // is12Hour stays false, so the time is formatted in 12-hour style.
                    if (Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) == 24) {
                        is24Hour = true;
                    }
                } catch (Settings.SettingNotFoundException snfe) {
                    // nothing
                }
			    String beginTimeStr = DateUtils.getFormatedTime(beginMillis, is24Hour);
				String title = cursor.getString(1);
				// The begin time and the title are joined with two spaces into a single text line.
				views.setTextViewText(titleId, beginTimeStr + "  " + title);

				index++;
			}
		}
		WeatherUtil.closeCursor(cursor);
	}
}
