package com.branora.cotuong;

/**
 * Waits for gameView.sessionLoaded, replays any saved moves, then lays out the board and buttons.
 */
final class InitThread extends Thread {
	private GameView gameView;

	InitThread(GameView gameView) {
		this.gameView = gameView;
	}

	@Override
	public final void run() {
		if (Thread.interrupted())
			return;

		try {
			// Polls every 200 ms and reads nothing saved until gameView.sessionLoaded is true.
			while (!gameView.sessionLoaded)
				sleep(200);

			boolean hasSave = GameView.restoreSaveData(AppState.boardState);
			GameView.initGame(gameView);
			boolean dataValid = false;

			// Replay the saved moves; any rejected move discards the save.
			if (hasSave) {
				dataValid = true;
				// Move i is three bytes at i*3+8..10, read as decimal digits: bytes 1,2,3 give
				// 1203. The loop never goes past i = 253.
				for (int i = 1; i < AppState.savedMoveCount && i < 254; i++) {
					int move = AppState.boardState[i * 3 + 8] * 1000
							+ AppState.boardState[i * 3 + 9] * 100
							+ AppState.boardState[i * 3 + 10];
					if (!GameView.game.isLegalMove(move)
							|| !GameView.game.makeMove(move)) {
						dataValid = false;
						break;
					}
				}
			}

			// Runs when there is no save or a replayed move was rejected.
			if (!hasSave || !dataValid) {
				GameView.resetBoard(gameView);
			}

			gameView.layoutBoard();
			gameView.loadFen(GameView.game.getFen());
			gameView.lastFen = GameView.game.getFen();
			gameView.layoutButtons();
			gameView.handler.sendEmptyMessageDelayed(4, 200);

			sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
