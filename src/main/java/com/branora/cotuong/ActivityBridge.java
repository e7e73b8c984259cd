package com.branora.cotuong;

public class ActivityBridge {
	final MainActivity activity;

	ActivityBridge(MainActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unused")
	public void notifyActivity() {
		MainActivity.showFinishedPopup(activity);
	}

	@SuppressWarnings("unused")
	public void onGameOver() {
		// The move text is refreshed only in game mode 5.
		if (AppState.gameMode == 5)
			activity.updateMoveText();
	}
}
