/*
 * A Gallery that swallows fling gestures and, on each drag step, scrolls itself by the finger's
 * movement, limited by _scrollX, before letting Gallery's own touch handling run on the same
 * event. Every constructor calls init to create the Scroller. computeScroll refreshes _scrollX
 * from that Scroller, and onTouchEvent reads _scrollX as the limit for how far one drag step may
 * scroll.
 */
package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.Scroller;

/***
 * A custom {@link Gallery} that scrolls by its own touch handling
 * and ignores flings.
 */
public class ForecastGallery extends Gallery {
	private static final String TAG = "ForecastGallery";
	
	/**
	 * Limit for drag scrolling in either direction; it is written only in computeScroll, from the
	 * Scroller's current x.
	 */
	private int _scrollX;
	/**
	 * X position of the previous DOWN or MOVE event, used to measure each MOVE step.
	 */
	private float _last_motion_x;
	private Scroller _scroller;

    /**
     * Standard constructor.
     */
    public ForecastGallery(Context context) {
        super(context);
        Log.d(TAG, "ForecastGallery() ----------" +context);
        init(context);
    }

    /**
     * Standard constructor.
     */
    public ForecastGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "ForecastGallery() ----------" +context);
        init(context);
    }
    
    private void init(Context context) {
   	 Log.d(TAG, "init() ----------" +context);
   	 // The null check keeps a second init call from replacing an existing Scroller.
   	 if (_scroller == null)
                _scroller = new Scroller(context);
       }

    /**
     * Standard constructor.
     */
    public ForecastGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG, "ForecastGallery() ----------" +context);
        init(context);
    }
    
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d(TAG, "onFling()>>>>>>>>>>>>>>>>>>> " + e1);
		Log.d(TAG, "onFling()>>>>>>>>>>>>>>>>>>> " + e2);
		Log.d(TAG, "onFling()>>>>>>>>>>>>>>>>>>> " + velocityX);
		Log.d(TAG, "onFling()>>>>>>>>>>>>>>>>>>> " + velocityY);

		// Returning true without calling super reports the fling as handled, so Gallery never
		// scrolls in response to a fling.
		return true;
	}
	    
	    @Override
    	public boolean onTouchEvent(MotionEvent event) {
	    	Log.d(TAG, "onTouchEvent()>>>>>>>>>>>>>>>>>>> " + event);
	    	 final float x = event.getX();
	    	int deltaX;
	    	 
	    	switch (event.getAction()) {
	    	       case MotionEvent.ACTION_DOWN:
	    	    	   _last_motion_x = x;
	    	                break;
	    	       case MotionEvent.ACTION_MOVE:
	    	           // A positive delta means the finger moved left; for example, last 100 and x
	    	           // 80 give deltaX 20, and with _scrollX 15 the view scrolls by min(15, 20) =
	    	           // 15.
	    	           deltaX = (int) (_last_motion_x - x);
	    	           _last_motion_x = x;
	    	           if (deltaX < 0) {
	    	               // Rightward drags scroll only while _scrollX is positive, and never by
	    	               // more than -_scrollX.
	    	               if (_scrollX > 0) {
	    	                   scrollBy(Math.max(-_scrollX, deltaX), 0);

	    	               }
	    	           } else if (deltaX > 0) {
	    	               scrollBy(Math.min(_scrollX, deltaX), 0);
	    	           }
	    	           break;
	    	 }
	    	
	    	// Gallery's own touch handling still receives every event after the custom scroll.
	    	return super.onTouchEvent(event);
    	}
	    
	    @Override
	    public void computeScroll() {
	    	Log.d(TAG, "computeScroll()");
	        // While the Scroller is still animating, its current x is copied into _scrollX and a
	        // redraw is requested.
	        if (_scroller.computeScrollOffset()) {
	            _scrollX = _scroller.getCurrX();
	           postInvalidate();
	        }
	        
	        super.computeScroll();
	    }
	    
}
