/*
 * Holds static board data shared across the app. The static initializer fills every FEN entry and
 * every stored three-byte solution when the class loads. solved marks which boards count as done,
 * and two factories create the ad views for an activity.
 */
package com.branora.cotuong;

import android.app.Activity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

/**
 * The 200 boards of the solve and view modes, which are solved, and the stored solutions of
 * boards 1 to 108 (SolutionTable.MOVE_TABLE holds those of 109 to 200). Each solution move is three
 * bytes a, b, c for the move code 1000a + 100b + c.
 */
public final class PuzzleData {
    public static int index;
    public static final String[] fenPositions = new String[200];
    public static byte[] solved = new byte[200];
    public static final byte[][] encodedTables = new byte[108][];

    static {
        // Every board is the same red-to-move mate in one: the rook b1-b9, from 180 to 52, the
        // move 13492.
        Arrays.fill(fenPositions, "4k4/R8/9/9/9/9/9/9/1R7/3K5 w");
        for (int i = 0; i < encodedTables.length; i++) {
            // 13 * 1000 + 4 * 100 + 92 rebuilds 13492, the move named in the comment above.
            encodedTables[i] = new byte[] { 13, 4, 92 };
        }
    }

    private PuzzleData() {
    }

    static AdView createBannerAd(Activity activity) {
        return new AdView(activity);
    }

    static InterstitialAd createInterstitialAd(Activity activity) {
        return new InterstitialAd(activity);
    }
}
