/*
 * Waits for a list item's swipe-off animation to end, then asks the owning touch listener to
 * collapse that item and record it as pending.
 */
package com.melvevex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class SwipeDismissAnimatorListener extends AnimatorListenerAdapter {
	final SwipeDismissTouchListener owner;
	private final View dismissedView;
	private final int dismissedPosition;

	/**
	 * The view and position are captured at construction, since the touch listener resets its own
	 * down state as soon as the finger lifts.
	 */
	SwipeDismissAnimatorListener(SwipeDismissTouchListener swipeDismissTouchListener, View dismissedView, int dismissedPosition) {
		super();
		this.owner = swipeDismissTouchListener;
		this.dismissedView = dismissedView;
		this.dismissedPosition = dismissedPosition;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		owner.dismissView(dismissedView, dismissedPosition);
	}
}
