/*
 * Converts between board coordinates, grid squares and packed moves with pure arithmetic. fileOf
 * and rankOf undo toSquare up to its offset of 3, and moveSource and moveTarget undo toMove.
 */
package com.branora.cotuong.engine;

/**
 * Squares lie on a 16-wide grid: the board's files are columns 3..11 and its ranks rows 3..12,
 * row 3 being the FEN's first rank (black's back rank). A move packs two squares as
 * from + to * 256.
 */
public final class BoardCoords {
    /** Opening positions; 0 is the standard one, red (uppercase, player 0) to move. */
    public static final String[] startFens = {
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w" };

    private BoardCoords() {
    }

    public static int toSquare(int col, int row) {
        return col + row * 16;
    }

    /** 0-based file of a square. */
    public static int fileOf(int square) {
        // Example: square 180 is column 4, row 11, so file 1 and rank 8.
        return square % 16 - 3;
    }

    /** 0-based rank of a square. */
    public static int rankOf(int square) {
        return square / 16 - 3;
    }

    /** The same point with the board turned 180°. */
    public static int flipSquare(int square) {
        // Example: 51, column 3 row 3, becomes 203, column 11 row 12.
        return 254 - square;
    }

    public static int toMove(int from, int to) {
        return from + to * 256;
    }

    public static int moveSource(int move) {
        // Example: 13492 is 180 + 52 * 256, so the source is 180 and the shift below gives the
        // target 52.
        return move & 255;
    }

    public static int moveTarget(int move) {
        return move >> 8;
    }
}
