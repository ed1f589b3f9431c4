/*
 * Stand-in for DragSortListView's DragSortController (com.mobeta.android.dslv): the list's touch
 * listener. A touch that goes down on a row's drag handle starts a drag of that row; releasing it
 * drops the row at the row under the finger (the first or last row above or below the list), or
 * removes it when removal is on and the finger left the list's side.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

	public static final int ON_DOWN = 0;

	private final DragSortListView list;
	private boolean sortEnabled = true;
	private boolean removeEnabled;
	private int dragHandleId;
	private int dragInitMode = ON_DOWN;
	private int dragFrom = AdapterView.INVALID_POSITION;

	public DragSortController(DragSortListView list) {
		this.list = list;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	/**
	 * Only ON_DOWN is known to the stand-in: a drag always starts where the handle is touched.
	 */
	public void setDragInitMode(int mode) {
		dragInitMode = mode;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Modes other than ON_DOWN never start a drag here, whereas the library's ON_DRAG
				// and ON_LONG_PRESS start one after a move or a long press.
				dragFrom = list.isDragEnabled() && dragInitMode == ON_DOWN ? handleRowAt(x, y) : AdapterView.INVALID_POSITION;
				return dragFrom != AdapterView.INVALID_POSITION;
			case MotionEvent.ACTION_MOVE:
				return dragFrom != AdapterView.INVALID_POSITION;
			case MotionEvent.ACTION_UP:
				if (dragFrom == AdapterView.INVALID_POSITION) {
					return false;
				}
				int from = dragFrom;
				dragFrom = AdapterView.INVALID_POSITION;
				// The library removes by fling or click; here only a release past the list's left
				// or right edge removes.
				if (removeEnabled && (x < 0 || x >= list.getWidth())) {
					list.remove(from);
				}
				else if (sortEnabled) {
					list.drop(from, rowAt(y));
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragFrom = AdapterView.INVALID_POSITION;
				return false;
			default:
				return false;
		}
	}

	/**
	 * The position of the row whose visible drag handle holds the point, or INVALID_POSITION.
	 */
	private int handleRowAt(int x, int y) {
		int position = list.pointToPosition(x, y);
		if (position == AdapterView.INVALID_POSITION) {
			return position;
		}
		View handle = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(dragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return AdapterView.INVALID_POSITION;
		}
		Rect bounds = new Rect();
		handle.getDrawingRect(bounds);
		list.offsetDescendantRectToMyCoords(handle, bounds);
		return bounds.contains(x, y) ? position : AdapterView.INVALID_POSITION;
	}

	private int rowAt(int y) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (y < list.getChildAt(i).getBottom()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return list.getCount() - 1;
	}
}
