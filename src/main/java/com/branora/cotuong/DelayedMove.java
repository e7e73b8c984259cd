package com.branora.cotuong;

import android.os.Handler;

/**
 * Waits up to 3 s, checking every 100 ms, for the engine to become ready before switching game
 * mode.
 */
final class DelayedMove implements Runnable {
    private final long startTime;
    private final int position;
    private final Handler handler;
    private GameView view;
    
    DelayedMove(GameView view, long startTime_, int position_, Handler handler_) {
        this.view = view;
        startTime = startTime_;
        position = position_;
        handler = handler_;
    }
    
    public void run() {
        if (GameView.game == null || MainActivity.paused) return;
        // After 3 s the mode is switched even if the engine is still not ready. A null game or a
        // paused activity drops the request instead.
        if ((System.currentTimeMillis() - startTime < 3000) && !GameView.game.isReady()) {
            handler.postDelayed(this, 100);
            return;
        }
        view.setGameMode(position);
    }
}
