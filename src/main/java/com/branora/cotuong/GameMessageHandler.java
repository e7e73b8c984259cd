/*
 * Dispatches Handler messages that move a game screen through its phases, reading and writing
 * GameView and AppState. Code 7 reloads the board from the game's FEN, 1 shows a wait overlay and
 * starts thinking, 4 completes a restart, 3 plays bestMove, 6 undoes, 8 reports a finished game
 * and 5 shows a status overlay. Codes 7, 1 and 5 re-post themselves after a delay when the game is
 * not ready or a move is animating, instead of blocking; every path returns true.
 */
package com.branora.cotuong;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.branora.cotuong.engine.BoardCoords;

final class GameMessageHandler implements Handler.Callback {
	private GameView gameView;

	GameMessageHandler(GameView gameView) {
		this.gameView = gameView;
	}

	public final boolean handleMessage(Message msg) {
		if (msg.what == 7) {
			// Retries every 50 ms until the game is ready; with no game the message is dropped
			// without retry.
			if (GameView.game != null)
				if (GameView.game.isReady())
					gameView.loadFen(GameView.game.getFen());
				else
					gameView.handler.sendEmptyMessageDelayed(7, 50);
		} else if (msg.what == 1) {
			if (AppState.gameMode != 5) {
				// Retries every 200 ms while a move animates, so thinking never starts
				// mid-animation.
				if (gameView.animating)
					gameView.handler.sendEmptyMessageDelayed(1, 200);
				else {
					// Acts only when the game is ready and getTurn() returns 20; otherwise the
					// message has no effect.
					if (GameView.game.isReady() && GameView.game.getTurn() == 20) {
						if (gameView.overlay == null)
							gameView.overlay = new FadingText(
									gameView,
									UiStrings.waitText,
									GameView.boardX + GameView.boardWidth / 2,
									GameView.boardY + GameView.boardHeight / 2,
									GameView.boardWidth,
									(int) GameView.cellHeight / 2,
									Color.GRAY, false);
						else {
							gameView.overlay.setFlipped(false);
							gameView.overlay.setText(UiStrings.waitText, Color.GRAY);
						}
						gameView.overlay.show();

						gameView.aiTurnPending = true;
						// aiTurnPending is set even when the game is finished; only startThinking
						// is skipped.
						if (!GameView.game.isFinished())
							GameView.game.startThinking();
					}
				}
			}
		} else if (msg.what == 4) {
			if (AppState.flipPending)
				gameView.flipBoard();

			gameView.locked = false;
			gameView.selectedSquare = 1;
			boolean gameOver = GameView.game.isFinished();

			// aiTurnPending ends true only for turn 20 outside modes 2 and 4 in an unfinished
			// game.
			if (AppState.gameMode != 2
					&& AppState.gameMode != 4
					&& GameView.game.getTurn() == 20)
				gameView.aiTurnPending = true;
			else
				gameView.aiTurnPending = false;
			if (gameOver)
				gameView.aiTurnPending = false;

			gameView.animating = false;
			gameView.layoutReady = true;
			MainActivity.hideLoading();

			// Undo needs at least two moves: a count of 1 gives false, 2 gives true.
			GameView.undoAvailable = GameView.game.getMoveCount() >= 2;
			GameView.showGameStatus(gameView, gameOver);

			if (gameView.undoButton != null)
				gameView.updateButtons(gameView.undoButton.getIndex());

			// Schedules code 1 after 1500 ms for an unfinished game on turn 20 outside modes 2, 4
			// and 5.
			if (!gameOver && AppState.gameMode != 2 && AppState.gameMode != 4
					&& AppState.gameMode != 5 && GameView.game.getTurn() == 20)
				gameView.handler.sendEmptyMessageDelayed(1, 1500);

			SoundManager.playSound("rematch");
			if (gameView.gameListener != null)
				gameView.gameListener.onGameReady();
		} else if (msg.what == 3) {
			if (MainActivity.thinkTimer != null)
				MainActivity.thinkTimer.setVisibility(View.GONE);

			if (gameView.overlay != null)
				gameView.overlay.hide();

			// When humanFirst is false, both squares are mirrored with flipSquare before the move
			// runs.
			int fromRaw = BoardCoords.moveSource(gameView.bestMove);
			int toRaw = BoardCoords.moveTarget(gameView.bestMove);
			int from, to;

			if (AppState.humanFirst) {
				from = fromRaw;
				to = toRaw;
			} else {
				from = BoardCoords.flipSquare(fromRaw);
				to = BoardCoords.flipSquare(toRaw);
			}

			gameView.executeMove(from, to, true);
			gameView.aiTurnPending = false;
		} else if (msg.what == 6) {
			gameView.undoMove();
		} else if (msg.what == 8) {
			gameView.gameListener.onGameFinished();
			if (gameView.overlay != null)
				gameView.overlay.hide();
			GameView.showGameStatus(gameView, true);
		} else if (msg.what == 5) {
			if (gameView.animating) {
				gameView.handler.sendEmptyMessageDelayed(5, 50);
			} else {
				String text = UiStrings.checkText;
				// Green when AppState.colorsSwapped, else red. Case 7 reverses this.
				int color = AppState.colorsSwapped ? Color.GREEN : Color.RED;
				boolean needRepaint = false;

				// Status 6 returns early outside modes 2 and 4; 7 sets needRepaint; 8 and 9 show
				// the final status and return before any overlay, with 8 also sending 11 to
				// buttonListener in mode 3; other statuses fall through with the defaults.
				switch (AppState.gameStatus) {
				case 6:
					if (AppState.gameMode == 2 || AppState.gameMode == 4) {
						text = UiStrings.checkText;
						color = AppState.colorsSwapped ? Color.GREEN : Color.RED;
					} else {
						return true;
					}
					break;
				case 7:
					text = UiStrings.checkText;
					color = AppState.colorsSwapped ? Color.RED : Color.GREEN;
					needRepaint = true;
					break;
				case 8:
					GameView.showGameStatus(gameView, true);
					if (AppState.gameMode == 3)
						gameView.buttonListener.onValue(11);
					return true;
				case 9:
					GameView.showGameStatus(gameView, true);
					return true;
				}

				if (gameView.overlay == null)
					gameView.overlay = new FadingText(
							gameView,
							text,
							GameView.boardX + GameView.boardWidth / 2,
							GameView.boardY + GameView.boardHeight / 2,
							GameView.boardWidth,
							(int) GameView.cellHeight / 2,
							color, needRepaint);
				else
					gameView.overlay.configure(
							gameView,
							text,
							GameView.boardX + GameView.boardWidth / 2,
							GameView.boardY + GameView.boardHeight / 2,
							GameView.boardWidth,
							(int) GameView.cellHeight / 2,
							color, needRepaint);

				gameView.overlay.startFade(2000);
			}
		}

		return true;
	}
}
