package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * City list of the settings screen. Dragging a row over the others reports each step as
 * drag(from, to) in list positions, so the screen can swap those two rows.
 */
public class MovableListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	private DragListener _drag_listener;
	// Position of the row under the finger, or INVALID_POSITION when no drag runs.
	private int _drag_pos = INVALID_POSITION;

	public MovableListView(Context context) {
		super(context);
	}

	public MovableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragListener(DragListener l) {
		_drag_listener = l;
	}

	/**
	 * Watches every touch before the rows see it, as the rows take their own clicks.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_drag_pos = pos;
			break;
		case MotionEvent.ACTION_MOVE:
			if (_drag_listener != null && _drag_pos != INVALID_POSITION
					&& pos != INVALID_POSITION && pos != _drag_pos) {
				_drag_listener.drag(_drag_pos, pos);
				_drag_pos = pos;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_drag_pos = INVALID_POSITION;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
