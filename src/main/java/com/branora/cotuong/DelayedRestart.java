/*
 * Polls the shared game engine from the given Handler, reposting itself until the engine reports
 * ready or the time runs out. It then restarts the view with the stored kind.
 */
package com.branora.cotuong;

import android.os.Handler;

/**
 * Waits up to 3 s, checking every 100 ms, for the engine to become ready before restarting the
 * game.
 */
final class DelayedRestart implements Runnable {
    /**
     * Set once, when the request is made, so the 3 s limit counts from then and not from the
     * latest poll: a request posted at t restarts at t + 3000 at the latest.
     */
    private final long startTime;
    private final int kind;
    private final Handler handler;
    private GameView view;
    
    DelayedRestart(GameView view, long startTime_, int kind_, Handler handler_) {
        this.view = view;
        startTime = startTime_;
        kind = kind_;
        handler = handler_;
    }
    
    public void run() {
        if (GameView.game == null || MainActivity.paused) return;
        // After 3 s the game is restarted even if the engine is still not ready. A null game or a
        // paused activity drops the request instead.
        if ((System.currentTimeMillis() - startTime < 3000) && !GameView.game.isReady()) {
            handler.postDelayed(this, 100);
            return;
        }
        view.restart(kind);
    }
}
