/*
 * Builds the Master panel and opens the mixer's per-channel send and colour dialogs. Every knob is
 * an InsertEditor.ValueKnob with three lambdas: one reads the live value as 0..1, one formats it,
 * and one writes it back and then calls a.changed(). The panel has one group of three knobs per
 * return bus from Sends, then the master level knob and a limiter chip. The dialogs are built anew
 * on each call and apply their edits as soon as they happen, so their "Pronto" button has no
 * listener.
 */
package com.jalsavan.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The Master section, and the mixer's send and colour dialogs. */
final class MasterSection {

    /** The master level's range in dB (ProjectStore's). */
    private static final float MIN_DB = -24f, MAX_DB = 6f;

    private MasterSection() {}

    /** The return buses' knobs, then the master level and the limiter. */
    static View build(MainActivity a) {
        LinearLayout panel = MainActivity.panel(a);
        // b is copied into the final bus (and p into param) because the lambdas can only capture
        // effectively final locals.
        for (int b = 0; b < Sends.BUSES; b++) {
            final int bus = b;
            LinearLayout group = new LinearLayout(a);
            group.setOrientation(LinearLayout.VERTICAL);
            group.addView(heading(a, Sends.BUS_NAMES[b]));
            LinearLayout row = new LinearLayout(a);
            // Each bus gets exactly three knobs, so Sends.BUS_PARAM_NAMES[b] needs at least three
            // entries.
            for (int p = 0; p < 3; p++) {
                final int param = p;
                row.addView(new InsertEditor.ValueKnob(a, Sends.BUS_PARAM_NAMES[b][p],
                        () -> Sends.busParam(bus, param),
                        v -> Sends.formatBus(bus, param, v),
                        v -> {
                            Sends.setBusParam(bus, param, v);
                            a.changed();
                        }), knobParams(a));
            }
            group.addView(row);
            panel.addView(group);
        }

        panel.addView(heading(a, "Master"));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The knob's 0..1 maps linearly onto MIN_DB..MAX_DB, a 30 dB span: v = 0.8 gives -24 + 0.8
        // × 30 = 0 dB, shown as "+0.0 dB", and the getter turns 0 dB back into (0 + 24) / 30 =
        // 0.8.
        row.addView(new InsertEditor.ValueKnob(a, "Nível",
                () -> (AudioEngine.getMasterLevel() - MIN_DB) / (MAX_DB - MIN_DB),
                v -> String.format(Locale.ROOT, "%+.1f dB", MIN_DB + v * (MAX_DB - MIN_DB)),
                v -> {
                    AudioEngine.setMasterLevel(MIN_DB + v * (MAX_DB - MIN_DB));
                    a.changed();
                }), knobParams(a));
        // The chip starts with no text or listener; showLimiter fills in its label and look before
        // the row is shown.
        TextView limiter = MainActivity.chip(a, "", null);
        limiter.setOnClickListener(v -> {
            // The engine's flag is flipped first, and showLimiter then reads it back, so the chip
            // follows the engine rather than a local copy.
            AudioEngine.setLimiter(!AudioEngine.getLimiter());
            showLimiter(limiter);
            a.changed();
        });
        showLimiter(limiter);
        row.addView(limiter);
        panel.addView(row);

        // The bus groups and the master row can be taller than the screen, so the panel sits
        // inside a ScrollView.
        ScrollView scroll = new ScrollView(a);
        scroll.addView(panel);
        return scroll;
    }

    /** A knob per bus over the channel's send levels. */
    static void showSends(MainActivity a, int track) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        for (int b = 0; b < Sends.BUSES; b++) {
            final int bus = b;
            row.addView(new InsertEditor.ValueKnob(a, Sends.BUS_NAMES[b],
                    () -> Sends.level(track, bus),
                    v -> Math.round(v * 100) + "%",
                    v -> {
                        Sends.setLevel(track, bus, v);
                        a.changed();
                    }), knobParams(a));
        }
        new KDialog.Builder(a)
                .setTitle("Envios \u00b7 " + Tracks.name(track))
                .setView(row)
                .setPositiveButton("Pronto", null)
                .show();
    }

    /** The palette's colours, each a swatch, and "Padrão" (the channel's default). */
    static void showColors(MainActivity a, int track) {
        // The array has one more slot than the palette, and that last slot is "Padrão".
        CharSequence[] items = new CharSequence[Patterns.PALETTE.length + 1];
        for (int i = 0; i < Patterns.PALETTE.length; i++) items[i] = PatternsSection.colorItem("Cor " + (i + 1), Patterns.PALETTE[i]);
        items[Patterns.PALETTE.length] = "Padrão";
        new KDialog.Builder(a)
                .setTitle("Cor \u00b7 " + Tracks.name(track))
                .setItems(items, (d, which) -> {
                    // Choosing "Padrão" (which == PALETTE.length) stores 0 as the channel's
                    // colour. Any other item stores that palette entry.
                    Tracks.setColor(track, which < Patterns.PALETTE.length ? Patterns.PALETTE[which] : 0);
                    a.changed();
                })
                .show();
    }

    /**
     * Sets the text, text colour and background from the limiter's current engine state, both at
     * build time and after each toggle.
     */
    private static void showLimiter(TextView chip) {
        boolean on = AudioEngine.getLimiter();
        chip.setText(on ? "Limitador ligado" : "Limitador desligado");
        chip.setTextColor(on ? 0xFFFFC27A : 0xFF8C817A);
        chip.setBackground(on ? Theme.segmentOn(chip.getContext()) : Theme.chip(chip.getContext()));
    }

    private static TextView heading(MainActivity a, String text) {
        TextView heading = new TextView(a);
        heading.setText(text);
        heading.setTypeface(Theme.SANS_BOLD);
        heading.setTextSize(14);
        heading.setTextColor(0xFFF4ECE4);
        heading.setPadding(0, MainActivity.dp(a, 8), 0, MainActivity.dp(a, 4));
        return heading;
    }

    private static LinearLayout.LayoutParams knobParams(MainActivity a) {
        return new LinearLayout.LayoutParams(MainActivity.dp(a, 80), MainActivity.dp(a, 104));
    }
}
