/*
 * Draws a pointing-hand cursor from one path built in a 26x16 unit space, stretched to whatever
 * bounds it is given. Drawable state decides visibility: onStateChange sets an internal alpha that
 * draw applies to every layer (shadow, outline, fill, wrist tint, crease lines), and at alpha 0
 * nothing is drawn.
 */
package com.nortevia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** The pointing hand drawn beside a focused or selected view. */
final class HandCursor extends Drawable {
    /**
     * The span of the path coordinates; draw divides the bounds by these, so bounds of 52x32 give
     * a scale of 2 on both axes.
     */
    private static final float baseWidth = 26, baseHeight = 16;

    private final int width, height;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Built in the 26x16 space; the shadow is the same path, offset. */
    private final Path shape = new Path();
    /**
     * Changed only by onStateChange; it starts at 0, so the hand stays hidden until a state
     * arrives.
     */
    private int alpha = 0;

    HandCursor(float density) {
        // Intrinsic size is the base size times density, so a density of 2.5 gives 65x40 pixels.
        width = Math.round(26 * density);
        height = Math.round(16 * density);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        Path.Direction d = Path.Direction.CW;
        shape.addRoundRect(new RectF(12, 4.2f, 25, 8.4f), 2.1f, 2.1f, d);             // index
        shape.addRoundRect(new RectF(8.0f, 0.8f, 15.5f, 5.2f), 2.2f, 2.2f, d);        // middle
        shape.addRoundRect(new RectF(4, 3, 15, 14.5f), 3.5f, 3.5f, d);                 // body
        shape.addRect(new RectF(0.8f, 4, 4.6f, 13.5f), d);                             // wrist
    }

    @Override public void draw(Canvas canvas) {
        if (alpha == 0) return;
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        float sx = getBounds().width() / baseWidth, sy = getBounds().height() / baseHeight;
        canvas.scale(sx, sy);
        // drop shadow
        fill.setColor(0x66000000);
        // setAlpha replaces the colour's own alpha, scaling the shadow to 40% of the hand: 255
        // gives 102, and the dim 110 gives 44.
        fill.setAlpha(alpha * 102 / 255);
        canvas.save();
        canvas.translate(1.1f, 1.1f);
        canvas.drawPath(shape, fill);
        canvas.restore();
        // dark outline under a white fill
        float edge = 1.6f;
        line.setColor(0xFF262A36);
        line.setAlpha(alpha);
        line.setStrokeWidth(edge);
        // The stroke is centred on the path edge, and the fill painted next covers its inner half,
        // so only the outer 0.8 units show as an outline.
        canvas.drawPath(shape, line);
        fill.setColor(0xFFFFFFFF);
        fill.setAlpha(alpha);
        canvas.drawPath(shape, fill);
        fill.setColor(0xFFC3C9DA);
        fill.setAlpha(alpha);
        canvas.drawRect(0.8f, 4, 4.6f, 13.5f, fill); // wrist
        line.setStrokeWidth(0.9f);
        line.setColor(0xFF8A90A6);
        line.setAlpha(alpha);
        canvas.drawLine(8.5f, 9.6f, 14.2f, 9.6f, line);   // metacarpal joints
        canvas.drawLine(8.5f, 12.1f, 14, 12.1f, line);
        canvas.drawLine(12.5f, 4.6f, 12.5f, 8, line);     // index knuckle crease
        canvas.restore();
    }

    @Override protected boolean onStateChange(int[] states) {
        boolean on = false;
        for (int s : states) if (s == android.R.attr.state_focused || s == android.R.attr.state_pressed) on = true;
        // a selected but unfocused view gets a dimmer hand
        boolean selected = false;
        for (int s : states) if (s == android.R.attr.state_selected) selected = true;
        // Focus or press wins over selection; selection alone gives 110 of 255, and neither hides
        // the hand.
        int next = on ? 0xFF : selected ? 0x6E : 0;
        // Returning false when nothing changed tells the caller that no redraw is needed.
        if (next == alpha) return false;
        alpha = next;
        invalidateSelf();
        return true;
    }

    @Override public int getIntrinsicWidth() { return width; }
    @Override public int getIntrinsicHeight() { return height; }
    @Override public boolean isStateful() { return true; }
    /**
     * Left empty, so only state controls visibility.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
