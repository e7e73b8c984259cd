/*
 * Draws a playable board of nine columns by ten rows and turns touches into moves for the shared
 * static AiSearch engine. onSizeChanged runs layoutBoard and layoutButtons, then loadFen places up
 * to 32 Sprite pieces from the engine's FEN string. Touches select a square and call executeMove,
 * which checks the move with the engine, records it in AppState.boardState and starts a
 * MoveAnimThread. checkGameState then plays sounds, sets AppState.gameStatus and posts numbered
 * messages to handler. Layout metrics, highlights and the pieces array are static, so every
 * instance shares them, and layoutBoard must run before any square is converted to pixels.
 */
package com.branora.cotuong;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.branora.cotuong.engine.BoardCoords;
import com.zepleapp.cotuong.R;

public class GameView extends View {

    /**
     * The one engine shared by every instance. initGame or startNewGame create it, and later calls
     * restart it in place.
     */
    public static AiSearch game;
    /**
     * While false, onDraw paints only the background sprite and onTouchEvent ignores every touch.
     * The constructor clears it.
     */
    public boolean layoutReady = false;
    /**
     * Fills the whole view. It is created with a size of zero and resized in onSizeChanged.
     */
    private static Sprite background;
    /**
     * Chooses the undo icon in updateButtons, and onTouchEvent reports a touch on the undo button
     * only while this is set.
     */
    static boolean undoAvailable = false;
    /**
     * Set by each board touch taken while idle and cleared after the wait toast shows, so the
     * toast appears at most once per such touch.
     */
    private static boolean hintPending = false;
    int bestMove;
    /**
     * Thirty-two reusable slots shared by all instances. loadFen refills them in parse order and
     * marks the rest done.
     */
    private static Sprite[] pieces;
    private int viewWidth;
    private int viewHeight;
    /**
     * The sprite on the target square when executeMove starts. checkGameState hides it once the
     * moving piece has arrived.
     */
    private static Sprite capturedPiece;
    BoardButton undoButton;
    /**
     * While set, board touches are refused with the wait overlay. checkGameState and undoMove set
     * it when they post message 1.
     */
    protected boolean aiTurnPending;
    /**
     * Set for the length of a move animation. It blocks touches on the board and makes undoMove
     * refuse.
     */
    public boolean animating = false;
    /**
     * Space kept below the board for the button row. layoutBoard recomputes it from
     * MainActivity.densityUnit, so these starting values only seed the first computeCellSize call.
     */
    private static int buttonSize = 30;
    private static int buttonMargin = 55;
    static int boardWidth = 0;
    static int boardHeight = 0;
    /**
     * Half a cell in whole pixels. It insets the grid from the board edge in screenToSquare,
     * innerBoardRect and the grid origin.
     */
    private static int halfCellWidth = 0;
    private static int halfCellHeight = 0;
    static int boardX;
    static int boardY;
    /**
     * Width of one of the nine columns, as a float so that nine of them add up to boardWidth with
     * no rounding drift.
     */
    private static float cellWidth;
    static float cellHeight;
    int pieceSize;
    /**
     * Top-left pixel of the piece sprite on board column 0 and row 0, which is the cell centre
     * minus half a piece.
     */
    private static int gridOriginX;
    private static int gridOriginY;
    /**
     * Every numbered message posted in this class goes to this handler, which wraps a
     * GameMessageHandler built with this view.
     */
    public final Handler handler = new Handler(new GameMessageHandler(this));
    /**
     * A square on the 16-wide grid, or -1 when nothing is selected.
     */
    int selectedSquare = -1;
    /**
     * The grid-line area, inset by half a cell on each side. boardBitmap is stretched into it.
     */
    private Rect innerBoardRect = new Rect();
    /**
     * The full board area, where the styled board drawable is drawn.
     */
    private Rect outerBoardRect = new Rect();
    IntCallback buttonListener;
    ActivityBridge gameListener;
    /**
     * Volatile because it is replaced in startInitThread and read in stopGame, which may run on
     * different threads.
     */
    private volatile Thread initThread;
    /**
     * A half-size marker centred on the square a piece moved from, shown beside selectedHighlight.
     */
    static Sprite destHighlight;
    static Sprite selectedHighlight;
    public boolean sessionLoaded = false;
    public boolean locked = false;
    /**
     * When set, pieceBitmap uses the rotated bitmaps for the non-red side. initGame sets it only
     * in mode 2.
     */
    static boolean flipped;
    /**
     * Fifteen ids: seven upright pieces, the same seven rotated, then the selection highlight.
     * blackPieceIds follows the same order.
     */
    private static int[] redPieceIds = { R.drawable.radvisor,
            R.drawable.rbishop, R.drawable.rcannon, R.drawable.rhorse,
            R.drawable.rking, R.drawable.rpawn, R.drawable.rrook,
            R.drawable.radvisor_rot, R.drawable.rbishop_rot,
            R.drawable.rcannon_rot, R.drawable.rhorse_rot,
            R.drawable.rking_rot, R.drawable.rpawn_rot, R.drawable.rrook_rot,
            R.drawable.rselected };
    private static int[] blackPieceIds = { R.drawable.badvisor,
            R.drawable.bbishop, R.drawable.bcannon, R.drawable.bhorse,
            R.drawable.bking, R.drawable.bpawn, R.drawable.brook,
            R.drawable.badvisor_rot, R.drawable.bbishop_rot,
            R.drawable.bcannon_rot, R.drawable.bhorse_rot,
            R.drawable.bking_rot, R.drawable.bpawn_rot, R.drawable.brook_rot,
            R.drawable.bselected };
    /**
     * Points at AppState.bitmapCache, which loadBitmap reassigns on every call so that all views
     * use the same cache.
     */
    private SparseArray<Bitmap> bitmapCache;
    /**
     * The last position shown or loaded. onSizeChanged redraws from it while the engine is not
     * ready.
     */
    String lastFen = null;
    private Bitmap boardBitmap;
    private Bitmap pieceBackground;
    private Bitmap mainBackground;
    private Bitmap redSelectedBitmap;
    private Bitmap blackSelectedBitmap;
    private Paint paint;
    private Paint dimPaint;
    /**
     * Time of the last postInvalidate issued by throttledInvalidate.
     */
    private long lastDrawTime;
    /**
     * The board style picture, drawn at alpha 150 under the grid bitmap.
     */
    private Drawable boardDrawable;
    public boolean inputEnabled;
    /**
     * One FadingText reused for status text. It is reconfigured instead of replaced, except that
     * layoutButtons clears it outside mode 4.
     */
    FadingText overlay;
    
    /**
     * Maps a piece letter to the sprite layer that canSelect compares with game.getTurn(). Red
     * gives 10..16 and the other side 20..26. E and B share a value, N and H share a value, and
     * any other letter gives -1. For example, a red 'R' gives 14, and 14 - 10 = 4 lies in 0..9, so
     * that piece can be selected while getTurn() is 10.
     */
    private static int pieceTypeIndex(char pieceChar, boolean red) {
        int index = -1;
        if (red) {
            switch (pieceChar) {
            case 'K':
                index = 10;
                break;
            case 'A':
                index = 11;
                break;
            case 'E':
            case 'B':
                index = 12;
                break;
            case 'N':
            case 'H':
                index = 13;
                break;
            case 'R':
                index = 14;
                break;
            case 'C':
                index = 15;
                break;
            case 'P':
                index = 16;
                break;
            }
        } else {
            switch (pieceChar) {
            case 'K':
                index = 20;
                break;
            case 'A':
                index = 21;
                break;
            case 'E':
            case 'B':
                index = 22;
                break;
            case 'N':
            case 'H':
                index = 23;
                break;
            case 'R':
                index = 24;
                break;
            case 'C':
                index = 25;
                break;
            case 'P':
                index = 26;
                break;
            }
        }
        return index;
    }
    
    // Squares live on a 16-wide grid where the board starts at column 3 and row 3.
    private static int screenToSquare(float screenX, float screenY) {
        // For example, with boardX 0, cellWidth 40 and halfCellWidth 20, a touch at x = 100 gives
        // (100 - 20 + 20) / 40 + 3 = 5.5, which truncates to column 5, the third column of the
        // board. The extra half cell makes each column cover a band from half a cell before its
        // grid line to half a cell after.
        int col = (int) ((screenX - halfCellWidth - boardX + cellWidth / 2.0F)
                / cellWidth + 3.0F);
        int row = (int) ((screenY - halfCellHeight - boardY + cellHeight / 2.0F)
                / cellHeight + 3.0F);
        // Only columns 3..11 and rows 3..12 count, which is nine by ten squares. Column 5 on row 4
        // gives 5 + 4 * 16 = 69. Anything outside gives -1.
        return (col >= 3 && col <= 11 && row >= 3 && row <= 12) ? col + row * 16
                : -1;
    }
    
    // Stores the game settings and, unless skipped, the last move into the save buffer.
    private static void writeSaveData(int move, boolean skipMove) {
        // Bytes 0..10 are a header. Values that can pass 99 are split into a hundreds part and a
        // remainder, and restoreSaveData rebuilds them as hi * 100 + lo. For example, an
        // elapsedTime of 1234 is stored as 12 and 34.
        AppState.boardState[0] = (byte)AppState.gameMode;
        AppState.boardState[1] = (byte)AppState.difficulty;
        AppState.boardState[2] = (byte)(PuzzleData.index / 100);
        AppState.boardState[3] = (byte)(AppState.startTime / 100L);
        AppState.boardState[4] = (byte)(AppState.startTime % 100L);
        AppState.boardState[5] = (byte)(AppState.elapsedTime / 100L);
        AppState.boardState[6] = (byte)(AppState.elapsedTime % 100L);
        // restoreSaveData treats only 10 as humanFirst, so 20 stands for the other case.
        AppState.boardState[7] = (byte)(AppState.humanFirst ? 10 : 20);
        // The puzzle index is split over bytes 2 and 8. Index 157 is stored as 1 and 57.
        AppState.boardState[8] = (byte)(PuzzleData.index % 100);
        // The move count header is written only when an engine exists, and is left unchanged
        // otherwise.
        if (game != null) {
            int moveCount = game.getMoveCount();
            AppState.boardState[9] = (byte)(moveCount / 100);
            AppState.boardState[10] = (byte)(moveCount % 100);
        }
        // Callers pass skipMove after a new game or an undo, when only the header needs
        // refreshing.
        if (!skipMove) {
            // The move code is split into thousands, hundreds and the last two digits. For
            // example, 12345 gives 12, 3 and 45.
            int part1 = move / 1000;
            int part2 = (move % 1000) / 100;
            int part3 = (move % 1000) % 100;
            if (game != null) {
                int moveCount = game.getMoveCount();
                // Each move takes three bytes starting at (moveCount - 1) * 3 + 8. The third move,
                // for example, fills bytes 14, 15 and 16.
                AppState.boardState[(moveCount - 1) * 3 + 8] = (byte)part1;
                AppState.boardState[(moveCount - 1) * 3 + 9] = (byte)part2;
                AppState.boardState[(moveCount - 1) * 3 + 10] = (byte)part3;
            }
        }
    }

    // Shows the turn or result text over the board.
    static void showGameStatus(GameView view, boolean finished) {
        // The green is used only for modes outside 1..5.
        int color = Color.GRAY;
        // flip is passed to FadingText with the text. Only mode 2 sets it: when getTurn() is 20
        // and the game is still running, or when getTurn() is not 20 and the game is finished.
        boolean flip = false;
        String text = UiStrings.yourTurnText;
        if (AppState.gameMode == 2) {
            if (game.getTurn() == 20) {
                if (finished) {
                    text = UiStrings.youWinText;
                    flip = false;
                } else {
                    text = UiStrings.yourTurnText;
                    flip = true;
                }
            } else if (finished) {
                text = UiStrings.youWinText;
                flip = true;
            } else {
                text = UiStrings.yourTurnText;
                flip = false;
            }
        } else if (AppState.gameMode == 1) {
            if (game.getTurn() == 20) {
                if (finished) {
                    text = UiStrings.youWinText;
                    flip = false;
                } else {
                    text = UiStrings.waitText;
                    flip = false;
                }
            } else if (finished) {
                text = UiStrings.youLoseText;
                flip = false;
            } else {
                text = UiStrings.yourTurnText;
                flip = false;
            }
        } else if (AppState.gameMode == 3 || AppState.gameMode == 5) {
            if (game.getTurn() == 20) {
                if (finished) {
                    text = UiStrings.boardSolvedText;
                    flip = false;
                } else {
                    text = UiStrings.waitText;
                    flip = false;
                }
            } else if (finished) {
                text = UiStrings.youLoseText;
                flip = false;
            } else {
                text = UiStrings.yourTurnText;
                flip = false;
            }
        } else if (AppState.gameMode == 4) {
            if (game.getTurn() == 20) {
                if (finished) {
                    text = UiStrings.youWinText;
                    flip = false;
                } else {
                    text = UiStrings.waitText;
                    flip = false;
                }
            } else if (finished) {
                text = UiStrings.youLoseText;
                flip = false;
            } else {
                text = UiStrings.yourTurnText;
                flip = false;
            }
        } else {
            color = Color.GREEN;
        }
        // The text is centred on the board and is half a cell high. An existing overlay is
        // reconfigured, not replaced.
        if (view.overlay == null) {
            view.overlay = new FadingText(view, text, boardX + boardWidth / 2,
                    boardY + boardHeight / 2, boardWidth, (int) cellHeight / 2,
                    color, flip);
        } else {
            view.overlay.configure(view, text, boardX + boardWidth / 2,
                    boardY + boardHeight / 2, boardWidth, (int) cellHeight / 2,
                    color, flip);
        }
        // A finished game keeps its text on screen. Otherwise the text starts fading with a value
        // of 3000.
        if (finished) {
            view.overlay.show();
        } else {
            view.overlay.startFade(3000);
        }
    }

    /**
     * Reads the placement field of a FEN-style string, up to the first space or the end. A '/'
     * starts the next row, a digit skips that many columns, and letters place pieces, upper case
     * for one side and lower case for the other. When humanFirst is false, each square is mirrored
     * with flipSquare and the two cases swap colours, so the human side is always drawn at the
     * same edge.
     */
    void loadFen(String fen) {
        if (AppState.gameMode == 3 || AppState.gameMode == 5) {
            AppState.humanFirst = true;
        }
        // Every slot is marked done first, so slots that are not refilled below stay hidden.
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                pieces[i].setDone(true);
            }
        }
        // Parsing starts at column 3 and row 3, the grid offset that screenToSquare and columnToX
        // also use.
        int row = 3;
        int col = 3;
        int pieceIndex = 0;
        // An empty string leaves every piece hidden.
        if (fen.length() != 0) {
            char ch = fen.charAt(0);
            int charIndex = 0;
            while (ch != ' ') {
                if (ch == '/') {
                    col = 3;
                    row++;
                    // A slash after the tenth row ends the parse, so rows past 12 are never
                    // placed.
                    if (row > 12) {
                        break;
                    }
                } else if (ch >= '1' && ch <= '9') {
                    // Skipped columns stop at 11. For example, '3' read at column 3 moves to
                    // column 6, and '9' read at column 3 stops at 11.
                    for (int empty = 0; empty < (int) (ch - '0'); empty++) {
                        if (col >= 11) {
                            break;
                        }
                        col++;
                    }
                } else if (ch >= 'A' && ch <= 'Z') {
                    // Letters past the last column are ignored.
                    if (col <= 11) {
                        if (AppState.humanFirst) {
                            // An unknown letter gives a null bitmap. No sprite is used for it, but
                            // the column still advances below.
                            Bitmap bitmap = pieceBitmap(ch, true);
                            if (bitmap != null) {
                                int x = columnToX(BoardCoords
                                        .toSquare(col, row));
                                int y = rowToY(
                                        BoardCoords
                                                .toSquare(col, row));
                                int type = pieceTypeIndex(ch, true);
                                // Slots are filled in parse order. A slot that already exists is
                                // overwritten in place, so one Sprite object can show a different
                                // piece after each call.
                                if (pieces[pieceIndex] == null) {
                                    pieces[pieceIndex] = new Sprite(type,
                                            bitmap, x, y, pieceSize);
                                } else {
                                    pieces[pieceIndex].setLayer(type);
                                    pieces[pieceIndex].setBitmap(bitmap);
                                    pieces[pieceIndex].setX(x);
                                    pieces[pieceIndex].setY(y);
                                    pieces[pieceIndex].setSize(pieceSize);
                                    pieces[pieceIndex].reset();
                                }
                                pieceIndex++;
                            }
                        } else {
                            Bitmap bitmap = pieceBitmap(ch, false);
                            if (bitmap != null) {
                                // The square is mirrored before it is turned into pixels, so this
                                // side is drawn from the opposite edge.
                                int x = columnToX(BoardCoords
                                        .flipSquare(
                                                BoardCoords.toSquare(col, row)));
                                int y = rowToY(BoardCoords
                                        .flipSquare(
                                                BoardCoords.toSquare(col, row)));
                                int type = pieceTypeIndex(ch, false);
                                if (pieces[pieceIndex] == null) {
                                    pieces[pieceIndex] = new Sprite(type,
                                            bitmap, x, y, pieceSize);
                                } else {
                                    pieces[pieceIndex].setLayer(type);
                                    pieces[pieceIndex].setBitmap(bitmap);
                                    pieces[pieceIndex].setX(x);
                                    pieces[pieceIndex].setY(y);
                                    pieces[pieceIndex].setSize(pieceSize);
                                    pieces[pieceIndex].reset();
                                }
                                pieceIndex++;
                            }
                        }
                        col++;
                    }
                } else if (ch >= 'a' && ch <= 'z') {
                    if (col <= 11) {
                        if (AppState.humanFirst) {
                            Bitmap bitmap = pieceBitmap(
                                    (char) (ch + 'A' - 'a'), false);
                            if (bitmap != null) {
                                int x = columnToX(BoardCoords
                                        .toSquare(col, row));
                                int y = rowToY(
                                        BoardCoords
                                                .toSquare(col, row));
                                int type = pieceTypeIndex(
                                        (char) (ch + 'A' - 'a'), false);
                                if (pieces[pieceIndex] == null) {
                                    pieces[pieceIndex] = new Sprite(type,
                                            bitmap, x, y, pieceSize);
                                } else {
                                    pieces[pieceIndex].setLayer(type);
                                    pieces[pieceIndex].setBitmap(bitmap);
                                    pieces[pieceIndex].setX(x);
                                    pieces[pieceIndex].setY(y);
                                    pieces[pieceIndex].setSize(pieceSize);
                                    pieces[pieceIndex].reset();
                                }
                                pieceIndex++;
                            }
                        } else {
                            Bitmap bitmap = pieceBitmap(
                                    (char) (ch + 'A' - 'a'), true);
                            if (bitmap != null) {
                                int x = columnToX(BoardCoords
                                        .flipSquare(
                                                BoardCoords.toSquare(col, row)));
                                int y = rowToY(BoardCoords
                                        .flipSquare(
                                                BoardCoords.toSquare(col, row)));
                                int type = pieceTypeIndex(
                                        (char) (ch + 'A' - 'a'), true);
                                if (pieces[pieceIndex] == null) {
                                    pieces[pieceIndex] = new Sprite(type,
                                            bitmap, x, y, pieceSize);
                                } else {
                                    pieces[pieceIndex].setLayer(type);
                                    pieces[pieceIndex].setBitmap(bitmap);
                                    pieces[pieceIndex].setX(x);
                                    pieces[pieceIndex].setY(y);
                                    pieces[pieceIndex].setSize(pieceSize);
                                    pieces[pieceIndex].reset();
                                }
                                pieceIndex++;
                            }
                        }
                        col++;
                    }
                }
                // The loop ends at the first space or at the end of the string, whichever comes
                // first.
                charIndex++;
                if (charIndex == fen.length()) {
                    break;
                }
                ch = fen.charAt(charIndex);
            }
        }
    }
    
    private static void stopThread(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }
    
    /**
     * The bitmaps are loaded through loadBitmap, so the colour swap and the shared cache already
     * apply to them.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestFocus();
        boardBitmap = loadBitmap(R.drawable.board_front);
        loadBoardBackground();
        pieceBackground = loadBitmap(R.drawable.piece_bg);
        mainBackground = loadBitmap(R.drawable.main_bg);
        // viewWidth and viewHeight are still 0 here. onSizeChanged gives the background its real
        // size.
        background = new Sprite(0, mainBackground, 0, 0, viewWidth,
                viewHeight);
        redSelectedBitmap = loadBitmap(R.drawable.rselected);
        blackSelectedBitmap = loadBitmap(R.drawable.bselected);
        // dimPaint draws at alpha 150 out of 255.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setFilterBitmap(true);
        dimPaint.setDither(true);
        dimPaint.setAlpha(150);
        layoutReady = false;
        // The array is static and created only once, so a new view keeps the sprites left by an
        // earlier one.
        if (pieces == null) {
            pieces = new Sprite[32];
        }
        // Setting the time now means a throttledInvalidate call made within its interval right
        // after construction is skipped.
        lastDrawTime = System.currentTimeMillis();
        SoundManager.getInstance(context);
    }
    
    /**
     * Restores settings from a buffer laid out by writeSaveData and returns true only when byte 0
     * is positive. startNewGame and resetBoard write -1 there. The buffer must have at least 11
     * bytes. For example, bytes 3 and 4 of 12 and 34 give a startTime of 1234.
     */
    public static boolean restoreSaveData(byte[] saveData) {
        boolean restored = false;
        if (saveData[0] > 0) {
            // A stored difficulty outside 1..10 falls back to 1.
            if ((AppState.difficulty = saveData[1]) <= 0
                    || AppState.difficulty > 10) {
                AppState.difficulty = 1;
            }
            AppState.startTime = saveData[3] * 100 + saveData[4];
            AppState.elapsedTime = saveData[5] * 100 + saveData[6];
            AppState.humanFirst = saveData[7] == 10;
            // The board index is rebuilt from bytes 2 and 8 as hi * 100 + lo, and it replaces
            // PuzzleData.index unless negative; board 1 is index 0.
            if (saveData[2] * 100 + saveData[8] >= 0) {
                PuzzleData.index = saveData[2] * 100 + saveData[8];
            }
            // Bytes 9 and 10, which were written from the move count, are read back into
            // savedMoveCount.
            AppState.savedMoveCount = saveData[9] * 100 + saveData[10];
            // Modes 3 and 5 also force humanFirst and fill AppState.pendingFen from
            // PuzzleData.fenPositions at the restored index. Mode 3 bounds that index by the array
            // length, and mode 5 by 200.
            if (AppState.gameMode == 3) {
                AppState.humanFirst = true;
                if (PuzzleData.index < 0
                        || PuzzleData.index >= PuzzleData.fenPositions.length) {
                    PuzzleData.index = 0;
                }
                AppState.pendingFen = PuzzleData.fenPositions[PuzzleData.index];
            } else if (AppState.gameMode == 5) {
                AppState.humanFirst = true;
                if (PuzzleData.index < 0 || PuzzleData.index >= 200) {
                    PuzzleData.index = 0;
                }
                AppState.pendingFen = PuzzleData.fenPositions[PuzzleData.index];
            }
            restored = true;
        }
        return restored;
    }
    
    /**
     * Loads the bitmap for an upper-case piece letter, or null for any other letter. Red pieces
     * are always upright. The other side uses the rotated set while flipped is set. loadBitmap may
     * still swap either id to the other colour.
     */
    private Bitmap pieceBitmap(char pieceChar, boolean red) {
        Bitmap bitmap = null;
        if (red) {
            switch (pieceChar) {
            case 'K':
                bitmap = loadBitmap(R.drawable.rking);
                break;
            case 'A':
                bitmap = loadBitmap(R.drawable.radvisor);
                break;
            case 'B':
            case 'E':
                bitmap = loadBitmap(R.drawable.rbishop);
                break;
            case 'H':
            case 'N':
                bitmap = loadBitmap(R.drawable.rhorse);
                break;
            case 'R':
                bitmap = loadBitmap(R.drawable.rrook);
                break;
            case 'C':
                bitmap = loadBitmap(R.drawable.rcannon);
                break;
            case 'P':
                bitmap = loadBitmap(R.drawable.rpawn);
                break;
            }
        } else {
            if (flipped) {
                switch (pieceChar) {
                case 'K':
                    bitmap = loadBitmap(R.drawable.bking_rot);
                    break;
                case 'A':
                    bitmap = loadBitmap(R.drawable.badvisor_rot);
                    break;
                case 'B':
                case 'E':
                    bitmap = loadBitmap(R.drawable.bbishop_rot);
                    break;
                case 'H':
                case 'N':
                    bitmap = loadBitmap(R.drawable.bhorse_rot);
                    break;
                case 'R':
                    bitmap = loadBitmap(R.drawable.brook_rot);
                    break;
                case 'C':
                    bitmap = loadBitmap(R.drawable.bcannon_rot);
                    break;
                case 'P':
                    bitmap = loadBitmap(R.drawable.bpawn_rot);
                    break;
                }
            } else {
                switch (pieceChar) {
                case 'K':
                    bitmap = loadBitmap(R.drawable.bking);
                    break;
                case 'A':
                    bitmap = loadBitmap(R.drawable.badvisor);
                    break;
                case 'B':
                case 'E':
                    bitmap = loadBitmap(R.drawable.bbishop);
                    break;
                case 'H':
                case 'N':
                    bitmap = loadBitmap(R.drawable.bhorse);
                    break;
                case 'R':
                    bitmap = loadBitmap(R.drawable.brook);
                    break;
                case 'C':
                    bitmap = loadBitmap(R.drawable.bcannon);
                    break;
                case 'P':
                    bitmap = loadBitmap(R.drawable.bpawn);
                    break;
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Runs after each move. It plays the matching sound, sets gameStatus for the result or
     * check state, and posts the follow-up message to handler.
     */
    void checkGameState(boolean restoring) {
        boolean finished = game.isFinished();
        boolean check = game.isInCheck();
        boolean capturedSound = false;
        // The status is cleared first and set again below only for a finished game or one in
        // check.
        AppState.gameStatus = -1;
        // In mode 4, while play goes on without check, the overlay shows without fading: the wait
        // text in gray when getTurn() is 20, and the turn text in white otherwise.
        if (AppState.gameMode == 4 && !finished && !check) {
            if (game.getTurn() == 20) {
                if (overlay == null) {
                    overlay = new FadingText(this, UiStrings.waitText,
                            boardWidth / 2 + boardX, boardHeight / 2
                                    + boardY, boardWidth, (int) cellHeight / 2,
                            Color.GRAY, false);
                } else {
                    overlay.configure(this, UiStrings.waitText, boardWidth / 2
                            + boardX, boardHeight / 2 + boardY, boardWidth,
                            (int) cellHeight / 2, Color.GRAY, false);
                }
                overlay.show();
            } else {
                if (overlay == null) {
                    overlay = new FadingText(this, UiStrings.yourTurnText,
                            boardWidth / 2 + boardX, boardHeight / 2
                                    + boardY, boardWidth, (int) cellHeight / 2,
                            Color.WHITE, false);
                } else {
                    overlay.configure(this, UiStrings.yourTurnText, boardWidth / 2
                            + boardX, boardHeight / 2 + boardY, boardWidth,
                            (int) cellHeight / 2, Color.WHITE, false);
                }
                overlay.show();
            }
        }
        // A captured sprite is hidden only here, after the move animation, so it stays visible
        // until the moving piece arrives. Its sound is skipped when the game is finished or
        // isInCheck() is set, so that state's own sound is not doubled.
        if (capturedPiece != null && !capturedPiece.isDone()) {
            capturedPiece.setDone(true);
            if (!finished && !check) {
                capturedSound = true;
                SoundManager.playSound("explosion1");
            }
        }
        if (finished) {
            // At the end, a getTurn() of 10 takes the losing path (gameStatus 9) and any other
            // value the winning path (8). In mode 4, executeMove refuses moves while gameStatus
            // holds either value.
            if (game.getTurn() == 10) {
                AppState.gameStatus = 9;
                SoundManager.playSound("player1lose");
            } else {
                AppState.gameStatus = 8;
                SoundManager.playSound("player1win");
                if (AppState.gameMode == 3) {
                    // In mode 3, a win sets this board's entry in PuzzleData.solved to 1.
                    PuzzleData.solved[PuzzleData.index] = 1;
                }
            }
            // Message 8 is posted 10 ms later for a finished game.
            handler.sendEmptyMessageDelayed(8, 10L);
        } else {
            // An engine reply is queued with message 1 only for moves made in play, not while
            // restoring, and never in modes 2, 4 or 5.
            if (!restoring && AppState.gameMode != 2
                    && AppState.gameMode != 4 && AppState.gameMode != 5) {
                aiTurnPending = true;
                handler.sendEmptyMessageDelayed(1, 20L);
            }
            // Check sets gameStatus to 7 when getTurn() is 10 and to 6 otherwise, then posts
            // message 5.
            if (check) {
                SoundManager.playSound("check");
                if (game.getTurn() == 10) {
                    AppState.gameStatus = 7;
                } else {
                    AppState.gameStatus = 6;
                }
                handler.sendEmptyMessageDelayed(5, 10L);
            } else if (!capturedSound) {
                if (game.getTurn() == 20) {
                    SoundManager.playSound("place1");
                } else {
                    SoundManager.playSound("place2");
                }
            }
        }
    }
    
    /**
     * Starts a fresh game from AppState.pendingFen. swapSides toggles humanFirst, except in modes
     * 3 and 5, which force it true. The engine is created or restarted, all per-game flags are
     * cleared, and the board is redrawn from the engine's starting FEN before the save header is
     * rewritten.
     */
    private void startNewGame(boolean swapSides) {
        if (AppState.gameMode == 3 || AppState.gameMode == 5) {
            AppState.humanFirst = true;
        } else if (swapSides) {
            AppState.humanFirst = !AppState.humanFirst;
        }
        lastFen = AppState.pendingFen;
        if (game == null) {
            game = new AiSearch(this, handler, AppState.pendingFen);
        } else {
            game.restart(this, handler, AppState.pendingFen);
        }
        AppState.boardState[0] = -1;
        AppState.savedMoveCount = 1;
        AppState.startTime = 0L;
        AppState.elapsedTime = 0L;
        AppState.gameStatus = -1;
        selectedSquare = -1;
        undoAvailable = false;
        animating = false;
        aiTurnPending = false;
        if (undoButton != null) {
            // Refreshes the undo icon, which now shows as disabled.
            updateButtons(undoButton.getIndex());
        }
        // With flipPending, flipBoard clears flipPending, swaps the colours and loads the position
        // itself.
        if (!AppState.flipPending) {
            loadFen(game.getFen());
        } else {
            flipBoard();
        }
        // Rewrites the save header from the new engine, with no move bytes.
        writeSaveData(0, true);
        // Message 4 is posted 200 ms later.
        handler.sendEmptyMessageDelayed(4, 200L);
    }
    
    /**
     * True when a live piece stands on the square and its layer minus game.getTurn() is in 0..9.
     * When getTurn() is 10 only layers 10..16 pass; when it is 20 only 20..26 pass. Layers follow
     * the drawn colour, not the case of the FEN letter.
     */
    private boolean canSelect(int square) {
        boolean found = false;
        for (int i = 0; i < pieces.length; i++) {
            Sprite piece = pieces[i];
            if (piece != null && !piece.isDone()
                    && screenToSquare(piece.getX(), piece.getY()) == square
                    && piece.getLayer() - game.getTurn() < 10
                    && piece.getLayer() - game.getTurn() >= 0) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Returns 0 while no engine exists.
     */
    public static int getMoveCount() {
        return game == null ? 0 : game.getMoveCount();
    }
    
    /**
     * Bitmaps are cached by resource id in AppState.bitmapCache, so one id always yields the same
     * Bitmap object. flipBoard compares highlight bitmaps by identity and needs this.
     */
    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap;
        if (AppState.bitmapCache == null) {
            AppState.bitmapCache = new SparseArray<>();
        }
        bitmapCache = AppState.bitmapCache;
        // While AppState.colorsSwapped is set, each red id is replaced by the black id at the same
        // position, and each black id by the red one. redPieceIds and blackPieceIds must therefore
        // stay aligned entry by entry. The swapped id is also the cache key.
        if (AppState.colorsSwapped) {
            // blackResId is a found flag. Without it, a red id that was just swapped, such as
            // rking to bking, would be matched again by the second loop and swapped back.
            int blackResId = 0;
            for (int i = 0; i < redPieceIds.length; i++) {
                if (resId == redPieceIds[i]) {
                    resId = blackPieceIds[i];
                    blackResId = 1;
                    break;
                }
            }
            if (blackResId == 0) {
                for (int j = 0; j < blackPieceIds.length; j++) {
                    if (resId == blackPieceIds[j]) {
                        resId = redPieceIds[j];
                        break;
                    }
                }
            }
        }
        if (bitmapCache.get(resId) != null) {
            bitmap = bitmapCache.get(resId);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            Resources resources = getResources();
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
            // In a layout editor preview decoding can fail, so the drawable is drawn into a new
            // ARGB_8888 bitmap of its own size.
            if (bitmap == null && isInEditMode()) {
                Drawable drawable = resources.getDrawable(resId);
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                bitmap = Bitmap
                        .createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, width - 1, height - 1);
                drawable.draw(canvas);
            }
            // A null result is stored as well, but get() then returns null, so the next call tries
            // to decode again.
            bitmapCache.put(resId, bitmap);
        }
        return bitmap;
    }

    /**
     * square % 16 - 3 is the board column 0..8. For example, with gridOriginX 2 and cellWidth 40,
     * square 69 gives column 2 and x = 82.
     */
    private static int columnToX(int square) {
        return (int) (gridOriginX + cellWidth * (square % 16 - 3));
    }

    /**
     * Sets flipped and humanFirst for the current mode, then creates or restarts the engine with
     * AppState.pendingFen. Any mode outside 1..5 first resets AppState. lastFen takes the same
     * string, so onSizeChanged can draw before the engine is ready.
     */
    static void initGame(GameView view) {
        if (AppState.gameMode == 1) {
            flipped = false;
        } else if (AppState.gameMode == 3) {
            flipped = false;
            AppState.humanFirst = true;
        } else if (AppState.gameMode == 5) {
            flipped = false;
            AppState.humanFirst = true;
        } else if (AppState.gameMode == 2) {
            flipped = true;
        } else if (AppState.gameMode == 4) {
            flipped = false;
        } else {
            AppState.resetGameState();
            AppState.humanFirst = true;
        }
        view.lastFen = AppState.pendingFen;
        if (game == null) {
            game = new AiSearch(view, view.handler, AppState.pendingFen);
        } else {
            game.restart(view, view.handler, AppState.pendingFen);
        }
    }
    
    /**
     * square / 16 - 3 is the board row 0..9. Square 69 gives row 1, one cellHeight below
     * gridOriginY.
     */
    private static int rowToY(int square) {
        return (int) (gridOriginY + cellHeight * (square / 16 - 3));
    }

    /**
     * Clears the same per-game state as startNewGame but keeps the sides and the engine, calling
     * resetToFen on it. It reloads no sprites and leaves byte 0 of the buffer at -1, so
     * restoreSaveData returns false for it.
     */
    static void resetBoard(GameView view) {
        if (selectedHighlight != null) {
            selectedHighlight.setDone(true);
        }
        if (destHighlight != null) {
            destHighlight.setDone(true);
        }
        AppState.savedMoveCount = 1;
        AppState.startTime = 0L;
        AppState.elapsedTime = 0L;
        AppState.boardState[0] = -1;
        AppState.gameStatus = -1;
        view.selectedSquare = -1;
        undoAvailable = false;
        view.animating = false;
        view.aiTurnPending = false;
        game.resetToFen();
    }
    
    /**
     * Counts as the player's turn while no engine exists.
     */
    public static boolean isPlayerTurn() {
        return game == null || game.isReady();
    }
    
    /**
     * Returns the first live sprite on the square, or null. Sprites are stored by their top-left
     * corner, but pieceSize (boardWidth / 10) is smaller than cellWidth (boardWidth / 9), so the
     * corner still rounds to its own cell. With boardWidth 360, column 2 gives (80 - 18 + 20) / 40
     * = 2.05, which is column 5 on the grid.
     */
    private Sprite pieceAt(int square) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null && !pieces[i].isDone()
                    && square == screenToSquare(pieces[i].getX(),
                            pieces[i].getY())) {
                return pieces[i];
            }
        }
        return null;
    }
    
    /**
     * Uses a new Handler on the calling thread's looper. DelayedRestart receives the start time and
     * runs 30 ms later.
     */
    private void scheduleRestart(int kind) {
        Handler handler = new Handler();
        long timeNow = System.currentTimeMillis();
        handler.postDelayed(new DelayedRestart(this, timeNow, kind, handler),
                30L);
    }
    
    /**
     * Returns a board width, not a cell size. If the width limit is tighter, the board spans the
     * full view width. Otherwise it is nine cells of the height-limited size. For example, at 360
     * by 640 with 85 pixels of buttons, 40 <= 55.5, so the result is 360.
     */
    private float computeCellSize() {
        float byWidth = viewWidth / 9.0F;
        float byHeight = (viewHeight - buttonSize - buttonMargin) / 10.0F;
        return byWidth <= byHeight ? viewWidth : 9.0F * byHeight;
    }
    
    /**
     * Computes every static metric in order. Each value depends on the ones before it, and
     * columnToX, rowToY and screenToSquare read them all.
     */
    final void layoutBoard() {
        buttonSize = (int) (3.0F * MainActivity.densityUnit);
        if (AppState.gameMode == 4 || AppState.gameMode == 5) {
            buttonSize = 5;
        }
        buttonMargin = 10;
        if (AppState.gameMode == 2) {
            buttonMargin = 15;
        }
        boardWidth = (int) computeCellSize();
        // When the board comes out narrower than the view minus 10 pixels, which means height is
        // the limit, the button row is resized from boardWidth and the board is computed again.
        if (boardWidth <= viewWidth - 10) {
            buttonMargin = boardWidth / 20;
            buttonSize = (int) (5.0F * MainActivity.densityUnit / 2.0F);
            if (AppState.gameMode == 4 || AppState.gameMode == 5) {
                buttonSize = 5;
            }
            boardWidth = (int) computeCellSize();
        }
        // The board keeps a 9:10 ratio. A width of 360 gives a height of 400, 40-pixel cells and
        // 36-pixel pieces.
        boardHeight = boardWidth * 10 / 9;
        cellWidth = boardWidth / 9.0F;
        cellHeight = boardHeight / 10.0F;
        halfCellWidth = (int) cellWidth / 2;
        halfCellHeight = (int) cellHeight / 2;
        boardX = (viewWidth - boardWidth) / 2;
        // The board is centred in the height left after the button space. buttonMargin moves it
        // down and buttonSize moves it up.
        boardY = (viewHeight + buttonMargin - buttonSize - boardHeight) / 2;
        pieceSize = boardWidth / 10;
        // For example, with halfCellWidth 20, boardX 0 and pieceSize 36, the origin is 20 - 18 =
        // 2.
        gridOriginX = halfCellWidth + boardX - pieceSize / 2;
        gridOriginY = halfCellHeight + boardY - pieceSize / 2;
        innerBoardRect.set(halfCellWidth + boardX, halfCellHeight + boardY,
                boardX + boardWidth - halfCellWidth, boardY + boardHeight
                        - halfCellHeight);
        outerBoardRect.set(boardX, boardY, boardX + boardWidth, boardY
                + boardHeight);
    }
    
    private BoardButton newGameButton;
    private BoardButton soundButton;
    private BoardButton resetButton;
    
    /**
     * Builds or updates the four bottom buttons, except in mode 4. The indices 1, 2, 3 and 5 given
     * here are the values onTouchEvent sends to buttonListener.
     */
    final void layoutButtons() {
        if (AppState.gameMode != 4) {
            // The highlights and the overlay are dropped, so they are created again at the new
            // size when next needed.
            destHighlight = null;
            overlay = null;
            selectedHighlight = null;
            // The button side is the smaller of buttonSize - 6 and a sixth of the board width.
            int size = buttonSize - 6 < boardWidth / 6 ? buttonSize - 6
                    : boardWidth / 6;
            int textSize = (int) (3.0F * MainActivity.densityUnit / 5.0F);
            int rowY = viewHeight - (buttonSize + size) / 2;
            // New game sits at the left edge. Undo sits at the right edge, with reset and then
            // sound to its left, each one side plus a third of a side apart. With size 30, reset
            // is 40 pixels left of undo and sound 40 pixels left of reset.
            int leftX = boardX + size / 6;
            int undoX = boardX + boardWidth - size - size / 6;
            int resetX = undoX - size / 3 - size;
            int soundX = resetX - size / 3 - size;
            Bitmap buttonBg = loadBitmap(R.drawable.lib_button_bg);
            Bitmap newGameIcon = loadBitmap(R.drawable.newgame);
            String newButtonLabel = UiStrings.newButtonText;
            // Mode 1 labels the first button with the difficulty, and mode 3 with the 1-based
            // board number and the app icon.
            if (AppState.gameMode == 1) {
                newButtonLabel = UiStrings.levelButtonText + " "
                        + String.valueOf(AppState.difficulty);
            } else if (AppState.gameMode == 3) {
                newGameIcon = loadBitmap(R.drawable.icon);
                newButtonLabel = UiStrings.boardButtonText + " "
                        + String.valueOf(PuzzleData.index + 1);
            }
            if (newGameButton == null) {
                newGameButton = new BoardButton(1, newButtonLabel, buttonBg,
                        newGameIcon, leftX, rowY, size, size, textSize);
            } else {
                newGameButton.update(1, newButtonLabel, buttonBg,
                        newGameIcon, leftX, rowY, size, size, textSize);
            }
            if (AppState.soundEnabled) {
                Bitmap soundIcon = loadBitmap(R.drawable.sound_on);
                if (soundButton == null) {
                    soundButton = new BoardButton(5, UiStrings.soundOnText, buttonBg,
                            soundIcon, soundX, rowY, size, size, textSize);
                } else {
                    soundButton.update(5, UiStrings.soundOnText, buttonBg,
                            soundIcon, soundX, rowY, size, size, textSize);
                }
            } else {
                Bitmap soundIcon = loadBitmap(R.drawable.sound_off);
                if (soundButton == null) {
                    soundButton = new BoardButton(5, UiStrings.soundOffText, buttonBg,
                            soundIcon, soundX, rowY, size, size, textSize);
                } else {
                    soundButton.update(5, UiStrings.soundOffText, buttonBg,
                            soundIcon, soundX, rowY, size, size, textSize);
                }
            }
            Bitmap resetIcon = loadBitmap(R.drawable.reset);
            String resetText = UiStrings.resetBoardText;
            if (resetButton == null) {
                resetButton = new BoardButton(3, resetText, buttonBg,
                        resetIcon, resetX, rowY, size, size, textSize);
            } else {
                resetButton.update(3, resetText, buttonBg,
                        resetIcon, resetX, rowY, size, size, textSize);
            }
            Bitmap undoIcon = loadBitmap(R.drawable.undo);
            if (undoButton == null) {
                undoButton = new BoardButton(2, UiStrings.undoButtonText, buttonBg,
                        undoIcon, undoX, rowY, size, size, textSize);
            } else {
                undoButton.update(2, UiStrings.undoButtonText, buttonBg,
                        undoIcon, undoX, rowY, size, size, textSize);
            }
        }
    }

    /**
     * Clamps AppState.boardStyle into the range of MainActivity.boardBackgrounds before using it
     * as an index, so an out-of-range stored value falls back to 0.
     */
    private void loadBoardBackground() {
        Resources resources = getResources();
        if (AppState.boardStyle < 0) {
            AppState.boardStyle = 0;
        }
        if (AppState.boardStyle >= MainActivity.boardBackgrounds.length) {
            AppState.boardStyle = 0;
        }
        boardDrawable = resources
                .getDrawable(MainActivity.boardBackgrounds[AppState.boardStyle]);
        // Alpha 150 out of 255 lets part of the background show through the board style.
        boardDrawable.setAlpha(150);
    }
    
    /**
     * Only interrupts the init thread, so the thread stops only if it checks for
     * interruption.
     */
    public final void stopGame() {
        stopThread(initThread);
        if (game != null) {
            // The engine is cancelled as well, whether or not a thread was running.
            game.cancel();
        }
    }
    
    /**
     * Kind 1 starts a new game with sides swapped and kind 2 keeps them. Any other value does
     * nothing.
     */
    protected final void restart(int kind) {
        switch (kind) {
        case 1:
            startNewGame(true);
            break;
        case 2:
            startNewGame(false);
            break;
        }
    }
    
    /**
     * Posts at most one redraw per minInterval. For example, with an interval of 16, a call made
     * 10 after the last redraw is dropped. postInvalidate can be called from a thread other than
     * the UI thread.
     */
    public final void throttledInvalidate(long minInterval) {
        if (System.currentTimeMillis() - lastDrawTime >= minInterval) {
            postInvalidate();
            lastDrawTime = System.currentTimeMillis();
        }
    }
    
    public final void setButtonListener(IntCallback listener) {
        buttonListener = listener;
    }

    public final void setGameListener(ActivityBridge listener) {
        gameListener = listener;
    }
    
    /**
     * Sets locked, which makes executeMove refuse every move. It also hides both highlights,
     * cancels the game, and queues restart 1, which swaps sides, or 2, which keeps them.
     */
    public final void restartGame(boolean swapSides) {
        MainActivity.gameEnded = false;
        locked = true;
        if (selectedHighlight != null) {
            selectedHighlight.setDone(true);
        }
        if (destHighlight != null) {
            destHighlight.setDone(true);
        }
        if (game != null) {
            game.cancel();
        }
        if (swapSides) {
            scheduleRestart(1);
        } else {
            scheduleRestart(2);
        }
    }
    
    /**
     * Applies a move given in engine coordinates. Its squares are mirrored into view space when
     * humanFirst is false. The move is played only when moveNumber is exactly one more than the
     * current count, so stale or repeated calls return false.
     */
    public final boolean makeMove(int move, int moveNumber) {
        boolean moved = false;
        int fromPos = BoardCoords.moveSource(move);
        int toPos = BoardCoords.moveTarget(move);
        if (!AppState.humanFirst) {
            fromPos = BoardCoords.flipSquare(fromPos);
            toPos = BoardCoords.flipSquare(toPos);
        }
        if (moveNumber == game.getMoveCount() + 1) {
            moved = executeMove(fromPos, toPos, false);
        }
        return moved;
    }
    
    final boolean executeMove(int from, int to, boolean validateRepeat) {
        // In mode 4 no move is taken while gameStatus is 8, 9 or 50.
        if (AppState.gameMode == 4
                && (AppState.gameStatus == 8 || AppState.gameStatus == 9 || AppState.gameStatus == 50)) {
            return false;
        }
        // At 254 moves a draw toast shows and no further move is taken.
        if (game.getMoveCount() >= 254) {
            Toast.makeText(getContext(), UiStrings.drawMaxMoveText, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        AppState.gameStatus = -1;
        int toX = columnToX(to);
        int toY = rowToY(to);
        // The capture target is read before the moving piece is checked. Both are looked up by
        // screen position.
        capturedPiece = pieceAt(to);
        Sprite piece = pieceAt(from);
        if (piece == null) {
            return false;
        }
        int fromCol;
        int fromRow;
        int toCol;
        int toRow;
        // View squares are mirrored back to engine orientation, then file and rank are shifted by
        // 3 onto the grid that toSquare expects.
        if (!AppState.humanFirst) {
            int flippedFrom = BoardCoords.flipSquare(from);
            int flippedTo = BoardCoords.flipSquare(to);
            fromCol = BoardCoords.fileOf(flippedFrom);
            fromRow = BoardCoords.rankOf(flippedFrom);
            toCol = BoardCoords.fileOf(flippedTo);
            toRow = BoardCoords.rankOf(flippedTo);
        } else {
            fromCol = BoardCoords.fileOf(from);
            fromRow = BoardCoords.rankOf(from);
            toCol = BoardCoords.fileOf(to);
            toRow = BoardCoords.rankOf(to);
        }
        fromCol += 3;
        fromRow += 3;
        int fromIndex = BoardCoords.toSquare(fromCol, fromRow);
        toCol += 3;
        toRow += 3;
        int moveCode = BoardCoords.toMove(fromIndex,
                BoardCoords.toSquare(toCol, toRow));
        // restartGame sets locked, after which every move is refused.
        if (locked) {
            return false;
        }
        // The move must pass the engine's legality check and then be applied with tryMove before
        // anything is recorded.
        if (!game.isLegalMove(moveCode)) {
            return false;
        }
        if (!game.tryMove(moveCode)) {
            return false;
        }
        // When validateRepeat is false and getRepeatStatus(3) returns 5, the move is refused: a
        // repeat message shows and game.undoMove() is called.
        if (validateRepeat || game.getRepeatStatus(3) != 5) {
            // The save bytes, lastFen and the undo state are written only after the repeat check
            // has passed.
            writeSaveData(moveCode, false);
            lastFen = game.getFen();
            undoAvailable = true;
            if (undoButton != null) {
                updateButtons(undoButton.getIndex());
            }
            if (!locked) {
                animating = true;
                long duration;
                // A capture animates in 115 instead of 200. Speeds are in pixels per unit of
                // duration: moving 80 pixels over 200 gives 0.4.
                if (capturedPiece != null) {
                    duration = 115L;
                } else {
                    duration = 200L;
                }
                long startTime = System.currentTimeMillis();
                int startX = piece.getX();
                int startY = piece.getY();
                float xSpeed = ((float) toX - startX) / duration;
                float ySpeed = ((float) toY - startY) / duration;
                Bitmap highlight;
                // getTurn() is read here after tryMove, and a value of 10 picks the black
                // highlight. onTouchEvent uses the opposite mapping.
                if (game.getTurn() == 10) {
                    highlight = blackSelectedBitmap;
                } else {
                    highlight = redSelectedBitmap;
                }
                // The highlight starts on the moving piece's old square. It is made at half alpha,
                // or reused with its size and bounds refreshed.
                if (selectedHighlight == null) {
                    selectedHighlight = new Sprite(0, highlight, startX,
                            startY, pieceSize);
                    selectedHighlight.setAlpha(0.5F);
                } else {
                    selectedHighlight.setDone(false);
                    selectedHighlight.setX(startX);
                    selectedHighlight.setY(startY);
                    selectedHighlight.setBitmap(highlight);
                    selectedHighlight.setSize(pieceSize);
                    selectedHighlight.updateBounds();
                }
                // The marker is half the piece size and offset a quarter piece plus one pixel,
                // which centres it. A 36-pixel piece gives an 18-pixel marker 10 pixels in.
                if (destHighlight == null) {
                    destHighlight = new Sprite(0, highlight, 1 + startX + pieceSize / 4,
                            1 + startY + pieceSize / 4, pieceSize / 2);
                    destHighlight.setAlpha(0.5F);
                } else {
                    destHighlight.setDone(false);
                    destHighlight.setX(1 + startX + pieceSize / 4);
                    destHighlight.setY(1 + startY + pieceSize / 4);
                    destHighlight.setBitmap(highlight);
                    destHighlight.setSize(pieceSize / 2);
                    destHighlight.updateBounds();
                }
                // The thread moves the sprite to toX, toY, and validateRepeat is passed on to it.
                // As a daemon thread it does not keep the process alive.
                MoveAnimThread thread = new MoveAnimThread(this, piece,
                        startTime, duration, startX, xSpeed, startY, ySpeed,
                        highlight, toX, toY, validateRepeat);
                thread.setDaemon(true);
                thread.start();
            }
            // Returns true when the animation was started, that is, when locked is still clear.
            return !locked;
        }
        Toast.makeText(getContext(), UiStrings.repeatMoveText, Toast.LENGTH_SHORT)
                .show();
        game.undoMove();
        return false;
    }
    
    /**
     * Toggling AppState.colorsSwapped makes loadBitmap swap red and black ids, so every bitmap
     * loaded after this line comes back in the other colour. settings[2] stores the flag as 1 or 0.
     */
    public final void flipBoard() {
        AppState.flipPending = false;
        AppState.colorsSwapped = !AppState.colorsSwapped;
        AppState.settings[2] = (byte) (!AppState.colorsSwapped ? 0 : 1);
        redSelectedBitmap = loadBitmap(R.drawable.rselected);
        blackSelectedBitmap = loadBitmap(R.drawable.bselected);
        // The sprites are reloaded so they pick up the swapped bitmaps.
        loadFen(game.getFen());
        // The highlight sprites still hold the old bitmaps. Because the cache returns one object
        // per id, the old red object is now blackSelectedBitmap, and the code below sets the other
        // one, so each highlight changes colour with the pieces.
        if (selectedHighlight != null) {
            if (selectedHighlight.getBitmap() == redSelectedBitmap) {
                selectedHighlight.setBitmap(blackSelectedBitmap);
            } else if (selectedHighlight.getBitmap() == blackSelectedBitmap) {
                selectedHighlight.setBitmap(redSelectedBitmap);
            }
        }
        if (destHighlight != null) {
            if (destHighlight.getBitmap() == redSelectedBitmap) {
                destHighlight.setBitmap(blackSelectedBitmap);
            } else if (destHighlight.getBitmap() == blackSelectedBitmap) {
                destHighlight.setBitmap(redSelectedBitmap);
            }
        }
    }
    
    public final void setBestMove(int move) {
        bestMove = move;
    }
    
    /**
     * Refreshes one button, chosen by its index, or all of them when target is -1. It does nothing
     * in mode 4, where no buttons exist.
     */
    public final void updateButtons(int target) {
        if (AppState.gameMode != 4) {
            boolean refreshAll = target == -1;
            if (newGameButton != null && (refreshAll || target == newGameButton.getIndex())) {
                String newButtonText = UiStrings.newButtonText;
                if (AppState.gameMode == 1) {
                    newButtonText = UiStrings.levelButtonText + " "
                            + String.valueOf(AppState.difficulty);
                } else if (AppState.gameMode == 3) {
                    newButtonText = UiStrings.boardButtonText + " "
                            + String.valueOf(PuzzleData.index + 1);
                }
                newGameButton.setText(newButtonText);
            }
            if (soundButton != null
                    && (refreshAll || target == soundButton.getIndex())) {
                if (AppState.soundEnabled) {
                    soundButton
                            .setIcon(loadBitmap(R.drawable.sound_on));
                    soundButton.setText(UiStrings.soundOnText);
                } else {
                    soundButton
                            .setIcon(loadBitmap(R.drawable.sound_off));
                    soundButton.setText(UiStrings.soundOffText);
                }
            }
            if (undoButton != null
                    && (refreshAll || target == undoButton.getIndex())) {
                if (undoAvailable) {
                    undoButton.setIcon(loadBitmap(R.drawable.undo));
                } else {
                    undoButton.setIcon(loadBitmap(R.drawable.undo_dis));
                }
            }
            postInvalidate();
        }
    }
    
    /**
     * Takes back the last move and returns true. It refuses and returns false during an animation
     * or while the engine is not ready; in that case it disables undo and posts message 6 after
     * 100 ms. It also refuses when fewer than two moves exist.
     */
    public final boolean undoMove() {
        // The engine is stopped first, before any of the checks below.
        game.stop(true);
        if (animating || !game.isReady()) {
            if (undoAvailable) {
                undoAvailable = false;
                if (undoButton != null) {
                    updateButtons(undoButton.getIndex());
                }
            }
            handler.sendEmptyMessageDelayed(6, 100L);
            return false;
        }
        if (game.getMoveCount() < 2) {
            undoAvailable = false;
            if (undoButton != null) {
                updateButtons(undoButton.getIndex());
            }
            return false;
        }
        game.undoMove();
        if (AppState.gameMode == 4) {
            // In mode 4 the status and overlay are recomputed after a single undo.
            checkGameState(false);
        }
        // In modes 1 and 3, if getTurn() reports 20 after one take-back, a second move is undone
        // as well.
        if ((AppState.gameMode == 1 || AppState.gameMode == 3)
                && game.getTurn() == 20 && game.getMoveCount() >= 2) {
            game.undoMove();
        }
        SoundManager.playSound("undo");
        AppState.gameStatus = -1;
        // The header is rewritten with the reduced move count.
        writeSaveData(0, true);
        if (selectedHighlight != null) {
            selectedHighlight.setDone(true);
        }
        if (destHighlight != null) {
            destHighlight.setDone(true);
        }
        selectedSquare = -1;
        // Sprites are redrawn from the position after the undo, or through flipBoard when a flip
        // is pending.
        if (!AppState.flipPending) {
            loadFen(game.getFen());
        } else {
            flipBoard();
        }
        postInvalidate();
        if (overlay != null) {
            overlay.hide();
        }
        animating = false;
        // If getTurn() still reports 20, message 1 is posted after one second and undo stays
        // disabled. Otherwise undo is offered only while at least two moves remain.
        if ((AppState.gameMode == 1 || AppState.gameMode == 3)
                && game.getTurn() == 20) {
            aiTurnPending = true;
            handler.sendEmptyMessageDelayed(1, 1000L);
            undoAvailable = false;
            if (undoButton != null) {
                updateButtons(undoButton.getIndex());
            }
        } else {
            aiTurnPending = false;
            if (game.getMoveCount() < 2) {
                undoAvailable = false;
            } else {
                undoAvailable = true;
            }
            if (undoButton != null) {
                updateButtons(undoButton.getIndex());
            }
        }
        return true;
    }
    
    public final void startInitThread() {
        // The timing fields are cleared before the new thread starts.
        AppState.savedMoveCount = 1;
        AppState.startTime = 0L;
        AppState.elapsedTime = 0L;
        // Any earlier thread is interrupted before the new one replaces it in initThread.
        stopThread(initThread);
        initThread = new InitThread(this);
        initThread.setDaemon(true);
        initThread.start();
    }
    
    /**
     * Input is possible only on the player's turn and when no animation is running.
     */
    public final boolean canInteract() {
        return isPlayerTurn() && !animating;
    }
    
    public final void cycleBoardStyle() {
        // Wraps round the list. The choice is kept in settings[3].
        AppState.boardStyle = (AppState.boardStyle + 1)
                % MainActivity.boardBackgrounds.length;
        // For example, with three styles, style 2 moves to 0.
        loadBoardBackground();
        postInvalidate();
        AppState.settings[3] = (byte) AppState.boardStyle;
    }
    
    /**
     * Paints in layers, from bottom to top: the style drawable, the grid bitmap, the buttons (not
     * in modes 4 or 5), each live piece over pieceBackground, the two highlights, then the
     * overlay. Until layoutReady is set, only the background sprite is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layoutReady) {
            if (boardDrawable != null) {
                boardDrawable.setBounds(outerBoardRect);
                boardDrawable.draw(canvas);
            }
            if (boardBitmap != null) {
                canvas.drawBitmap(boardBitmap, null, innerBoardRect, paint);
            }
            if (AppState.gameMode != 4 && AppState.gameMode != 5) {
                if (newGameButton != null) {
                    newGameButton.draw(canvas);
                }
                if (undoButton != null) {
                    undoButton.draw(canvas);
                }
                if (soundButton != null) {
                    soundButton.draw(canvas);
                }
                if (resetButton != null) {
                    resetButton.draw(canvas);
                }
            }
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null && !pieces[i].isDone()) {
                    if (pieceBackground != null) {
                        // The piece background uses the piece's own paint and bounds, so it
                        // follows that sprite's alpha and size.
                        canvas.drawBitmap(pieceBackground, null, pieces[i]
                                .getBounds(), pieces[i].getPaint());
                    }
                    pieces[i].draw(canvas);
                }
            }
            if (selectedHighlight != null && !selectedHighlight.isDone()) {
                selectedHighlight.draw(canvas);
            }
            if (destHighlight != null && !destHighlight.isDone()) {
                destHighlight.draw(canvas);
            }
            if (overlay != null && overlay.isVisible()) {
                overlay.draw(canvas);
            }
        } else if (background != null) {
            background.draw(canvas);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes straight to the superclass. Otherwise the enabled flag
        // is read back, with true as the default.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
        } else {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("gv_super_state");
            setEnabled(bundle.getBoolean("gv_en", true));
            super.onRestoreInstanceState(superState);
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the superclass state and the enabled flag are saved, under their own keys. Game
        // state lives in AppState instead.
        Bundle bundle = new Bundle();
        bundle.putParcelable("gv_super_state", super.onSaveInstanceState());
        bundle.putBoolean("gv_en", isEnabled());
        return bundle;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The layout must be computed before the background is resized and the buttons are placed,
        // since both read the new metrics.
        layoutBoard();
        background.setWidth(viewWidth);
        background.setHeight(viewHeight);
        background.updateBounds();
        layoutButtons();
        // Sprites are placed again at the new size. While the engine is busy, lastFen is used and
        // message 7 is posted after 10 ms.
        if (game != null) {
            if (game.isReady()) {
                loadFen(game.getFen());
            } else {
                if (lastFen != null) {
                    loadFen(lastFen);
                }
                handler.sendEmptyMessageDelayed(7, 10L);
            }
        }
        // layoutButtons has already cleared the overlay outside mode 4, so only mode 4 reaches
        // this and moves its text to the new centre.
        if (overlay != null) {
            overlay.setPosition(boardX + boardWidth / 2, boardY + boardHeight
                    / 2, boardWidth, (int) cellHeight / 2);
            if (overlay.isVisible()) {
                overlay.show();
            }
        }
        // Highlight positions belong to the old size, so they are hidden.
        if (selectedHighlight != null) {
            selectedHighlight.setDone(true);
        }
        if (destHighlight != null) {
            destHighlight.setDone(true);
        }
    }
    
    /**
     * Only ACTION_DOWN is handled, and mode 5 ignores touches. A touch inside the board
     * selects or moves a piece. Anywhere else is reported to buttonListener, with -1 when no
     * button was hit or undo is unavailable. Always returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layoutReady && AppState.gameMode != 5 && event.getAction() == MotionEvent.ACTION_DOWN) {
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();
            // The bounds are strict, so a touch on the board's outer edge counts as outside and
            // goes to the buttons.
            if (touchX > boardX && touchX < boardX + boardWidth
                    && touchY > boardY && touchY < boardY + boardHeight) {
                // In mode 4 the board takes touches only when getTurn() reports 10.
                if (AppState.gameMode == 4 && game.getTurn() != 10) {
                    return true;
                }
                if (!aiTurnPending && !animating) {
                    hintPending = true;
                    int square = screenToSquare(touchX, touchY);
                    if (square != -1) {
                        int squareX = columnToX(square);
                        int squareY = rowToY(square);
                        Bitmap highlight;
                        // Here a getTurn() of 20 picks the black highlight.
                        if (game.getTurn() == 20) {
                            highlight = blackSelectedBitmap;
                        } else {
                            highlight = redSelectedBitmap;
                        }
                        // With no selection, a tap on a piece of the side to move selects it and
                        // hides the destination marker. Any other tap keeps the selection clear.
                        if (selectedSquare == -1) {
                            if (canSelect(square)) {
                                selectedSquare = square;
                                SoundManager.playSound("select");
                                if (selectedHighlight == null) {
                                    selectedHighlight = new Sprite(
                                            square, highlight, squareX,
                                            squareY, pieceSize);
                                    selectedHighlight.setAlpha(0.5F);
                                    if (destHighlight != null) {
                                        destHighlight.setDone(true);
                                    }
                                } else {
                                    selectedHighlight.setDone(false);
                                    selectedHighlight.setX(squareX);
                                    selectedHighlight.setY(squareY);
                                    selectedHighlight
                                            .setBitmap(highlight);
                                    selectedHighlight.updateBounds();
                                    if (destHighlight != null) {
                                        destHighlight.setDone(true);
                                    }
                                }
                                postInvalidate();
                            } else {
                                selectedSquare = -1;
                            }
                        } else if (!executeMove(selectedSquare, square, false)) {
                            if (canSelect(square)) {
                                selectedSquare = square;
                                SoundManager.playSound("select");
                                if (selectedHighlight == null) {
                                    selectedHighlight = new Sprite(
                                            square, highlight, squareX,
                                            squareY, pieceSize);
                                    selectedHighlight.setAlpha(0.5F);
                                    if (destHighlight != null) {
                                        destHighlight.setDone(true);
                                    }
                                } else {
                                    selectedHighlight.setDone(false);
                                    selectedHighlight.setX(squareX);
                                    selectedHighlight.setY(squareY);
                                    selectedHighlight
                                            .setBitmap(highlight);
                                    selectedHighlight.updateBounds();
                                    if (destHighlight != null) {
                                        destHighlight.setDone(true);
                                    }
                                }
                                postInvalidate();
                            } else {
                                SoundManager.playSound("invalid");
                            }
                        }
                    }
                } else {
                    SoundManager.playSound("invalid");
                    // A busy engine shows the wait text in gray without flip. A touch refused only
                    // because of an animation just plays the sound.
                    if (aiTurnPending) {
                        if (overlay == null) {
                            overlay = new FadingText(this,
                                    UiStrings.waitText, boardX
                                            + boardWidth / 2, boardY
                                            + boardHeight / 2,
                                    boardWidth, (int) cellHeight / 2,
                                    Color.GRAY, false);
                        } else {
                            overlay.setFlipped(false);
                            overlay.setText(UiStrings.waitText, Color.GRAY);
                        }
                        overlay.show();
                        if (hintPending) {
                            Toast.makeText(getContext(),
                                    UiStrings.waitCpuThinkText,
                                    Toast.LENGTH_SHORT).show();
                            hintPending = false;
                        }
                    }
                }
            } else {
                int buttonIndex = -1;
                if (AppState.gameMode != 4) {
                    // Buttons are tested in order, and the first hit wins. Undo reports its index
                    // only while undoAvailable is set.
                    if (newGameButton != null && touchX >= newGameButton.getX()
                            && touchX < newGameButton.getX() + newGameButton.getWidth()
                            && touchY >= newGameButton.getY()
                            && touchY < newGameButton.getY() + newGameButton.getHeight()) {
                        buttonIndex = newGameButton.getIndex();
                    } else if (undoButton != null && touchX >= undoButton.getX()
                            && touchX < undoButton.getX() + undoButton.getWidth()
                            && touchY >= undoButton.getY()
                            && touchY < undoButton.getY() + undoButton.getHeight()) {
                        if (undoAvailable) {
                            buttonIndex = undoButton.getIndex();
                        }
                    } else if (resetButton != null && touchX >= resetButton.getX()
                            && touchX < resetButton.getX() + resetButton.getWidth()
                            && touchY >= resetButton.getY()
                            && touchY < resetButton.getY() + resetButton.getHeight()) {
                        buttonIndex = resetButton.getIndex();
                    } else if (touchX >= soundButton.getX()
                            && touchX < soundButton.getX() + soundButton.getWidth()
                            && touchY >= soundButton.getY()
                            && touchY < soundButton.getY() + soundButton.getHeight()) {
                        buttonIndex = soundButton.getIndex();
                    }
                }
                // buttonListener must be set before a touch can land outside the board.
                buttonListener.onValue(buttonIndex);
            }
        }
        return true;
    }
}
