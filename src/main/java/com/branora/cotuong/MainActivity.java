/*
 * Runs a board game app as a single activity that swaps between a menu screen, a game screen and a
 * wait screen. Menu buttons set AppState.gameMode and post message 1 to mHandler. On the game
 * screen, showScreen calls initGameSession, which reads that mode's board state, the solved-puzzle
 * flags and their checksum from private files, then shows the loading dialog and starts polling.
 * The puzzle modes step through stored solutions three bytes per move. saveGameState writes the
 * same files back on pause, on back, on mode switch and when moving to the next puzzle. Win and
 * loss counts and interstitial ads, limited by time and by count, are also handled here, with
 * shared state kept in the static fields of AppState and PuzzleData.
 */
package com.branora.cotuong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.branora.cotuong.engine.BoardCoords;
import com.zepleapp.cotuong.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MainActivity extends Activity implements OnClickListener {

	/**
	 * After each setContentView in showScreen, every id in this list that exists in the new layout
	 * gets this activity as its click listener; a button missing from the list never reaches
	 * onClick.
	 */
	private static int buttonIds[] = { R.id.off_btt_one_player,R.id.off_btt_two_player,R.id.off_btt_solveMatch,R.id.off_btt_view_solved,R.id.button_download,R.id.button_rate,R.id.button_share,R.id.view_select_posture,R.id.btt_vback,R.id.btt_vnext,R.id.btt_vplay};
	/**
	 * showScreen only applies these three layouts; any other value leaves the current content view
	 * in place.
	 */
	private static int screenLayouts[] = { R.layout.offline_screen, R.layout.lib_game,R.layout.wait_screen };
	
	/**
	 * Indexed by AppState.boardStyle; the options menu previews the next entry with wraparound, so
	 * style 6 previews index 0.
	 */
	public static int[] boardBackgrounds = { R.drawable.lib_board_bg0, R.drawable.lib_board_bg1, R.drawable.lib_board_bg2, R.drawable.lib_board_bg3, R.drawable.lib_board_bg4, R.drawable.lib_board_bg5, R.drawable.lib_board_bg6 };
	
	/**
	 * Display density times 15, set in onCreate; for example a density of 2.0 gives 30.
	 */
	static float densityUnit;
    /**
     * Up to step 5 the limit is 300 per step, and after that 2000 per step minus 10000. Any result
     * under 1000 becomes 500: step 3 gives 900 and so returns 500, step 5 gives 1500, step 6 gives
     * 2000, and step 10 gives 10000.
     */
    public static int computeTimeLimit(final int step) {
    	int v = step <= 5 ? step * 300 : (step * 2000 - 10000);
    	if (v < 1000) v = 500;
    	return v;
    }
	/**
	 * A missing file throws an IOException, which callers take as "no saved data". Only one read
	 * call is made, so any bytes the file does not supply keep their previous values in the
	 * buffer.
	 */
	private void readStateFile(byte[] state,String filename) throws IOException {
		FileInputStream inputStream = openFileInput(filename);
		inputStream.read(state);
		inputStream.close();
	}
	
	/**
	 * Set by showFinishedPopup so that a finished game adds to the statistics only once, however
	 * often the popup is requested.
	 */
	static boolean gameEnded = false;
	/**
	 * While true, leaving the game screen with back skips saveGameState. It is set through
	 * setLoadingCancelled and cleared by both showLoading and hideLoading.
	 */
	static boolean suppressSave = false;
	
	/**
	 * True from onPause until onResume; isAdReady and showAdWait refuse to show ads while it is
	 * set.
	 */
	public static boolean paused = false;
	
	/**
	 * Created in onCreate, shown by showLoading and dismissed by hideLoading. It is static so that
	 * hideLoading can reach it without an instance.
	 */
	private static ProgressDialog loadingDialog = null;
	/**
	 * This file posts message 1 200 ms after a mode button is clicked, message 5 one second after
	 * the finished popup appears, and message 10 2500 ms after the wait dialog opens.
	 */
	final Handler mHandler = new Handler(new ActivityMessageHandler(this)); 
	
	
	/**
	 * Looked up again on each entry to the game screen and hidden there.
	 */
	public static TextView thinkTimer;
	/**
	 * True while the wait screen is shown, which makes back open the exit dialog whatever
	 * currentLayout says.
	 */
	private boolean onWaitScreen = false;
	
	GameView gameView;
	private AdView adView;
	/**
	 * Holds the last layout other than the wait screen, so game-screen checks still pass while the
	 * wait screen is up.
	 */
	int currentLayout;
	/**
	 * A spinner that cannot be cancelled, shown by showAdWait before an interstitial and dismissed
	 * on finish or pause.
	 */
	ProgressDialog waitDialog;
	
	/**
	 * Also clears suppressSave, so a cancel recorded during loading does not outlive the dialog.
	 */
	public static void hideLoading() {
		suppressSave = false;
		if ((loadingDialog != null) && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	/**
	 * Replaces the whole private file with the buffer; try-with-resources closes the stream even
	 * if the write throws.
	 */
	private void writeStateFile(byte[] state,String filename) throws IOException {
		try (FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE)) {
			outputStream.write(state);
		}
	}

	/**
	 * Visits every board except the current one, starting just after it and wrapping around. For
	 * example, with 200 boards and index 199 it checks 0 to 198. A board counts as solved only
	 * when its flag is exactly 1.
	 */
	public static boolean hasUnsolvedBoard() {
		final int boardCount = PuzzleData.fenPositions.length;
		for (int i = 1; i < boardCount; i++) {
			final int index = (PuzzleData.index + i) % boardCount;
			if (PuzzleData.solved[index] != 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counted once per finished game in showFinishedPopup, in any mode.
	 */
	int totalWins = 0;	
	int totalLosses = 0;	
	/**
	 * Only changed when the game mode is 4; a draw or a loss resets the win streak.
	 */
	int onlineWins = 0;
	int onlineDraws = 0;
	int onlineLosses = 0;
	/**
	 * Consecutive wins in mode 1 at difficulty 10; any other result resets it to 0.
	 */
	int levelTenWins = 0;
	int onlineWinStreak = 0;
	/**
	 * onCreate sets this 180000 ms in the past so that the first loaded ad already meets the
	 * three-minute gap.
	 */
	long lastAdShownTime = 0;
	/**
	 * Limits interstitial load requests to one every 30 seconds.
	 */
	private long lastAdRequestTime = 0;
	/**
	 * Interstitials stop loading and showing once this reaches 500.
	 */
	int adShowCount = 0;
	
	// Game results: 8 = win, 9 = loss, anything else = draw
	static void showFinishedPopup(MainActivity activity) {
		// Dismissing the wait dialog and dropping message 10 keeps a delayed step queued by
		// showAdWait from arriving on top of the result popup.
		activity.waitDialog.dismiss();
		activity.mHandler.removeMessages(10);
		// gameEnded makes the statistics count once per game, even if the popup is requested
		// again. In online mode, only result 50 counts as a draw. In mode 1 at difficulty 10, any
		// result other than a win resets levelTenWins.
		if (!gameEnded) {
			if (AppState.gameStatus == 8) {
				activity.totalWins++;
			} else if (AppState.gameStatus == 9) {
				activity.totalLosses++;
			}
			if (AppState.gameMode == 4) {
				if (AppState.gameStatus == 8) {
					activity.onlineWins++;
					activity.onlineWinStreak++;
				} else if (AppState.gameStatus == 50) {
					activity.onlineDraws++;
					activity.onlineWinStreak = 0;
				} else if (AppState.gameStatus == 9) {
					activity.onlineLosses++;
					activity.onlineWinStreak = 0;
				}
			} else if ((AppState.gameMode == 1) && (AppState.difficulty == 10)) {
				if (AppState.gameStatus == 8) {
					activity.levelTenWins++;
				} else {
					activity.levelTenWins = 0;
				}
			}
		}
		// Set even when the stats were already counted, so later calls for the same game skip the
		// counting block.
		gameEnded = true;
		// When the popup is already up it is left untouched, and message 5 is not rescheduled.
		if (!activity.finishedPopup.isShowing()) {
			activity.finishedPopup.setContentView(R.layout.pop_finished);
			ImageView view = (ImageView) activity.finishedPopup.findViewById(R.id.finish_image);
			// The Vietnamese language code picks the localized result images; every other locale
			// gets the default set.
			if ("vi".equals(Locale.getDefault().getLanguage())) {
				if (AppState.gameStatus == 8) {
					view.setImageResource(R.drawable.finished_win_vi);
				} else if (AppState.gameStatus == 9) {
					view.setImageResource(R.drawable.finished_lose_vi);
				} else {
					view.setImageResource(R.drawable.finished_draw_vi);
				}
			} else if (AppState.gameStatus == 8) {
				view.setImageResource(R.drawable.finished_win);
			} else if (AppState.gameStatus == 9) {
				view.setImageResource(R.drawable.finished_lose);
			} else {
				view.setImageResource(R.drawable.finished_draw);
			}
			view.setOnTouchListener(new DismissTouchListener(activity));
			activity.finishedPopup.setCancelable(true);
			activity.finishedPopup.setCanceledOnTouchOutside(true);
			activity.finishedPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Removing message 5 first keeps only one pending, and it arrives 1000 ms after this
			// show.
			activity.mHandler.removeMessages(5);
			activity.mHandler.sendEmptyMessageDelayed(5, 1000);
			activity.finishedPopup.show();
		}
	}
	
	/**
	 * Lets the loading dialog's cancel path stop the next back press from saving; showLoading or
	 * hideLoading clears it again.
	 */
	static void setLoadingCancelled(boolean cancelled) {
		suppressSave = cancelled;
	}
	
	// Moves on to the next unsolved puzzle, preferring ones that have a solution
	static void showNextPuzzle(MainActivity activity) {
		// Makes two passes forward from the current index, wrapping around. The first takes the
		// first unsolved board that is not locked; the second takes any unsolved board. For
		// example, at index 5 with board 6 solved, 7 unsolved but locked and 8 unsolved, it picks
		// 8. If every other board is solved, nothing changes.
		final int length = PuzzleData.fenPositions.length;
		boolean found = false;
		for (int i = 1; i < length; i++) {
			final int index = (PuzzleData.index + i) % length;
			if ((PuzzleData.solved[index] != 1) && !activity.isBoardLocked(index)) {
				PuzzleData.index = index;
				found = true;
				break;
			}
		}
		if (!found) {
			for (int i = 1; i < length; i++) {
				final int index = (PuzzleData.index + i) % length;
				if (PuzzleData.solved[index] != 1) {
					PuzzleData.index = index;
					found = true;
					break;
				}
			}
		}
		if (found) {
			// The new FEN is placed in AppState.pendingFen before restartGame, and the game is
			// saved afterwards under the current mode's file name.
			activity.gameView.updateButtons(1);
			AppState.pendingFen = PuzzleData.fenPositions[PuzzleData.index];
			if (activity.finishedPopup.isShowing()) {
				activity.finishedPopup.dismiss();
			}
			activity.gameView.restartGame(false);
			activity.saveGameState();
		}
	}
	
	/**
	 * Showing an ad counts toward the 500 cap and restarts the three-minute gap.
	 */
	static boolean showInterstitial(MainActivity activity) {
		if (activity.isAdReady()) {
			activity.adShowCount++;
			activity.lastAdShownTime = System.currentTimeMillis();
			activity.interstitialAd.show();
			return true;
		}
		return false;
	}
	
	/**
	 * Shows only the spinner and queues message 10 after 2500 ms; it returns false while paused or
	 * when no ad is ready, and in that case isAdReady may start a load.
	 */
	static boolean showAdWait(MainActivity activity) {
		if (!paused && activity.isAdReady()) {
			if (!activity.waitDialog.isShowing()) {
				activity.waitDialog.show();
			}
			activity.mHandler.removeMessages(10);
			activity.mHandler.sendEmptyMessageDelayed(10, 2500);
			return true;
		}
		return false;
	}
	
	final void showScreen(int screenType) {
		// Leaving the game screen dismisses any loading dialog still showing from it.
		if ((currentLayout == R.layout.lib_game) && (screenType != currentLayout)) {
			hideLoading();
		}
		for (int l : screenLayouts) {
			if (screenType == l) setContentView(screenType);
		}
		
		// Listeners must be attached again after every layout change, because setContentView
		// creates new view objects.
		for (int id : buttonIds) {
			if (findViewById(id) != null) findViewById(id).setOnClickListener(this);
		}
		
		// The wait screen is an overlay: it does not replace currentLayout, and it is the only
		// screen that leaves the exit dialog open.
		if (screenType != R.layout.wait_screen) { 
			currentLayout = screenType;
			onWaitScreen = false;
			if ((exitDialog!= null) && exitDialog.isShowing()) {
	        	exitDialog.cancel();
	        }
		} else {
			onWaitScreen = true;
			
			if (findViewById(R.id.textcopyright) != null) {
				((TextView)findViewById(R.id.textcopyright)).setText("contact@mail.example");
				((TextView)findViewById(R.id.textcopyright)).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.imageTitle) != null) {
				((ImageView)findViewById(R.id.imageTitle)).setImageResource(("vi".equals(Locale.getDefault().getLanguage())?R.drawable.title_vi:R.drawable.title));
			}
			
		}
		switch (screenType) {
		 
		case R.layout.offline_screen:
			if (findViewById(R.id.textcopyright) != null) {
				((TextView)findViewById(R.id.textcopyright)).setText("contact@mail.example");
				((TextView)findViewById(R.id.textcopyright)).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.imageTitle) != null) {
				((ImageView)findViewById(R.id.imageTitle)).setImageResource(("vi".equals(Locale.getDefault().getLanguage())?R.drawable.title_vi:R.drawable.title));
			}
			 break;
		
		case R.layout.lib_game:
			
			// Keeps the display awake during a game; onBackPressed clears the flag when returning
			// to the menu.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		 
			
			final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adviewLayout);	
			
	    	if (adLayout != null) {		
				// The banner is created and loaded once, then reused. On later visits it is
				// detached from its old parent first, because Android throws if a view with a
				// parent is added to another layout.
				if (adView == null) {
					adView = PuzzleData.createBannerAd(this);
					final AdRequest adRequest = new AdRequest.Builder()
						.build();
					adView.loadAd(adRequest);
				} else {
					if ((adView.getParent() != null) && (adView.getParent() instanceof LinearLayout)) {
						((LinearLayout)adView.getParent()).removeAllViews();
					}
				}
	    		adLayout.removeAllViews();
	    		adLayout.addView(adView);
	    	}
			
	    	gameView = (GameView) findViewById(R.id.game_view);	    	
	    
	    	if (AppState.gameMode == 5) findViewById(R.id.viewsolved_menu).setVisibility(View.VISIBLE);
	    	else findViewById(R.id.viewsolved_menu).setVisibility(View.GONE);
	    	
	    	thinkTimer = (TextView) findViewById(R.id.think_Timer);
			if (thinkTimer != null) thinkTimer.setVisibility(View.GONE);
	    	
	    	if (gameView != null) {
	    		gameView.setFocusable(true);
	    		gameView.setFocusableInTouchMode(true);
	    		
	    		// Both callbacks are created once and handed again to each new GameView instance
	    		// that the layout inflates.
	    		if (activityBridge == null) activityBridge = new ActivityBridge(this);
				if (buttonCallback == null) buttonCallback = new ButtonCallback(this);
		
				gameView.setGameListener(activityBridge);
				gameView.setButtonListener(buttonCallback);
	    	}
	    	
	    	// currentLayout was already set to lib_game above, so this runs whenever the game view
	    	// exists. It blocks input, reloads the session from files, shows loading and starts
	    	// polling with kind 3.
	    	if (AppState.gameMode == 5) {
	    		if ((currentLayout==R.layout.lib_game) && (gameView != null)) {		
	    			if (finishedPopup.isShowing()) finishedPopup.dismiss();
	    			gameView.inputEnabled = false;
	    			gameView.sessionLoaded = false;
	    			initGameSession();
					showLoading();
	    			scheduleGameCheck(3);
	    		}
	    		
	    	} else {
	    		if ((currentLayout==R.layout.lib_game) && (gameView != null)) {		
	    			if (finishedPopup.isShowing()) finishedPopup.dismiss();
	    			gameView.inputEnabled = false;
	    			gameView.sessionLoaded = false;
	    			initGameSession();
	    			showLoading();
					scheduleGameCheck(3);
	    		}
	    	}
			
			break;
		default:
			break;
		} 
	}
	
	boolean autoPlaying;
	
	int nextDifficulty, solutionLength;
	
	/**
	 * Shows "P<board>: <moves done>/<solution length>", where moves done is the move count minus
	 * one and the length is the entry's byte count divided by 3. For example, index 4 with move
	 * count 3 and an 18-byte entry shows "P5: 2/6". An entry whose first three bytes are zero
	 * shows the no-solution text instead.
	 */
	protected final void updateMoveText() {
		if ((currentLayout == R.layout.lib_game) && (gameView != null)) {
			final byte[][] solutionTable = getBoardSet(PuzzleData.index);
			final int localIndex = toBoardIndex(PuzzleData.index);
			final int moveOrdinal = GameView.getMoveCount() - 1;
			// Outside 0 to 199, solutionLength keeps whatever value it had before.
			if ((PuzzleData.index >= 0) && (PuzzleData.index < 200)) {
				solutionLength = solutionTable[localIndex].length / 3;
				if ((solutionLength > 0) && (solutionTable[localIndex][0] == 0) && (solutionTable[localIndex][1] == 0) && (solutionTable[localIndex][2] == 0)) {
					solutionLength = 0;
				}
			}
			
			String str = solutionLength==0? ("P"+String.valueOf(PuzzleData.index+1) + ": " + getString(R.string.nosolution)) : ("P"+String.valueOf(PuzzleData.index+1) + ": " + String.valueOf(moveOrdinal) + "/" + String.valueOf(solutionLength));
			((TextView)findViewById(R.id.text_move)).setText(str);
			
		}
	}
	
	// Game modes: 1 = vs computer, 2 = vs human, 3 = solve puzzle, 4 = online, 5 = view solved
	private void initGameSession() {	
		// The mode selects both the file name that holds its board state and the starting FEN; any
		// mode without its own branch uses the same values as mode 1.
		if (AppState.gameMode != 1) {
			if (AppState.gameMode == 4) {
				AppState.savedName = "gmsonline";
				AppState.pendingFen = BoardCoords.startFens[0];
			} else if (AppState.gameMode == 2) {
				AppState.savedName = "gmvshu";
				AppState.pendingFen = BoardCoords.startFens[0];
			} else if (AppState.gameMode == 3) {
				AppState.savedName = "gmslvm";
				// An out-of-range puzzle index is reset to board 0 before it is used to pick a
				// FEN.
				if ((PuzzleData.index < 0) || (PuzzleData.index >= PuzzleData.fenPositions.length)) {
					PuzzleData.index = 0;
				}
				AppState.pendingFen = PuzzleData.fenPositions[PuzzleData.index];
			} else if (AppState.gameMode == 5) {
				AppState.savedName = "gmsvisol";
				if ((PuzzleData.index < 0) || (PuzzleData.index >= PuzzleData.fenPositions.length)) {
					PuzzleData.index = 0;
				}
				AppState.pendingFen = PuzzleData.fenPositions[PuzzleData.index];
			} else {
				AppState.savedName = "gmvscom";
				AppState.pendingFen = BoardCoords.startFens[0];
			}
		} else {
			AppState.savedName = "gmvscom";
			AppState.pendingFen = BoardCoords.startFens[0];
		}
		
		// Zeroing the checksum first means that a missing checksum file leaves a hash of 0, which
		// fails the comparison below.
		for (int i = 0; i < AppState.checksum.length; i += 1) {
			AppState.checksum[i] = 0;
		}
		
		// The solved flags and checksum are read even when this mode has no board state file yet.
		try {
			readStateFile(AppState.boardState,AppState.savedName);
		} catch (final IOException x) {
			// With no file for this mode, the buffer still holds another mode's game: -1 marks none.
			AppState.boardState[0] = -1;
			x.printStackTrace();
		}
		try {
			readStateFile(PuzzleData.solved,"gmsolved");
			readStateFile(AppState.checksum,"gmvschk");
		} catch (final IOException x) {
			x.printStackTrace();
		}
		
		// When pendingBoardSave is set, the puzzle index is stamped into board-state bytes 2 and 8
		// as hundreds and remainder, so index 157 becomes 1 and 57. The flag is then cleared
		// whether or not it was used.
		if (pendingBoardSave) {
			AppState.boardState[2] = (byte) (PuzzleData.index / 100);
			AppState.boardState[8] = (byte) (PuzzleData.index % 100);
		}
		pendingBoardSave = false;
		
		// Rebuilds the checksum from five signed base-100 digits written by saveGameState. For
		// example, checksum [12,34,56,78,90] gives 1234567890. A negative hash is stored with every
		// digit negative, so it rebuilds the same way.
		final int savedHash = (AppState.checksum[0]) * 100000000 + (AppState.checksum[1]) * 1000000 + (AppState.checksum[2]) * 10000 + (AppState.checksum[3]) * 100 + (AppState.checksum[4]);
		
		// the solved flags from board 108 on are only trusted if their checksum matches
		String checkStr = "";
		// The digit string is built the same way as in saveGameState, so the two hashes agree only
		// if the flags are unchanged.
		for (int i = 108; i < PuzzleData.solved.length; i += 1) {
			checkStr = checkStr + String.valueOf(PuzzleData.solved[i]);
		}
		if ((checkStr.hashCode() + 234561) != savedHash) {
			// On a mismatch, or when no checksum file exists yet (checksum stays zeroed), every
			// solved flag from board 108 on is cleared. Flags below 108 are never checked.
			for (int i = 108; i < PuzzleData.solved.length; i += 1) {
				PuzzleData.solved[i] = 0;
			}
		}
		
		// Marked loaded only after every file has been read, so anything waiting on sessionLoaded
		// sees complete data.
		gameView.sessionLoaded = true;
	}
	 
	@Override
	protected void onPause() {
		if (adView != null) adView.pause();	
		paused = true;
		super.onPause();
		// Setting this to now makes onBackPressed ignore a back press on the game screen for 3
		// seconds after returning.
		lastBackPressTime = System.currentTimeMillis();
		
		resetPlayButton();
		
		try {
			// Settings are written on every pause; board state, flags and checksum only when
			// leaving from the game screen.
			writeStateFile(AppState.settings,"gmsetti");
		} catch (final IOException x) {
			x.printStackTrace();
		}
		
		if ((currentLayout == R.layout.lib_game) && (gameView != null)) {			
			SoundManager.stopSound();
			saveGameState();
			// The game is stopped after saving, and the wait dialog and message 10 are cleared so
			// that no ad step runs while paused.
			if (gameView != null) gameView.stopGame();
			
			waitDialog.dismiss();
			mHandler.removeMessages(10);	 
		}
	} 
	@Override
	protected void onResume() {
		paused = false;		
		
		super.onResume();
		if (adView != null) adView.resume();
					
		// Online mode is not restarted on resume. Other modes keep their session data in memory,
		// so sessionLoaded is set directly and only the loading dialog and polling restart.
		if ((AppState.gameMode != 4) && (currentLayout==R.layout.lib_game) && (gameView != null)) {
			gameView.inputEnabled = false;
			gameView.sessionLoaded = true;
			showLoading();
			scheduleGameCheck(3);
		}
	}
	private void scheduleGameCheck(int kind) {						
		// The first check runs after 20 ms. It is given the start time and its own handler, so it
		// can repost itself.
		final Handler checkHandler = new Handler();
		final long time = System.currentTimeMillis();
		// Handler() binds to the looper of the calling thread, which is the main thread for these
		// lifecycle and click callers.
		checkHandler.postDelayed(new TimeoutCheckRunnable(this, time, kind, checkHandler), 20);			        
	}
	
	static byte[][] getBoardSet(int index) {
		// Boards 0 to 107 come from PuzzleData.encodedTables and boards from 108 on come from
		// SolutionTable.MOVE_TABLE. Board 150 maps to SolutionTable.MOVE_TABLE[42].
		if (index < 108) return PuzzleData.encodedTables;
		return SolutionTable.MOVE_TABLE;
	}
	
	/**
	 * Converts a global board index into an index within its table, for example 150 to 42; indexes
	 * below 108 pass through unchanged.
	 */
	static int toBoardIndex(int index) {
		if (index >= 108) return index - 108;
		return index;
	}

	/**
	 * A board is locked, meaning it has no stored solution, when its entry has fewer than 3 bytes
	 * or its first three bytes are all zero. Indexes outside 0 to 199 are never locked.
	 */
	final boolean isBoardLocked(int index) {
		if ((index >= 200) || (index < 0)) return false;
		final byte[][] current = getBoardSet(index);		
		final int boardSetIndex = toBoardIndex(index);
		if (current[boardSetIndex].length < 3) return true;
		if ((current[boardSetIndex][0] == 0) && (current[boardSetIndex][1] == 0) && (current[boardSetIndex][2] == 0)) return true;
		return false;
	}
	/**
	 * Boards 1 to 110 are also always playable and 200 and above never are. From 111 on, each
	 * board from 110 up to index minus one must be solved or locked; index 112, for example, needs
	 * boards 110 and 111.
	 */
	protected final boolean canPlayBoard(int index) {
		// we can always play the first board. After that:
		if (index == 0) return true;
		if (index >= 200) return false;
		if (index >= 111) {
			// the boards from 110 on before this one must be solved or have no solution
			for (int i = 110; i < index; i += 1) {
				if ((PuzzleData.solved[i] != 1)	&& !isBoardLocked(i)) return false;
			}
		}
		return true;
	}
	
	void showBoardSelector() {
		// Lists 200 boards with 1-based labels. A solved board gets the solved suffix and an
		// unsolved locked board gets "???", and the current index starts checked.
		final String[] strings = new String[200];
		for (int i=0; i < strings.length; i += 1) {
			strings[i] = getString(R.string.pos) + " " + String.valueOf(i + 1);
			if (PuzzleData.solved[i] == 1) {
				strings[i] = strings[i] + " - " + getString(R.string.info_board_solved);
			} else if (isBoardLocked(i)) {
				strings[i] = strings[i] + "  ???";
			}
		}
		
		selectBoardBuilder.setTitle(getString(R.string.info_select_board_to_view));
		selectBoardBuilder.setSingleChoiceItems(strings, PuzzleData.index, new OptionClickListener(this));
		// A fresh dialog is built from the shared builder each time, so its items reflect the
		// current solved flags.
		selectBoardDialog = selectBoardBuilder.create();
		selectBoardDialog.show();
		
	}
	
	
	AlertDialog selectBoardDialog;
	AlertDialog.Builder selectBoardBuilder;
	
	InterstitialAd interstitialAd;
	/**
	 * Checks in order: paused, no ad object, show cap. An ad that has loaded still needs 3 minutes
	 * since the last show, while an unloaded ad triggers a throttled load and returns false.
	 */
	final boolean isAdReady() {
		if (paused) return false;
		if (interstitialAd == null) return false;
		if (adShowCount >= 500) return false;
		if (interstitialAd.isLoaded()) {
			return System.currentTimeMillis() - lastAdShownTime >= 3 * 60000;
		}
		maybeLoadAd();
		return false;
	}
	final void maybeLoadAd() {
		// lastAdRequestTime starts at 0, so the first call always sends a request; after that, at
		// most one request goes out every 30 seconds and none once 500 ads have been shown.
		if (System.currentTimeMillis() - lastAdRequestTime >= 30000) {
			if (adShowCount < 500) {
				lastAdRequestTime = System.currentTimeMillis();
				AdRequest adRequest = new AdRequest.Builder()
				.build();
				interstitialAd.loadAd(adRequest);
			}
		}
	}

	private ActivityBridge activityBridge = null;
	private ButtonCallback buttonCallback = null;

	
	long lastBackPressTime = 0;
	
	/**
	 * Clearing layoutReady makes the game-screen buttons in onClick ignore taps until the view
	 * sets it again.
	 */
	final void showLoading() {
		if (gameView != null) {
			gameView.layoutReady = false;
		}
		suppressSave = false;
		if ((loadingDialog != null) && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (onWaitScreen) {
			showExitDialog();
			return;
		}
		switch (currentLayout) {
			
		case R.layout.offline_screen:
			
			// Leaving from the menu drops a queued message 1, so a mode that was requested but not
			// yet started does not start behind the exit dialog.
			mHandler.removeMessages(1);
			showExitDialog();
			return;
			
		case R.layout.lib_game:
			// Back leaves the game only if more than 3 seconds have passed since
			// lastBackPressTime. Menu buttons set that value to 2 seconds in the past, so a game
			// started at time T can be left with back after T plus 1000 ms.
			if (System.currentTimeMillis() > lastBackPressTime + 3000)
			{
				resetPlayButton();
				SoundManager.stopSound();
				if (gameView != null) gameView.stopGame();
				if (!suppressSave) saveGameState();
				
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				showScreen(R.layout.offline_screen);
			} else {
				// If the clock moved backwards, the mark is pulled back to now so the wait cannot
				// grow without bound.
				if (System.currentTimeMillis() < lastBackPressTime) {
					lastBackPressTime = System.currentTimeMillis();
				}
			}
			return;
		default:
			break;
		} 
		
	}
	/**
	 * When true, the next initGameSession writes the current puzzle index into the board-state
	 * buffer.
	 */
	protected boolean pendingBoardSave;
	int solveTargetIndex = 0;
	/**
	 * Below 111 no prompt is shown. Otherwise the first unsolved, unlocked board from 110 on
	 * becomes the target; if none is found, solveTargetIndex keeps its previous value.
	 */
	final void showUnsolvedPrompt(int index) {
		if (index < 111) return;
		for (int i = 110; i < index; i += 1) {
			if (PuzzleData.solved[i] != 1) {
				if (!isBoardLocked(i)) {
					solveTargetIndex = i;
					break;
				}
			}
		}	
		new AlertDialog.Builder(MainActivity.this)
    		.setTitle(getString(R.string.need_solve_title) + " " + String.valueOf(solveTargetIndex+1))
    		.setMessage(getString(R.string.need_solve_msg) + " " + String.valueOf(solveTargetIndex+1) + " ?")
			.setPositiveButton(getString(R.string.yes), new SolvePromptYesListener(this))
            .setNegativeButton(getString(R.string.no), new NoOpClickListener()).show();	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_select_posture:
			if (gameView.layoutReady) {
				resetPlayButton();
				showBoardSelector();
			}
			break;
		
		// Every mode button follows the same pattern: show loading, set the back guard, unpause,
		// set the mode, and post message 1 after 200 ms.
		case R.id.off_btt_one_player:
			
			showLoading();
			lastBackPressTime = System.currentTimeMillis() - 2000;
			
			AppState.isPaused = false;       			
			
			AppState.gameMode = 1;
			mHandler.sendEmptyMessageDelayed(1,200);
	        
			break;

		case R.id.off_btt_two_player:
			
			showLoading();
			lastBackPressTime = System.currentTimeMillis() - 2000;
			
			AppState.isPaused = false;
			AppState.gameMode = 2;
			mHandler.sendEmptyMessageDelayed(1,200);
			
			break;
			
		case R.id.off_btt_solveMatch:
			
			showLoading();
			lastBackPressTime = System.currentTimeMillis() - 2000;
			
			AppState.isPaused = false;
			AppState.gameMode = 3;
			mHandler.sendEmptyMessageDelayed(1,200);
	        
			break;
			
		case R.id.off_btt_view_solved:
			
			showLoading();
			lastBackPressTime = System.currentTimeMillis() - 2000;
			
			AppState.isPaused = false;
			AppState.gameMode = 5;
			mHandler.sendEmptyMessageDelayed(1,200);
	        
			break;
				
		case R.id.button_rate:
			openStorePage();
			break;
		case R.id.button_download:
			// Tries the market scheme first and falls back to a web address when no app can handle
			// it.
			try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sampledev")));
		        } catch (ActivityNotFoundException e) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:sampledev")));
		    }	        
			
			break;
		case R.id.button_share:

			 // Shares the app's store page link as plain text through the system chooser.
			 Intent sendIntent = new Intent();
			 sendIntent.setAction(Intent.ACTION_SEND);
			 sendIntent.setType("text/plain");
			 sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
			 sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.share_msg));
			 startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
		
			break;
			
		case R.id.btt_vback:
			if (gameView.layoutReady) {
				resetPlayButton();
				// The label is updated before the undo with move count minus two, since the undo
				// removes one move; a move count of 4 shows 2 as done.
				if (GameView.getMoveCount() >= 2) {
					((TextView)findViewById(R.id.text_move)).setText("P"+String.valueOf(PuzzleData.index+1) + ": " + String.valueOf(GameView.getMoveCount() - 2) + "/" + String.valueOf(solutionLength));
				}
				gameView.undoMove();
			}
			
			break;
		case R.id.btt_vnext:
			if (gameView.layoutReady) {
				// A board locked behind earlier unsolved boards prompts the player instead of
				// playing; otherwise one move is played, unless an animation is still running.
				if (!canPlayBoard(PuzzleData.index)) {
					showUnsolvedPrompt(PuzzleData.index);
					break;
				}
				resetPlayButton();
				if (!gameView.animating) playNextMove();
			}
			break;
			
		case R.id.btt_vplay:
			if (gameView.layoutReady) {
				if (!canPlayBoard(PuzzleData.index)) {
					showUnsolvedPrompt(PuzzleData.index);
					break;
				}
				// A second tap stops auto-play. Otherwise the pause icon is shown, and
				// AutoPlayRunnable starts after 2000 ms with its own handler.
				if (autoPlaying) {
					resetPlayButton();					
				} else {
					if (findViewById(R.id.btt_vplay) != null)
						((Button)findViewById(R.id.btt_vplay)).setBackgroundResource(R.drawable.viewpause);	
					if (!autoPlaying) { 
						autoPlaying = true;
			    		final Handler playHandler = new Handler();
					    playHandler.postDelayed(new AutoPlayRunnable(this, playHandler), 2000);			            
					}
				}
			}
			break;
		default:
			break;
		}		
	}		
	
	// Plays the next move of the board's stored solution; true when one was played.
	final boolean playNextMove() {
		// The move number is the move count minus one, and its three bytes combine as 1000 * b0 +
		// 100 * b1 + b2, so bytes 12, 3 and 45 give 12345. It returns false when the solution has
		// run out, when an entry of zeros yields 0, or when makeMove rejects the move.
		final byte[][] solutionTable = getBoardSet(PuzzleData.index);
		final int localIndex = toBoardIndex(PuzzleData.index);
		
		int moveOrdinal = GameView.getMoveCount() - 1;
		
		// each solution move is stored as three bytes
		int move = 0;					
		if ((PuzzleData.index >= 0) && (PuzzleData.index < 200) && (moveOrdinal * 3 >= 0) && (moveOrdinal * 3 + 2 < solutionTable[localIndex].length)) {
			move = 1000 * solutionTable[localIndex][3 * moveOrdinal] + 100 * solutionTable[localIndex][3 * moveOrdinal + 1] + solutionTable[localIndex][3 * moveOrdinal + 2];
			solutionLength = solutionTable[localIndex].length / 3;
			if ((solutionLength > 0) && (solutionTable[localIndex][0] == 0) && (solutionTable[localIndex][1] == 0) && (solutionTable[localIndex][2] == 0)) {
				solutionLength = 0;
			}
		}
		// makeMove receives the combined move and the ordinal plus two, which is the move count
		// the game will have after this move.
		if ((move > 0) && (gameView.makeMove(move, moveOrdinal + 2))) {
			
			String str = solutionLength==0? ("P"+String.valueOf(PuzzleData.index+1) + ": " + getString(R.string.nosolution)) : ("P"+String.valueOf(PuzzleData.index+1) + ": " + String.valueOf(moveOrdinal+1) + "/" + String.valueOf(solutionLength));
			((TextView)findViewById(R.id.text_move)).setText(str);
			return true;
		}
		return false;
	}

	/**
	 * Same fallback as the download button, but for this app's own details page.
	 */
	final void openStorePage() {
		try {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	        } catch (ActivityNotFoundException e) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
	    }
	}

	/**
	 * Clears the auto-play flag and restores the play icon; many actions call it so that a running
	 * auto-play stops.
	 */
	final void resetPlayButton() {
		autoPlaying = false;
		if (findViewById(R.id.btt_vplay) != null) {
    		((Button)findViewById(R.id.btt_vplay)).setBackgroundResource(R.drawable.viewplay);			            	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	
		// Returning false outside the game screen means no options menu is shown there.
		if (currentLayout != R.layout.lib_game) return false;
    			
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.game_menu, menu);
	    
	    MenuItem item = menu.findItem(R.id.sound_setting);   
	    if (item != null) item.setIcon((AppState.soundEnabled) ? R.drawable.sound_on : R.drawable.sound_off); 
	    
		item = menu.findItem(R.id.switch_mode);   
		if (item != null) {
			// The view and solve switch only makes sense in puzzle modes 3 and 5, so it is hidden
			// in the others.
			if ((AppState.gameMode == 5)||(AppState.gameMode == 3)) {
				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);	
			}
		}	
		
		return true;
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so icons and titles track the current settings. The sound
		// title names the action, showing "off" while sound is on.
		if (currentLayout != R.layout.lib_game) return false;
		MenuItem item = menu.findItem(R.id.sound_setting);		
		if (item != null) {
			item.setIcon((AppState.soundEnabled) ? R.drawable.sound_on : R.drawable.sound_off);
			item.setTitle((AppState.soundEnabled)?R.string.sound_off:R.string.sound_on);
		}
		
		item = menu.findItem(R.id.switch_board_ui);				
		if (item != null) {	
			// The icon previews the next board background, while the title shows the current style
			// as a 1-based number.
			final int nextBackgroundIndex = (AppState.boardStyle + 1) % boardBackgrounds.length;
			item.setIcon(boardBackgrounds[nextBackgroundIndex]);
			item.setTitle(getString(R.string.butt_switch_board) + " " + String.valueOf(AppState.boardStyle + 1));
		}
		
		
		item = menu.findItem(R.id.switch_piece_color);				
		if (item != null) {
			if (AppState.colorsSwapped) {
				item.setIcon(R.drawable.rking);
			} else {
				item.setIcon(R.drawable.bking);
			}
		}
		
		item = menu.findItem(R.id.switch_mode);   
		if (item != null) {
			if ((AppState.gameMode == 5)||(AppState.gameMode == 3)) {
				item.setEnabled(true);
				item.setVisible(true);
				if (AppState.gameMode == 5) {
					item.setTitle(R.string.solve_posture);
				} else {
					item.setTitle(R.string.solve_view);
				}
			} else {
				item.setEnabled(false);
				item.setVisible(false);	
			}
		}	
		
		return true;
	}	
	private void showExitDialog() {
		// The dialog is built once and reused; showScreen cancels it on any change to a real
		// screen.
		if (exitDialog != null) { 
			if (!exitDialog.isShowing()) {
				exitDialog.show();
			}
		} else {
			exitDialog = new AlertDialog.Builder(MainActivity.this)
        			.setTitle(R.string.exittitle)
        			.setMessage(R.string.exitconfim)
        			.setPositiveButton(getString(R.string.yes), new ExitClickListener(this))
        			.setNegativeButton(getString(R.string.no), new NoOpClickListener()).show();
		}
	}
	private AlertDialog exitDialog;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (currentLayout != R.layout.lib_game) return false;
		if (item == null) return false;
		
		switch (item.getItemId()) {
		case R.id.sound_setting:
			AppState.soundEnabled = !AppState.soundEnabled;
			if (!AppState.soundEnabled) {
				SoundManager.stopSound();
			}
			// Byte 0 of settings holds the sound flag, and it is written to file on the next pause
			// or save.
			AppState.settings[0] = (byte) (AppState.soundEnabled ? 1 : 0);			
			item.setIcon((AppState.soundEnabled) ? R.drawable.sound_on : R.drawable.sound_off); 
			if (gameView != null) {
				gameView.updateButtons(5);
			}
			
			break;
			
		case R.id.switch_board_ui:
			gameView.cycleBoardStyle();
			break;
			
		case R.id.switch_mode:
			
			if ((AppState.gameMode != 5)&&(AppState.gameMode != 3)) break;
			autoPlaying = false;
			
			if (gameView != null) gameView.stopGame();
			// Saving happens before the mode flips, because savedName was chosen from the old mode
			// and the game must be written to that mode's file.
			saveGameState();
			if ((selectBoardDialog!= null) && selectBoardDialog.isShowing()) {
				selectBoardDialog.dismiss();
			}
			
			showLoading();
			
			pendingBoardSave = false;
			AppState.isPaused = false; 
			
			// Toggles between 3 and 5, and showScreen then reloads the session under the new
			// mode's file name.
			if (AppState.gameMode == 5) {
				AppState.gameMode = 3;
			} else if (AppState.gameMode == 3) {
				AppState.gameMode = 5;
			}				
			showScreen(R.layout.lib_game);
			
			break;	
			
		case R.id.switch_piece_color:
			// If the board cannot flip right now, flipPending records the request for later.
			if (gameView.canInteract()) {
				gameView.flipBoard();
				gameView.postInvalidate();
			} else {
				Toast.makeText(MainActivity.this, R.string.info_wait_switch_piece_color, Toast.LENGTH_SHORT).show();
				AppState.flipPending = true;
			}
			
			break;
	    default:
		return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	Dialog finishedPopup;
	private AlertDialog finishDialog;
	protected final void showFinishDialog() {	
		// A solved puzzle in mode 3 sends value 11 to the button callback; the difficulty dialog
		// below appears only in mode 1.
		if ((AppState.gameMode == 3) && (AppState.gameStatus == 8)) {
			buttonCallback.onValue(11);
		}
		if (AppState.gameMode != 1) return;		
		if (finishDialog != null) {
			if (finishDialog.isShowing()) finishDialog.dismiss(); 
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// nextDifficulty holds the level this dialog offers. A win goes up one level below 10, a
		// loss goes down one level above 1, and everything else keeps the level, so a win at 10
		// stays at 10.
		nextDifficulty = AppState.difficulty;
		builder.setTitle(getString(R.string.info_finish_title));
		if (AppState.gameStatus == 8) {
			if (AppState.difficulty < 10) {
				builder.setMessage(getString(R.string.info_finish_next_game));
				nextDifficulty = AppState.difficulty + 1;
			} else {
				builder.setMessage(getString(R.string.info_finish_win_new_game));	
				nextDifficulty = AppState.difficulty;
			}			
		} else if (AppState.gameStatus == 9) {
			if (AppState.difficulty > 1) {
				builder.setMessage(getString(R.string.info_finish_back_game));
				nextDifficulty = AppState.difficulty - 1;
			} else {
				builder.setMessage(getString(R.string.info_finish_lose_new_game));
				nextDifficulty = AppState.difficulty;
			}			
		} else {
			builder.setMessage(getString(R.string.info_finish_draw_reset));
			nextDifficulty = AppState.difficulty;
		}
		builder.setNegativeButton(getString(R.string.info_confirm_no), new DismissClickListener());
		builder.setPositiveButton(getString(R.string.info_confirm_yes), new NewGameClickListener(this));
		
		builder.setOnCancelListener(new NoOpCancelListener());
		finishDialog = builder.show();
		
	}

	protected final void refreshGameView(int kind) {
		// Only kind 3 does anything, and only on the game screen.
		switch (kind) { 
		case 3:
			if ((gameView != null) && (currentLayout == R.layout.lib_game)) {		
				gameView.startInitThread();								
			}			
			break;
		default:
			break;
		}
		
	}

	public final void saveGameState() {
		try {
			writeStateFile(AppState.settings,"gmsetti");
		} catch (final IOException x) {
			x.printStackTrace();
		}		
		if ((currentLayout == R.layout.lib_game) && (gameView != null)) {
			try {
				// In online mode the method returns after saving settings, writing no board state,
				// flags or checksum.
				if (AppState.gameMode != 4)
					writeStateFile(AppState.boardState,AppState.savedName);
				else return;
				// checksum over the solved flags from board 108 on
				String checkStr = "";
				for (int i = 108; i < PuzzleData.solved.length; i += 1) {
					checkStr = checkStr + String.valueOf(PuzzleData.solved[i]);
				}
				int savedHash = checkStr.hashCode() + 234561;
				// Splits the hash into base-100 digits, so 1234567890 gives 12, 34, 56, 78 and 90.
				// Java division truncates toward zero, so a negative hash gives all-negative
				// digits, and each digit fits in a byte: the top one is at most 21.
				AppState.checksum[0] = (byte) (savedHash / 100000000);
				savedHash = savedHash % 100000000;
				AppState.checksum[1] = (byte)(savedHash / 1000000);
				savedHash = savedHash % 1000000;
				AppState.checksum[2] = (byte)(savedHash / 10000);
				savedHash = savedHash % 10000;
				AppState.checksum[3] = (byte)(savedHash / 100);
				AppState.checksum[4] = (byte)(savedHash % 100);
				// The flags and checksum are written together so that initGameSession can check
				// one against the other.
				writeStateFile(PuzzleData.solved,"gmsolved");
				writeStateFile(AppState.checksum,"gmvschk");
			} catch (final IOException x) {
				x.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		// It must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Cleared so that the first game screen builds and loads a fresh banner.
		adView = null;
		UiStrings.loadStrings(this);
		// The menu is shown before the settings are read; its views do not use them.
		showScreen(R.layout.offline_screen);
		try {
			readStateFile(AppState.settings, "gmsetti");
			// Settings byte 0 is sound, byte 2 is color swap and byte 3 is board style. Without a
			// file, sound is on and the other two are 0.
			AppState.soundEnabled = AppState.settings[0] == 1;
			AppState.colorsSwapped = AppState.settings[2] == 1;
			AppState.boardStyle = AppState.settings[3];
		} catch (final IOException x) {
			AppState.settings[0] = 1;
			AppState.soundEnabled = true;
			AppState.settings[2] = 0;
			AppState.colorsSwapped = false;
			AppState.boardStyle = 0;
			AppState.settings[3] = 0;
			x.printStackTrace();
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityUnit = metrics.density * 15;
		
		finishedPopup = new Dialog(this);
		finishedPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The finished popup is created once here and reused by showFinishedPopup.
		finishedPopup.setOnCancelListener(new CancelDialogListener(this));
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(UiStrings.loadingText);
		loadingDialog.setMessage(UiStrings.screenWaitText);
		loadingDialog.setIndeterminate(true);
		// Back can cancel loading through BackCancelListener, but a touch outside cannot.
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(new BackCancelListener());
		
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(UiStrings.screenWaitText);
		waitDialog.setIndeterminate(true);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		
		selectBoardBuilder = new AlertDialog.Builder(this);
		selectBoardBuilder.setTitle(getString(R.string.info_select_board_to_view));
		selectBoardDialog = selectBoardBuilder.create();
		
		paused = false;
		interstitialAd = PuzzleData.createInterstitialAd(this);
		lastAdRequestTime = 0;
		// Sets the last show time three minutes in the past so that the first loaded ad can show
		// at once.
		lastAdShownTime = System.currentTimeMillis() - 180000;
		adShowCount = 0;
		interstitialAd.setAdListener(new AdClosedListener(this));
		maybeLoadAd();
		
		// ask for a rating after 7 launches and 3 days of use
		SharedPreferences sharedPreferences = getSharedPreferences("apprater", MODE_PRIVATE);
		if (!sharedPreferences.getBoolean("dontshowrateagain", false)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Launches are counted on every create until the user opts out with
			// "dontshowrateagain".
			long launchCount = sharedPreferences.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launchCount);
			long firstLaunch = sharedPreferences.getLong("date_firstlaunch", 0);
			if (firstLaunch == 0) {
				firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", firstLaunch);
			}
			// 259200000 ms is 3 days; both the launch count and the age must pass before the
			// dialog appears.
			if ((launchCount >= 7) && (System.currentTimeMillis() >= firstLaunch + 259200000L)) {
				Dialog dialog = new Dialog(this);
				dialog.setTitle(getString(R.string.rate) + getString(R.string.app_name) + " Game?");
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView textView = new TextView(this);
				textView.setText(getString(R.string.rateinfo1) + getString(R.string.app_name) + getString(R.string.rateinfo2));
				textView.setWidth(240);
				textView.setPadding(4, 0, 4, 10);
				layout.addView(textView);
				Button rateButton = new Button(this);
				rateButton.setText(getString(R.string.rate) + getString(R.string.app_name));
				rateButton.setOnClickListener(new RateListener(this, editor, dialog));
				layout.addView(rateButton);
				Button laterButton = new Button(this);
				laterButton.setText(getString(R.string.ratelater));
				laterButton.setOnClickListener(new DismissListener(dialog));
				layout.addView(laterButton);
				Button denyButton = new Button(this);
				denyButton.setText(getString(R.string.ratedeny));
				denyButton.setOnClickListener(new RateListener(editor, dialog));
				layout.addView(denyButton);
				dialog.setContentView(layout);
				dialog.show();
			}
			// The count and first-launch time are committed on every launch, whether or not the
			// dialog appears.
			editor.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The shared game object is released and cleared before the process ends.
		if (GameView.game != null) {
			GameView.game.release();
			GameView.game = null;
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		// Ending the process makes all static state, such as AppState, paused and gameEnded, start
		// fresh on the next launch.
		System.exit(0);
	}
	
	@Override
	protected void onStop() {
		// Nothing extra happens here; saving is done in onPause.
		super.onStop();
	}
}
