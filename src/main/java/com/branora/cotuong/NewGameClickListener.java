package com.branora.cotuong;

import android.content.DialogInterface;

final class NewGameClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	NewGameClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * The difficulty is set before restartGame(true), and state is saved last so the save includes
	 * it.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		AppState.difficulty = this.activity.nextDifficulty;
		this.activity.gameView.updateButtons(1);
		this.activity.gameView.restartGame(true);
		this.activity.saveGameState();
	}
}
