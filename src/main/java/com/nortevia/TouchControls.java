package com.nortevia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The on-screen pad over the game: round controls with their names on them, drawn translucent,
 * a pressed one in amber.
 *
 * <p>Every finger presses the control under it; the pressed set is worked out afresh from all
 * fingers on each event, so sliding moves a press and lifting releases it. The listener hears the
 * button word and both triggers whenever one of them changes, and only then.
 */
public class TouchControls extends View {
    interface Listener { void onPad(int buttons, int lt, int rt); }

    // Stand-in bits for the triggers, above the 16-bit button word. The d-pad has no bit of its
    // own: the finger's offset from its centre gives the directions.
    private static final int LT = 1 << 16, RT = 1 << 17, DPAD = 0;

    private static final class Control {
        final String name, label;
        final int bit;
        float fx, fy, fr;
        Control(String name, String label, int bit, float fx, float fy, float fr) {
            this.name = name; this.label = label; this.bit = bit;
            this.fx = fx; this.fy = fy; this.fr = fr;
        }
    }

    private final Listener listener;
    private final Control[] controls;
    /** The button word with the trigger bits above it, as last reported. */
    private int pressed;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchControls(Context c, Listener l) {
        super(c);
        listener = l;
        controls = defaults();
        setWillNotDraw(false);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * c.getResources().getDisplayMetrics().density);
        line.setColor(0x99FFFFFF);
        text.setColor(0xCCFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The default layout for a landscape screen. x is a fraction of the width, y of the height,
     * and the radius a fraction of the shorter side.
     */
    private static Control[] defaults() {
        return new Control[] {
            new Control("dpad", "D-pad", DPAD, 0.14f, 0.66f, 0.20f),
            new Control("a", "A", GameActivity.A, 0.87f, 0.80f, 0.07f),
            new Control("b", "B", GameActivity.B, 0.94f, 0.65f, 0.07f),
            new Control("x", "X", GameActivity.X, 0.80f, 0.65f, 0.07f),
            new Control("y", "Y", GameActivity.Y, 0.87f, 0.50f, 0.07f),
            new Control("l1", "L1", GameActivity.LB, 0.07f, 0.30f, 0.06f),
            new Control("r1", "R1", GameActivity.RB, 0.93f, 0.30f, 0.06f),
            new Control("l2", "L2", LT, 0.07f, 0.12f, 0.06f),
            new Control("r2", "R2", RT, 0.93f, 0.12f, 0.06f),
            new Control("select", "Select", GameActivity.BACK, 0.42f, 0.90f, 0.05f),
            new Control("start", "Start", GameActivity.START, 0.58f, 0.90f, 0.05f),
        };
    }

    void setLayout(String layout) {
        // Format: "name:x,y,r;..." with the names and fractions of defaults(); a named control
        // moves, the others keep their default places. Empty keeps the default layout.
        for (String entry : layout.split(";")) {
            int colon = entry.indexOf(':');
            if (colon < 0) continue;
            String[] v = entry.substring(colon + 1).split(",");
            for (Control k : controls) {
                if (!k.name.equals(entry.substring(0, colon).trim())) continue;
                k.fx = Float.parseFloat(v[0].trim());
                k.fy = Float.parseFloat(v[1].trim());
                k.fr = Float.parseFloat(v[2].trim());
            }
        }
        invalidate();
    }

    private float cx(Control k) { return k.fx * getWidth(); }
    private float cy(Control k) { return k.fy * getHeight(); }
    private float r(Control k) { return k.fr * Math.min(getWidth(), getHeight()); }

    /** The bits a finger at (x, y) presses: the nearest control whose circle holds the point. */
    private int hit(float x, float y) {
        Control best = null;
        float bestD = Float.MAX_VALUE;
        for (Control k : controls) {
            float dx = x - cx(k), dy = y - cy(k), d = dx * dx + dy * dy;
            if (d <= r(k) * r(k) && d < bestD) { best = k; bestD = d; }
        }
        if (best == null) return 0;
        if (best.bit != DPAD) return best.bit;
        // Outside the middle third on an axis presses that way, so corners give diagonals.
        float dx = x - cx(best), dy = y - cy(best), third = r(best) / 3;
        return (dx < -third ? GameActivity.LEFT : 0) | (dx > third ? GameActivity.RIGHT : 0)
             | (dy < -third ? GameActivity.UP : 0) | (dy > third ? GameActivity.DOWN : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A hidden pad holds nothing: fingers left down from before hiding press nothing.
        if (getVisibility() != VISIBLE) return false;
        int action = e.getActionMasked(), held = 0;
        // Every finger still down counts; the one lifting in POINTER_UP does not, and UP or
        // CANCEL leave none.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (action == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex()) continue;
                held |= hit(e.getX(i), e.getY(i));
            }
        }
        report(held);
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Hiding releases everything, so a later show starts clean.
        if (visibility != VISIBLE) report(0);
    }

    private void report(int held) {
        if (held == pressed) return;
        pressed = held;
        invalidate();
        listener.onPad(held & 0xFFFF, (held & LT) != 0 ? 255 : 0, (held & RT) != 0 ? 255 : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control k : controls) {
            float x = cx(k), y = cy(k), r = r(k);
            if (k.bit == DPAD) {
                // A cross inside its circle; each arm lights up on its own.
                float t = r / 3;
                canvas.drawCircle(x, y, r, line);
                arm(canvas, x - r, y - t, x - t, y + t, GameActivity.LEFT);
                arm(canvas, x + t, y - t, x + r, y + t, GameActivity.RIGHT);
                arm(canvas, x - t, y - r, x + t, y - t, GameActivity.UP);
                arm(canvas, x - t, y + t, x + t, y + r, GameActivity.DOWN);
                text.setTextSize(r * 0.16f);
            } else {
                fill.setColor((pressed & k.bit) != 0 ? 0x99FFB020 : 0x40FFFFFF);
                canvas.drawCircle(x, y, r, fill);
                canvas.drawCircle(x, y, r, line);
                text.setTextSize(r * (k.label.length() > 2 ? 0.45f : 0.7f));
            }
            // The label centred on the control: the baseline sits half the text height lower.
            canvas.drawText(k.label, x, y - (text.ascent() + text.descent()) / 2, text);
        }
    }

    private void arm(Canvas canvas, float l, float t, float r, float b, int bit) {
        fill.setColor((pressed & bit) != 0 ? 0x99FFB020 : 0x40FFFFFF);
        canvas.drawRect(l, t, r, b, fill);
        canvas.drawRect(l, t, r, b, line);
    }
}
