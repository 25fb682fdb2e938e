package com.nortevia;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The panels on the second screen: the place, the gil, each party member's HP, MP and ATB, each
 * enemy's HP in battle, the guide book, and under them the command deck (bottom_buttons).
 *
 * <p>Four times a second it reads {@link GameActivity#companionState()}, the engine's state as
 * JSON. The fields read:
 * <pre>
 *   loc      the place, with the game's text markup (see {@link #clean})
 *   gil      the party's money
 *   battle   true in battle; enemies are shown only then
 *   party    [{name, hp, mhp, mp, mmp, atb}]   mhp and mmp are the maximums; atb is the gauge
 *            from 0 (empty) to 1 (full: the member can act)
 *   enemies  [{name, hp, mhp}]
 * </pre>
 * A missing field reads as empty or 0. No state (no engine, null, empty or not JSON) leaves the
 * panels empty.
 */
public class CompanionView extends LinearLayout {
    /** The app the book opens when there is no guide page. */
    static final String PIXEL_GUIDE = "app.nanostack.pixelguide";

    /** A Save or Load answer stays on the panel this long. */
    private static final long REPLY_MS = 5000;

    private final float d;
    private final TextView place, gil, status;
    private final LinearLayout party, enemies;
    // The state last drawn; an unchanged one is not laid out again.
    private String shown = "";
    private String reply = "";
    private long replyUntil;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            show(GameActivity.companionState());
            long now = System.currentTimeMillis();
            String guide = GuideInstaller.status;
            // A Save/Load answer while it lasts, else the Pixel Guide install's progress.
            status.setText(now < replyUntil ? reply
                    : guide != null && now < GuideInstaller.statusUntil ? guide : "");
            postDelayed(this, 250);
        }
    };

    public CompanionView(Context c) {
        super(c);
        d = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setBackgroundColor(android.graphics.Color.rgb(12, 14, 24));
        int pad = (int) (12 * d);
        setPadding(pad, pad, pad, pad);

        // Top line: the place, the gil and the book.
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        place = text(c, 20, 0xFFFFFFFF);
        top.addView(place, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        gil = text(c, 18, 0xFFFFE08A);
        top.addView(gil);
        View book = new View(c) {
            // A drawn open book: two pages meeting at the spine.
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                pen.setColor(0xFFDCD6C4);
                pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(2.4f * d);
                pen.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawRect(w * 0.18f, h * 0.28f, w * 0.5f, h * 0.72f, pen);
                canvas.drawRect(w * 0.5f, h * 0.28f, w * 0.82f, h * 0.72f, pen);
            }
        };
        book.setContentDescription("Guide");
        book.setBackground(keycap());
        book.setOnClickListener(v -> book());
        LayoutParams bp = new LayoutParams((int) (48 * d), (int) (48 * d));
        bp.leftMargin = (int) (12 * d);
        top.addView(book, bp);
        addView(top);

        party = new LinearLayout(c);
        party.setOrientation(VERTICAL);
        addView(party);
        enemies = new LinearLayout(c);
        enemies.setOrientation(VERTICAL);
        enemies.setPadding(0, (int) (12 * d), 0, 0);
        addView(enemies);
        // The space left over goes between the panels and the deck.
        addView(new View(c), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        status = text(c, 14, 0xFFB8C4DC);
        addView(status);

        if (Settings.prefs(c).getBoolean("bottom_buttons", true)) {
            LinearLayout deck = new LinearLayout(c);
            deck.setPadding(0, (int) (8 * d), 0, 0);
            // The top face button (Y) opens the game's menu.
            key(deck, "Menu", () -> GameActivity.tapFromPanel(GameActivity.Y));
            key(deck, "Save", () -> GameActivity.keepStateFromPanel(this::say));
            // Restoring copies a file, so it runs off the UI thread; the answer comes back here.
            key(deck, "Load", () -> new Thread(() ->
                    GameActivity.loadLatestFromPanel(r -> post(() -> say(r)))).start());
            key(deck, "Speed", () -> GameActivity.commandFromPanel(GameActivity.HIGH_SPEED));
            key(deck, "Battles", () -> GameActivity.commandFromPanel(GameActivity.NO_ENCOUNTERS));
            key(deck, "Battle+", () -> GameActivity.commandFromPanel(GameActivity.BATTLE_ASSIST));
            addView(deck);
        }
    }

    /**
     * The place name as a player reads it: every [..] and {..} of the game's text markup left
     * out, runs of spaces made one, trimmed. For example "[FFFFFF]Dali {W12}Inn " gives
     * "Dali Inn". Null gives "".
     */
    static String clean(String loc) {
        return loc == null ? ""
                : loc.replaceAll("\\[[^\\]]*\\]|\\{[^}]*\\}", "").replaceAll("\\s+", " ").trim();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /** Lays out a state from the engine; null, empty or broken JSON empties the panels. */
    void show(String state) {
        if (state == null) state = "";
        if (state.equals(shown)) return;
        shown = state;
        JSONObject s;
        try { s = new JSONObject(state); } catch (Exception e) { s = new JSONObject(); }
        place.setText(clean(s.optString("loc")));
        gil.setText(s.has("gil") ? s.optLong("gil") + " G" : "");
        party.removeAllViews();
        JSONArray p = s.optJSONArray("party");
        for (int i = 0; p != null && i < p.length(); i++) {
            JSONObject m = p.optJSONObject(i);
            if (m == null) continue;
            float atb = (float) m.optDouble("atb", 0);
            row(party, m.optString("name"), "HP " + m.optInt("hp") + "/" + m.optInt("mhp")
                    + "   MP " + m.optInt("mp") + "/" + m.optInt("mmp"),
                    atb, atb >= 1 ? 0xFFFFE08A : 0xFF6FA8FF, "ATB " + Math.round(atb * 100) + "%");
        }
        enemies.removeAllViews();
        JSONArray e = s.optBoolean("battle") ? s.optJSONArray("enemies") : null;
        for (int i = 0; e != null && i < e.length(); i++) {
            JSONObject m = e.optJSONObject(i);
            if (m == null) continue;
            int mhp = m.optInt("mhp");
            float hpFill = mhp > 0 ? m.optInt("hp") / (float) mhp : 0;
            row(enemies, m.optString("name"), "HP " + m.optInt("hp") + "/" + mhp,
                    hpFill, 0xFFE0605A, "HP " + Math.round(hpFill * 100) + "%");
        }
    }

    /** One member or enemy: the name and numbers on a line, a gauge under them. */
    private void row(LinearLayout into, String name, String numbers, float fill, int color,
                     String gauge) {
        Context c = getContext();
        LinearLayout line = new LinearLayout(c);
        line.setPadding(0, (int) (6 * d), 0, 0);
        TextView who = text(c, 16, 0xFFFFFFFF);
        who.setText(name);
        line.addView(who, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView n = text(c, 16, 0xFFDCD6C4);
        n.setText(numbers);
        line.addView(n);
        into.addView(line);
        final float f = Math.max(0, Math.min(1, fill));
        View bar = new View(c) {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight(), r = h / 2;
                pen.setColor(0xFF2A2D3A);
                canvas.drawRoundRect(0, 0, w, h, r, r, pen);
                pen.setColor(color);
                if (f > 0) canvas.drawRoundRect(0, 0, Math.max(h, w * f), h, r, r, pen);
            }
        };
        bar.setContentDescription(gauge);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (6 * d));
        lp.topMargin = (int) (3 * d);
        into.addView(bar, lp);
    }

    /** A Save or Load answer, shown for a few seconds. */
    private void say(String text) {
        reply = text;
        replyUntil = System.currentTimeMillis() + REPLY_MS;
        status.setText(text);
    }

    /**
     * With a guide page the book opens and closes it. Otherwise it opens Pixel Guide on this
     * screen, or installs it when missing, the install's progress showing on the panel.
     */
    private void book() {
        if (GameActivity.hasGuide()) { GameActivity.toggleGuideFromPanel(); return; }
        Context c = getContext();
        int display = getDisplay() != null ? getDisplay().getDisplayId() : Display.DEFAULT_DISPLAY;
        Intent open = c.getPackageManager().getLaunchIntentForPackage(PIXEL_GUIDE);
        if (open == null) { GuideInstaller.start(c, display); return; }
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(display);
        c.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle());
        GameActivity.guideOpened();
    }

    private void key(LinearLayout deck, String label, Runnable action) {
        TextView k = text(getContext(), 16, 0xFFFFFFFF);
        k.setText(label);
        k.setGravity(Gravity.CENTER);
        k.setPadding(0, (int) (10 * d), 0, (int) (10 * d));
        k.setBackground(keycap());
        k.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); });
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = lp.rightMargin = (int) (3 * d);
        deck.addView(k, lp);
    }

    /** Rounded key: a vertical gradient with a light rim, as the guide's back tab. */
    private GradientDrawable keycap() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xF06A7088, 0xF02A2D3A});
        g.setCornerRadius(10 * d);
        g.setStroke((int) (2 * d), 0xFFDCD6C4);
        return g;
    }

    private static TextView text(Context c, float sp, int color) {
        TextView t = new TextView(c);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }
}
