/*
 * Plays games through AppDriver's touches and checks the outcome by FEN, move count and the texts
 * the game view draws. One-player tests wait for the computer's reply by counting moves.
 * Two-player tests check that wrong-side or illegal touches leave the position alone. The
 * remaining tests cover the board buttons, the path from a win to the next level, and the
 * repetition and move-count limits. Board buttons are found by drawing the view into a Robolectric
 * canvas and looking up their label text.
 */
package com.branora.cotuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.branora.cotuong.engine.BoardCoords;
import com.zepleapp.cotuong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    private static final String START = BoardCoords.startFens[0];

    @Test
    public void onePlayerMoveGetsTheComputersReply() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        assertEquals(START, AppDriver.fen());
        assertTrue(labels(app).toString(), labels(app).contains("Level 1"));
        // Cannon h3 to e3 (file 7, rank 7 to file 4).
        app.move(7, 7, 4, 7);
        // The count is 1 on a new board, so 3 means both the player's move and the computer's
        // reply are in.
        AppDriver.waitFor(() -> GameView.getMoveCount() == 3 && app.ready());
        String fen = AppDriver.fen();
        assertTrue(fen, fen.endsWith("/P1P1P1P1P/1C2C4/9/RNBAKABNR w"));
        // The first 27 characters are black's top four ranks at the start; every black move from
        // the opening leaves one of them, so any change shows that the computer replied.
        assertNotEquals("rnbakabnr/9/1c5c1/p1p1p1p1p", fen.substring(0, 27));
    }

    @Test
    public void restartingWhileTheComputerStartsThinkingKeepsTheEngine() throws Exception {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        AppState.difficulty = 10;
        for (int i = 0; i < 40; i++) {
            GameView.game.startThinking();
            // i % 2 alternates sleeps of 0 and 1 ms, so initGame meets the searches at different
            // stages.
            Thread.sleep(i % 2);
            GameView.initGame(app.view());
        }
        GameView.game.cancel();
        // Any search still running is cancelled first, so the check reads the position set by the
        // last initGame.
        assertEquals(START, AppDriver.fen());
    }

    @Test
    public void waitTextShownOverAFadingCheckStaysUp() throws InterruptedException {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        // The message goes to the view's own handler, and idle runs it before the overlay is read.
        app.view().handler.sendEmptyMessage(5);
        shadowOf(Looper.getMainLooper()).idle();
        FadingText overlay = app.view().overlay;
        // Each try starts a 2 s fade and calls show 5 ms later; the overlay must still be visible
        // after a further 5 ms.
        for (int i = 0; i < 20; i++) {
            overlay.startFade(2000);
            Thread.sleep(5);
            overlay.show();
            Thread.sleep(5);
            assertTrue("try " + i, overlay.isVisible());
        }
    }

    @Test
    public void twoPlayersMoveInTurnAndStrayTouchesChangeNothing() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_two_player);
        assertEquals(START, AppDriver.fen());
        // Red to move: black's horse can't be moved.
        app.move(1, 0, 2, 2);
        // The FEN is unchanged and the count stays 1, so the pair of touches did nothing.
        assertGame(START, 1);
        // Red's rook (file 0, rank 9) has no way to file 1, rank 5.
        app.move(0, 9, 1, 5);
        assertGame(START, 1);
        app.move(7, 7, 4, 7);
        String afterRed = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b";
        assertGame(afterRed, 2);
        // Black to move: red's cannon can't take the centre pawn, black's horse can't reach
        // file 1, rank 4.
        app.move(4, 7, 4, 3);
        assertGame(afterRed, 2);
        app.move(1, 0, 1, 4);
        assertGame(afterRed, 2);
        app.move(1, 0, 2, 2);
        // Black's horse from file 1, rank 0 to file 2, rank 2 is legal, so the count becomes 3 and
        // red is to move.
        assertGame("r1bakabnr/9/1cn4c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR w", 3);
    }

    @Test
    public void boardButtonsUndoResetAndSwitchSound() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        playAndGetReply(app);
        app.press(app.view().undoButton);
        // Undo takes back both the player's move and the reply, returning the count to 1.
        AppDriver.waitFor(() -> GameView.getMoveCount() == 1 && app.ready());
        assertEquals(START, AppDriver.fen());

        playAndGetReply(app);
        pressLabel(app, UiStrings.resetBoardText);
        awaitNewGame(app, START);
        assertEquals(1, GameView.getMoveCount());
        // Reset keeps the player on red and the level at 1.
        assertTrue(AppState.humanFirst);
        assertTrue(labels(app).contains("Level 1"));

        assertTrue(AppState.soundEnabled);
        assertTrue(labels(app).contains("Sound on"));
        pressLabel(app, "Sound on");
        assertFalse(AppState.soundEnabled);
        assertTrue(labels(app).contains("Sound off"));
        pressLabel(app, "Sound off");
        assertTrue(AppState.soundEnabled);
        assertTrue(labels(app).contains("Sound on"));
    }

    @Test
    public void wonGameOffersTheNextLevel() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        // Reset starts the game again from AppState.pendingFen: a red mate in one.
        String mate = "4k4/R8/9/9/9/9/9/9/1R7/3K5 w";
        AppState.pendingFen = mate;
        pressLabel(app, UiStrings.resetBoardText);
        awaitNewGame(app, mate);
        // Restored at once, so later resets start from the usual opening again.
        AppState.pendingFen = START;

        // Rook from file 1, rank 8 to file 1, rank 0 gives the mate.
        app.move(1, 8, 1, 0);
        AppDriver.waitFor(() -> app.activity.finishedPopup.isShowing());
        assertEquals(8, AppState.gameStatus);
        assertTrue(labels(app).contains(UiStrings.youWinText));
        ImageView image = app.activity.finishedPopup.findViewById(R.id.finish_image);
        assertEquals(R.drawable.finished_win, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Touching the popup's image closes the popup and brings up the finish dialog.
        touch(image);
        AppDriver.waitFor(() -> finishDialog() != null);
        assertFalse(app.activity.finishedPopup.isShowing());
        AlertDialog dialog = finishDialog();
        assertEquals(app.activity.getString(R.string.info_finish_next_game),
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !dialog.isShowing());
        // Accepting the dialog raises the difficulty from 1 to 2.
        assertEquals(2, AppState.difficulty);
        // The next game swaps sides: the computer opens with red.
        AppDriver.waitFor(() -> !AppState.humanFirst && GameView.getMoveCount() == 2
                && !app.view().locked && app.ready());
        // By this point a count of 2 shows the computer's opening move is in, and locked has
        // cleared so the player can touch.
        assertTrue(labels(app).toString(), labels(app).contains("Level 2"));
    }

    @Test
    public void perpetualCheckAndMoveLimitAreRefused() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_two_player);
        String fen = "4k4/9/9/9/9/9/9/9/9/3K4R w";
        AppState.pendingFen = fen;
        pressLabel(app, UiStrings.resetBoardText);
        awaitNewGame(app, fen);

        // The rook checks on ranks 0 and 1 while the king steps back and forth: at move 13 the
        // rook's check on rank 0 would bring the same position for the fourth time.
        app.move(8, 9, 8, 0);
        app.move(4, 0, 4, 1);
        for (int i = 0; i < 2; i++) {
            app.move(8, 0, 8, 1);
            app.move(4, 1, 4, 0);
            app.move(8, 1, 8, 0);
            app.move(4, 0, 4, 1);
        }
        app.move(8, 0, 8, 1);
        app.move(4, 1, 4, 0);
        fen = "4k4/8R/9/9/9/9/9/9/9/3K5 w";
        assertGame(fen, 13);
        app.move(8, 1, 8, 0);
        // The refused move only raises a toast; the position and the count of 13 stay.
        assertEquals(UiStrings.repeatMoveText, ShadowToast.getTextOfLatestToast());
        assertGame(fen, 13);

        // The kings step aside and back until 253 is counted: the move to 254 is still taken, the
        // next one is refused.
        int[] cycle = { move(3, 9, 3, 8), move(4, 0, 5, 0), move(3, 8, 3, 9), move(5, 0, 4, 0) };
        // makeMove skips the touch path to reach the count quickly: the 240 moves from 13 make 60
        // whole cycles, so red is to move in the same position.
        for (int i = 0; GameView.getMoveCount() < 253; i++) {
            assertTrue(GameView.game.makeMove(cycle[i % 4]));
        }
        assertGame(fen, 253);
        app.move(3, 9, 3, 8);
        fen = "4k4/8R/9/9/9/9/9/9/3K5/9 b";
        assertGame(fen, 254);
        ShadowToast.reset();
        app.move(4, 0, 5, 0);
        // ShadowToast was reset before this move, so the latest toast can only come from this
        // refusal.
        assertEquals(UiStrings.drawMaxMoveText, ShadowToast.getTextOfLatestToast());
        assertGame(fen, 254);
    }

    private static void assertGame(String fen, int moveCount) {
        assertEquals(fen, AppDriver.fen());
        assertEquals(moveCount, GameView.getMoveCount());
    }

    /** Cannon h3 to e3, then waits for the computer's reply. */
    private static void playAndGetReply(AppDriver app) {
        app.move(7, 7, 4, 7);
        AppDriver.waitFor(() -> GameView.getMoveCount() == 3 && app.ready());
    }

    /** Waits until the game restarted by a board button shows fen and takes touches. */
    private static void awaitNewGame(AppDriver app, String fen) {
        // A matching FEN is not enough: locked and ready must also clear before touches are taken.
        AppDriver.waitFor(() -> fen.equals(AppDriver.fen()) && !app.view().locked && app.ready());
    }

    private static int move(int fromFile, int fromRank, int toFile, int toRank) {
        // Adds 3 to file and rank to reach the grid's columns 3..11 and rows 3..12; for example,
        // file 3, rank 9 becomes 6 + 12 * 16 = 198.
        return BoardCoords.toMove(BoardCoords.toSquare(fromFile + 3, fromRank + 3),
                BoardCoords.toSquare(toFile + 3, toRank + 3));
    }

    /** The finish dialog, once it shows (the wait dialogs are AlertDialogs too). */
    private static AlertDialog finishDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so this check skips the wait dialogs.
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    /** The texts the game view draws: the board buttons' labels and any overlay. */
    private static List<String> labels(AppDriver app) {
        List<String> texts = new ArrayList<>();
        for (ShadowCanvas.TextHistoryEvent e : drawnTexts(app)) texts.add(e.text);
        return texts;
    }

    private static List<ShadowCanvas.TextHistoryEvent> drawnTexts(AppDriver app) {
        View view = app.view();
        // Drawing into a fresh bitmap gives a canvas whose shadow records every drawText call with
        // its text and position.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<ShadowCanvas.TextHistoryEvent> events = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) events.add(drawn.getDrawnTextEvent(i));
        return events;
    }

    /**
     * Touches the board button whose label reads text: a label's text runs along its bottom edge
     * from at least its left edge, and all buttons are as tall as the undo button.
     */
    private static void pressLabel(AppDriver app, String text) {
        for (ShadowCanvas.TextHistoryEvent e : drawnTexts(app)) {
            if (e.text.equals(text)) {
                // A label's baseline is 2 px above the button's bottom and starts at or right of
                // its left edge, so e.x + 1 and half a button height above the baseline fall
                // inside the button.
                app.touch(e.x + 1, e.y - app.view().undoButton.getHeight() / 2f);
                return;
            }
        }
        throw new AssertionError("no button reads " + text + ": " + labels(app));
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Touches at (1, 1), just inside the view's top-left corner.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
