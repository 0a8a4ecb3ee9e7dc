/*
 * Builds the dialog that edits one insert slot of one track. A panel of twelve chips selects the
 * effect type, and a fixed-height area below shows either a hint or three knobs for that effect's
 * parameters. Every chip tap and the initial setup go through a single refresh Runnable. It
 * rereads the slot's type from Inserts, highlights the matching chip and rebuilds the knobs. Each
 * knob keeps no value of its own: it reads and writes through Inserts on every draw and drag.
 */
package com.jalsavan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The effect-picker dialog for a track's insert slot: pick an effect, and that effect's own
 * parameter knobs appear below the choices. Knob turns go through {@link Inserts#setParam}.
 */
final class InsertEditor {

    private InsertEditor() {
    }

    /** Opens the picker for {@code track}'s insert {@code slot} (titled "Efeito N · <track>"). */
    static void show(Context ctx, int track, int slot) {
        // Chip panel on top, knob area below.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout chipPanel = new LinearLayout(ctx);
        chipPanel.setOrientation(LinearLayout.VERTICAL);
        chipPanel.setPadding(dp(ctx, 3), dp(ctx, 3), dp(ctx, 3), dp(ctx, 3));
        chipPanel.setBackground(Theme.glass(ctx, 12));

        // 12 type chips: 4 per row, tapping one assigns that effect to the slot.
        final TextView[] chips = new TextView[12];
        // Chips call this to swap the area below (param knobs, or the "pick one above" hint).
        final Runnable[] refresh = new Runnable[1];

        // grid starts null, but i % 4 == 0 at i = 0 creates the first row before any chip is
        // added. New rows begin at i = 0, 4 and 8, giving three rows.
        LinearLayout grid = null;
        for (int i = 0; i < 12; i++) {
            if (i % 4 == 0) {
                grid = new LinearLayout(ctx);
                chipPanel.addView(grid, new LinearLayout.LayoutParams(-1, -2));
            }
            TextView chip = new TextView(ctx);
            // A chip's index is the effect type id it stands for, so Inserts.NAMES needs at least
            // 12 entries.
            chip.setText(Inserts.NAMES[i]);
            chip.setTypeface(Theme.SANS_MEDIUM);
            chip.setTextSize(12.5f);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(ctx, 6), 0, dp(ctx, 6), 0);
            chip.setSingleLine(true);
            final int type = i;
            // The listener reads refresh[0] when tapped, not when created. A lambda cannot capture
            // a local assigned later, so a one-element array holds it; it is filled in below
            // before the dialog opens.
            chip.setOnClickListener(v -> {
                if (Inserts.type(track, slot) != type) {
                    Inserts.setType(track, slot, type); // only when the type actually changes
                }
                refresh[0].run();
            });
            // Width 0 with weight 1 gives the four chips in a row equal shares of its width, each
            // 36dp tall.
            grid.addView(chip, new LinearLayout.LayoutParams(0, dp(ctx, 36), 1));
            chips[i] = chip;
        }
        col.addView(chipPanel, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout knobArea = new LinearLayout(ctx);
        knobArea.setGravity(Gravity.CENTER);
        // The area has a fixed 112dp height, so it stays the same size whether it holds the hint
        // or the knobs.
        LinearLayout.LayoutParams knobLp = new LinearLayout.LayoutParams(-1, dp(ctx, 112));
        knobLp.topMargin = dp(ctx, 12);
        col.addView(knobArea, knobLp);

        TextView hint = new TextView(ctx);
        hint.setText("Escolha um efeito para este canal.");
        hint.setTypeface(Theme.SANS);
        hint.setTextSize(13);
        hint.setTextColor(0xFF8C817A);
        hint.setGravity(Gravity.CENTER);

        // The type is reread from Inserts rather than taken from the tapped chip, so the highlight
        // and the knobs always match the stored state.
        refresh[0] = () -> {
            int type = Inserts.type(track, slot);
            for (int i = 0; i < chips.length; i++) {
                boolean on = i == type;
                chips[i].setTextColor(on ? 0xFFFFC27A : 0xFF8C817A);
                chips[i].setBackground(on ? Theme.segmentOn(ctx) : null);
            }
            // Clearing also detaches the hint. It must have no parent before it is added again,
            // because Android rejects adding a view that already has one.
            knobArea.removeAllViews();
            if (type == Inserts.NONE) {
                knobArea.addView(hint);
            } else {
                // Three knobs, one per parameter of the chosen effect.
                for (int p = 0; p < 3; p++) {
                    final int param = p;
                    // Each knob captures track, slot, param and this refresh's type. Any type
                    // change reruns refresh and replaces the knobs, so a formatter never outlives
                    // its type. PARAM_NAMES[type] needs at least three names.
                    knobArea.addView(new ValueKnob(ctx, Inserts.PARAM_NAMES[type][p],
                            () -> Inserts.param(track, slot, param),
                            v -> Inserts.format(type, param, v),
                            v -> Inserts.setParam(track, slot, param, v)),
                            new LinearLayout.LayoutParams(0, -1, 1));
                }
            }
        };
        // Runs once up front so the dialog opens showing the slot's current effect.
        refresh[0].run();

        new KDialog.Builder(ctx)
                .setTitle("Efeito " + (slot + 1) + " \u00b7 " + Tracks.name(track))
                .setView(col)
                .setPositiveButton("Pronto", null)
                .show();
    }

    private static int dp(Context ctx, int v) {
        // Theme.dp yields a float, which is rounded to whole pixels for padding and layout sizes.
        return Math.round(Theme.dp(ctx, v));
    }

    /** Reads a knob's current 0–1 normalized value. */
    interface Getter {
        float get();
    }

    /** Formats a normalized value as the knob's caption. */
    interface Formatter {
        String format(float normalized);
    }

    /** Applies a new value (always normalized 0–1). */
    interface Setter {
        void set(float normalized);
    }

    /**
     * A drag-value knob. Drags change the value by {@code dragX − dragY} over a 150dp full range;
     * the caption and the applied value come from the supplied {@link Formatter}/{@link Setter}.
     */
    static final class ValueKnob extends View {
        /**
         * Angles follow drawArc: degrees clockwise from 3 o'clock. 135° is lower left, and 135 +
         * 270 = 405° is lower right, leaving a gap at the bottom. A value of 0.5 puts the pointer
         * at 270°, straight up.
         */
        private static final float START = 135f;
        private static final float SWEEP = 270f;

        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final String name;
        private final Getter getter;
        private final Formatter formatter;
        private final Setter setter;
        /**
         * These are set on ACTION_DOWN, so each drag is measured from where it began rather than
         * building up from move to move.
         */
        private float downX, downY, startValue;

        ValueKnob(Context ctx, String name, Getter getter, Formatter formatter, Setter setter) {
            super(ctx);
            this.name = name;
            this.getter = getter;
            this.formatter = formatter;
            this.setter = setter;
            // The track and the value arc share one stroke width, so the arc fully covers the
            // track where it is drawn.
            float stroke = Theme.dp(ctx, 4);

            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            track.setStrokeCap(Paint.Cap.ROUND);
            track.setColor(0xFF211A16);

            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setShadowLayer(Theme.dp(ctx, 5), 0, 0, 0xCCFF6A00);

            pointer.setStrokeWidth(Theme.dp(ctx, 2));
            pointer.setStrokeCap(Paint.Cap.ROUND);
            pointer.setColor(0xFFFFE6C2);
            pointer.setShadowLayer(Theme.dp(ctx, 4), 0, 0, 0xCCFF6A00);

            label.setTypeface(Theme.SANS);
            label.setTextSize(Theme.sp(ctx, 11));
            label.setColor(0xFFA99D94);
            label.setTextAlign(Paint.Align.CENTER);

            value.setTypeface(Theme.MONO);
            value.setTextSize(Theme.sp(ctx, 11.5f));
            value.setColor(0xFFF4ECE4);
            value.setTextAlign(Paint.Align.CENTER);

            setContentDescription(name);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The dial is at most 62dp across. rect is that square inset by 6dp, centred
            // horizontally and aligned to the top; the captions go below it.
            float size = Math.min(getWidth(), Theme.dp(getContext(), 62));
            float pad = Theme.dp(getContext(), 6);
            float cx = getWidth() / 2f;
            rect.set(cx - size / 2f + pad, pad, cx + size / 2f - pad, size - pad);
            canvas.drawArc(rect, START, SWEEP, false, track);
            float v = getter.get();
            // The shader is rebuilt from the current rect each draw, so it follows size changes.
            // It runs from the top-right corner to the bottom-left.
            arc.setShader(Theme.fire(rect.right, rect.top, rect.left, rect.bottom));
            // Values below 0.002 skip the value arc, leaving only the dark track.
            if (v > 0.002f) {
                canvas.drawArc(rect, START, SWEEP * v, false, arc);
            }
            float radius = rect.width() / 2f - Theme.dp(getContext(), 7);
            cap.setShader(new RadialGradient(rect.centerX() - radius * 0.30f, rect.centerY() - radius * 0.45f,
                    radius * 1.5f, new int[]{0xFF3A2E27, 0xFF1A1411, 0xFF0D0A08}, new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius, cap);
            // Same mapping as the arc's end: v = 0 points to 135°, v = 1 to 405°. The pointer runs
            // from 35% to 85% of the cap radius.
            double angle = Math.toRadians(START + SWEEP * v);
            canvas.drawLine(
                    rect.centerX() + (float) Math.cos(angle) * radius * 0.35f,
                    rect.centerY() + (float) Math.sin(angle) * radius * 0.35f,
                    rect.centerX() + (float) Math.cos(angle) * radius * 0.85f,
                    rect.centerY() + (float) Math.sin(angle) * radius * 0.85f, pointer);
            // ascent() is negative, so a baseline at textTop − ascent puts the name's top 4dp
            // below the dial. The value caption's baseline is 16dp lower, computed with label's
            // ascent.
            float textTop = size + Theme.dp(getContext(), 4);
            canvas.drawText(name, cx, textTop - label.ascent(), label);
            canvas.drawText(formatter.format(v), cx,
                    textTop - label.ascent() + Theme.dp(getContext(), 16), value);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    startValue = getter.get();
                    // Stops ancestors from intercepting later moves, so a vertical drag turns the
                    // knob instead of being taken as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Upward and rightward motion both raise the value. For example, from 0.2,
                    // dragging 75dp up with no sideways motion gives 0.2 + 75/150 = 0.7. Results
                    // are clamped to 0–1.
                    float dy = downY - event.getY();
                    float dx = event.getX() - downX;
                    setter.set(Math.max(0f, Math.min(1f, startValue + (dy + dx) / Theme.dp(getContext(), 150))));
                    // The knob keeps no copy of the value: the redraw reads it back through
                    // getter, showing whatever the setter stored.
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger counts as a click, so click listeners and accessibility
                    // click events fire.
                    performClick();
                    return true;
            }
            // Any other action, such as a cancel, is consumed without change, and values already
            // applied during the drag remain.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
