package com.branora.cotuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.branora.cotuong.engine.BoardCoords;
import com.zepleapp.cotuong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
    @Test
    public void onePlayerMoveGetsTheComputersReply() {
        AppDriver app = new AppDriver();
        app.open(R.id.off_btt_one_player);
        assertEquals(BoardCoords.startFens[0], AppDriver.fen());
        assertEquals("Level 1", UiStrings.levelButtonText + " " + AppState.difficulty);
        // Cannon h3 to e3 (file 7, rank 7 to file 4).
        app.move(7, 7, 4, 7);
        AppDriver.waitFor(() -> GameView.getMoveCount() == 3 && app.ready());
        String fen = AppDriver.fen();
        assertTrue(fen, fen.endsWith("/P1P1P1P1P/1C2C4/9/RNBAKABNR w"));
        assertNotEquals("rnbakabnr/9/1c5c1/p1p1p1p1p", fen.substring(0, 27));
    }
}
