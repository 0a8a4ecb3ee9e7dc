/*
 * Keeps a MAX-by-PARAMS table of sound parameters, one row per track, each value clamped to 0..1.
 * Each write is passed straight to AudioEngine. Per-instrument names and defaults exist only for
 * the instrument indices filled in the static block. Every other index gets blank names, neutral
 * 0.5 defaults and plain percentage display. `format` and `toneFormat` turn a stored 0..1 value
 * into text for the screen, mostly by mapping it onto an exponential range. `values` is indexed by
 * track, while NAMES and DEFAULTS are indexed by instrument, so callers pass the right index to
 * each.
 */
package com.jalsavan.app;

import java.util.Locale;

/**
 * Sound parameters of the internal synths: 8 macros 0..1 per instrument,
 * with their names, defaults and readable formats.
 */
final class Synths {

    /**
     * Number of rows in `values`. `copyAll` and the whole-table `setAll` both loop over exactly
     * this many tracks.
     */
    private static final int MAX = 8;
    static final int PARAMS = 8;

    private static final String[][] NAMES = new String[Tracks.INSTRUMENT_NAMES.length][];
    private static final float[][] DEFAULTS = new float[Tracks.INSTRUMENT_NAMES.length][];
    /**
     * Every cell starts at 0.5 (set in the static block), not at the instrument defaults. Defaults
     * apply only through `setAll(track, preset, null)`.
     */
    private static final float[][] values = new float[MAX][PARAMS];

    static {
        NAMES[3] = new String[]{"Onda 1", "Onda 2", "Afinação 2", "Desafinar",
                "Sub", "Ressonância", "Ataque", "Release"};
        DEFAULTS[3] = new float[]{0.1f, 0.35f, 0.5f, 0.25f, 0.4f, 0.3f, 0.1f, 0.45f};

        // Unused parameter slots have blank names and a neutral 0.5 default.
        NAMES[4] = new String[]{"Sustentação", "Abafar", "Posição", "Corpo",
                "", "", "", ""};
        DEFAULTS[4] = new float[]{0.6f, 0.4f, 0.3f, 0.4f, 0.5f, 0.5f, 0.5f, 0.5f};

        NAMES[5] = new String[]{"16'", "8'", "5 1/3'", "4'",
                "2 2/3'", "2'", "Percussão", "Vibrato"};
        DEFAULTS[5] = new float[]{0.6f, 1.0f, 0.4f, 0.7f, 0.0f, 0.3f, 0.5f, 0.3f};

        NAMES[7] = new String[]{"Onda", "Arpejo", "Vel. arpejo", "Vibrato",
                "Bits", "Decaimento", "Sustentação", "Release"};
        DEFAULTS[7] = new float[]{0.5f, 0.0f, 0.4f, 0.0f, 0.6f, 0.4f, 0.6f, 0.2f};

        NAMES[8] = new String[]{"Posição", "Movimento", "Velocidade", "Uníssono",
                "Desafinar", "Ressonância", "Ataque", "Release"};
        DEFAULTS[8] = new float[]{0.3f, 0.3f, 0.3f, 0.5f, 0.4f, 0.2f, 0.05f, 0.45f};

        NAMES[9] = new String[]{"Release", "Dinâmica", "Afinação",
                "", "", "", "", ""};
        DEFAULTS[9] = new float[]{0.4f, 0.6f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f};

        NAMES[6] = new String[]{"Desafinar", "Vozes", "Ataque", "Release",
                "Ressonância", "Movimento", "Sub", ""};
        DEFAULTS[6] = new float[]{0.4f, 0.5f, 0.55f, 0.55f, 0.2f, 0.4f, 0.2f, 0.5f};

        for (float[] row : values) java.util.Arrays.fill(row, 0.5f);
    }

    private Synths() { }

    /**
     * Indices the static block never assigns, such as 0 to 2, stay null and report no settings.
     */
    static boolean hasSettings(int instrument) {
        return instrument >= 0 && instrument < NAMES.length && NAMES[instrument] != null;
    }

    /**
     * `param` is not range-checked and must be 0..PARAMS-1.
     */
    static String name(int instrument, int param) {
        return hasSettings(instrument) ? NAMES[instrument][param] : "";
    }

    static float get(int track, int param) {
        return values[track][param];
    }

    static void set(int track, int param, float value) {
        // The value is clamped before it is stored and sent, so a value of 1.3 is saved and sent
        // as 1.0.
        values[track][param] = Math.max(0f, Math.min(1f, value));
        AudioEngine.setSynthParam(track, param, values[track][param]);
    }

    static void setAll(int track, int preset, float[] saved) {
        // A saved row wins over defaults; defaults come from the preset index, which need not be
        // the track itself. A saved row needs at least PARAMS entries.
        float[] src = saved != null ? saved : defaults(preset);
        // Each value goes through `set`, so saved rows are clamped and pushed to the engine one
        // parameter at a time.
        for (int i = 0; i < PARAMS; i++) set(track, i, src[i]);
    }

    static float[] defaults(int instrument) {
        if (!hasSettings(instrument)) {
            float[] d = new float[PARAMS];
            java.util.Arrays.fill(d, 0.5f);
            return d;
        }
        // A clone is returned, so a caller that edits the array cannot change the shared defaults.
        return DEFAULTS[instrument].clone();
    }

    static float[][] copyAll() {
        float[][] out = new float[MAX][];
        // Each row is cloned, so the snapshot stays unchanged when later edits are made.
        for (int i = 0; i < out.length; i++) out[i] = values[i].clone();
        return out;
    }

    /**
     * A null table or a null row resets that track to 0.5 in every parameter, not to its
     * instrument defaults. A non-null table needs at least MAX rows of PARAMS entries.
     */
    static void setAll(float[][] saved) {
        for (int i = 0; i < MAX; i++)
            for (int p = 0; p < PARAMS; p++)
                set(i, p, saved != null && saved[i] != null ? saved[i][p] : 0.5f);
    }

    /** Readable value of a parameter. */
    static String format(int instrument, int param, float v) {
        switch (instrument) {
            case 7:
                switch (param) {
                    // The value is truncated into five bins, and `min` keeps v = 1.0 (index 5) on
                    // the last entry. For example, v = 0.45 gives 2.25, so index 2.
                    case 0: return CHIP_WAVES[Math.min(4, (int) (v * 5))];
                    case 1: return ARPS[Math.min(4, (int) (v * 5))];
                    // Maps 0..1 onto 6..40 per second. For example, v = 0.5 gives 6 × √(40/6),
                    // about 15.5, shown as "15/s".
                    case 2: return Math.round(log(v, 6f, 40f)) + "/s";
                    // Gives 3 bits at v = 0 up to 8 bits at v = 1.
                    case 4: return (3 + Math.round(v * 5)) + " bits";
                    case 5: return time(log(v, 0.03f, 2f));
                    case 7: return time(log(v, 0.01f, 1.5f));
                    default: return percent(v);
                }
            case 8:
                switch (param) {
                    // round(v × 7) gives 0..7, which matches the eight table names.
                    case 0: return TABLES[Math.round(v * 7)];
                    case 2: return String.format(Locale.ROOT, "%.2f Hz", log(v, 0.05f, 8f));
                    // Gives 1 to 3 voices. The singular word is used only when the rounded extra
                    // count is 0.
                    case 3: return (1 + Math.round(v * 2)) + (Math.round(v * 2) == 0 ? " voz" : " vozes");
                    case 4: return Math.round(v * 30) + " cents";
                    case 6: return time(log(v, 0.002f, 2f));
                    case 7: return time(log(v, 0.01f, 3f));
                    default: return percent(v);
                }
            case 5:
                // The first six parameters show as whole steps 0..8. For example, v = 0.6 shows
                // "5".
                if (param < 6) return String.valueOf(Math.round(v * 8));
                return percent(v);
            case 6:
                switch (param) {
                    // Linear from 2 to 52 cents.
                    case 0: return Math.round(2 + v * 50) + " cents";
                    case 1: return String.valueOf(3 + Math.round(v * 4));
                    case 2: return time(log(v, 0.02f, 4f));
                    case 3: return time(log(v, 0.08f, 6f));
                    default: return percent(v);
                }
            case 9:
                switch (param) {
                    case 0: return time(log(v, 0.05f, 2f));
                    // Centred on 0.5. For example, v = 0.75 gives "+25 cents" and v = 0.25 gives
                    // "-25 cents".
                    case 2: return String.format(Locale.ROOT, "%+d cents", Math.round((v - 0.5f) * 100));
                    default: return percent(v);
                }
            case 3:
                switch (param) {
                    // Both wave parameters share four bins. `min` keeps v = 1.0 on the last name.
                    case 0: case 1: return WAVES[Math.min(3, (int) (v * 4))];
                    // Range is -12 to +12 semitones. For example, v = 0.5 gives round(12) − 12 =
                    // 0, shown as "+0 st".
                    case 2: return String.format(Locale.ROOT, "%+d st", Math.round(v * 24) - 12);
                    case 3: return Math.round(v * 30) + " cents";
                    case 6: return time(log(v, 0.002f, 2f));
                    case 7: return time(log(v, 0.01f, 3f));
                    default: return percent(v);
                }
            default:
                return percent(v);
        }
    }

    /** Readable tone value of an instrument, in Hz. */
    static String toneFormat(int instrument, float v) {
        // Each instrument has its own frequency range. For example, instrument 3 at v = 0.5 gives
        // 60 × √300, about 1039 Hz, shown as "1.0 kHz".
        switch (instrument) {
            case 3: return hertz(log(v, 60f, 18000f));
            case 5: return hertz(log(v, 800f, 16000f));
            case 6: return hertz(log(v, 80f, 12000f));
            case 7: return hertz(log(v, 800f, 20000f));
            case 8: return hertz(log(v, 60f, 18000f));
            default: return percent(v);
        }
    }

    /**
     * Exponential interpolation. v = 0 gives `min`, v = 1 gives `max`, and equal steps of v
     * multiply the result by the same ratio.
     */
    private static float log(float v, float min, float max) {
        return (float) (min * Math.pow(max / min, v));
    }

    /**
     * Below one second the value is shown in whole milliseconds (0.25 gives "250 ms"). From one
     * second up it uses two decimals (1.5 gives "1.50 s").
     */
    private static String time(float seconds) {
        return seconds < 1f
                ? Math.round(seconds * 1000) + " ms"
                : String.format(Locale.ROOT, "%.2f s", seconds);
    }

    /**
     * Below 1000 Hz the value is shown in whole hertz. Above that it is shown in kHz with one
     * decimal, so 12000 gives "12.0 kHz".
     */
    private static String hertz(float hz) {
        return hz < 1000f
                ? Math.round(hz) + " Hz"
                : String.format(Locale.ROOT, "%.1f kHz", hz / 1000f);
    }

    /**
     * For example, v = 0.456 rounds to "46%".
     */
    private static String percent(float v) {
        return Math.round(v * 100) + "%";
    }

    private static final String[] WAVES = {"Serra", "Quadrada", "Triângulo", "Seno"};
    private static final String[] TABLES = {"Seno", "Triângulo", "Suave", "Serra",
            "Quadrada", "Brilhante", "Vogal", "Sino"};
    private static final String[] CHIP_WAVES = {"Pulso 12%", "Pulso 25%", "Pulso 50%", "Triângulo", "Ruído"};
    private static final String[] ARPS = {"Desligado", "Maior", "Menor", "Oitava", "Quinta"};
}
