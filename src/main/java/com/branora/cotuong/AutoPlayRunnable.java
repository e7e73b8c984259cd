/*
 * Reposts itself on the given Handler, so a single post keeps auto play going until a check fails
 * or a move is refused.
 */
package com.branora.cotuong;

import android.os.Handler;

/**
 * Plays the board's stored solution, one move every 2 s, while autoPlaying is set and the app is
 * not paused. At the end of the solution, or when a move is refused, the play button is reset.
 */
final class AutoPlayRunnable implements Runnable {
	private final MainActivity activity;
	private final Handler handler;

	AutoPlayRunnable(MainActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public final void run() {
		// Returning here without reposting ends the chain; play resumes only when the runnable is
		// posted again.
		if (!activity.autoPlaying || MainActivity.paused)
			return;
		// While a move animates, no move is played and the same runnable is tried again 2 s later.
		if (activity.gameView.animating || activity.playNextMove())
			handler.postDelayed(this, 2000);
		else
			activity.resetPlayButton();
	}
}
