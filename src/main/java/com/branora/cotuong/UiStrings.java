/*
 * Holds the UI text as mutable static fields shared across the app. Each starts as the literal
 * "load" and is replaced by its resource string only when loadStrings runs, so any text read
 * before that call shows "load".
 */
package com.branora.cotuong;

import android.content.Context;

import com.zepleapp.cotuong.R;

public final class UiStrings {
	public static String newButtonText = "load";
	public static String levelButtonText = "load";
	public static String undoButtonText = "load";
	public static String resetBoardText = "load";
	public static String boardButtonText = "load";
	public static String soundOnText = "load";
	public static String soundOffText = "load";
	public static String youWinText = "load";
	public static String youLoseText = "load";
	public static String yourTurnText = "load";
	/**
	 * waitText and checkText feed the board overlay that GameMessageHandler shows while the game
	 * thinks and on status messages.
	 */
	public static String waitText = "load";
	public static String waitCpuThinkText = "load";
	public static String checkText = "load";
	public static String drawMaxMoveText = "load";
	public static String boardSolvedText = "load";
	public static String loadingText = "load";
	public static String screenWaitText = "load";
	public static String repeatMoveText = "load";

	/**
	 * Must run with a Context before any screen reads these fields; it reads all eighteen strings
	 * from resources, so repeated calls just overwrite every field with the current values.
	 */
	public static void loadStrings(Context context) {
		newButtonText = context.getString(R.string.butt_new);
		levelButtonText = context.getString(R.string.butt_level);
		undoButtonText = context.getString(R.string.butt_undo);
		resetBoardText = context.getString(R.string.butt_reset_board);
		boardButtonText = context.getString(R.string.butt_board);
		soundOnText = context.getString(R.string.butt_sound_on);
		soundOffText = context.getString(R.string.butt_sound_off);
		checkText = context.getString(R.string.info_check);
		waitText = context.getString(R.string.info_wait);
		waitCpuThinkText = context.getString(R.string.info_wait_cpu_think);
		youLoseText = context.getString(R.string.info_you_lose);
		yourTurnText = context.getString(R.string.info_your_turn);
		youWinText = context.getString(R.string.info_you_win);
		drawMaxMoveText = context.getString(R.string.info_draw_maxmove);
		boardSolvedText = context.getString(R.string.info_board_solved);
		loadingText = context.getString(R.string.info_screen_loading);
		screenWaitText = context.getString(R.string.info_screen_wait);
		repeatMoveText = context.getString(R.string.info_repeat_move);
	}
}
