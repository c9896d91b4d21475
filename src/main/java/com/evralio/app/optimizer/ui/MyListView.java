/*
 * A ListView whose rows, while swiping is enabled, can be dragged sideways and fade as they move.
 * On release the row either slides off and its position is reported through SwipeEndListener, or
 * snaps back. ACTION_DOWN records the row under the finger, ACTION_MOVE decides whether the
 * gesture becomes a swipe, and ACTION_UP decides whether to dismiss. The touched row and position
 * are left in package-visible fields so SwipeEndListener can read them after the animation.
 */
package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class MyListView extends ListView {

	private long animDuration = 150L;

	private boolean swipeEnabled = false;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private float downX;
	private float downY;
	private VelocityTracker velocityTracker;
	private boolean swiping;
	/**
	 * Width of the pressed row, captured on ACTION_DOWN; it is both the dismissal distance and the
	 * scale for fading.
	 */
	private int touchedWidth;
	View touchedView;
	int touchedPosition;
	ManiView.NotificationSelector listener;

	public final void setListener(ManiView.NotificationSelector l) {
		listener = l;
	}

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// Shifting by 3 multiplies the system minimum by eight (50 px/s becomes 400), so only a
		// fast flick dismisses a short drag.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() << 3;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * 设置是否启用左右行滑。
	 * 
	 * @param enabled true:允许。
	 */
	public final void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (swipeEnabled)
			try {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Stops ancestors from taking the gesture from the first touch until ACTION_UP
					// or ACTION_CANCEL releases them.
					getParent().requestDisallowInterceptTouchEvent(true);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					getParent().requestDisallowInterceptTouchEvent(true);
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swipeEnabled)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = ev.getX();
			downY = ev.getY();

			if (velocityTracker != null)
				velocityTracker.recycle();
			velocityTracker = null;
			touchedPosition = pointToPosition((int) downX, (int) downY);
			if (touchedPosition != ListView.INVALID_POSITION) {
				// pointToPosition gives an adapter position, and subtracting the first visible
				// position turns it into a child index.
				touchedView = getChildAt(touchedPosition - getFirstVisiblePosition());
				if (touchedView != null)
					touchedWidth = touchedView.getWidth();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Only a gesture that became a swipe during ACTION_MOVE is settled here; a plain tap
			// goes on to ListView's normal handling.
			if (velocityTracker != null && touchedView != null && swiping) {
				final float deltaX = ev.getX() - downX;
				// Units of 1000 give pixels per second, the same unit as the fling limits.
				velocityTracker.computeCurrentVelocity(1000);
				final float velocityX = Math.abs(velocityTracker.getXVelocity());
				final float velocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				// For a 600 px row, releasing after 320 px dismisses at any speed; a 100 px drag
				// needs an in-range horizontal fling that is faster than the vertical one.
				if (Math.abs(deltaX) > touchedWidth / 2) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX) {
					dismiss = true;
					dismissRight = velocityTracker.getXVelocity() > 0;
				}
				if (dismiss) {
					touchedView.animate().translationX(dismissRight ? touchedWidth : -touchedWidth).alpha(0)
							.setDuration(animDuration).setListener(new SwipeEndListener(this));
				} else {
					touchedView.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null);
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}

				swiping = false;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || touchedView == null)
				break;
			velocityTracker.addMovement(ev);

			final float deltaX = ev.getX() - downX;
			final float deltaY = ev.getY() - downY;
			// A swipe starts only when horizontal travel passes the slop while vertical travel
			// stays under it; after that it lasts until ACTION_UP.
			if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
				swiping = true;
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				// The switch has no cancel case, so this cancel reaches super.onTouchEvent and the
				// list drops its pending click, press state or scroll.
				onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping) {
				touchedView.setTranslationX(deltaX);
				// Alpha falls linearly to 0 at half the row width, so 150 px on a 600 px row gives
				// 0.5.
				touchedView.setAlpha(Math.max(0, Math.min(1, 1 - 2 * Math.abs(deltaX) / touchedWidth)));
				// Consuming the move keeps ListView from scrolling during a horizontal drag.
				return true;
			}
			break;
		}
		}
		return super.onTouchEvent(ev);
	}

}
