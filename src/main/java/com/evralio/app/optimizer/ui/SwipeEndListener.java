/*
 * Completes a swipe-out: once the slide ends, it reports the recorded position to the list's
 * listener, if one is set, then restores the row's opacity and offset so it shows normally when
 * reused.
 */
package com.evralio.app.optimizer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class SwipeEndListener extends AnimatorListenerAdapter {
	private MyListView owner;

	SwipeEndListener(MyListView view) {
		owner = view;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		View touchedView = owner.touchedView;
		int touchedPosition = owner.touchedPosition;
		// Read before the listener runs and set again afterward through setLayoutParams, which
		// requests a new layout.
		int originalHeight = touchedView.getLayoutParams().height;
		if (owner.listener != null)
			owner.listener.selectItem(touchedPosition);
		touchedView.setAlpha(1);
		touchedView.setTranslationX(0);
		ViewGroup.LayoutParams lp = touchedView.getLayoutParams();
		lp.height = originalHeight;
		touchedView.setLayoutParams(lp);
	}
}
