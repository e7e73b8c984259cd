/*
 * Robolectric tests that drive MainActivity through AppDriver: they open modes from the menu, make
 * moves and click dialogs, then check PuzzleData and the saved "gmsolved" file. PuzzleData.solved
 * and PuzzleData.index are static, so tests also set them directly before calling MainActivity.
 * Much of the app's work runs through the main looper, so steps wait with AppDriver.waitFor or
 * idle the looper before asserting. The private helpers return to the menu, reopen puzzle mode,
 * and read private views and files.
 */
package com.branora.cotuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.zepleapp.cotuong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * Black king and two red rooks, red to move; boards 1, 2 and 109 are all expected to open on
     * this position.
     */
    private static final String BOARD = "4k4/R8/9/9/9/9/9/9/1R7/3K5 w";

    @Test
    public void solvingBoardOneMovesOnAndLaterBoardsWaitForTheirTurn() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity a = app.activity;
        app.open(R.id.off_btt_solveMatch);
        assertEquals(BOARD, AppDriver.fen());
        // Moves the rook from file 1, rank 8 to rank 0. XiangqiAITest finds this same mate as move
        // 13492 for this position, so board 1 counts as solved.
        app.move(1, 8, 1, 0);
        assertEquals(1, PuzzleData.solved[0]);
        AppDriver.waitFor(() -> a.finishedPopup.isShowing());
        // Popup, ad wait, interstitial, finish dialog, value 11: the next unsolved board opens.
        AppDriver.waitFor(() -> PuzzleData.index == 1 && app.ready() && BOARD.equals(AppDriver.fen()));
        // One interstitial is shown; the stub's show() closes it at once, so the finish flow
        // carries on.
        assertEquals(1, a.adShowCount);
        assertFalse(a.finishedPopup.isShowing() || a.waitDialog.isShowing());
        assertEquals(1, read(a, "gmsolved")[0]);

        // Board 112 lies behind unsolved board 111: its prompt's yes opens board 111.
        app.press(boardButton(app.view()));
        // List items are 0-based, so item 111 is board 112.
        assertTrue(a.selectBoardDialog.isShowing());
        shadowOf(a.selectBoardDialog).clickOnItem(111);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First solve board 111", shadowOf(prompt).getTitle().toString());
        assertEquals(1, PuzzleData.index);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The yes click posts its work to the main looper; only after idling does index 110, board
        // 111, become current.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(110, PuzzleData.index);
        AppDriver.waitFor(() -> !app.view().locked && app.ready());
    }

    @Test
    public void viewModeStepsBackPlaysAndPicksBoards() {
        AppDriver app = new AppDriver();
        MainActivity a = app.activity;
        app.open(R.id.off_btt_view_solved);
        // The move text gives the board number, then the step over the total; board 1's solution
        // is one move.
        AppDriver.waitFor(() -> "P1: 0/1".equals(moveText(a)));
        a.findViewById(R.id.btt_vnext).performClick();
        assertEquals("P1: 1/1", moveText(a));
        AppDriver.waitFor(app::ready);
        assertEquals("1R2k4/R8/9/9/9/9/9/9/9/3K5 b", AppDriver.fen());
        a.findViewById(R.id.btt_vback).performClick();
        assertEquals("P1: 0/1", moveText(a));
        assertEquals(BOARD, AppDriver.fen());

        // Play waits 2 s of looper time, plays the move, then ends with the play button back.
        Button play = a.findViewById(R.id.btt_vplay);
        play.performClick();
        assertTrue(a.autoPlaying);
        assertEquals(R.drawable.viewpause, shadowOf(play.getBackground()).getCreatedFromResId());
        // At 1.9 s, short of the 2 s wait, the view still shows step 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("P1: 0/1", moveText(a));
        AppDriver.waitFor(() -> "P1: 1/1".equals(moveText(a)));
        AppDriver.waitFor(() -> !a.autoPlaying);
        assertEquals(R.drawable.viewplay, shadowOf(play.getBackground()).getCreatedFromResId());

        // Board 109 is the first whose solution comes from SolutionTable (27 moves).
        a.findViewById(R.id.view_select_posture).performClick();
        assertTrue(a.selectBoardDialog.isShowing());
        shadowOf(a.selectBoardDialog).clickOnItem(108);
        // Picking a board sets PuzzleData.index at once; item 108 is board 109.
        assertEquals(108, PuzzleData.index);
        AppDriver.waitFor(() -> "P109: 0/27".equals(moveText(a)) && app.ready());
        assertEquals(BOARD, AppDriver.fen());
    }

    @Test
    public void boardsFrom112WaitForEveryEarlierBoardFrom111() {
        MainActivity a = new AppDriver().activity;
        byte[] row = SolutionTable.MOVE_TABLE[2];
        try {
            // With nothing solved, indices up to 110 are playable; 200 lies past the last board.
            assertTrue(a.canPlayBoard(0) && a.canPlayBoard(110));
            assertFalse(a.canPlayBoard(111) || a.canPlayBoard(200));
            PuzzleData.solved[110] = 1;
            assertTrue(a.canPlayBoard(111));
            // From 112 on, every index from 110 up must be solved, not only the one before.
            assertFalse(a.canPlayBoard(112));
            Arrays.fill(PuzzleData.solved, 110, 199, (byte) 1);
            PuzzleData.solved[150] = 0;
            assertFalse(a.canPlayBoard(199));
            // A board with no solution does not hold the later ones back.
            SolutionTable.MOVE_TABLE[42] = new byte[] { 0, 0, 0 };
            // Row 42 belongs to index 150, since rows start at index 108; emptying it locks 150
            // and stops it blocking 199.
            assertTrue(a.isBoardLocked(150) && a.canPlayBoard(199));
            assertFalse(a.isBoardLocked(200) || a.isBoardLocked(-1) || a.isBoardLocked(107));
        } finally {
            SolutionTable.MOVE_TABLE[42] = row;
        }
        // Every board but the current one is looked at, wrapping past board 200.
        Arrays.fill(PuzzleData.solved, (byte) 1);
        PuzzleData.solved[199] = 0;
        PuzzleData.index = 199;
        // The current index 199 is skipped, so nothing else is unsolved; index 0 is then reached
        // by wrapping.
        assertFalse(MainActivity.hasUnsolvedBoard());
        PuzzleData.solved[0] = 0;
        assertTrue(MainActivity.hasUnsolvedBoard());
    }

    @Test
    public void solvedFlagsFrom108OnNeedTheirChecksum() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity a = app.activity;
        app.open(R.id.off_btt_solveMatch);
        PuzzleData.solved[5] = 1;
        PuzzleData.solved[150] = 1;
        // Leaving writes the flags out; clearing them in memory before reopening shows they are
        // read back.
        back(app);
        Arrays.fill(PuzzleData.solved, (byte) 0);
        reopen(app);
        assertEquals(1, PuzzleData.solved[5]);
        assertEquals(1, PuzzleData.solved[150]);

        back(app);
        byte[] flags = read(a, "gmsolved");
        flags[151] = 1;
        try (FileOutputStream out = a.openFileOutput("gmsolved", 0)) {
            out.write(flags);
        }
        reopen(app);
        assertEquals(1, PuzzleData.solved[5]);
        // Editing flag 151 in the file makes it disagree with the saved checksum, so every flag
        // from 108 on is dropped, 150 included, while flag 5 stays.
        assertEquals(0, PuzzleData.solved[150]);
        assertEquals(0, PuzzleData.solved[151]);

        // A fresh process that opens a mode with no saved game yet still reads the flags.
        back(app);
        AppDriver.resetState();
        app.open(R.id.off_btt_two_player);
        assertEquals(1, PuzzleData.solved[5]);
    }

    @Test
    public void aGameSavedOnBoardOneComesBackOnBoardOne() {
        AppDriver app = new AppDriver();
        MainActivity a = app.activity;
        app.open(R.id.off_btt_solveMatch);
        // A rook move that leaves board 1 unsolved, so leaving saves a game in progress with 3
        // moves.
        app.move(0, 1, 0, 2);
        AppDriver.waitFor(() -> GameView.getMoveCount() == 3 && app.ready());
        back(app);
        app.open(R.id.off_btt_view_solved);
        a.findViewById(R.id.view_select_posture).performClick();
        shadowOf(a.selectBoardDialog).clickOnItem(9);
        AppDriver.waitFor(() -> "P10: 0/1".equals(moveText(a)) && app.ready());
        back(app);
        reopen(app);
        // The saved game's board comes back, not board 10, which was last viewed in view mode.
        assertEquals(0, PuzzleData.index);
        assertEquals(3, GameView.getMoveCount());
    }

    /** Presses back once the game screen takes it (3 s after opening), back to the menu. */
    private static void back(AppDriver app) {
        MainActivity a = app.activity;
        AppDriver.waitFor(() -> System.currentTimeMillis() > a.lastBackPressTime + 3000);
        a.onBackPressed();
        assertEquals(R.layout.offline_screen, a.currentLayout);
    }

    private static void reopen(AppDriver app) {
        GameView old = app.view();
        app.open(R.id.off_btt_solveMatch);
        // A new GameView object shows the game was reloaded rather than the old screen being kept.
        AppDriver.waitFor(() -> app.view() != old && app.ready());
    }

    /**
     * Reads GameView's private newGameButton by reflection; in puzzle mode, pressing it opens the
     * board list.
     */
    private static BoardButton boardButton(GameView view) throws Exception {
        Field f = GameView.class.getDeclaredField("newGameButton");
        f.setAccessible(true);
        return (BoardButton) f.get(view);
    }

    private static String moveText(MainActivity a) {
        return ((TextView) a.findViewById(R.id.text_move)).getText().toString();
    }

    /**
     * Holds one byte per board; the single read must fill all 200 bytes, so a shorter file fails
     * the test.
     */
    private static byte[] read(MainActivity a, String name) throws Exception {
        byte[] data = new byte[200];
        try (FileInputStream in = a.openFileInput(name)) {
            assertEquals(200, in.read(data));
        }
        return data;
    }
}
