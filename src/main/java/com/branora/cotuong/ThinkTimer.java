/*
 * Counts down one search's time limit, showing the whole seconds left in the shared timer view on
 * each tick. When time runs out it calls stop(false), which stops the search but still lets its
 * result be handed on.
 */
package com.branora.cotuong;

import android.os.CountDownTimer;

/**
 * Countdown for one search.
 */
final class ThinkTimer extends CountDownTimer {
    private AiSearch owner;
    
    ThinkTimer(AiSearch owner, long duration, long interval) {
        super(duration, interval);
        this.owner = owner;
    }
    
    public void onFinish() { owner.stop(false); }
    
    public void onTick(long millis) {
        // Integer division truncates, so 3999 ms left shows as 3.
        if (MainActivity.thinkTimer != null) 
            MainActivity.thinkTimer.setText(String.valueOf(millis / 1000));
    } 
}
