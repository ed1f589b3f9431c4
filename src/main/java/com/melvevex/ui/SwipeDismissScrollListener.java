/*
 * Passes the list's scroll state to the swipe touch listener so that swipes are not started while
 * the user drags the list.
 */
package com.melvevex.ui;

import android.widget.AbsListView;

class SwipeDismissScrollListener implements AbsListView.OnScrollListener {
	final SwipeDismissTouchListener swipeListener;

	SwipeDismissScrollListener(SwipeDismissTouchListener swipeListener) {
		super();
		this.swipeListener = swipeListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only touch-scrolling counts as busy; the idle and fling states both mark the list idle,
		// so a new swipe can begin during a fling.
		swipeListener.setScrollIdle(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}
}
