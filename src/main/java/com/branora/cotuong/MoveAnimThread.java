/*
 * Moves a piece sprite in a straight line from its start point at the given per-millisecond
 * speeds, redrawing every 25 ms until duration passes or view.locked is set. It then snaps the
 * sprite to its end point at full opacity and moves the shared GameView.selectedHighlight to the
 * destination with the piece image, creating it at half alpha when absent. After that it asks the
 * view to check the game state unless locked, clears view.animating and performs any pending board
 * flip. An interrupt during the loop runs the same finishing steps.
 */
package com.branora.cotuong;

import android.graphics.Bitmap;

final class MoveAnimThread extends Thread {
    private GameView view;
    private final Sprite sprite;
    private final long startTime;
    private final long duration;
    private final int startX, endX;
    private final float xSpeed;
    private final int startY, endY;
    private final float ySpeed;
    private final Bitmap pieceImage;
    private final boolean notifyOnFinish;
    
    MoveAnimThread(GameView view, Sprite sprite_, long startTime_, long duration_,
                int startX_, float xSpeed_, int startY_, float ySpeed_, Bitmap pieceImage_, 
                int endX_, int endY_, boolean notifyOnFinish_) {
        super();
        this.view = view;
        sprite = sprite_;
        startTime = startTime_;
        duration = duration_;
        startX = startX_;
        endX = endX_;
        startY = startY_;
        endY = endY_;
        xSpeed = xSpeed_;
        ySpeed = ySpeed_;
        pieceImage = pieceImage_; 
        notifyOnFinish = notifyOnFinish_;
    }
    
    public void run() {
        // An interrupt that arrives before the thread starts skips the move entirely, leaving the
        // sprite and highlight unchanged.
        if (Thread.interrupted()) return;
        try {
            // turn piece translucent during movement
            sprite.setAlpha(0.5f);
            
            // Position is derived from elapsed time rather than stepped, so a late wake-up does
            // not slow the move; for example, xSpeed 0.4 px/ms after 100 ms puts x 40 px past
            // startX.
            while (!view.locked && System.currentTimeMillis() - startTime < duration) {
                long rightNow = System.currentTimeMillis();
                long elapsed = rightNow - startTime;
                sprite.setX((int) (startX + xSpeed * elapsed));
                sprite.setY((int) (startY + ySpeed * elapsed));
                sprite.updateBounds();
                view.postInvalidate();
                sleep(25);
            }
            
            // finalize sprite to its destination
            if (GameView.selectedHighlight == null) {
                // The highlight is a static field shared across moves; an existing one is reused
                // and repositioned rather than replaced.
                GameView.selectedHighlight = new Sprite(0, pieceImage, endX, endY, view.pieceSize);
                GameView.selectedHighlight.setAlpha(0.5f);
            }
            else {
                GameView.selectedHighlight.setDone(false);
                GameView.selectedHighlight.setX(endX);
                GameView.selectedHighlight.setY(endY);
                GameView.selectedHighlight.setBitmap(pieceImage);
                GameView.selectedHighlight.updateBounds();
            }
            
            sprite.setX(endX);
            sprite.setY(endY);
            sprite.setAlpha(1f);           
            sprite.updateBounds();
            
            // Skipped while locked, which is also the case that ends the loop above early.
            if (!view.locked)
                view.checkGameState(notifyOnFinish);
            view.animating = false;
            // A flip requested during the move is applied only now, after the sprite has reached
            // its end point.
            if (AppState.flipPending) 
                view.flipBoard();
            view.postInvalidate();
        }
        catch (InterruptedException e) {
            if (GameView.selectedHighlight == null) {
                GameView.selectedHighlight = new Sprite(0, pieceImage, endX, endY, view.pieceSize);
                GameView.selectedHighlight.setAlpha(0.5f);
            }
            else {
                GameView.selectedHighlight.setDone(false);
                GameView.selectedHighlight.setX(endX);
                GameView.selectedHighlight.setY(endY);
                GameView.selectedHighlight.setBitmap(pieceImage);
                GameView.selectedHighlight.updateBounds();                    
            }
            
            sprite.setX(endX);
            sprite.setY(endY);
            sprite.setAlpha(1f);
            sprite.updateBounds();
            // On this path animating is cleared before the game-state check, and a flip takes the
            // place of the plain redraw.
            view.animating = false;
            if (!view.locked) 
                view.checkGameState(notifyOnFinish);
            if (AppState.flipPending) 
                view.flipBoard();
            else
                view.postInvalidate();
            e.printStackTrace();
        }        
    }
}
