/*
 * Holds the insert-effect state for 13 channels with 2 slots each: an effect type id and three
 * parameters per slot, kept in static arrays shared by the whole app. Each mutator writes the
 * arrays, sends the affected slots to AudioEngine (all three params, then the type) and then
 * notifies every registered listener once. copyTypes and copyParams hand out deep copies of the
 * state, and setAll loads a full set back. format turns a stored 0..1 parameter into display text
 * for a given type and parameter index.
 */
package com.jalsavan.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-channel insert effects (two type+params slots per channel).
 *
 * Every change is pushed to AudioEngine and broadcast to the registered listeners.
 */
final class Inserts {

    // Effect ids.
    static final int NONE = 0, FILTER = 1, DRIVE = 2, DELAY = 3, REVERB = 4,
            EQ = 5, COMPRESSOR = 6, CHORUS = 7, PHASER = 8, FLANGER = 9, CRUSHER = 10, TREMOLO = 11;

    /**
     * Second dimension of type and params; slot indexes run 0..1.
     */
    private static final int SLOTS = 2;
    /**
     * First dimension of type and params; channel indexes run 0..12.
     */
    private static final int CHANNELS = 13;

    /**
     * NAMES, SHORT and KEYS are parallel arrays indexed by effect id, so their order must match
     * the id constants above.
     */
    static final String[] NAMES = {"Nenhum", "Filtro", "Distorção", "Delay", "Reverb", "EQ",
            "Compressor", "Chorus", "Phaser", "Flanger", "Bitcrusher", "Tremolo"};
    static final String[] SHORT = {"—", "FILTRO", "DRIVE", "DELAY", "REVERB", "EQ",
            "COMP", "CHORUS", "PHASER", "FLANGER", "CRUSH", "TREMOLO"};
    static final String[] KEYS = {"none", "filter", "drive", "delay", "reverb", "eq",
            "compressor", "chorus", "phaser", "flanger", "crusher", "tremolo"};

    /**
     * Row per effect id, column per parameter index 0..2; empty labels mark parameters that NONE
     * does not use.
     */
    static final String[][] PARAM_NAMES = {
            {"", "", "Mix"},
            {"Corte", "Ressonância", "Mix"},
            {"Drive", "Tom", "Mix"},
            {"Tempo", "Retorno", "Mix"},
            {"Tamanho", "Brilho", "Mix"},
            {"Graves", "Agudos", "Médios"},
            {"Limiar", "Razão", "Mix"},
            {"Velocidade", "Profundidade", "Mix"},
            {"Velocidade", "Profundidade", "Mix"},
            {"Velocidade", "Retorno", "Mix"},
            {"Bits", "Amostragem", "Mix"},
            {"Ritmo", "Profundidade", "Forma"},
    };

    private static final String[] TREMOLO_RATES = {"1/4", "1/8", "1/16", "1/8T", "1/16T", "1/2"};

    // Default params per type.
    private static final float[][] DEFAULTS = {
            {0.5f, 0.5f, 1.0f}, {0.6f, 0.15f, 1.0f}, {0.4f, 0.7f, 1.0f},
            {0.3f, 0.4f, 0.35f}, {0.5f, 0.5f, 0.3f}, {0.5f, 0.5f, 0.5f},
            {0.5f, 0.4f, 1.0f}, {0.3f, 0.5f, 0.5f}, {0.35f, 0.6f, 0.8f},
            {0.25f, 0.5f, 0.6f}, {0.6f, 0.4f, 1.0f}, {0.25f, 0.6f, 0.2f},
    };

    /** Notified whenever an insert type or parameter changes. */
    interface Listener { void onInsertsChanged(); }

    /**
     * Plain list with no duplicate check: a listener added twice is notified twice, and
     * removeListener drops one occurrence.
     */
    private static final List<Listener> listeners = new ArrayList<>();
    static void addListener(Listener l) { listeners.add(l); }
    static void removeListener(Listener l) { listeners.remove(l); }

    // [channel][slot]
    private static final int[][] type = new int[CHANNELS][SLOTS];
    /**
     * Values written through setParam are clamped to 0..1; setType, resetChannel and setAll copy
     * their values in as given.
     */
    private static final float[][][] params = new float[CHANNELS][SLOTS][3];

    private Inserts() {}

    static int type(int channel, int slot) { return type[channel][slot]; }
    static float param(int channel, int slot, int p) { return params[channel][slot][p]; }

    /** Sets an effect's type; params reset to the type's defaults. */
    static void setType(int channel, int slot, int t) {
        // An out-of-range id such as -1 or 12 becomes NONE, so the DEFAULTS lookup below cannot go
        // past the table.
        if (t < 0 || t >= DEFAULTS.length) t = NONE;
        type[channel][slot] = t;
        // Replaces all three params, e.g. DELAY gives 0.3, 0.4, 0.35.
        System.arraycopy(DEFAULTS[t], 0, params[channel][slot], 0, 3);
        push(channel, slot);
        changed();
    }

    static void setParam(int channel, int slot, int i, float v) {
        // Clamps before storing, so 1.4 is stored as 1.0 and -0.2 as 0.0; i must be 0..2.
        params[channel][slot][i] = Math.max(0f, Math.min(1f, v));
        // Only this one param goes to the engine, not the type.
        AudioEngine.setInsertParam(channel, slot, i, params[channel][slot][i]);
        changed();
    }

    /**
     * Sets both slots to NONE with NONE's defaults, pushes each and notifies listeners once at the
     * end.
     */
    static void resetChannel(int channel) {
        for (int slot = 0; slot < SLOTS; slot++) {
            type[channel][slot] = NONE;
            System.arraycopy(DEFAULTS[NONE], 0, params[channel][slot], 0, 3);
            push(channel, slot);
        }
        changed();
    }

    /** Applies the whole set and sends it to the engine. */
    static void setAll(int[][] t, float[][][] p) {
        // Both arrays must cover at least 13 channels by 2 slots with 3 params each; a smaller
        // array throws ArrayIndexOutOfBoundsException part way through the loop.
        for (int channel = 0; channel < CHANNELS; channel++) {
            for (int slot = 0; slot < SLOTS; slot++) {
                type[channel][slot] = t[channel][slot];
                System.arraycopy(p[channel][slot], 0, params[channel][slot], 0, 3);
                push(channel, slot);
            }
        }
        // A single notification after all 26 slots are pushed.
        changed();
    }

    static int[][] copyTypes() {
        int[][] out = new int[CHANNELS][SLOTS];
        // Cloning each row keeps edits to the returned array out of the stored state.
        for (int i = 0; i < CHANNELS; i++) out[i] = type[i].clone();
        return out;
    }

    static float[][][] copyParams() {
        // The innermost arrays start as null and are filled with clones of each slot's params.
        float[][][] out = new float[CHANNELS][SLOTS][];
        for (int i = 0; i < CHANNELS; i++)
            for (int j = 0; j < SLOTS; j++) out[i][j] = params[i][j].clone();
        return out;
    }

    static float[] defaults(int t) { return DEFAULTS[t].clone(); }

    // ---- Param display -------------------------------------------------------------------------

    static String format(int t, int i, float v) {
        // Every EQ parameter is shown as a gain of plus or minus 12 dB: 0.5 gives "+0.0 dB" and
        // 0.75 gives "+6.0 dB".
        if (t == EQ) return String.format(Locale.ROOT, "%+.1f dB", (v - 0.5f) * 24f);
        // The value is scaled to 0..6 and truncated, with the top clamped to index 5: 0.25 gives
        // 1.5, so index 1 and "1/8"; 1.0 gives "1/2".
        if (t == TREMOLO && i == 0)
            return TREMOLO_RATES[Math.min(TREMOLO_RATES.length - 1, (int) (v * TREMOLO_RATES.length))];
        // Index 2 is shown as a percentage for every type except EQ, including Tremolo's third
        // knob: 0.35 gives "35%".
        if (i == 2) return Math.round(v * 100) + "%";
        switch (t) {
            case FILTER:
                // Exponential from 40 Hz to 18 kHz; the default 0.6 gives about 1562 Hz, shown as
                // "1.56 kHz".
                if (i == 0) return hertz((float) (40 * Math.pow(450, v)));
                // Linear from 0.5 to 10.0.
                return String.format(Locale.ROOT, "%.1f", 0.5f + v * 9.5f);
            case DRIVE:
                // Quadratic gain from 1.0x to 30.0x; the default 0.4 gives 1 + 29 × 0.16 = 5.64,
                // shown as "5.6x".
                if (i == 0) return String.format(Locale.ROOT, "%.1fx", 1f + 29f * v * v);
                // Exponential from 800 Hz to 16 kHz.
                return hertz((float) (800 * Math.pow(20, v)));
            case DELAY:
                if (i == 0) {
                    String[] divs = {"1/16", "1/8", "3/16", "1/4", "3/8"};
                    // The default 0.3 gives 1.5, so index 1 and "1/8"; 1.0 is clamped to "3/8".
                    return divs[Math.min(divs.length - 1, (int) (v * divs.length))];
                }
                return Math.round(v * 85) + "%";
            case REVERB:
                return Math.round(v * 100) + "%";
            case COMPRESSOR:
                // The threshold runs from 0 to -36 dB; the default 0.5 gives "-18 dB".
                if (i == 0) return Math.round(v * -36) + " dB";
                // The default 0.4 gives 1.5 + 3.4, shown as "4.9:1".
                return String.format(Locale.ROOT, "%.1f:1", 1.5f + v * 8.5f);
            case CHORUS:
                // From 0.1 to 5.0 Hz; the default 0.3 gives about 0.32, shown as "0.3 Hz".
                if (i == 0) return String.format(Locale.ROOT, "%.1f Hz", 0.1f * Math.pow(50, v));
                return Math.round(v * 100) + "%";
            case PHASER:
                if (i == 0) return String.format(Locale.ROOT, "%.2f Hz", 0.05f * Math.pow(100, v));
                return Math.round(v * 100) + "%";
            case FLANGER:
                if (i == 0) return String.format(Locale.ROOT, "%.2f Hz", 0.05f * Math.pow(60, v));
                return Math.round(v * 90) + "%";
            case CRUSHER:
                // From 16 bits down to 2; the default 0.6 gives 7.6, rounded to "8 bits".
                if (i == 0) return Math.round(16 - v * 14) + " bits";
                // Quadratic divisor from 1/1 to 1/40; the default 0.4 gives 7.24, shown as "1/7".
                return "1/" + Math.round(1 + 39 * v * v);
            case TREMOLO:
                return Math.round(v * 100) + "%";
            default:
                // Reached by NONE, or by any unknown id, with index 0 or 1.
                return "";
        }
    }

    private static String hertz(float hz) {
        // Values below 1000 are rounded to whole hertz; everything else is shown in kHz with two
        // decimals, e.g. 18000 gives "18.00 kHz".
        return hz < 1000 ? Math.round(hz) + " Hz" : String.format(Locale.ROOT, "%.2f kHz", hz / 1000f);
    }

    // ---- Engine push / broadcast ---------------------------------------------------------------

    private static void push(int channel, int slot) {
        // Sends all three params before the type.
        for (int i = 0; i < 3; i++) AudioEngine.setInsertParam(channel, slot, i, params[channel][slot][i]);
        AudioEngine.setInsert(channel, slot, type[channel][slot]);
    }

    private static void changed() {
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException.
        for (Listener l : new ArrayList<>(listeners)) l.onInsertsChanged();
    }
}
