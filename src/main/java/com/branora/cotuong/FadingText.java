/*
 * Draws a short text label centred on an anchor point, optionally turned upside down, and can fade
 * it out. show and startFade both fix the draw position from the current text's measured bounds
 * and set visible. startFade also starts a FadeThread that reads and writes paint and visible from
 * another thread, which is why visible is volatile. Before any new display, a running fade is
 * interrupted and joined so it cannot hide the newer text.
 */
package com.branora.cotuong;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class FadingText {
    private int anchorX;
    private String text;
    private int textY;
    private int anchorY;
    private Thread fadeThread;
    private boolean flipped;
    private int textX;
    Paint paint;
    GameView view;
    /**
     * Written both here and by FadeThread, whose loop keeps running only while this stays true.
     */
    volatile boolean visible = false;
    
    public FadingText(GameView view, String text, int x, int y, int w, int h, int color,
    boolean flipped) {
        this.view = view;
        this.anchorX = x;
        this.anchorY = y;
        this.text = text;
        this.flipped = flipped;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(color);
        fitTextSize(paint, this.text, h);
    }
    
    /**
     * Measures at size 100, then scales linearly so the glyph height equals height. For example,
     * 40 px tall at 100 with a target of 20 gives size 50.
     */
    private static float fitTextSize(Paint paint, String text, float height) {
        paint.setTextSize(100);
        paint.setTextScaleX(1);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float f = height / (float)(bounds.bottom - bounds.top) * 100f;
        paint.setTextSize(f);
        return f;
    }
    
    private static int measureHeight(String s, Paint p) {
        Rect bounds = new Rect();        
        p.getTextBounds(s, 0, s.length(), bounds);
        return bounds.bottom - bounds.top;
    }
    
    private static int measureWidth(String s, Paint p) {
        Rect bounds = new Rect();        
        p.getTextBounds(s, 0, s.length(), bounds);
        return bounds.right - bounds.left;
    }
    
    public void configure(GameView view, String text, int x, int y, int w, int h, int color,
    boolean flipped) {
        this.view = view;
        this.anchorX = x;
        this.anchorY = y;
        this.text = text;
        this.flipped = flipped;
        // A fresh Paint is built, so any alpha left over from an earlier fade is dropped.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(color);
        fitTextSize(paint, this.text, h);
    }

    public void setText(String text, int color) {
        this.text = text;
        // Keeps the current text size and draw position; the new text is re-centred only on the
        // next show or startFade.
        paint.setColor(color);
    }

    public void setPosition(int x, int y, int width, int pieceHeight) {
        this.anchorX = x;
        this.anchorY = y;
        // The size is refitted to whatever text is current at this call, while the draw position
        // is recomputed only on the next show or startFade.
        fitTextSize(paint, this.text, pieceHeight);        
    }

    public void setFlipped(boolean val) {
        flipped = val;
    }

    public void draw(Canvas canvas) {
        if (flipped) {
            canvas.save();        
            // Rotating about the anchor flips the label in place, because the text is centred on
            // that same point.
            canvas.rotate(180, anchorX, anchorY);
            canvas.drawText(text, textX, textY, paint);
            canvas.restore();
        }
        else {
            canvas.drawText(text, textX, textY, paint);            
        }
    }

    public void show() {
        if (fadeThread != null) stopFade();
        // Centres horizontally on anchorX and puts the baseline half the glyph height below
        // anchorY; for example, a 30 px tall label at anchorY 100 gets baseline 115.
        textX = anchorX - measureWidth(text, paint) / 2;
        textY = anchorY + measureHeight(text, paint) / 2;
        // Shown slightly translucent, at 200 of 255, while startFade begins fully opaque.
        paint.setAlpha(200);
        visible = true;
        view.throttledInvalidate(50);
    }

    public void hide() {
        // Clearing visible also makes a running FadeThread leave its loop at its next check.
        visible = false;
        view.throttledInvalidate(50);
    }
    
    public boolean isVisible() {
        return visible;
    }

    public void startFade(int duration) {
        // if thread was already working, then stop it
        if (fadeThread != null) stopFade();
        
        textX = anchorX - measureWidth(text, paint) / 2;
        textY = anchorY + measureHeight(text, paint) / 2;
        paint.setAlpha(255);
        visible = true;
        view.throttledInvalidate(50);
        // The thread works directly on this object's paint, view and visible fields.
        fadeThread = new FadeThread(this, duration);
        fadeThread.setDaemon(true);
        fadeThread.start();        
    }
    
    private void stopFade() {
        // in case an old animation exists, cancel it
        if (fadeThread != null) {
            Thread moribund = fadeThread;
            fadeThread = null;    
            moribund.interrupt();
            // Waits until the old thread has hidden its text, so it can't hide the text shown next.
            try {
                moribund.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
}
