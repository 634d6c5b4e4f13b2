/*
 * Shows a full-screen WeatherScreenSurface animation picked by the "anim_num" extra, and finishes
 * at once unless "request_from" is 0 or 1. The window does not take touches and does not block the
 * touches around it. The animation runs on a background thread after the window first gains focus
 * and the surface's listener has called ready. The activity closes when the listener calls finish,
 * when it loses focus after having had it, or when it receives CHANGE_WORKSPACE or STOP_ANIMATION.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class WeatherScreenActivity extends Activity {

    // Field
    private Context _context;
    private WeatherScreenSurface _surface_view;
    private int _anim_icon;
    /**
     * _isInit is set by the surface's ready callback and polled by waitInit, while _hasFocusEver
     * separates the first focus loss before focus was ever gained from a real loss.
     */
    private boolean _isInit, _hasFocusEver;
    private WeatherScreenSurface.animationListener _animation_listener = new WeatherScreenSurface.animationListener() {

        @Override
        public void ready() {

            _isInit = true;
        }

        @Override
        public void finish() {

            finishActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("WeatherScreenActivity", "onCreate() ----------");
        super.onCreate(savedInstanceState);

        // An invalid request finishes before the surface or the receiver is created.
        if (!initialization()) {
            finish();
            return;
        }

        _surface_view = new WeatherScreenSurface(_context, _anim_icon);
        _surface_view.setAnimationListener(_animation_listener);
        setContentView(_surface_view);
    }

    @Override
    protected void onDestroy() {

        Log.d("WeatherScreenActivity", "onDestroy() ----------");
        super.onDestroy();

        // The receiver is not registered when the request was invalid.
        try {
            unregisterReceiver(_rcv_anim_stop);
        } catch (IllegalArgumentException e) {

        }
    }

    private boolean initialization() {

        Log.d("WeatherScreenActivity", "initialization() ----------");
        if (!isValidRequest()) {
            return false;
        }

        // Not touchable and not touch-modal, so touches reach whatever lies behind the animation.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        _context = this;
        _isInit = false;
        // A missing "anim_num" extra selects icon 0.
        _anim_icon = getIntent().getIntExtra("anim_num", 0);
        registerIntentReceiver(_context);

        return true;
    }

    private boolean isValidRequest() {

        Log.d("WeatherScreenActivity", "isValidRequest() ----------");
        // A missing "request_from" extra gives -1, which falls to the default case and rejects the
        // request.
        switch (getIntent().getIntExtra("request_from", -1)) {

            case 0:
                return true;

            case 1:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d("WeatherScreenActivity", "onWindowFocusChanged() ----------");
        super.onWindowFocusChanged(hasFocus);

        // A focus loss before the first gain is ignored, while any loss after it closes the
        // screen.
        if (hasFocus) {
            _hasFocusEver = true;
            _thread_anim_start.start();
        } else if (_hasFocusEver) {
            finish();
        }
    }

    private void finishActivity() {

        Log.d("WeatherScreenActivity", "finishActivity() ----------");
        finish();
    }

    private Thread _thread_anim_start = new Thread(new Runnable() {

        @Override
        public void run() {

            Log.d("WeatherScreenActivity", "run() ----------");
            // Blocks until the surface has called ready, then starts the animation off the main
            // thread.
            waitInit();
            _surface_view.startAnim();
        }
    });

    private void waitInit() {

        Log.d("WeatherScreenActivity", "waitInit() ----------");
        // Spins with no sleep until the ready callback sets _isInit.
        while (!_isInit) {
        }
    }

    private void registerIntentReceiver(Context context) {

        Log.d("WeatherScreenActivity", "registerIntentReceiver() ----------");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.launcher.CHANGE_WORKSPACE");
        filter.addAction("com.lge.clockweatherschedulewidget.STOP_ANIMATION");
        // Both actions are matched only by the receiver below, which finishes the activity on
        // either one.
        context.registerReceiver(_rcv_anim_stop, filter, null, null);
    }

    private BroadcastReceiver _rcv_anim_stop = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("WeatherScreenActivity", "onReceive() ----------");
            String action = intent.getAction();

            if ("com.lge.launcher.CHANGE_WORKSPACE".equals(action)
                    || "com.lge.clockweatherschedulewidget.STOP_ANIMATION".equals(action)) {

                finish();
            }
        }
    };
}
