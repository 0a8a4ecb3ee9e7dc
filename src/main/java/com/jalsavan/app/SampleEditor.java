/*
 * Builds the edit dialog for one imported sound slot: a header with replace, preview and remove
 * buttons, then either a hint when the slot is empty or a waveform, rotary knobs and, outside the
 * drum slots, a once/loop selector. Controls keep no copy of the settings: each getter reads
 * `Samples.entry(slot)` again and each change goes through a `Samples` setter. Button callbacks
 * reach the dialog through a holder that is filled only after the dialog is shown. `WaveView`
 * draws `Samples.overview(slot)` and lets a drag move whichever start/end marker lies nearer to
 * the touch.
 */
package com.jalsavan.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Editor de um som importado: oscilograma com faixa de início/fim arrastável, afinação em semitons e,
 * fora da batera, ataque/release e seleção uma vez/loop.
 */
final class SampleEditor {
    /** O que o editor precisa do app-pai: importar um som para o slot. */
    interface Host {
        /**
         * Called after the editor has already dismissed itself, with the slot being edited.
         */
        void importSample(int slot);
    }

    private SampleEditor() {
    }

    /** Abre o editor de {@code slot}; devolve o diálogo. */
    static Dialog show(Context context, int slot, String title, Host host) {
        boolean drum = Samples.isDrum(slot);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        // One-element holder so the click lambdas below can reach the dialog built at the end of
        // this method; it stays null until the dialog is shown, and a null entry only skips the
        // dismiss.
        Dialog[] dialogRef = new Dialog[1];

        // Topo: nome + duração, e os botões trocar / ouvir / remover.
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView info = new TextView(context);
        info.setTypeface(Theme.SANS_MEDIUM);
        info.setTextSize(14);
        info.setTextColor(0xFFF4ECE4);
        info.setSingleLine(true);
        info.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The label is picked once, when the dialog is built. The editor closes before handing the
        // import to the host.
        head.addView(button(context, Samples.has(slot) ? "Trocar áudio…" : "Importar áudio…",
                v -> {
                    Dialog active = dialogRef[0];
                    if (active != null) active.dismiss();
                    host.importSample(slot);
                }));
        // Drum slots preview through the drum path with `slot - 8` as its index. Other slots play
        // note 60, which the hint text calls C4, the pitch at which the sound plays unshifted.
        if (Samples.has(slot)) {
            head.addView(button(context, "Ouvir", v -> {
                if (drum) AudioEngine.previewDrumSample(slot - 8);
                else AudioEngine.previewNote(slot, 60, 110);
            }));
            // Clears the slot and closes the editor; the open views are not rebuilt, so closing
            // avoids leaving controls for a sound that is gone.
            head.addView(button(context, "Remover", v -> {
                Samples.clear(slot);
                Dialog active = dialogRef[0];
                if (active != null) active.dismiss();
            }));
        }
        body.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Empty slot: only the header and a hint are shown, with no waveform or knobs.
        if (!Samples.has(slot)) {
            info.setText("Nenhum áudio");
            TextView none = new TextView(context);
            none.setText(drum
                    ? "Importe um som (WAV, MP3, OGG, M4A ou FLAC, até 30 s) para tocar no lugar do som sintetizado."
                    : "Importe um áudio (WAV, MP3, OGG, M4A ou FLAC, até 30 s): ele toca na altura das notas do "
                    + "piano roll — Dó 4 (C4) é o som original.");
            none.setTypeface(Theme.SANS);
            none.setTextSize(13);
            none.setTextColor(0xFF8C817A);
            none.setLineSpacing(0f, 1.2f);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(context, 14);
            body.addView(none, p);
        } else {
            Samples.Entry entry = Samples.entry(slot);
            info.setText(entry.name + "  ·  " + Samples.duration(slot));
            WaveView wave = new WaveView(context, slot);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, dp(context, 60));
            wp.topMargin = dp(context, 6);
            body.addView(wave, wp);

            // Controles em botões giratórios: afinação; no piano roll, também ataque/release
            // (o tempo de rampa do fade-in/out da nota). A batera (one-shot curto) omite esses dois.
            LinearLayout knobs = new LinearLayout(context);
            knobs.setGravity(Gravity.CENTER);
            // Tuning maps -24..+24 semitones onto the knob's 0..1 range as `(t + 24) / 48`. For
            // example, +12 gives 0.75, and 0.75 maps back to `round(36) - 24` = +12.
            knobs.addView(new InsertEditor.ValueKnob(context, "Afinação",
                    () -> (Samples.entry(slot).transpose + 24) / 48f,
                    f -> String.format(Locale.ROOT, "%+d st", Math.round(f * 48f) - 24),
                    f -> tune(slot, Math.round(f * 48f) - 24, Samples.entry(slot).attack, Samples.entry(slot).release)),
                    knobParams(context));
            // Attack knob position is `sqrt(attack)` and its value is `f²`, floored at 0.002 s. So
            // f = 0.5 sets 0.25 s, shown as "250 ms".
            if (!drum) {
                // Notas curtas: ataque/release para cada nota abrir e fechar com leveza, sem clique. A escala
                // é quadrática (não linear): os toques que o ouvido nota ficam concentrados nos tempos curtos,
                // onde a nota pode ser bem curta, e os longos são a folga rara. Faixa 2–1000 ms.
                knobs.addView(new InsertEditor.ValueKnob(context, "Ataque",
                        () -> (float) Math.sqrt(Samples.entry(slot).attack),
                        f -> ms(f * f),
                        f -> tune(slot, Samples.entry(slot).transpose, Math.max(0.002f, f * f),
                                Samples.entry(slot).release)),
                        knobParams(context));
                // Release position is `sqrt(release / 3)` and its value is `3·f²`, floored at 0.01
                // s. So f = 0.5 gives 0.75 s ("750 ms"), and f = 1 gives 3 s ("3.00 s").
                knobs.addView(new InsertEditor.ValueKnob(context, "Release",
                        // Faixa 10–3000 ms, escala quadrática (tempos curtos concentram os toques).
                        () -> (float) Math.sqrt(Samples.entry(slot).release / 3f),
                        f -> ms(Math.max(0.01f, 3f * f * f)),
                        f -> tune(slot, Samples.entry(slot).transpose, Samples.entry(slot).attack,
                                Math.max(0.01f, 3f * f * f))),
                        knobParams(context));
            }
            // Fixed-height row holds the knobs and, in non-drum slots, the mode selector to their
            // right.
            LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, dp(context, 104));
            kp.topMargin = dp(context, 2);
            body.addView(knobs, kp);

            // The selector is added into the knobs row, not the body, so it sits beside the knobs.
            if (!drum) {
                // Uma vez / Loop num seletor segmentado, alinhado ao centro dos knobs (ao lado deles).
                LinearLayout modes = new LinearLayout(context);
                modes.setOrientation(LinearLayout.VERTICAL);
                modes.setGravity(Gravity.CENTER);
                modes.setPadding(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
                modes.setBackground(Theme.glass(context, 12f));
                TextView once = segment(context, "Uma vez");
                TextView loop = segment(context, "Loop");
                once.setPadding(dp(context, 14), 0, dp(context, 14), 0);
                loop.setPadding(dp(context, 14), 0, dp(context, 14), 0);
                modes.addView(once, new LinearLayout.LayoutParams(-1, dp(context, 36)));
                modes.addView(loop, new LinearLayout.LayoutParams(-1, dp(context, 36)));
                // Re-reads the loop flag from `Samples` each time, so the highlight follows the
                // stored state. It runs once at build and again after each click.
                Runnable paintModes = () -> {
                    light(context, once, !Samples.entry(slot).loop);
                    light(context, loop, Samples.entry(slot).loop);
                };
                // Switching mode rewrites the region with the start/end captured when the dialog
                // was built, plus the new loop flag.
                once.setOnClickListener(v -> { Samples.setRegion(slot, entry.start, entry.end, false); paintModes.run(); });
                loop.setOnClickListener(v -> { Samples.setRegion(slot, entry.start, entry.end, true); paintModes.run(); });
                paintModes.run();
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
                mp.gravity = Gravity.CENTER_VERTICAL;
                mp.leftMargin = dp(context, 8);
                knobs.addView(modes, mp);
            }
        }

        // `dialogRef` is filled only after `show()` returns, so the callbacks above look it up at
        // click time rather than when they are created.
        Dialog dialog = new KDialog.Builder(context)
                .setTitle(title)
                .setView(body)
                .setPositiveButton("Pronto", null)
                .show();
        dialogRef[0] = dialog;
        return dialog;
    }

    /**
     * Every knob passes the two values it does not own, taken from the current entry, so turning
     * one knob changes only its own parameter.
     */
    private static void tune(int slot, int transpose, float attack, float release) {
        Samples.setTuning(slot, transpose, attack, release);
    }

    /** Formata um tempo em segundos em ms (curto) ou s (longo) para o mostrador do knob. */
    private static String ms(float seconds) {
        // Times below one second are rounded to whole milliseconds, longer ones shown with two
        // decimals. For example, 0.0025 gives "3 ms" and 1.5 gives "1.50 s".
        return seconds < 1f ? Math.round(seconds * 1000f) + " ms" : String.format(Locale.ROOT, "%.2f s", seconds);
    }

    /**
     * Zero width with weight 1 makes the knobs share the row width equally.
     */
    private static LinearLayout.LayoutParams knobParams(Context context) {
        return new LinearLayout.LayoutParams(0, -1, 1f);
    }

    private static TextView button(Context context, String label, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTypeface(Theme.SANS_MEDIUM);
        view.setTextSize(13);
        view.setTextColor(0xFFF4ECE4);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        view.setBackground(Theme.chip(context));
        view.setOnClickListener(listener);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(context, 32));
        p.leftMargin = dp(context, 6);
        view.setLayoutParams(p);
        return view;
    }

    /** Célula de um seletor segmentado (uma vez/loop); o grupo leva a cápsula de fundo. */
    private static TextView segment(Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTypeface(Theme.SANS_MEDIUM);
        view.setTextSize(12.5f);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * The lit segment gets the accent text colour and pill background; the other loses its
     * background so only the group capsule shows.
     */
    private static void light(Context context, TextView view, boolean on) {
        view.setTextColor(on ? 0xFFFFC27A : 0xFF8C817A);
        view.setBackground(on ? Theme.segmentOn(context) : null);
    }

    /**
     * Rounds `Theme`'s fractional dp value to whole pixels for layout sizes and margins.
     */
    private static int dp(Context context, int value) {
        return Math.round(Theme.dp(context, value));
    }

    /** Oscilograma do som com faixa de início/fim arrastável (as marcas INÍCIO/FIM). */
    static final class WaveView extends View {
        /**
         * The slot whose sound and region are drawn and edited; the view reads the entry afresh on
         * every draw and touch.
         */
        private final int slot;
        private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Which marker the current gesture moves: -1 means none, so moves with no marker selected
         * change nothing.
         */
        private int dragging = -1; // 0 = início, 1 = fim

        WaveView(Context context, int slot) {
            super(context);
            this.slot = slot;
            dim.setColor(0xB30A0706);
            marker.setColor(0xFFFFE6A3);
            marker.setStrokeWidth(Theme.dp(context, 2f));
            label.setTypeface(Theme.MONO);
            label.setTextSize(Theme.sp(context, 10f));
            label.setColor(0xFFFF9A2E);
            setBackground(Theme.display(context));
        }

        @Override
        protected void onDraw(Canvas c) {
            // Without overview data nothing is drawn over the background.
            float[] env = Samples.overview(slot);
            if (env == null) return;
            Samples.Entry entry = Samples.entry(slot);
            float w = getWidth();
            float h = getHeight();
            float mid = h / 2f;
            wave.setShader(Theme.fire(0, 0, w, 0));
            // Each overview value becomes one bar w/length wide, drawn at 70% of that width but at
            // least 1 px. The bar's half-height is the value times 45% of the view height, never
            // under 0.5 dp, so silent parts still show a line.
            float bar = w / env.length;
            for (int i = 0; i < env.length; i++) {
                float amp = Math.max(Theme.dp(getContext(), 0.5f), env[i] * (0.45f * h));
                float x = i * bar;
                c.drawRect(x, mid - amp, x + Math.max(1f, bar * 0.7f), mid + amp, wave);
            }
            // Start and end are fractions of the sound (0..1), scaled to the view width. The areas
            // outside the region are shaded.
            float x0 = entry.start * w, x1 = entry.end * w;
            c.drawRect(0, 0, x0, h, dim);
            c.drawRect(x1, 0, w, h, dim);
            c.drawLine(x0, 0, x0, h, marker);
            c.drawLine(x1, 0, x1, h, marker);
            c.drawText("INÍCIO", x0 + Theme.dp(getContext(), 4f), Theme.dp(getContext(), 12f), label);
            // The `label` paint is reused across draws, so alignment is set to right for "FIM" and
            // restored to left for the next "INÍCIO".
            label.setTextAlign(Paint.Align.RIGHT);
            c.drawText("FIM", x1 - Theme.dp(getContext(), 4f), h - Theme.dp(getContext(), 6f), label);
            label.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Samples.Entry entry = Samples.entry(slot);
            // The touch position is clamped to 0..1. `Math.max(1, width)` avoids dividing by zero
            // before layout.
            float fraction = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Picks the nearer marker, and a tie goes to the start. With start 0.2 and end
                    // 0.6, a touch at 0.4 is equally far from both, so the start moves.
                    dragging = Math.abs(fraction - entry.start) <= Math.abs(fraction - entry.end) ? 0 : 1;
                    break;
                }
                // Falls through to the region update below, as ACTION_DOWN does, so the marker
                // jumps to the touch and then follows it.
                case MotionEvent.ACTION_MOVE:
                    break;
                // Lifting ends the drag without moving a marker again, and reports a click for
                // accessibility.
                case MotionEvent.ACTION_UP:
                    dragging = -1;
                    performClick();
                    return true;
                // Any other action, such as a cancel, ends the drag.
                default:
                    dragging = -1;
                    return true;
            }
            if (dragging == 0) {
                // Start stays at least 0.01 before the end. With end 0.5, dragging the start to
                // 0.7 stores 0.49.
                Samples.setRegion(slot, Math.min(fraction, entry.end - 0.01f), entry.end, entry.loop);
            } else if (dragging == 1) {
                // End stays at least 0.01 after the start, so the region never collapses or
                // inverts.
                Samples.setRegion(slot, entry.start, Math.max(fraction, entry.start + 0.01f), entry.loop);
            }
            // Redraws with the updated region, which the next `onDraw` reads back from `Samples`.
            invalidate();
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
