/*
 * Draws a bitmap, or one frame of a bitmap split into a grid, scaled into a rectangle at x, y with
 * its own Paint. The setters only store values: updateBounds must be called after changing
 * position, size or bitmap, because draw reads the cached rectangles. The public constructors
 * always use a 1 by 1 grid, so the whole bitmap is the source.
 */
package com.branora.cotuong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Sprite {
    private int x, y, width, height;
    private int frameWidth, frameHeight;
    private Bitmap bitmap;
    private int index = 0, rows, columns;
    private Rect sourceBounds, destBounds;
    private Paint paint = new Paint();
    private boolean done = false;
    /**
     * Stored for callers; drawing does not read it.
     */
    private int layer;

    public Sprite(int layer, Bitmap bitmap, int x, int y, int width) {
        this(layer, bitmap, x, y, width, width);
    }

    public Sprite(int layer, Bitmap bitmap, int x, int y, int width, int height) {
        this(layer, bitmap, x, y, width, height, 1, 1);
    }

    private Sprite(int layer, Bitmap bitmap, int x, int y, int width, int height, int columns, int rows) {             
        this.bitmap = bitmap;
        this.columns = columns;
        this.rows = rows;       
        this.layer = layer;
        this.frameWidth = this.bitmap.getWidth() / this.columns;
        this.frameHeight = this.bitmap.getHeight() / this.rows;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.done = false;
        // Replaces the field's default Paint with an anti-aliased, filtered one, since bitmaps are
        // scaled into destBounds.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);      
        updateBounds();
    }

    public final int getX() {
        return x;
    }

    public final void setAlpha(float alpha) {
        // alpha is a fraction from 0 to 1; 0.5 gives a paint alpha of 127.
        paint.setAlpha((int) (255 * alpha));
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Recomputes the frame size for the new image, but the source rectangle only changes on
        // the next updateBounds.
        frameWidth = this.bitmap.getWidth() / columns;
        frameHeight = this.bitmap.getHeight() / rows;
    }

    public final void draw(Canvas canvas) {
        // Stretches the source frame to fill destBounds; for example, a 120 px image drawn into a
        // 60 px square is shown at half scale.
        canvas.drawBitmap(bitmap, sourceBounds, destBounds, paint);
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getLayer() {
        return layer;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final boolean isDone() {
        return done;
    }

    public final void reset() {
        done = false;
        // Restores full opacity and rebuilds both rectangles from the current fields.
        paint.setAlpha(255);
        updateBounds();
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final Rect getBounds() {
        // Returns the live rectangle rather than a copy, so it changes on the next updateBounds.
        return destBounds;
    }

    public final void setSize(int size) {
        width = height = size;
    }

    public final Paint getPaint() {
        return paint;
    }

    public final void updateBounds() {
        // Frames are read row by row: index 5 in a 3-column grid is column 2 of row 1.
        int sourceX = (index % columns) * frameWidth;
        int sourceY = (index / columns) * frameHeight;
        
        // The rectangles are created once and then updated in place, avoiding a new allocation on
        // every animation step.
        if (sourceBounds == null)
            sourceBounds = new Rect(sourceX, sourceY, sourceX + frameWidth, sourceY + frameHeight);
        else
            sourceBounds.set(sourceX, sourceY, sourceX + frameWidth, sourceY + frameHeight);
        
        if (destBounds == null)
            destBounds = new Rect(x, y, x + width, y + height);
        else
            destBounds.set(x, y, x + width, y + height);
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

}
