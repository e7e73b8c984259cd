/*
 * Maps a board button's value to an action on the game view or the activity, keeping the sound
 * flag and its stored setting in step.
 */
package com.branora.cotuong;

/**
 * The board buttons' values: 1 new game (in mode 3 the board list), 2 undo, 3 reset the board,
 * 5 sound; 11 is a solved board, which moves on to the next unsolved one. -1 does nothing.
 */
final class ButtonCallback implements IntCallback {
	private MainActivity activity;

	ButtonCallback(MainActivity activity) {
		this.activity = activity;
	}

	public final void onValue(int value) {
		switch (value) {
		case 1:
			if (AppState.gameMode == 3)
				activity.showBoardSelector();
			else
				activity.gameView.restartGame(true);
			break;
		case 2:
			activity.gameView.undoMove();
			break;
		case 3:
			activity.gameView.restartGame(false);
			break;
		case 5:
			AppState.soundEnabled = !AppState.soundEnabled;
			// settings[0] mirrors the flag as 1 or 0.
			AppState.settings[0] = (byte) (AppState.soundEnabled ? 1 : 0);
			if (!AppState.soundEnabled)
				SoundManager.stopSound();
			// Runs after both the flag and the setting change, so the sound button's label can
			// follow the new state.
			activity.gameView.updateButtons(5);
			break;
		case 11:
			MainActivity.showNextPuzzle(activity);
			break;
		default:
			break;
		}
	}
}
