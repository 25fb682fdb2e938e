package com.nortevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The scanline-and-mask pass, drawn once per size and laid over the game.
 *
 * <p>A black layer whose alpha darkens the picture in horizontal scanlines
 * (one every 4.5 pixels), a soft vignette toward the corners, and a light
 * column mask.
 */
public class CrtOverlay extends View {
    // How far a scanline dips, and how strongly the vignette darkens the corners.
    private static final double CRT_SCAN_DEPTH = 0.24;
    private static final double CRT_VIG_SIZE   = 0.30;
    // Every third column is kept at full brightness; the others are dimmed a little.
    private static final int PIXELS_PER_MASK = 3;

    private Bitmap layer;

    public CrtOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old layer is freed on every size change; a zero size leaves none, and onDraw then
        // draws nothing.
        if (layer != null) { layer.recycle(); layer = null; }
        if (w <= 0 || h <= 0) return;

        // One scanline every 4.5 pixels: a height of 900 gives 200 cosine periods.
        final double idealScans = h / 4.5;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            double scan = 0.5 + 0.5 * Math.cos(2.0 * Math.PI * (y + 0.5) / h * idealScans);
            double signedY = (y + 0.5) / h - 0.5;
            for (int x = 0; x < w; x++) {
                double signedX = (x + 0.5) / w - 0.5;
                // Brightness left through; the overlay's alpha is what is taken away.
                double shade = (CRT_SCAN_DEPTH * scan + 0.76) * (1.0 - CRT_VIG_SIZE * (signedX * signedX + signedY * signedY));
                shade *= (x % PIXELS_PER_MASK == 0) ? 1.0 : 0.92;
                int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, 1.0 - shade)) * 255.0);
                // Only the alpha is set, so the layer is black.
                px[y * w + x] = (alpha << 24);
            }
        }
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layer.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null) canvas.drawBitmap(layer, 0, 0, null);
    }
}
