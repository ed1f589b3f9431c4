package com.melvevex.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link View.OnTouchListener} that makes the list items in a {@link ListView} dismissable by swiping.
 * <p>
 * After creating the listener, the caller should also call
 * {@link ListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}, passing
 * in the scroll listener returned by {@link #createScrollListener()}, so that this
 * {@link SwipeDismissTouchListener} is paused during list view scrolling.</p>
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
	// Cached ViewConfiguration and system-wide constant values
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationDuration;

	// Fixed properties
	ListView listView;
	DismissCallbacks callbacks;
	private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

	// Transient properties
	List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
	int dismissCount = 0;
	private float downX;
	private boolean swiping;
	private VelocityTracker velocityTracker;
	private int downPosition;
	private View downView;
	private boolean scrolling;

	/**
	 * Constructs a new swipe-to-dismiss touch listener for the given list view.
	 * 
	 * @param listView
	 *            The list view whose items should be dismissable.
	 * @param callbacks
	 *            Decides which list item positions may be dismissed.
	 */
	public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks) {
		// ViewConfiguration thresholds are already scaled to screen density.
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		this.touchSlop = vc.getScaledTouchSlop();
		// Sixteen times the platform minimum, so only a fast fling dismisses without dragging past
		// half the width.
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		this.animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callbacks = callbacks;
	}

	/**
	 * True means the list is not being touch-scrolled; swipes start only then.
	 */
	public void setScrollIdle(boolean idle) {
		this.scrolling = !idle;
	}

	/**
	 * Creates an {@link AbsListView.OnScrollListener} to be added to the {@link ListView} using
	 * {@link ListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}. If a scroll listener is
	 * already assigned, the caller should still pass scroll changes through to this listener.
	 * This will ensure that this {@link SwipeDismissTouchListener} is paused during list view scrolling.
	 */
	public AbsListView.OnScrollListener createScrollListener() {
		return new SwipeDismissScrollListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// The width is read lazily because the list may not be laid out when the listener is
		// built. A value below 2 means not yet measured.
		if (viewWidth < 2) {
			viewWidth = listView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (scrolling) {
					return false;
				}

				Rect rect = new Rect();
				int childCount = listView.getChildCount();
				int[] listViewCoordinates = new int[2];
				listView.getLocationOnScreen(listViewCoordinates);
				// Converted to list-relative coordinates to match the children's hit rects.
				int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
				int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
				View child;
				for (int i = 0; i < childCount; i++) {
					child = listView.getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains(x, y)) {
						downView = child;
						break;
					}
				}

				if (downView != null) {
					downX = motionEvent.getRawX();
					downPosition = listView.getPositionForView(downView);

					// Items the callbacks refuse get no velocity tracker, so MOVE and UP ignore
					// the gesture.
					if (callbacks.canDismiss(downPosition)) {
						velocityTracker = VelocityTracker.obtain();
						velocityTracker.addMovement(motionEvent);
					}
				}
				// Forwarded so the list still sees the press; returning true keeps this gesture's
				// later events coming here.
				view.onTouchEvent(motionEvent);
				return true;
			}

			case MotionEvent.ACTION_UP: {
				if (velocityTracker == null) {
					// no drag to handle
					break;
				}

				// only compute deltas using the first pointer
				float deltaX = motionEvent.getRawX() - downX;
				velocityTracker.addMovement(motionEvent);
				// Pixels per second, the same unit as the fling thresholds.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// Dragging past half the width dismisses outright. For example, a width of 1080
				// needs more than 540 pixels.
				if (Math.abs(deltaX) > viewWidth / 2) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
						&& absVelocityY < absVelocityX) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (deltaX < 0);
					dismissRight = velocityTracker.getXVelocity() > 0;
				}

				if (dismiss) {
					// dismiss
					View finalDownView = downView; // downView gets null'd before animation ends
					final int finalDownPosition = downPosition;
					++dismissCount;
					downView.animate()
							.translationX(dismissRight ? viewWidth : -viewWidth)
							.alpha(0)
							.setDuration(animationDuration)
							.setListener(new SwipeDismissAnimatorListener(this, finalDownView,
									finalDownPosition));
				} else {
					// cancel
					downView.animate()
							.translationX(0)
							.alpha(1)
							.setDuration(animationDuration)
							.setListener(null);
				}
				// Gesture state is reset whether the item was dismissed or restored, so the next
				// DOWN starts with no tracker or view.
				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downView = null;
				downPosition = ListView.INVALID_POSITION;
				swiping = false;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker == null) {
					break;
				}

				// The system or a parent took the gesture: the item slides back and the state is
				// reset as after UP.
				if (downView != null && swiping) {
					downView.animate()
							.translationX(0)
							.alpha(1)
							.setDuration(animationDuration)
							.setListener(null);
				}
				velocityTracker.recycle();
				velocityTracker = null;
				downX = 0;
				downView = null;
				downPosition = ListView.INVALID_POSITION;
				swiping = false;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || scrolling) {
					break;
				}

				velocityTracker.addMovement(motionEvent);
				float deltaX = motionEvent.getRawX() - downX;
				// Past touch slop the gesture becomes a swipe. The parent may no longer intercept
				// it, and the list gets a cancel so its press and scroll end.
				if (Math.abs(deltaX) > touchSlop) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);

					// cancel listView's touch
					MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
					// Keeps the original pointer index bits while changing the action type to
					// cancel.
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
							(motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					listView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

				if (swiping) {
					downView.setTranslationX(deltaX);
					// Fades twice as fast as the drag, clamped to 0..1: alpha is 0.5 at a quarter
					// of the width and 0 at half.
					downView.setAlpha(Math.max(0f, Math.min(1f,
							1f - 2f * Math.abs(deltaX) / viewWidth)));
					// Consumed so the list does not also handle this move.
					return true;
				}
				break;
			}
		}
		return false;
	}

	final void dismissView(View dismissedView, final int dismissedPosition) {
		// Collapse the dismissed list item's height and record it as a pending dismissal.
		final ViewGroup.LayoutParams lp = dismissedView.getLayoutParams();
		final int originalHeight = dismissedView.getHeight();

		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

		animator.addListener(new SwipeDismissCollapseListener(this, originalHeight));

		animator.addUpdateListener(new SwipeDismissUpdateListener(this, lp, dismissedView));
		// Added before start() so the entry exists by the time the collapse animation ends.
		pendingDismisses.add(new PendingDismiss(this, dismissedPosition, dismissedView));
		animator.start();
	}
}
