/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv): a ListView whose rows are moved by
 * dragging their grab handle. Its DragSortController, set as the touch listener, turns a drag that
 * starts on a row's handle into drop(from, to) at the row where it is released, or, with removal
 * on, into remove(from) when the row is dragged off the list's side. No floating row is drawn.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * setFloatViewManager ignores the manager it is given, where the library keeps it to build the
 * floating row drawn while dragging.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = true;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The stand-in draws no floating row, so the manager is only kept.
	 */
	public void setFloatViewManager(DragSortController manager) {
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	void drop(int from, int to) {
		if (dropListener != null) {
			dropListener.drop(from, to);
		}
	}

	void remove(int which) {
		if (removeListener != null) {
			removeListener.remove(which);
		}
	}
}
