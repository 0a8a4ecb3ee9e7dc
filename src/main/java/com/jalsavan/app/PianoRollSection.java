/*
 * Builds the piano roll section: a bar of chips that drive the activity's shared PianoRollView,
 * above the roll itself. The tool, grid, chord and scale chips pick values from lists through
 * choose() and then update their own label. Note edits go through edited(), which calls
 * a.changed() after the edit runs. A selection listener keeps the selection chips, the paste chip
 * and the velocity label current, and a Tracks listener keeps the track chip current. Both
 * listeners are set on attach and removed on detach, and both are also run once at build time so
 * the bar starts out correct.
 */
package com.jalsavan.app;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The Piano roll section: a bar of the roll's controls above the roll. */
final class PianoRollSection {

    /**
     * The index into this array is also the ordinal of PianoRollView.Tool, so both must list the
     * tools in the same order.
     */
    private static final String[] TOOLS = {"Desenhar", "Selecionar", "Apagar"};

    private PianoRollSection() {}

    static View build(MainActivity a) {
        PianoRollView roll = a.pianoRoll;
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The chip starts empty. The call to showTrack at the end of setup gives it its name and
        // colour.
        TextView track = MainActivity.chip(a, "", null);
        track.setOnClickListener(v -> showTracks(a, track));
        bar.addView(track);
        TextView tool = MainActivity.chip(a, TOOLS[roll.tool().ordinal()], null);
        // The chosen index i is used both as the Tool ordinal and as the index into TOOLS.
        tool.setOnClickListener(v -> choose(a, "Ferramenta", TOOLS, i -> {
            roll.setTool(PianoRollView.Tool.values()[i]);
            tool.setText(TOOLS[i]);
        }));
        bar.addView(tool);
        TextView grid = MainActivity.chip(a, "Grade " + PianoRollView.GRID_NAMES[roll.gridIndex()], null);
        grid.setOnClickListener(v -> choose(a, "Grade", PianoRollView.GRID_NAMES, i -> {
            roll.setGridIndex(i);
            grid.setText("Grade " + PianoRollView.GRID_NAMES[i]);
        }));
        bar.addView(grid);
        TextView scale = MainActivity.chip(a, roll.scale().name, null);
        scale.setOnClickListener(v -> showScales(a, scale));
        bar.addView(scale);
        TextView chord = MainActivity.chip(a, PianoRollView.CHORD_NAMES[roll.chordIndex()], null);
        chord.setOnClickListener(v -> choose(a, "Acorde", PianoRollView.CHORD_NAMES, i -> {
            roll.setChordIndex(i);
            chord.setText(PianoRollView.CHORD_NAMES[i]);
        }));
        bar.addView(chord);
        // Quantize, paste, duplicate and delete change notes, so they go through edited().
        // Selecting all and copying do not, so they call the roll directly.
        bar.addView(MainActivity.chip(a, "Quantizar", v -> edited(a, roll::quantize)));
        bar.addView(MainActivity.chip(a, "Selecionar tudo", v -> roll.selectAll()));
        TextView copy = MainActivity.chip(a, "Copiar", v -> roll.copySelection());
        TextView paste = MainActivity.chip(a, "Colar", v -> edited(a, roll::paste));
        TextView duplicate = MainActivity.chip(a, "Duplicar", v -> edited(a, roll::duplicateSelection));
        TextView delete = MainActivity.chip(a, "Excluir", v -> edited(a, roll::deleteSelection));
        for (TextView chip : new TextView[]{copy, paste, duplicate, delete}) bar.addView(chip);
        TextView velocity = MainActivity.chip(a, "", null);
        velocity.setOnClickListener(v -> showVelocity(a, velocity));
        bar.addView(velocity);
        TextView lane = MainActivity.chip(a, "Veloc.", null);
        // The lane chip is lit while the velocity lane is shown, and each tap flips the lane and
        // redraws the chip.
        lane.setBackground(roll.laneShown() ? Theme.segmentOn(a) : Theme.chip(a));
        lane.setOnClickListener(v -> {
            roll.setLaneShown(!roll.laneShown());
            lane.setBackground(roll.laneShown() ? Theme.segmentOn(a) : Theme.chip(a));
        });
        bar.addView(lane);

        // The chips that act on the selection follow it, and the knob's chip shows its velocity.
        PianoRollView.SelectionListener selection = count -> {
            // With nothing selected, copy, duplicate and delete are disabled and dimmed to 0.4
            // alpha. Paste is hidden whenever the clipboard is empty.
            for (TextView chip : new TextView[]{copy, duplicate, delete}) {
                chip.setEnabled(count > 0);
                chip.setAlpha(count > 0 ? 1f : 0.4f);
            }
            paste.setVisibility(PianoRollView.hasClipboard() ? View.VISIBLE : View.GONE);
            // The 0..1 velocity is shown on a 0–127 scale: 0.5 × 127 = 63.5, which rounds to "Vel
            // 64".
            velocity.setText("Vel " + Math.round(velocityOf(roll) * 127));
        };
        Tracks.Listener tracks = () -> showTrack(roll, track);
        // Running the listener once here sets the chips for the selection as it stands, before any
        // change is reported.
        selection.onSelectionChanged(roll.selectionCount());
        showTrack(roll, track);

        LinearLayout root = MainActivity.section(a, bar, MainActivity.detached(roll));
        // Edits by touch count as changes too; the roll reports each lifted finger as a click.
        roll.setOnClickListener(v -> a.changed());
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // While the section is off screen the roll reports to no listener, and the Tracks
                // listener added here is the same instance removed below.
                roll.setSelectionListener(selection);
                Tracks.addListener(tracks);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                roll.setSelectionListener(null);
                Tracks.removeListener(tracks);
            }
        });
        return root;
    }

    private interface Choice {
        void chosen(int index);
    }

    /**
     * The dialog's item index goes straight to the Choice callback.
     */
    private static void choose(MainActivity a, String title, CharSequence[] items, Choice choice) {
        new KDialog.Builder(a).setTitle(title).setItems(items, (d, i) -> choice.chosen(i)).show();
    }

    /** Runs a note edit on the bar's selection; the project has changed. */
    private static void edited(MainActivity a, Runnable edit) {
        edit.run();
        a.changed();
    }

    private static float velocityOf(PianoRollView roll) {
        // A negative selectionVelocity is read as "no selection", and the drawing velocity is
        // returned instead.
        float selected = roll.selectionVelocity();
        return selected >= 0 ? selected : roll.drawVelocity();
    }

    /** The track chip names the roll's track; a removed track gives way to the first used one. */
    private static void showTrack(PianoRollView roll, TextView chip) {
        // If the roll's track is no longer used, the roll moves to the lowest used track from 0 to
        // 7. If no track is used, it stays where it is.
        if (!Tracks.used(roll.track())) {
            for (int t = 0; t < 8; t++) {
                if (Tracks.used(t)) {
                    roll.setTrack(t);
                    break;
                }
            }
        }
        // The chip takes its name and colour from the track's MIDI channel as given by the engine,
        // not from the track index.
        int channel = AudioEngine.midiChannel(roll.track());
        chip.setText(Tracks.name(channel));
        chip.setTextColor(Tracks.color(channel));
    }

    private static void showTracks(MainActivity a, TextView chip) {
        // used maps each dialog row back to its track number, because unused tracks are left out
        // of the list.
        List<Integer> used = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            if (!Tracks.used(t)) continue;
            int channel = AudioEngine.midiChannel(t);
            SpannableString name = new SpannableString(Tracks.name(channel));
            name.setSpan(new ForegroundColorSpan(Tracks.color(channel)), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            used.add(t);
            names.add(name);
        }
        KDialog.Builder dialog = new KDialog.Builder(a).setTitle("Faixa MIDI")
                .setItems(names.toArray(new CharSequence[0]), (d, i) -> {
                    a.pianoRoll.setTrack(used.get(i));
                    showTrack(a.pianoRoll, chip);
                });
        // With no used tracks the list is empty, so a message says where to add one.
        if (used.isEmpty()) dialog.setMessage("Nenhuma faixa MIDI: adicione uma em Instrumentos.");
        dialog.show();
    }

    /** A root, then a type; or the scales that fit the track's notes, best first. */
    private static void showScales(MainActivity a, TextView chip) {
        PianoRollView roll = a.pianoRoll;
        // Row 0 is "Sugerir" and the note names follow, shifted by one, so a chosen row r stands
        // for root r - 1.
        String[] roots = new String[PianoRollView.ROOT_NAMES.length + 1];
        roots[0] = "Sugerir";
        System.arraycopy(PianoRollView.ROOT_NAMES, 0, roots, 1, PianoRollView.ROOT_NAMES.length);
        choose(a, "Tônica", roots, r -> {
            if (r > 0) {
                choose(a, "Escala em " + roots[r], PianoRollView.SCALE_TYPES, type -> {
                    roll.setScale(new PianoRollView.Scale(r - 1, type));
                    chip.setText(roll.scale().name);
                });
                return;
            }
            // Asks the roll for 6 scale guesses. An empty result means the track has no notes to
            // judge by.
            List<PianoRollView.Scale> guesses = roll.guessScales(6);
            if (guesses.isEmpty()) {
                a.toast("Sem notas nesta faixa para sugerir uma escala");
                return;
            }
            String[] names = new String[guesses.size()];
            for (int i = 0; i < names.length; i++) names[i] = guesses.get(i).name;
            choose(a, "Escalas sugeridas", names, i -> {
                roll.setScale(guesses.get(i));
                chip.setText(roll.scale().name);
            });
        });
    }

    /** The drawing velocity, or the selection's while notes are selected. */
    private static void showVelocity(MainActivity a, TextView chip) {
        PianoRollView roll = a.pianoRoll;
        // The mode is fixed when the dialog opens. If the selection changes while it is open, the
        // knob keeps editing the target it started with.
        boolean selected = roll.selectionCount() > 0;
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.addView(new InsertEditor.ValueKnob(a, selected ? "Seleção" : "Desenho",
                () -> velocityOf(roll),
                v -> String.valueOf(Math.round(v * 127)),
                v -> {
                    // Changing the selection's velocity is a project change and goes through
                    // edited(). Changing the drawing velocity is only a setting, so a.changed() is
                    // not called.
                    if (selected) edited(a, () -> roll.setSelectionVelocity(v));
                    else roll.setDrawVelocity(v);
                    chip.setText("Vel " + Math.round(velocityOf(roll) * 127));
                }), new LinearLayout.LayoutParams(MainActivity.dp(a, 96), MainActivity.dp(a, 104)));
        new KDialog.Builder(a).setTitle("Velocidade").setView(row).setPositiveButton("Pronto", null).show();
    }
}
