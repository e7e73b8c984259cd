/*
 * Consumes every touch on its view by cancelling the activity's finished popup; returning true
 * stops further handling of the event.
 */
package com.branora.cotuong;

import android.view.MotionEvent;
import android.view.View;

final class DismissTouchListener implements View.OnTouchListener {
	private MainActivity activity;

	DismissTouchListener(MainActivity activity) {
		this.activity = activity;
	}

	public final boolean onTouch(View view, MotionEvent motionEvent) {
		this.activity.finishedPopup.cancel();
		return true;
	}
}
