/*
 * JUnit tests of the XiangqiAI engine: setUp makes a fresh engine for each test and tearDown
 * disposes of it. Each test loads a position as FEN, then checks move legality, check and mate,
 * FEN output, undo, repetition status and search. Moves are passed as ints built by m.
 */
package com.branora.jnivda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XiangqiAITest {
    private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";
    private XiangqiAI ai;

    @Before
    public void setUp() {
        ai = new XiangqiAI();
    }

    @After
    public void tearDown() {
        ai.dispose();
    }

    /** Move from FEN file/rank (0-based, rank 0 = the FEN's first rank) to another. */
    private static int m(int fc, int fr, int tc, int tr) {
        // Square = (file + 3) + (rank + 3) * 16, on a 16-wide grid with a 3-square margin; the
        // from-square fills the low byte and the to-square is multiplied by 256. Example: m(1, 8,
        // 1, 0) = 180 + 52 * 256 = 13492.
        return (fc + 3) + (fr + 3) * 16 + ((tc + 3) + (tr + 3) * 16) * 256;
    }

    private void load(String fen) {
        ai.loadFen(fen, fen.length());
    }

    @Test
    public void horseLegAndElephantEyeAndRiver() {
        // A lone horse stands at file 4, rank 7; a straight two-step is refused.
        load("3k5/9/9/9/9/9/9/4N4/9/5K3 w");
        assertTrue(ai.isValidMove(m(4, 7, 3, 5)));
        assertTrue(ai.isValidMove(m(4, 7, 6, 6)));
        assertFalse(ai.isValidMove(m(4, 7, 4, 5)));
        load("3k5/9/9/9/9/9/4P4/4N4/9/5K3 w");       // leg above the horse is filled
        assertFalse(ai.isValidMove(m(4, 7, 3, 5)));
        assertFalse(ai.isValidMove(m(4, 7, 5, 5)));
        assertTrue(ai.isValidMove(m(4, 7, 2, 6)));
        load("3k5/9/9/9/9/9/9/9/3P5/2B2K3 w");       // one eye filled
        assertFalse(ai.isValidMove(m(2, 9, 4, 7)));
        assertTrue(ai.isValidMove(m(2, 9, 0, 7)));
        load("3k5/9/9/9/9/2B6/9/9/9/5K3 w");         // elephant on the river bank
        // Rank 3 is on black's side, ranks 0 to 4, so the elephant may not cross to it.
        assertFalse(ai.isValidMove(m(2, 5, 4, 3)));
        assertTrue(ai.isValidMove(m(2, 5, 4, 7)));
    }

    @Test
    public void cannonScreenAndRookLines() {
        // Red cannons stand on rank 7 at files 0 and 8, with a red pawn screen at file 0, rank 5,
        // black pawns on rank 3, and the red rook at file 8, rank 9.
        load("3k5/9/9/p7p/9/P8/9/C7C/9/5K2R w");
        assertTrue(ai.isValidMove(m(0, 7, 0, 6)));
        assertFalse(ai.isValidMove(m(0, 7, 0, 5)));   // own screen
        assertFalse(ai.isValidMove(m(0, 7, 0, 4)));   // cannot move past a screen
        assertTrue(ai.isValidMove(m(0, 7, 0, 3)));    // captures over exactly one screen
        assertFalse(ai.isValidMove(m(8, 7, 8, 3)));   // no screen, no capture
        assertTrue(ai.isValidMove(m(8, 7, 8, 4)));
        assertTrue(ai.isValidMove(m(8, 9, 8, 8)));
        assertFalse(ai.isValidMove(m(8, 9, 8, 6)));   // rook cannot jump
        assertTrue(ai.isValidMove(m(8, 9, 6, 9)));
        assertFalse(ai.isValidMove(m(8, 9, 5, 9)));   // own king
        assertFalse(ai.isValidMove(m(0, 3, 0, 4)));   // not the side to move
        // Zero and a same-square move are both refused.
        assertFalse(ai.isValidMove(0));
        assertFalse(ai.isValidMove(m(8, 9, 8, 9)));
    }

    @Test
    public void palaceAndPawnRules() {
        load("5k3/9/9/9/6P2/9/2P6/9/4A4/4K4 w");
        assertTrue(ai.isValidMove(m(4, 8, 3, 7)));
        assertFalse(ai.isValidMove(m(4, 8, 4, 7)));   // advisor moves diagonally only
        assertTrue(ai.isValidMove(m(4, 9, 3, 9)));
        assertFalse(ai.isValidMove(m(4, 9, 3, 8)));   // king moves orthogonally only
        assertFalse(ai.isValidMove(m(4, 9, 4, 10)));  // off the board
        assertTrue(ai.isValidMove(m(2, 6, 2, 5)));
        assertFalse(ai.isValidMove(m(2, 6, 1, 6)));   // no sideways step before the river
        assertTrue(ai.isValidMove(m(6, 4, 5, 4)));
        assertTrue(ai.isValidMove(m(6, 4, 7, 4)));
        assertTrue(ai.isValidMove(m(6, 4, 6, 3)));
        assertFalse(ai.isValidMove(m(6, 4, 6, 5)));   // never backward
        // makeMove alternates sides; the black king ends at file 5, and file 6 lies outside the
        // palace files 3 to 5.
        assertTrue(ai.makeMove(m(4, 8, 3, 7)));
        assertTrue(ai.makeMove(m(5, 0, 5, 1)));
        assertFalse(ai.isValidMove(m(3, 7, 2, 6)));   // advisor stays in the palace
        assertTrue(ai.makeMove(m(4, 9, 3, 9)));
        assertFalse(ai.isValidMove(m(5, 1, 6, 1)));   // king stays in the palace
    }

    @Test
    public void checksPinsAndFacingKings() {
        // The red rook on file 4 is the only piece between the black rook on rank 4 and the red
        // king.
        load("4k4/9/9/3r5/4r4/9/9/9/4R4/4K4 w");
        assertFalse(ai.isChecked());
        assertFalse(ai.isValidMove(m(4, 8, 3, 8)));   // pinned rook
        assertTrue(ai.isValidMove(m(4, 8, 4, 4)));
        assertFalse(ai.isValidMove(m(4, 9, 3, 9)));   // into the rook's file
        assertTrue(ai.isValidMove(m(4, 9, 5, 9)));
        load("5k3/9/9/9/9/9/9/9/9/4K4 w");
        assertFalse(ai.isValidMove(m(4, 9, 5, 9)));   // kings would face
        assertFalse(ai.makeMove(m(4, 9, 5, 9)));
        load("3k5/9/9/9/9/9/9/9/9/3R1K3 b");          // check, the king can step aside
        assertTrue(ai.isChecked());
        assertFalse(ai.isMate());
        load("3k5/9/9/9/9/9/9/9/9/3RK4 b");           // the escape faces the red king
        assertTrue(ai.isChecked());
        assertTrue(ai.isMate());
        // The black king has no move: the rook sweeps rank 1, file 4 faces the red king, and file
        // 2 is outside the palace.
        load("3k5/8R/9/9/9/9/9/9/9/4K4 b");           // stalemate counts as mate
        assertFalse(ai.isChecked());
        assertTrue(ai.isMate());
    }

    @Test
    public void fenRoundTripUndoAndOpeningMoves() {
        load(START);
        assertEquals(START, ai.toFen());
        int legal = 0;
        // All 65536 encodings are tried, padding squares included; the start position has 44 legal
        // moves.
        for (int f = 0; f < 256; f++)
            for (int t = 0; t < 256; t++)
                if (ai.isValidMove(f + t * 256)) legal++;
        assertEquals(44, legal);
        assertTrue(ai.makeMove(m(1, 7, 4, 7)));       // central cannon
        assertTrue(ai.makeMove(m(1, 0, 2, 2)));
        assertFalse(ai.makeMove(m(4, 9, 4, 7)));      // illegal: nothing changes
        assertEquals(2, ai.getMoveCount());
        assertEquals(0, ai.getPlayer());
        ai.undo();
        ai.undo();
        assertEquals(START, ai.toFen());
        assertEquals(0, ai.getMoveCount());
        // H and E are read as horse and elephant; toFen writes them as N and B.
        load("rheakaehr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RHEAKAEHR b");
        assertEquals(START.replace(" w", " b"), ai.toFen());
        assertEquals(1, ai.getPlayer());
    }

    @Test
    public void perpetualCheckIsReported() {
        load("4k4/R8/9/9/9/9/9/9/9/3K5 w");
        int[] cycle = { m(0, 1, 0, 0), m(4, 0, 4, 1), m(0, 0, 0, 1), m(4, 1, 4, 0) };
        for (int i = 0; i < 8; i++) {
            assertTrue(ai.makeMove(cycle[i % 4]));
            // With argument 3, the status stays 0 until the position has occurred three times
            // before.
            assertEquals(0, ai.getRepeatStatus(3));
        }
        assertTrue(ai.makeMove(cycle[0]));
        assertTrue(ai.isChecked());
        assertEquals(0, ai.getRepeatStatus(3));       // only two earlier occurrences
        for (int i = 1; i < 4; i++) assertTrue(ai.makeMove(cycle[i]));
        assertTrue(ai.makeMove(cycle[0]));
        // The checked position after move 1 is here for the fourth time, after moves 1, 5, 9 and
        // 13, which gives 5.
        assertEquals(5, ai.getRepeatStatus(3));
        ai.undo();                                    // red to move, red always checked
        // The start position, met after moves 0, 4, 8 and 12, gives 3.
        assertEquals(3, ai.getRepeatStatus(3));
    }

    @Test
    public void searchFindsMateInOne() {
        String fen = "4k4/R8/9/9/9/9/9/9/1R7/3K5 w";
        load(fen);
        // 13492 is m(1, 8, 1, 0), the rook to rank 0, which mates.
        assertEquals(13492, ai.findSolution(5f, 1));
        ai.setStopSearch(false);
        assertEquals(13492, ai.findSolution(1f, 0));
        assertEquals(fen, ai.toFen());                // search did not touch the position
        assertTrue(ai.makeMove(13492));
        assertTrue(ai.isMate());
        // Black is mated, so no move exists and 0 comes back.
        assertEquals(0, ai.findSolution(1f, 0));
    }

    @Test
    public void stopSearchEndsLongSearch() throws Exception {
        load(START);
        ai.setStopSearch(false);
        final int[] result = new int[1];
        // The array carries the result out of the thread; join makes it visible here.
        Thread t = new Thread(() -> result[0] = ai.findSolution(30f, 0));
        t.start();
        Thread.sleep(500);
        assertTrue(t.isAlive());
        long stopAt = System.nanoTime();
        ai.setStopSearch(true);
        t.join(5000);
        assertFalse(t.isAlive());
        // The search must stop within 2 s of the flag and still return a legal move, leaving the
        // position untouched.
        assertTrue((System.nanoTime() - stopAt) / 1e9 < 2.0);
        assertTrue(ai.isValidMove(result[0]));
        assertEquals(START, ai.toFen());
    }
}
