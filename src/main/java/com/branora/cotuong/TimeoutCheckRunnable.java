/*
 * Re-posts itself every 100 ms until it refreshes the game view with kind, which happens once 3 s
 * have passed since startTimeMillis, or earlier on the player's turn.
 */
package com.branora.cotuong;

import android.os.Handler;

final class TimeoutCheckRunnable implements Runnable {
	private final long startTimeMillis;
	private final int kind;
	private final Handler handler;

	private MainActivity activity;

	TimeoutCheckRunnable(MainActivity activity, long startTimeMillis,
                         int kind, Handler handler) {
		this.activity = activity;
		this.startTimeMillis = startTimeMillis;
		this.kind = kind;
		this.handler = handler;
	}

	public final void run() {
		// When paused or without a view, it returns without re-posting, so polling ends.
		if (this.activity.gameView != null && !MainActivity.paused) {
			// A back press under 3 s old defers everything, even past the 3 s deadline.
			if (System.currentTimeMillis() - this.activity.lastBackPressTime < 3000L) {
				this.handler.postDelayed(this, 100L);
				return;
			}

			if (System.currentTimeMillis() - this.startTimeMillis >= 3000L) {
				this.activity.refreshGameView(this.kind);
				return;
			}

			if (GameView.isPlayerTurn())
				this.activity.refreshGameView(this.kind);
			else
				this.handler.postDelayed(this, 100L);
		}
	}
}
