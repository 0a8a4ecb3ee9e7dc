/*
 * Builds a dialog of knobs for the instrument on one track, skipping parameters whose label is
 * empty and placing four knobs in each row. Each knob reads, formats and writes its value through
 * Synths for that track and parameter index. The negative button passes null to Synths.setAll and
 * then reopens the dialog.
 */
package com.jalsavan.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Dialog with the knobs of a track's instrument, four per row. */
final class InstrumentEditor {

    private InstrumentEditor() {}

    static void show(Context context, int track) {
        int instrument = Tracks.instrument(track);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < Synths.PARAMS; i++) {
            String label = Synths.name(instrument, i);
            if (label.isEmpty()) continue;
            // A new 104 dp row starts after every fourth knob actually shown, so skipped
            // parameters leave no gaps.
            if (shown % 4 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                layout.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.round(Theme.dp(context, 104))));
            }
            // Effectively final copy of the loop index for the lambdas below.
            int index = i;
            row.addView(new InsertEditor.ValueKnob(context, label,
                            () -> Synths.get(track, index),
                            value -> Synths.format(instrument, index, value),
                            value -> Synths.set(track, index, value)),
                    new LinearLayout.LayoutParams(0, -1, 1));
            shown++;
        }
        // Pads the last row with empty views of equal weight so its knobs keep the same width as
        // those in full rows; with no knobs at all, row stays null and nothing is added.
        while (row != null && shown % 4 != 0) {
            row.addView(new View(context), new LinearLayout.LayoutParams(0, -1, 1));
            shown++;
        }
        new KDialog.Builder(context)
                .setTitle(Tracks.INSTRUMENT_NAMES[instrument] + " · " + Tracks.name(AudioEngine.midiChannel(track)))
                .setView(layout)
                .setNegativeButton("Padrão", (dialog, which) -> {
                    Synths.setAll(track, instrument, null);
                    // Builds a new dialog so the knobs show the values after the reset; KDialog's
                    // button dismisses the old one before calling this listener.
                    show(context, track);
                })
                .setPositiveButton("Pronto", null)
                .show();
    }
}
