/*
 * Shows a dialog for one step of one track in one sequence, with a row of chance buttons and a row
 * of repeat buttons. AudioEngine holds the values: each button writes its value there, then
 * `refresh` reads both values back and lights the matching buttons, then the caller's `onChange`
 * runs. The button listeners are created before the body of `refresh`, so they reach it through a
 * one-element array. That array is filled before the dialog is shown, so any click finds it set.
 */
package com.jalsavan.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Editor of a single step: chance and repeats.
 * Chance decides in how many passes the step sounds; repeats are quick
 * hits packed into the step.
 */
final class StepEditor {

    static final int[] CHANCES = {100, 75, 50, 25};
    private static final int[] REPEATS = {1, 2, 3, 4};

    private StepEditor() { }

    static void show(final Context c, final int sequence, final int track,
                     final int step, final Runnable onChange) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);

        root.addView(caption(c, "Chance"));
        final TextView[] chances = new TextView[CHANCES.length];
        final TextView[] repeats = new TextView[REPEATS.length];

        // Holder that lets the click lambdas call a Runnable that is assigned later, once every
        // button exists.
        final Runnable[] refresh = new Runnable[1];

        LinearLayout chanceRow = segmentRow(c);
        for (int i = 0; i < CHANCES.length; i++) {
            final int value = CHANCES[i];
            chances[i] = segment(c, value + "%");
            // The order is write, then re-light from the engine's stored value, then notify the
            // caller, so the caller sees the updated step.
            chances[i].setOnClickListener(v -> {
                AudioEngine.setStepChance(sequence, track, step, value);
                refresh[0].run();
                onChange.run();
            });
            // Zero width with weight 1 splits the row evenly, so each of the four segments takes a
            // quarter of it.
            chanceRow.addView(chances[i], new LinearLayout.LayoutParams(0, dp(c, 36), 1));
        }
        root.addView(chanceRow, new LinearLayout.LayoutParams(-1, -2));

        TextView repeatsLabel = caption(c, "Repetições");
        ((LinearLayout.LayoutParams) repeatsLabel.getLayoutParams()).topMargin = dp(c, 14);
        root.addView(repeatsLabel);

        LinearLayout repeatRow = segmentRow(c);
        for (int i = 0; i < REPEATS.length; i++) {
            final int value = REPEATS[i];
            repeats[i] = segment(c, value + "×");
            repeats[i].setOnClickListener(v -> {
                AudioEngine.setStepRepeats(sequence, track, step, value);
                refresh[0].run();
                onChange.run();
            });
            repeatRow.addView(repeats[i], new LinearLayout.LayoutParams(0, dp(c, 36), 1));
        }
        root.addView(repeatRow, new LinearLayout.LayoutParams(-1, -2));

        TextView hint = new TextView(c);
        hint.setText("Chance: em quantas passadas o passo toca. Repetições: batidas rápidas dentro do passo.");
        hint.setTypeface(Theme.SANS);
        hint.setTextSize(12);
        hint.setTextColor(0xFF8C817A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(c, 12);
        root.addView(hint, lp);

        // Lighting comes from the engine, not from the last click. If the stored chance or repeat
        // count matches no entry in the table, no segment in that row is lit.
        refresh[0] = () -> {
            int chance = AudioEngine.getStepChance(sequence, track, step);
            int reps = AudioEngine.getStepRepeats(sequence, track, step);
            for (int i = 0; i < CHANCES.length; i++) light(c, chances[i], CHANCES[i] == chance);
            for (int i = 0; i < REPEATS.length; i++) light(c, repeats[i], REPEATS[i] == reps);
        };
        refresh[0].run();

        // The dialog shows the step number counted from 1, so internal step 0 appears as "Passo
        // 1".
        new KDialog.Builder(c)
            .setTitle("Passo " + (step + 1) + " · " + Tracks.name(track))
            .setView(root)
            .setPositiveButton("Pronto", null)
            .show();
    }

    private static TextView caption(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text.toUpperCase(Locale.ROOT));
        t.setTypeface(Theme.SANS_MEDIUM);
        t.setTextSize(10);
        t.setLetterSpacing(0.14f);
        t.setTextColor(0xFF6E645C);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.bottomMargin = dp(c, 6);
        t.setLayoutParams(lp);
        return t;
    }

    private static LinearLayout segmentRow(Context c) {
        LinearLayout row = new LinearLayout(c);
        int pad = dp(c, 3);
        row.setPadding(pad, pad, pad, pad);
        row.setBackground(Theme.glass(c, 12));
        return row;
    }

    private static TextView segment(Context c, String label) {
        TextView t = new TextView(c);
        t.setText(label);
        t.setTypeface(Theme.MONO);
        t.setTextSize(13);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * A null background clears the highlight drawable from a segment that was lit before.
     */
    private static void light(Context c, TextView v, boolean on) {
        v.setTextColor(on ? 0xFFFFC27A : 0xFF8C817A);
        v.setBackground(on ? Theme.segmentOn(c) : null);
    }

    /**
     * Theme.dp returns a float, and it is rounded to whole pixels for padding, margins and
     * heights.
     */
    private static int dp(Context c, int v) {
        return Math.round(Theme.dp(c, v));
    }
}
