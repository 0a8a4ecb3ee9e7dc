/*
 * Holds fixed tables of synth, drum-kit and sample-kit presets and the apply methods that push one
 * of them into the engine-facing helpers. A synth preset sets a track's instrument, its
 * per-instrument settings and tone base, then both insert slots on the track's MIDI channel. A
 * drum kit clears any sample assignments on the drum slots, sets four tone knobs through
 * ParamStore and rewrites both insert slots on each of five drum channels. A sample kit copies its
 * WAV assets into the samples directory once and assigns them to the drum slots. Every insert
 * change goes through applyFx, which either sets Inserts.NONE or sets a type followed by three
 * parameters.
 */
package com.jalsavan.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Curated synth, drum-kit and sample-kit presets.
 */
final class Presets {

    // Instrument indices.
    private static final int FM = 0, SAW = 1, CHIP = 7,
            TRIOSC = 3, PIANO = 9, WAVETABLE = 8,
            PLUCK = 4, ORGAN = 5, PAD = 6;

    /**
     * An insert effect tag plus exactly three parameter values; applyFx sends values 0..2 to
     * Inserts.setParam, so the array length must stay three.
     */
    static final class Fx {
        final int type;
        final float[] values;
        /**
         * The three values are stored in order p0, p1, p2; what each one controls depends on the
         * effect type, not on this class.
         */
        Fx(int type, float p0, float p1, float p2) {
            this.type = type;
            this.values = new float[]{p0, p1, p2};
        }
    }

    /**
     * A melodic preset; apply(int, Synth, ParamStore) reads every field except name and hint,
     * which are for display only.
     */
    static final class Synth {
        final String name, hint;
        final int instrument;
        /** Normalized tone base 0..1. */
        final float tone;
        /**
         * fx1 goes to insert slot 0 and fx2 to slot 1; a null entry is not skipped but sets that
         * slot to Inserts.NONE, clearing whatever effect the track had there.
         */
        final Fx fx1, fx2;
        /** Per-instrument settings passed to Synths.setAll; may be null. */
        final float[] settings;
        /**
         * Shorthand for presets without per-instrument settings; it passes null settings, which
         * apply hands on unchanged to Synths.setAll.
         */
        Synth(String name, String hint, int instrument, float tone, Fx fx1, Fx fx2) {
            this(name, hint, instrument, tone, fx1, fx2, null);
        }
        /**
         * Arrays are stored as given rather than copied, so the SYNTHS tables must not be altered
         * after construction.
         */
        Synth(String name, String hint, int instrument, float tone,
              Fx fx1, Fx fx2, float[] settings) {
            this.name = name; this.hint = hint; this.instrument = instrument;
            this.tone = tone; this.fx1 = fx1; this.fx2 = fx2;
            this.settings = settings;
        }
    }

    // Insert effect type ids passed to Inserts.setType.
    private static Fx filter(float p0, float p1)     { return new Fx(Inserts.FILTER, p0, p1, 1f); }
    /**
     * Like filter, whose third value is fixed at 1, these factories only attach an Inserts type id
     * to three raw values; none of them clamps or checks the numbers.
     */
    private static Fx drive(float p0, float p1, float p2) { return new Fx(Inserts.DRIVE, p0, p1, p2); }
    private static Fx delay(float p0, float p1, float p2) { return new Fx(Inserts.DELAY, p0, p1, p2); }
    private static Fx reverb(float p0, float p1, float p2){ return new Fx(Inserts.REVERB, p0, p1, p2); }
    private static Fx eq(float p0, float p1, float p2){ return new Fx(Inserts.EQ, p0, p1, p2); }
    private static Fx comp(float p0, float p1, float p2){ return new Fx(Inserts.COMPRESSOR, p0, p1, p2); }
    private static Fx chorus(float p0, float p1, float p2) { return new Fx(Inserts.CHORUS, p0, p1, p2); }
    private static Fx tremolo(float p0, float p1, float p2){ return new Fx(Inserts.TREMOLO, p0, p1, p2); }
    private static Fx crusher(float p0, float p1, float p2){ return new Fx(Inserts.CRUSHER, p0, p1, p2); }
    private static Fx phaser(float p0, float p1, float p2){ return new Fx(Inserts.PHASER, p0, p1, p2); }

    /**
     * No instances; everything is reached statically.
     */
    private Presets() {}

    /**
     * Every settings array has eight values; presets without one pass null to Synths.setAll.
     */
    static final Synth[] SYNTHS = {
            new Synth("Lead brilhante", "serra aberta com eco", SAW, .75f,
                    delay(.3f, .35f, .25f), null),
            new Synth("Pluck", "FM curto e limpo", FM, .55f,
                    reverb(.4f, .6f, .25f), null),
            new Synth("Sino FM", "metálico, com cauda", FM, .85f,
                    reverb(.6f, .7f, .35f), null),
            new Synth("Pad espacial", "largo e macio", SAW, .3f,
                    chorus(.25f, .7f, .6f), reverb(.8f, .4f, .5f)),
            new Synth("Baixo sujo", "serra saturada", SAW, .25f,
                    drive(.6f, .4f, .8f), null),
            new Synth("Sub grave", "quase um seno, só graves", FM, .05f,
                    filter(.25f, .1f), null),
            new Synth("Teclado lo-fi", "abafado e ondulado", FM, .4f,
                    filter(.45f, .2f), chorus(.2f, .4f, .4f)),
            new Synth("Synth trance", "serra com chorus e eco", SAW, .65f,
                    chorus(.4f, .5f, .4f), delay(.5f, .4f, .3f)),
            // Three-oscillator presets.
            new Synth("Baixo analógico", "3 osc: serra, quadrada e sub", TRIOSC, .3f,
                    comp(.5f, .5f, 1f), null,
                    new float[]{0.1f, 0.35f, 0.5f, 0.15f, 0.8f, 0.35f, 0f, .3f}),
            new Synth("Lead 3 osc", "duas serras abertas, com eco", TRIOSC, .7f,
                    delay(.3f, .3f, .2f), null,
                    new float[]{0.1f, 0.1f, 0.5f, 0.5f, 0.2f, 0.25f, 0.1f, .4f}),
            new Synth("Brass sintético", "serra com ataque lento", TRIOSC, .45f,
                    reverb(.4f, .5f, .2f), null,
                    new float[]{0.1f, 0.1f, 0.5f, 0.3f, 0.3f, 0.2f, 0.45f, .45f}),
            // Plucked strings.
            new Synth("Violão", "cordas de nylon com sala", PLUCK, .45f,
                    reverb(.35f, .5f, .2f), null,
                    new float[]{0.55f, 0.5f, 0.25f, 0.6f, 0.5f, 0.5f, 0.5f, 0.5f}),
            new Synth("Harpa", "brilhante e longa", PLUCK, .8f,
                    reverb(.6f, .7f, .35f), null,
                    new float[]{0.85f, 0.2f, 0.15f, 0.3f, 0.5f, 0.5f, 0.5f, 0.5f}),
            new Synth("Baixo de corda", "grave e abafado", PLUCK, .25f,
                    null, null,
                    new float[]{0.45f, 0.8f, 0.4f, 0.7f, 0.5f, 0.5f, 0.5f, 0.5f}),
            // Drawbar organs.
            new Synth("Órgão de igreja", "todos os drawbars, sem percussão", ORGAN, .7f,
                    reverb(.85f, .4f, .45f), null,
                    new float[]{0.9f, 1.0f, 0.6f, 0.8f, 0.5f, 0.7f, 0f, .15f}),
            new Synth("Órgão jazz", "8' e 4' com percussão", ORGAN, .6f,
                    chorus(.3f, .4f, .3f), null,
                    new float[]{0.6f, 1.0f, 0f, 0f, 0f, 0f, 0.8f, .4f}),
            // Pads.
            new Synth("Pad quente", "macio, entra devagar", PAD, .35f,
                    reverb(.8f, .4f, .5f), null,
                    new float[]{0.35f, 0.5f, 0.65f, 0.65f, 0.15f, 0.3f, 0.3f, 0.5f}),
            new Synth("Pad brilhante", "largo, com movimento", PAD, .7f,
                    chorus(.25f, .6f, .5f), reverb(.8f, .6f, .4f),
                    new float[]{0.7f, 1.0f, 0.5f, 0.6f, 0.3f, 0.7f, 0f, .5f}),
            // Organ through a tremolo.
            new Synth("Teclado tremolo", "órgão pulsando no ritmo", ORGAN, .55f,
                    tremolo(.15f, .7f, 0f), reverb(.4f, .5f, .2f),
                    new float[]{0f, 1.0f, 0f, 0.6f, 0f, 0f, 0.30f, 0f}),
            // Lead through a bitcrusher.
            new Synth("Lead esmagado", "quadrada com bitcrusher", TRIOSC, .9f,
                    crusher(.7f, .4f, 1f), null,
                    new float[]{0.35f, 0.35f, 0.75f, 0f, 0f, 0f, 0f, .2f}),
            new Synth("Piano acústico", "piano com sala", PIANO, .75f,
                    reverb(.5f, .5f, .2f), null,
                    new float[]{0.4f, 0.6f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f}),
            new Synth("Piano suave", "macio e longo", PIANO, .45f,
                    reverb(.7f, .4f, .3f), null,
                    new float[]{0.65f, 0.8f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f}),
            // 8-bit voices.
            new Synth("Lead 8-bit", "pulso de videogame com vibrato", CHIP, .8f,
                    delay(.3f, .3f, .2f), null,
                    new float[]{0.3f, 0f, 0.4f, 0.25f, 0.6f, 0.5f, 0.7f, .2f}),
            new Synth("Arpejo 8-bit", "acorde maior picado", CHIP, .8f,
                    null, null,
                    new float[]{0.5f, 0.25f, 0.6f, 0f, 0.5f, 0.3f, 0.5f, .15f}),
            new Synth("Baixo 8-bit", "triângulo de console", CHIP, .5f,
                    null, null,
                    new float[]{0.7f, 0f, 0.4f, 0f, 0.6f, 0.4f, 0.8f, .1f}),
            // Wavetable voices.
            new Synth("Wavetable sino", "brilhante, com cauda", WAVETABLE, .8f,
                    reverb(.6f, .7f, .3f), null,
                    new float[]{1.0f, 0f, 0.3f, 0f, 0f, 0.1f, 0f, .6f}),
            new Synth("Wavetable vocal", "formante que se move", WAVETABLE, .6f,
                    chorus(.25f, .5f, .4f), null,
                    new float[]{0.85f, 0.5f, 0.25f, 0.5f, 0.4f, 0.3f, 0.1f, 0.5f}),
            new Synth("Wavetable growl", "baixo que rosna", WAVETABLE, .45f,
                    drive(.4f, .4f, .6f), null,
                    new float[]{0.45f, 0.9f, 0.7f, 1.0f, 0.6f, 0.6f, 0f, .3f}),
    };

    /** One drum-kit preset. */
    static final class Kit {
        /**
         * name and hint are only labels; knobs and fx are what apply(Kit, ParamStore) reads.
         */
        final String name, hint;
        /** Tone knob values (normalized 0..1); -1 uses the parameter's default. */
        final float[] knobs;
        /** Insert FX per drum track (2 slots each); null = no effect in that slot. */
        final Fx[][] fx;
        /**
         * apply reads knobs[0..3] and fx[0..4][0..1], so every kit needs at least four knobs and a
         * 5 by 2 FX grid. The default kit's new Fx[5][2] is all null, which clears every drum
         * insert slot.
         */
        Kit(String name, String hint, float[] knobs, Fx[][] fx) {
            this.name = name; this.hint = hint; this.knobs = knobs; this.fx = fx;
        }
    }

    /** Genre drum kits: tone knobs plus insert FX for the five drum tracks. */
    static final Kit[] KITS = {
            // Defaults everywhere, no effects.
            new Kit("Padrão", "o som de fábrica, sem efeitos",
                    new float[]{-1, -1, -1, -1}, new Fx[5][2]),
            new Kit("808", "bumbo longo e grave",
                    new float[]{0.90f, 0.20f, 0.30f, 0.15f},
                    new Fx[][]{{eq(.75f, .45f, .5f), null}, {reverb(.3f, .5f, .15f), null},
                            {null, null}, {reverb(.5f, .6f, .25f), null}, {null, null}}),
            new Kit("Trap", "bumbo saturado, chimbal seco",
                    new float[]{0.85f, 0.12f, 0.35f, 0.20f},
                    new Fx[][]{{drive(.25f, .5f, .5f), null}, {reverb(.4f, .6f, .2f), null},
                            {eq(.3f, .7f, .5f), null}, {null, null}, {null, null}}),
            new Kit("House", "bumbo firme, palmas com sala",
                    new float[]{0.45f, 0.45f, 0.60f, 0.45f},
                    new Fx[][]{{comp(.5f, .5f, 1f), null}, {null, null},
                            {delay(.3f, .3f, .15f), null}, {reverb(.55f, .6f, .3f), null}, {null, null}}),
            new Kit("Lo-fi", "abafado e quente",
                    new float[]{0.50f, 0.30f, 0.35f, 0.10f},
                    new Fx[][]{{filter(.55f, .1f), null}, {drive(.45f, .3f, .6f), crusher(.45f, .3f, .5f)},
                            {filter(.5f, .2f), null}, {reverb(.45f, .3f, .3f), null}, {filter(.45f, .15f), null}}),
            new Kit("Psicodélico", "chimbal com phaser, palmas em flanger",
                    new float[]{0.55f, 0.35f, 0.5f, 0.4f},
                    new Fx[][]{{null, null}, {reverb(.5f, .5f, .2f), null},
                            {phaser(.35f, .8f, .9f), null}, {new Fx(Inserts.FLANGER, .3f, .6f, .7f), null}, {null, null}}),
    };

    // ---------- sampler kits ----------
    /** A set of recorded drums shipped in assets under {@code sons/<folder>}. */
    static final class SampleKit {
        /**
         * folder names the asset subdirectory under sons/ and is also part of the cached file
         * name, so two kits sharing a folder would share cached files.
         */
        final String name, hint, folder;
        SampleKit(String name, String hint, String folder) {
            this.name = name; this.hint = hint; this.folder = folder;
        }
    }

    /**
     * Order here is only display order; apply(Context, SampleKit) depends on nothing but each
     * kit's folder and name.
     */
    static final SampleKit[] SAMPLE_KITS = {
            new SampleKit("Trap 808 (samples)", "808 longo, caixa e palmas secas", "trap808"),
            new SampleKit("Boom bap (samples)", "bumbo socado, caixa encorpada", "boombap"),
            new SampleKit("Eletrônico (samples)", "bumbo duro e curto, chimbal fino", "eletronico"),
    };

    /** Load a kit's recorded hits into {@link Samples} drum slots. Each WAV is
     *  copied from assets into the samples dir the first time it is needed. */
    static void apply(Context ctx, SampleKit kit) throws IOException {
        // File names are kit-<folder>-<key>.wav, e.g. kit-trap808-<key>.wav for the first sample
        // kit. If the file already exists it is used as is, so each asset is copied at most once;
        // the copy is made under a temporary name, so a copy cut short is never taken for it.
        for (int r = 0; r < Samples.DRUM_KEYS.length; r++) {
            // The same name both locates the cached copy and is what Samples.assign receives, so
            // the slot refers to the cache file name, not to the asset path.
            String name = "kit-" + kit.folder + "-" + Samples.DRUM_KEYS[r] + ".wav";
            File out = new File(Samples.dir(ctx), name);
            // The check is only on existence, so a cached file is never refreshed even if the
            // asset it came from changes.
            if (!out.exists()) {
                // If the copy throws, the .tmp file can be left behind; the next attempt opens a
                // new FileOutputStream on it, which starts the file over from empty.
                File tmp = new File(out.getPath() + ".tmp");
                try (InputStream in = ctx.getAssets()
                         .open("sons/" + kit.folder + "/" + Samples.DRUM_KEYS[r] + ".wav");
                     OutputStream os = new FileOutputStream(tmp)) {
                    // The 16 KiB buffer is filled repeatedly until read returns -1 at end of
                    // asset.
                    byte[] buf = new byte[1 << 14];
                    for (int n; (n = in.read(buf)) > 0;) os.write(buf, 0, n);
                }
                // A failed rename aborts the loop with an IOException, so drum rows before r stay
                // assigned to this kit while r and later rows keep their previous samples.
                if (!tmp.renameTo(out)) throw new IOException("não foi possível gravar o sample");
            }
            // The label drops the " (samples)" suffix and joins the kit and drum names; for the
            // first kit and row 0 it reads "Trap 808 · " followed by Tracks.name(0). Row r indexes
            // both DRUM_KEYS and Tracks.name, so the two must list drums in the same order.
            Samples.assign(ctx, Samples.drumSlot(r), name,
                    kit.name.replace(" (samples)", "") + " · " + Tracks.name(r));
        }
    }

    /** Apply a kit: clear any sample assignments on the drum slots, set the
     *  four drum tone knobs and reshape the insert FXs track by track. */
    static void apply(Kit kit, ParamStore params) {
        // Assigned samples would otherwise keep sounding in place of the synthesized drums whose
        // knobs and FX this kit sets.
        for (int r = 0; r < Samples.DRUM_KEYS.length; r++)
            if (Samples.has(Samples.drumSlot(r))) Samples.clear(Samples.drumSlot(r));
        // Knobs: -1 = back to the parameter's default.
        int[] knobIds = {Params.KICK_DECAY, Params.HAT_DECAY, Params.BASS_CUTOFF, Params.BASS_RESONANCE};
        // knobIds fixes the meaning of each kit.knobs index: 0 kick decay, 1 hat decay, 2 bass
        // cutoff, 3 bass resonance. With the 808 kit, KICK_DECAY gets base 0.90; with the default
        // kit every entry is -1, so each knob returns to Params.info(id).defaultNormalized().
        for (int k = 0; k < 4; k++)
            params.setBase(knobIds[k], kit.knobs[k] >= 0 ? kit.knobs[k]
                    : Params.info(knobIds[k]).defaultNormalized());
        // The drum track index t is passed straight to applyFx as the insert channel, unlike synth
        // presets, which map through AudioEngine.midiChannel. Both slots are always written, so
        // effects from an earlier kit are replaced or cleared.
        for (int t = 0; t < 5; t++)
            for (int s = 0; s < 2; s++) applyFx(t, s, kit.fx[t][s]);
    }

    /** Apply a synth preset to a melodic track: engine, FX line and tone base. */
    static void apply(int track, Synth s, ParamStore params) {
        // The instrument is set first so that Synths.setAll and the tone base apply to the engine
        // just selected for this track.
        Tracks.setInstrument(track, s.instrument);
        Synths.setAll(track, s.instrument, s.settings);
        params.setBase(Params.tone(track), s.tone);
        // Insert effects are addressed by MIDI channel rather than track index, so the FX line
        // follows whatever channel the engine maps this track to.
        int chan = AudioEngine.midiChannel(track);
        applyFx(chan, 0, s.fx1);
        applyFx(chan, 1, s.fx2);
    }

    /**
     * Sets one insert slot from a preset entry: null clears the slot to Inserts.NONE and returns
     * without touching parameters; otherwise the type is set first and then parameters 0..2 are
     * written, so they land on the new effect.
     */
    private static void applyFx(int channel, int slot, Fx fx) {
        if (fx == null) {
            Inserts.setType(channel, slot, Inserts.NONE);
            return;
        }
        Inserts.setType(channel, slot, fx.type);
        for (int i = 0; i < 3; i++) Inserts.setParam(channel, slot, i, fx.values[i]);
    }
}
