/*
 * Runs the fade-out of a FadingText on its own thread. The text stays at its starting alpha for
 * the first half of duration, then its alpha falls linearly. The loop ends when owner.visible is
 * cleared or the time is up. Every exit path clears visible and requests a redraw, so an
 * interrupted fade does not leave the text shown.
 */
package com.branora.cotuong;

final class FadeThread extends Thread { 
    private final int duration;
    private FadingText owner;
    
    FadeThread(FadingText owner, int duration) {
        super();        
        this.owner = owner;
        this.duration = duration;
    }
    
    public void run() {
        // An interrupt that arrives before the loop starts ends the fade at once.
        if (Thread.interrupted()) {
            owner.visible = false;
            owner.view.throttledInvalidate(50);
            return;
        }
        try {
            final long startTime = System.currentTimeMillis();
            int alpha = 0;
                
            // 512 / duration takes the alpha from 255 to about 0 across the second half; for
            // example, duration 2000 gives 0.256 per ms, and the value at the very end, -1, is
            // skipped by the check below.
            float alphaPerMilli = 512f / duration;
            while (owner.visible) {
                long rightNow = System.currentTimeMillis();
                
                if (rightNow - startTime >= duration) 
                    owner.visible = false;
                else if (rightNow - startTime >= duration / 2) {
                    alpha = (int)(255 - (rightNow - startTime - duration / 2) * alphaPerMilli);
                    if (alpha > 0)
                        owner.paint.setAlpha(alpha);
                    // During the first half nothing changes, so redraws are only requested while
                    // fading.
                    owner.view.throttledInvalidate(50);
                }
                Thread.sleep(50);
            }
            owner.visible = false;
            owner.view.throttledInvalidate(50);
        }
        catch (InterruptedException e) {
            owner.visible = false;
            owner.view.throttledInvalidate(50);
            e.printStackTrace();
        }
        
    }
}
