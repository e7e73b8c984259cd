/*
 * Holds process-wide game and display settings as static fields shared by the other classes;
 * AiSearch reads difficulty, gameMode and humanFirst to pick its limits and turn, MoveAnimThread
 * reads flipPending, and SoundManager reads soundEnabled.
 */
package com.branora.cotuong;

import android.graphics.Bitmap;
import android.util.SparseArray;

public final class AppState {
    public static boolean isPaused = false;
    static byte[] boardState = new byte[818];
    public static byte[] settings = new byte[10];
    public static long startTime;
    public static long elapsedTime;
    public static boolean humanFirst = true;
    public static boolean soundEnabled;    
    public static int difficulty = 1;
    public static int gameMode;
    public static int savedMoveCount = 1;
    public static int gameStatus;
    public static int boardStyle = 0;
    public static boolean colorsSwapped = false;    
    public static boolean flipPending = false;
    public static String pendingFen;
    public static String savedName;
    
    public static byte[] checksum = new byte[5];
    public static SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    
    /**
     * Restores only the mode and the first mover; difficulty, sound and every other field keep
     * their current values.
     */
    public static void resetGameState() {
        gameMode = 1;
        humanFirst = true;        
    }

}
