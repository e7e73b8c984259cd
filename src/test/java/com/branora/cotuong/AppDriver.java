/*
 * A test helper that builds MainActivity under Robolectric after resetting the app's static state,
 * then drives it with touches and button clicks. Every action that starts game work ends in
 * waitFor(ready). That call advances the main looper while giving background threads real time to
 * run. Board points are turned into pixels from GameView's static board geometry.
 */
package com.branora.cotuong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a person does, waiting for the app's own threads in real time. */
final class AppDriver {
    final MainActivity activity;

    AppDriver() {
        // Runs before the activity is built, so its creation sees the default state.
        resetState();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Game state is static and outlives a test: each test starts from the app's defaults. */
    static void resetState() {
        AppState.boardState = new byte[818];
        AppState.settings = new byte[10];
        AppState.humanFirst = true;
        AppState.difficulty = 1;
        AppState.gameStatus = -1;
        AppState.boardStyle = 0;
        AppState.colorsSwapped = false;
        AppState.flipPending = false;
        PuzzleData.index = 0;
        Arrays.fill(PuzzleData.solved, (byte) 0);
        MainActivity.paused = false;
    }

    /** Runs the main looper and sleeps in turns until cond holds, for 20 s at most. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idleFor advances the looper's clock by 50 ms and runs whatever falls due; the sleep
            // then gives the app's own threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    GameView view() {
        return activity.gameView;
    }

    boolean ready() {
        GameView v = activity.gameView;
        return v != null && v.layoutReady && !v.animating && GameView.game != null
                && GameView.game.isReady() && !v.aiTurnPending;
    }

    /** Taps a menu button and waits until the board is ready for a touch. */
    void open(int buttonId) {
        activity.findViewById(buttonId).performClick();
        waitFor(this::ready);
    }

    /** Touches the screen at a pixel of the game view. */
    void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; no move or up event follows it.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Touches the board point at a FEN file (0..8, left to right) and rank (0..9, top down). */
    void tap(int file, int rank) {
        float cell = GameView.boardWidth / 9f;
        // (int) cell / 2 truncates cell before halving it: with a cell of 40.5 px, file 2 lands at
        // boardX + 20 + 81.
        touch(GameView.boardX + (int) cell / 2 + file * cell,
                GameView.boardY + (int) GameView.cellHeight / 2 + rank * GameView.cellHeight);
    }

    /** Moves by touch, then waits for the move and any reply to finish. */
    void move(int fromFile, int fromRank, int toFile, int toRank) {
        tap(fromFile, fromRank);
        tap(toFile, toRank);
        waitFor(this::ready);
    }

    /** Touches the middle of one of the board's buttons. */
    void press(BoardButton button) {
        touch(button.getX() + button.getWidth() / 2f, button.getY() + button.getHeight() / 2f);
    }

    static String fen() {
        return GameView.game.getFen();
    }
}
