/*
 * Checks MainActivity's menu screen, its outgoing intents, the rating prompt, the exit dialog on
 * back, the game menu's settings and the saving of games per mode. Each test builds the activity
 * through AppDriver, so static game state starts at its defaults. What was started or shown is
 * read back through Robolectric's shadows. The rating test relies on the activity counting
 * launches in the "apprater" preferences and comparing them with the first-launch time.
 */
package com.branora.cotuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.branora.cotuong.engine.BoardCoords;
import com.zepleapp.cotuong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMenuWithItsModeButtons() {
        MainActivity activity = new AppDriver().activity;
        // Right after setup, currentLayout must name the menu layout.
        assertEquals(R.layout.offline_screen, activity.currentLayout);
        for (int id : new int[] { R.id.off_btt_one_player, R.id.off_btt_two_player,
                R.id.off_btt_solveMatch, R.id.off_btt_view_solved }) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            // Every mode button must be visible and show non-empty text.
            assertFalse(button.getText().toString().isEmpty());
        }
    }

    @Test
    public void menuLinksSendTheirIntents() {
        MainActivity activity = new AppDriver().activity;
        activity.findViewById(R.id.button_download).performClick();
        // getNextStartedActivity takes intents in start order, so each click is checked before the
        // next one is made.
        assertEquals("market://search?q=pub:sampledev", nextIntent(activity).getDataString());
        activity.findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=com.zepleapp.cotuong", nextIntent(activity).getDataString());
        activity.findViewById(R.id.button_share).performClick();
        // The share button starts a chooser, which carries the SEND intent in its EXTRA_INTENT.
        Intent share = nextIntent(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.zepleapp.cotuong"));
    }

    @Test
    public void ratingPromptComesAfterSevenLaunchesOverThreeDays() {
        SharedPreferences prefs = rater();
        // Cleared so that the launch count starts at 0 for this test.
        prefs.edit().clear().commit();
        // Six launches on one day: no prompt.
        for (int i = 0; i < 6; i++) assertNull(ratePrompt(new AppDriver().activity));
        // Each new AppDriver counts as one launch.
        assertEquals(6, prefs.getLong("launch_count", 0));
        // 4 * 86400000 ms moves the first launch four days back, past the three days the prompt
        // waits for.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();

        MainActivity activity = new AppDriver().activity;
        // The seventh launch now shows the prompt.
        Button[] buttons = ratePrompt(activity);
        // Later closes the prompt and asks again next time.
        buttons[1].performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Later set no flag, so the eighth launch asks again.
        buttons = ratePrompt(new AppDriver().activity);
        // Never again closes it for good.
        buttons[2].performClick();
        assertTrue(prefs.getBoolean("dontshowrateagain", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the flag lets the next launch show the prompt again, this time to test the rate
        // button.
        prefs.edit().putBoolean("dontshowrateagain", false).commit();
        activity = new AppDriver().activity;
        buttons = ratePrompt(activity);
        // Rate opens the store page and asks no more.
        buttons[0].performClick();
        assertEquals("market://details?id=com.zepleapp.cotuong", nextIntent(activity).getDataString());
        assertTrue(prefs.getBoolean("dontshowrateagain", false));
        int launches = (int) prefs.getLong("launch_count", 0);
        new AppDriver();
        // Once rate is chosen, a further launch leaves launch_count unchanged.
        assertEquals(launches, prefs.getLong("launch_count", 0));
    }

    @Test
    public void backOnTheMenuAsksBeforeLeaving() {
        MainActivity activity = new AppDriver().activity;
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle lets the queued main-thread work finish before the dialog's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second back press shows the same dialog object again.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameMenuSwitchesSoundBoardColoursAndMode() {
        AppDriver app = new AppDriver();
        AppState.soundEnabled = true;
        app.open(R.id.off_btt_solveMatch);
        MainActivity activity = app.activity;

        shadowOf(activity).clickMenuItem(R.id.sound_setting);
        assertFalse(AppState.soundEnabled);
        assertEquals(0, AppState.settings[0]);
        shadowOf(activity).clickMenuItem(R.id.sound_setting);
        assertTrue(AppState.soundEnabled);

        // Seven clicks walk styles 1 to 6 and wrap to 0, and settings[3] mirrors each step.
        for (int style = 1; style <= 7; style++) {
            shadowOf(activity).clickMenuItem(R.id.switch_board_ui);
            assertEquals(style % 7, AppState.boardStyle);
            assertEquals(style % 7, AppState.settings[3]);
        }

        String fen = AppDriver.fen();
        shadowOf(activity).clickMenuItem(R.id.switch_piece_color);
        assertTrue(AppState.colorsSwapped);
        assertEquals(1, AppState.settings[2]);
        // Swapping colours changes only how the pieces look; the position stays the same.
        assertEquals(fen, AppDriver.fen());
        shadowOf(activity).clickMenuItem(R.id.switch_piece_color);
        assertFalse(AppState.colorsSwapped);

        shadowOf(activity).clickMenuItem(R.id.switch_mode);
        // switch_mode toggles between modes 3 and 5, and only mode 5 shows viewsolved_menu.
        assertEquals(5, AppState.gameMode);
        assertTrue(activity.findViewById(R.id.viewsolved_menu).isShown());
        // Waits for the view to be ready before switching back.
        AppDriver.waitFor(app::ready);
        shadowOf(activity).clickMenuItem(R.id.switch_mode);
        assertEquals(3, AppState.gameMode);
        assertFalse(activity.findViewById(R.id.viewsolved_menu).isShown());
    }

    @Test
    public void leavingWithBackSavesTheGameAndReopeningReplaysIt() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_two_player);
        app.move(7, 7, 4, 7);
        app.move(1, 0, 2, 2);
        String fen = AppDriver.fen();
        app.activity.lastBackPressTime = 0;
        app.activity.onBackPressed();
        assertEquals(R.layout.offline_screen, app.activity.currentLayout);

        // Static state is reset and the engine's position cleared, so the restored FEN and count
        // come from what leaving saved.
        AppDriver.resetState();
        GameView.game.resetToFen();
        app.open(R.id.off_btt_two_player);
        assertEquals(fen, AppDriver.fen());
        assertEquals(3, GameView.getMoveCount());
    }

    @Test
    public void aModeWithNoSavedGameYetStartsAtTheOpening() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        app.move(7, 7, 4, 7);
        AppDriver.waitFor(() -> GameView.getMoveCount() == 3 && app.ready());
        app.activity.lastBackPressTime = 0;
        app.activity.onBackPressed();
        app.open(R.id.off_btt_two_player);
        // The one-player game was saved under its own mode, so two-player opens at the opening
        // with a count of 1.
        assertEquals(BoardCoords.startFens[0], AppDriver.fen());
        assertEquals(1, GameView.getMoveCount());
    }

    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /** The rating prompt's rate, later and never buttons; null when it does not show. */
    private static Button[] ratePrompt(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // AlertDialogs, such as the exit dialog, are not the rating prompt; null means no prompt
        // is showing.
        if (dialog == null || !dialog.isShowing() || dialog instanceof AlertDialog) return null;
        Button[] buttons = new Button[3];
        View content = dialog.findViewById(android.R.id.content);
        // The prompt's content holds one group whose children 1, 2 and 3 are the rate, later and
        // never buttons.
        ViewGroup layout = (ViewGroup) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < 3; i++) buttons[i] = (Button) layout.getChildAt(i + 1);
        return buttons;
    }

    private static Intent nextIntent(MainActivity activity) {
        // A missing intent fails the test here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
