/*
 * Relays game events to MainActivity; on readiness the move text updates only when gameMode is 5.
 */
package com.branora.cotuong;

public class ActivityBridge {
	final MainActivity activity;

	ActivityBridge(MainActivity activity) {
		this.activity = activity;
	}

	public void onGameFinished() {
		MainActivity.showFinishedPopup(activity);
	}

	public void onGameReady() {
		if (AppState.gameMode == 5)
			activity.updateMoveText();
	}
}
