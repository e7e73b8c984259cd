/*
 * Handles a pick from a list of puzzle boards: a board that cannot be played opens the unsolved
 * prompt; otherwise the chosen FEN is queued, the popup closed and the game restarted.
 */
package com.branora.cotuong;

import android.content.DialogInterface;

final class OptionClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	OptionClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (!this.activity.canPlayBoard(which)) {
			this.activity.showUnsolvedPrompt(which);
			return;
		}

		// which indexes PuzzleData.fenPositions directly, so the list order must match that array.
		PuzzleData.index = which;
		AppState.pendingFen = PuzzleData.fenPositions[which];

		if (this.activity.finishedPopup.isShowing())
			this.activity.finishedPopup.dismiss();

		this.activity.gameView.restartGame(false);
		this.activity.updateMoveText();
		// Cancelling rather than dismissing the list also fires its cancel listener, if one is
		// set.
		dialog.cancel();
	}
}
