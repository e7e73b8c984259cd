/*
 * Lays out and draws one labelled button on a Canvas. The constructor, update and setText store
 * their inputs and call layout, which caches the background rect, the icon rect and the text
 * origin. draw then paints from those cached values alone. Text wider than the button is squeezed
 * with a horizontal text scale instead of being cut off. The getters expose the stored position,
 * size and index so that callers can hit-test touches against the button.
 */
package com.branora.cotuong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A board button drawn as three layers: a translucent background filling the whole area, a
 * square icon centred at the top, and one line of text along the bottom edge.
 */
public final class BoardButton {
    private Bitmap icon;
    private int index;
    private Paint backgroundPaint;
    /**
     * Covers the whole button area; layout reuses this rect rather than allocating a new one.
     */
    private Rect bitmapBounds;
    /**
     * The square icon area, centred horizontally and flush with the button's top edge.
     */
    private Rect iconBounds;
    private Bitmap background;
    private int width;  
    private float textSize;
    /**
     * Together with textX, the left end of the text baseline, set only by layout.
     */
    private int textY;
    private int textX;
    private int height;
    private Paint textPaint;
    private int x;
    private int y;
    private String text;
    private Paint iconPaint;

    public BoardButton(int index, String text, Bitmap background, Bitmap icon, int x, int y, int w, int h, float textSize) {
        this.background = background;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.height = h;
        this.width = w;
        this.index = index;
        this.text = text;
        this.textSize = textSize;       
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);
        iconPaint.setDither(true);
        
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setDither(true);
        // An alpha of 180 out of 255 lets whatever is behind the background show through.
        backgroundPaint.setAlpha(180);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setColor(Color.WHITE);
        layout();
    }
    
    /**
     * Recomputes the cached rects and the text origin from the current fields. draw() only reads
     * those cached values, so every change to text, size or position must be followed by this.
     */
    private void layout() {
        // The scale is reset before measuring, so a squeeze left by an earlier layout does not
        // shrink the measured bounds.
        textPaint.setTextScaleX(1.0F);
        textPaint.setTextSize(textSize);
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // Two extra pixels separate the text from the icon above it.
        int textHeight = rect.bottom - rect.top + 2;
        
        // The icon is square, with a side equal to the smaller of the width and the height left
        // above the text. For example, width 60, height 80 and text height 20 give an icon of 60.
        int iconSize = (width < (height - textHeight)) ? width : (height - textHeight);
        
        if (bitmapBounds == null)
            bitmapBounds = new Rect(x, y, x + width, y + height);
        else
            bitmapBounds.set(x, y, x + width, y + height);
        // Example: x 10, width 60 and icon size 40 give left 10 + 10 = 20, right 10 + 30 + 20 =
        // 60, top y and bottom y + 40.
        if (iconBounds == null)
            iconBounds = new Rect(x + (width - iconSize) / 2, y, x + width / 2 + iconSize / 2, y + iconSize);
        else
            iconBounds.set(x + (width - iconSize) / 2, y, x + width / 2 + iconSize / 2, y + iconSize);
        
        textPaint.setTextScaleX(1.0F);
        rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textWidth = rect.right - rect.left;
        // shrink the text horizontally when it is wider than the label, otherwise center it
        float ratio = ((float)(width - 2)) / textWidth;
        float offset;
        
        // For example, width = 60 and text 116 px wide give a ratio of 0.5, so the text is squeezed
        // into 58 px starting at x. Empty text measures 0 wide, the float ratio becomes Infinity,
        // and the text is centred.
        if (ratio >= 1.0F) {
            textPaint.setTextScaleX(1);
            // This is integer division, so width 60 and text 45 px wide give an offset of 7.
            offset = (width - textWidth) / 2;
        }
        else {
            textPaint.setTextScaleX(ratio);
            offset = 0;
        }
        textX = (int)(x + offset);
        // The baseline sits 2 px above the bottom edge, so descenders may be clipped.
        textY = y + height - 2;
    }

    public final int getX() {
        return x;
    }

    /**
     * Replaces every input at once and lays out a single time, instead of one setter and one
     * layout per field.
     */
    public final void update(int index, String text, Bitmap background, Bitmap icon, int x, int y, int width, int height, float textSize) {
        this.background = background;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.index = index;
        this.text = text;
        this.textSize = textSize;
        layout();
    }

    /**
     * No layout is needed here, because draw scales whatever bitmap is set into the unchanged
     * iconBounds.
     */
    public final void setIcon(Bitmap bitmap) {
        icon = bitmap;        
    }

    /**
     * The order matters: the text is drawn last so it stays on top of the icon and the background.
     */
    public final void draw(Canvas canvas) {
        // A null source rect draws the whole bitmap, scaled into the destination rect.
        canvas.drawBitmap(background, null, bitmapBounds, backgroundPaint);
        canvas.drawBitmap(icon, null, iconBounds, iconPaint);
        canvas.drawText(text, textX, textY, textPaint);
    }

    public final void setText(String text) {
        this.text = text;
        layout();
    }

    public final int getY() {
        return y;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getIndex() {
        return index;
    }
    
}
