package com.branora.cotuong;

import android.util.SparseArray;

/**
 * Process-wide mutable state shared through static fields. Nothing here synchronises access
 * between threads.
 */
public final class AppState {
    public static boolean isPaused = false;
    static byte[] boardState = new byte[818];
    public static byte[] moveBuffer = new byte[10];
    public static long startTime;
    public static long elapsedTime;
    public static boolean humanFirst = true;
    public static boolean soundEnabled;    
    public static int difficulty = 1;
    public static int gameMode;
    public static int selectedSide = 1;
    public static int selectedIndex;
    public static int gameResult = 0;
    public static boolean gameOver = false;    
    public static boolean autoPlay = false;
    public static String pendingFen;
    public static String savedName;
    
    public static byte[] header = new byte[5];
    public static SparseArray spriteCache = new SparseArray();
    
    /**
     * Resets only gameMode and humanFirst. Every other field keeps its value.
     */
    public static void resetGameState() {
        gameMode = 1;
        humanFirst = true;        
    }

}
