/*
 * Builds the Padrões section: a bar of pattern chips, a "Padrão…" menu chip and a focus-mode
 * button, above the activity's sequencer view. The chip row is rebuilt from Patterns every time
 * something changes. Its listener is registered only while the section is attached to a window,
 * and the row is redrawn on attach as well, because changes made while detached were never heard.
 * The menu opens dialogs for the current pattern (clear, colour, swing, copy) and for removing the
 * last pattern. Holding a track in the sequencer opens showSound, which lists that track's engine
 * parameters and its kit and sample actions.
 */
package com.jalsavan.app;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The Padrões section: the pattern bar above the step sequencer, and each track's sound. */
final class PatternsSection {

    private PatternsSection() {}

    static View build(MainActivity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout chips = new LinearLayout(a);
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(chips);
        // Width 0 with weight 1 lets the chip scroller take whatever width is left, so the menu
        // chip and the focus button stay visible however many patterns exist.
        bar.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(MainActivity.chip(a, "Padrão…", v -> showMenu(a)));
        FrameLayout focus = new FrameLayout(a);
        showFocusButton(a, focus);
        bar.addView(focus);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // A long press on a sequencer track opens that track's sound dialog.
        a.sequencer.setOnTrackHold(track -> showSound(a, track));
        // Height 0 with weight 1 makes the sequencer fill everything below the bar.
        root.addView(MainActivity.detached(a.sequencer), new LinearLayout.LayoutParams(-1, 0, 1));

        // The listener is kept in one variable so the instance added on attach is the same one
        // removed on detach.
        Patterns.Listener listener = () -> showPatterns(a, chips);
        showPatterns(a, chips);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                Patterns.addListener(listener);
                // Redrawn here because any pattern change made while the view was detached was
                // missed.
                showPatterns(a, chips);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                Patterns.removeListener(listener);
            }
        });
        return root;
    }

    /** One chip per pattern, in its colour, the current one lit; then "+". */
    private static void showPatterns(MainActivity a, LinearLayout chips) {
        // The row is cleared and rebuilt in full, so the chip count always matches
        // Patterns.count() plus the "+" chip.
        chips.removeAllViews();
        for (int i = 0; i < Patterns.count(); i++) {
            int index = i;
            TextView chip = MainActivity.chip(a, Patterns.name(i), v -> {
                Patterns.select(index);
                a.changed();
            });
            chip.setTextColor(Patterns.color(i));
            chip.setSelected(i == Patterns.current());
            // Only the current pattern's chip gets the lit background. The others keep the
            // background that MainActivity.chip gives them.
            if (i == Patterns.current()) chip.setBackground(Theme.segmentOn(a));
            chips.addView(chip);
        }
        chips.addView(MainActivity.chip(a, "+", v -> {
            int added = Patterns.add();
            // A negative index means no pattern was added, and the toast reports the limit.
            if (added < 0) {
                a.toast("Limite de 64 padrões");
                return;
            }
            // add() tells no listener: selecting the new pattern does.
            Patterns.select(added);
            a.changed();
        }));
    }

    private static void showFocusButton(MainActivity a, FrameLayout holder) {
        // The button is built for the state at this moment. A click flips the mode and rebuilds
        // the button, so `on` never goes stale.
        boolean on = a.sequencer.focusMode();
        NavItem button = new NavItem(a, on ? Icons.COLLAPSE : Icons.EXPAND, on ? "Sair do foco" : "Modo foco");
        button.setOnClickListener(v -> {
            a.sequencer.setFocusMode(!on);
            showFocusButton(a, holder);
        });
        // The holder is emptied first so it only ever contains one button.
        holder.removeAllViews();
        holder.addView(button, new FrameLayout.LayoutParams(MainActivity.dp(a, 44), MainActivity.dp(a, 44)));
    }

    // ---- the current pattern's menu ----

    private static void showMenu(MainActivity a) {
        // p is read once, when the menu opens, and every action below applies to that pattern.
        int p = Patterns.current();
        // Removal always targets the last pattern, not the current one.
        int last = Patterns.count() - 1;
        String remove = "Remover o último (" + Patterns.name(last) + ")";
        // With one pattern there is nothing to copy to or remove.
        String[] items = last > 0
                ? new String[]{"Limpar", "Cor", "Swing", "Copiar para…", remove}
                : new String[]{"Limpar", "Cor", "Swing"};
        // The item index picks the action. With a single pattern the list has three items, so
        // which never reaches copy or remove.
        new KDialog.Builder(a).setTitle("Padrão " + Patterns.name(p)).setItems(items, (d, which) -> {
            if (which == 0) clear(a, p);
            else if (which == 1) showColors(a, p);
            else if (which == 2) showSwing(a, p);
            else if (which == 3) showCopy(a, p);
            else if (Patterns.hasContent(last, a.model)) {
                // Confirmation is asked only when the last pattern has steps or notes. An empty
                // pattern is removed at once.
                new KDialog.Builder(a).setTitle("Remover o padrão " + Patterns.name(last) + "?")
                        .setMessage("Ele tem passos ou notas, que serão perdidos.")
                        .setPositiveButton("Remover", (d2, w) -> removeLast(a))
                        .setNegativeButton("Cancelar", null).show();
            } else {
                removeLast(a);
            }
        }).show();
    }

    /**
     * Lists the other patterns and copies both steps and notes from `from` to the chosen one.
     */
    private static void showCopy(MainActivity a, int from) {
        // Every pattern but the source: item i is pattern i, or i + 1 from the source on.
        String[] names = new String[Patterns.count() - 1];
        for (int i = 0; i < names.length; i++) names[i] = Patterns.name(i < from ? i : i + 1);
        new KDialog.Builder(a).setTitle("Copiar " + Patterns.name(from) + " para").setItems(names, (d, which) -> {
            // With 4 patterns and from = 1 the list holds patterns 0, 2 and 3, so which = 1 maps
            // to 1 + 1 = pattern 2.
            int to = which < from ? which : which + 1;
            Patterns.copySteps(from, to);
            // When copyPattern returns false, not all notes fit. The toast says so, but the
            // partial copy stays and a.changed() still runs.
            if (!a.model.copyPattern(from, to)) a.toast("Nem todas as notas couberam em " + Patterns.name(to));
            a.changed();
        }).show();
    }

    private static void clear(MainActivity a, int p) {
        // Both the steps and the note model are cleared, and then the sequencer and the piano roll
        // are redrawn from them.
        Patterns.clearSteps(p);
        a.model.clearPattern(p);
        a.sequencer.reloadPattern();
        a.pianoRoll.invalidate();
        a.changed();
    }

    /**
     * Unlike the track colours in MasterSection, "Padrão" comes first here, shown with the
     * pattern's default colour. Item which maps to PALETTE[which - 1], and item 0 stores 0.
     */
    private static void showColors(MainActivity a, int p) {
        CharSequence[] items = new CharSequence[Patterns.PALETTE.length + 1];
        items[0] = colorItem("Padrão", Patterns.defaultColor(p));
        for (int i = 0; i < Patterns.PALETTE.length; i++) items[i + 1] = colorItem("Cor " + (i + 1), Patterns.PALETTE[i]);
        new KDialog.Builder(a).setTitle("Cor de " + Patterns.name(p)).setItems(items, (d, which) -> {
            Patterns.setColor(p, which == 0 ? 0 : Patterns.PALETTE[which - 1]);
            a.changed();
        }).show();
    }

    /**
     * Only the first character, the dot, is tinted, so the name keeps the dialog's own text
     * colour.
     */
    static CharSequence colorItem(String name, int color) {
        SpannableString item = new SpannableString("●  " + name);
        item.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
        return item;
    }

    private static void showSwing(MainActivity a, int p) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        // Each pattern has its own swing. A knob value of 0.25 reads as "25%".
        row.addView(new InsertEditor.ValueKnob(a, "Swing", () -> AudioEngine.getSwing(p),
                v -> String.format(Locale.ROOT, "%d%%", Math.round(v * 100)),
                v -> {
                    AudioEngine.setSwing(p, v);
                    a.changed();
                }), knob(a));
        new KDialog.Builder(a).setTitle("Swing de " + Patterns.name(p)).setView(row).setPositiveButton("Pronto", null).show();
    }

    private static void removeLast(MainActivity a) {
        // last is read again when removal runs, not when the menu was opened.
        int last = Patterns.count() - 1;
        // The removed pattern's notes go too, or a pattern added later would show them.
        a.model.clearPattern(last);
        // The notes are cleared first, while the index last still names the pattern that is about
        // to go.
        Patterns.removeLast();
        a.changed();
    }

    // ---- a track's sound ----

    /** The track's engine parameters (not the mixer's) and, for a drum, its sample. */
    static void showSound(MainActivity a, int track) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout knobs = new LinearLayout(a);
        knobs.setGravity(Gravity.CENTER);
        // Walks every id from KICK_DECAY through BASS_RESONANCE and keeps only those whose
        // info.track is this track. Each kept parameter becomes a knob on its base value.
        for (int id = Params.KICK_DECAY; id <= Params.BASS_RESONANCE; id++) {
            Params.Info info = Params.info(id);
            if (info.track != track) continue;
            int param = id;
            knobs.addView(new InsertEditor.ValueKnob(a, info.name, () -> a.params.base(param), info::format, v -> {
                a.params.setBase(param, v);
                a.changed();
            }), knob(a));
        }
        // The knob row is added only if at least one parameter matched. Otherwise the dialog shows
        // just the chips.
        if (knobs.getChildCount() > 0) body.addView(knobs, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout chips = new LinearLayout(a);
        chips.addView(MainActivity.chip(a, "Kits…", v -> InstrumentsSection.kits(a)));
        // Only tracks 0–3 get a "Sample…" chip, which edits the slot that Samples.drumSlot gives
        // for the track.
        if (track < 4) {
            chips.addView(MainActivity.chip(a, "Sample…",
                    v -> SampleEditor.show(a, Samples.drumSlot(track), Tracks.name(track), a)));
        }
        body.addView(chips);
        new KDialog.Builder(a).setTitle(Tracks.name(track)).setMessage(Tracks.machine(track))
                .setView(body).setPositiveButton("Pronto", null).show();
    }

    private static LinearLayout.LayoutParams knob(MainActivity a) {
        return new LinearLayout.LayoutParams(MainActivity.dp(a, 96), MainActivity.dp(a, 104));
    }
}
