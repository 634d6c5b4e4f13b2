/*
 * Plays a frame-by-frame weather animation on a translucent surface. When the surface is created,
 * the view clears it and signals ready() to its listener. A later startAnim runs AnimationThread,
 * which draws each frame scaled to the display and then signals finish(). When the surface is
 * destroyed, the view sets the thread's exit flag and waits for the thread to end. The listener
 * must be set before the surface is created, and startAnim only works after that point.
 */
package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class WeatherScreenSurface extends SurfaceView implements
SurfaceHolder.Callback {

    /* Object */
    private Context _context;
    private SurfaceHolder _holder;
    private AnimationThread _thread_anim;
    private animationListener _animation_listener;

    /* System Variables*/
    private int _anim_icon;

    /**
     * The constructor only stores the icon index; the thread is built in surfaceCreated, once
     * there is a surface to draw on.
     */
    public WeatherScreenSurface(Context context, int anim_icon) {
        super(context);
        _holder = getHolder();
        _holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        _holder.setFormat(PixelFormat.TRANSLUCENT);
        _holder.addCallback(this);
        _context = context;
        _anim_icon = anim_icon;
    }


    @Override
    public void surfaceChanged(SurfaceHolder viewHolder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder viewHolder) {
        _thread_anim = new AnimationThread(_holder, _context, _anim_icon);

        /* draw nothing */
        Canvas canvas = viewHolder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        viewHolder.unlockCanvasAndPost(canvas);
        // ready() is called without a null check, so setAnimationListener must come first. Before
        // this point _thread_anim is null and startAnim would fail.
        _animation_listener.ready();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder viewHolder) {
        // The thread reads this flag under the holder lock before each frame, so it stops after
        // the frame in progress. join is retried until it returns without an exception.
        _thread_anim._exit = true;

        boolean retry = true;
        while(retry) {
            try {
                _thread_anim.join();
                retry = false;
            } catch(Exception e) {}
        }
    }

    public void startAnim() {
        // A Thread starts only once, so a second call on the same surface throws
        // IllegalThreadStateException.
        _thread_anim.start();
    }


    /* interface for animation */
    public interface animationListener {
        public void ready();
        public void finish();
    }

    public void setAnimationListener(animationListener listener) {
        _animation_listener = listener;
    }

	private class AnimationThread extends Thread {

	    /* system values */
        private boolean _exit;
        private int _nr_frames;
        private int _ds_height; //display size, device dependent
        private int _ds_width; //display size, device dependent
        private int _anim_icon_id;

        /* Object */
        private SurfaceHolder _holder;

	    public AnimationThread(SurfaceHolder holder, Context context, int anim_icon) {
	        _holder = holder;
	        _exit = false;
	        _nr_frames = WeatherScreenHelper.getAnimFrameNr(anim_icon);
	        _anim_icon_id = WeatherScreenHelper.getAnimationId(anim_icon);

	        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display displayinfo = mWindowManager.getDefaultDisplay();
	        _ds_height = displayinfo.getHeight();
	        _ds_width = displayinfo.getWidth();
	    }

        public void run() {
            Canvas canvas = null;
            Bitmap bitmap = null;
            Resources resource = getResources();

            /* prepare draw rectangle */
            Rect mRect = new Rect(0, 0, _ds_width, _ds_height);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);

            for (int i = 0; i < _nr_frames; i++) {
                synchronized(_holder) {
                    if (_exit) {
                        break;
                    }

                    try {
                        canvas = _holder.lockCanvas(null);
                        if (canvas != null) {
                            // The post-increment walks consecutive ids, so start id N gives N,
                            // N+1, … N+48 over 49 frames.
                            bitmap = BitmapFactory.decodeResource(resource, _anim_icon_id++);
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(bitmap, null, mRect, mPaint);
                        } else {
                            // A null canvas means no surface to draw on, so playback ends early.
                            break;
                        }
                    } finally {
                        if (canvas != null) {
                            _holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
            // finish() runs whether all frames played or the loop stopped on _exit or a null
            // canvas.
            _animation_listener.finish();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
