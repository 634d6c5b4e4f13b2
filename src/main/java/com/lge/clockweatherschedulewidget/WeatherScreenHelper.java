/*
 * Maps weather condition codes to one of four frame animations and decides whether the animation
 * belongs on screen. The index from getAnimationIcon picks both the first frame resource and the
 * frame count. The workspace is kept in a static cache backed by shared preferences:
 * setCurrentWorkspace writes both, and getStoredWorkspace reads the preference only while the
 * cache still holds -1.
 */
package com.lge.clockweatherschedulewidget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

public class WeatherScreenHelper {

    private static int _current_workspace = -1;
    private static boolean _isAnimationSupported = true;
    private static boolean _isAnimationAvailable = true;
    /**
     * These are the first frames, indexed sunny 0, rainy 1, cloudy 2, snowy 3. AnimationThread
     * adds one to the id for each frame, so each animation's frames must be consecutive resource
     * ids.
     */
    private static final int[] ANIM_IDS = {
            R.drawable.sunny_00001,
            R.drawable.rainy_00001,
            R.drawable.cloudy_00000,
            R.drawable.snowy_00000 };
    /**
     * Frame counts use the same indexes as ANIM_IDS, so 49 plays ids first through first+48.
     */
    private static final int[] ANIM_NR_FRAME = {
            49,
            49,
            49,
            49,
            };

    static public int getAnimationIcon(int nr_icon) {
        Log.d("WeatherScreenHelper", "getAnimationIcon() ----------");
        int anim_icon = 0;

        // Codes outside every range, such as 0, 27 or 28, keep the default 0 and get the sunny
        // animation, so the result is always 0 to 3.
        if ((nr_icon >= 1 && nr_icon <= 5) ||
                (nr_icon >= 30 && nr_icon <= 32) ||
                (nr_icon >= 33 && nr_icon <= 35)) {
            /* SUNNY */
            anim_icon = 0;
        } else if ((nr_icon >= 6 && nr_icon <= 11) ||
                (nr_icon >= 36 && nr_icon <= 38)) {
            /* CLOUDY */
            anim_icon = 2;
        } else if ((nr_icon >= 12 && nr_icon <= 18) ||
                (nr_icon >= 39 && nr_icon <= 42) ||
                nr_icon == 26 || nr_icon == 29) {
            /* RAINY */
            anim_icon = 1;
        } else if ((nr_icon >= 19 && nr_icon <= 25) ||
                (nr_icon >= 43 && nr_icon <= 44)) {
            /* SNOWY */
            anim_icon = 3;
        }
        return anim_icon;
    }

    static public int getAnimFrameNr(int anim_icon) {
        Log.d("WeatherScreenHelper", "getAnimFrameNr() ----------");
        // There is no range check here, so anim_icon must be 0 to 3, as getAnimationIcon returns.
        return ANIM_NR_FRAME[anim_icon];
    }

    static public int getAnimationId(int anim_icon) {
        Log.d("WeatherScreenHelper", "getAnimationId() ----------");
        // An index of 7 or -1 falls back to 0, the sunny animation.
        anim_icon = anim_icon > 3 || anim_icon < 0 ? 0 : anim_icon;
        return ANIM_IDS[anim_icon];
    }

    static public boolean isLauncherOnTop(Context context) {
        Log.d("WeatherScreenHelper", "isLauncherOnTop() ----------");
        ActivityManager mActivityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task is examined, and an empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(10);
        if (tasks.size() <= 0) return false;

        String pkg_name = tasks.get(0).topActivity.getPackageName();
        pkg_name = pkg_name.toLowerCase();

        tasks.clear();
        return isLGELauncher(pkg_name);
    }

    static public boolean isWeatherWorkspace(Context context) {
        boolean isOnRightPosition = false;
        int[] positions = WeatherUtil.getAppWidgetPos();
        int screen_pos = getStoredWorkspace(context);

        // This is true when the stored workspace equals any widget position. If none was ever
        // stored, -1 matches only a -1 entry.
        for (int pos : positions) {
            if (pos == screen_pos) {
                isOnRightPosition = true;
                break;
            }
        }
        return isOnRightPosition;
    }

    static private boolean isLGELauncher(String pkg_name) {
        return "com.lge.launcher".equals(pkg_name);
    }

    static public boolean isAnimationSupported() {
        return _isAnimationSupported;
    }

    static public boolean isAnimationAvailable() {
        return _isAnimationAvailable;
    }

    static public void setAnimationAvailable(boolean isAvailable) {
        _isAnimationAvailable = isAvailable;
    }

    static public void setCurrentWorkspace(Context context,int screen_pos) {
        SharedPreferences.Editor editor = WeatherUtil.getPrefEditor(context);
        editor.putInt("clockweather_current_workspace", screen_pos);
        // commit writes synchronously, so the preference holds the value before the cache changes.
        editor.commit();
        _current_workspace = screen_pos;
    }

    static public int getStoredWorkspace(Context context) {
        // If the preference is also missing, the cache stays -1 and the next call reads it again.
        if (_current_workspace == -1) {
            SharedPreferences pref = WeatherUtil.getSharedPreferences(context);
            _current_workspace = pref.getInt("clockweather_current_workspace", -1);
        }
        return _current_workspace;
    }

}
