/*
 * Keeps global static pattern state: how many patterns exist (1 to 64), which one is selected, and
 * a 64-slot color table. Registered listeners are notified after count, color or selection
 * changes. Selection is forwarded to AudioEngine, and the step helpers read and write each
 * pattern's 5 tracks × 16 steps directly in the engine. Listener loops iterate a copy, so a
 * listener may register or unregister during a callback.
 */
package com.jalsavan.app;

import java.util.ArrayList;
import java.util.List;

/** Holds the pattern count, colors and current selection, plus per-pattern step helpers. */
final class Patterns {
    interface Listener {
        void onPatternChanged();
    }

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final int DEFAULT_COUNT = 8;
    private static final List<Listener> listeners = new ArrayList<>();

    /** Default pattern colors, cycled by pattern index. */
    static final int[] PALETTE = {
            0xFFFF3B1F, 0xFFFF6A00, 0xFFFF9500, 0xFFFFBE3D, 0xFFFFDF8A,
            0xFFFF6F8E, 0xFFF0A8D0, 0xFFD9C27A, 0xFF5EC8F2, 0xFF9B8CF6, 0xFF6EDC8C};

    private static int count = DEFAULT_COUNT;
    private static int current = 0;

    private static final int[] colors = defaultColors();

    private Patterns() {
    }

    static void addListener(Listener listener) { listeners.add(listener); }

    static void removeListener(Listener listener) { listeners.remove(listener); }

    static String name(int index) {
        // Names wrap every 26 patterns with a cycle suffix, e.g. index 27 → B2.
        String letter = String.valueOf(LETTERS.charAt(index % LETTERS.length()));
        int cycle = index / LETTERS.length();
        return cycle == 0 ? letter : letter + (cycle + 1);
    }

    static int defaultColor(int index) { return PALETTE[index % PALETTE.length]; }

    static int[] defaultColors() {
        // Sized to the 64-pattern cap, so any index below count has a color.
        int[] result = new int[64];
        for (int i = 0; i < result.length; i++) result[i] = defaultColor(i);
        return result;
    }

    static int count() { return count; }

    static void setCount(int newCount) {
        count = Math.max(1, Math.min(64, newCount));
        // Exactly one notification goes out either way; select sends it when the selection must be
        // pulled back inside the new count.
        if (current >= count) {
            select(count - 1);
        } else {
            for (Listener listener : new ArrayList<>(listeners)) listener.onPatternChanged();
        }
    }

    static int add() {
        if (count >= 64) return -1;
        int index = count++;
        // The slot may hold data left by an earlier removeLast, which only lowers count, so its
        // steps and swing are reset before reuse.
        clearSteps(index);
        AudioEngine.setSwing(index, 0f);
        colors[index] = defaultColor(index);
        return index;
    }

    static void removeLast() {
        if (count <= 1) return;
        setCount(count - 1);
    }

    static int current() { return current; }

    static int color(int index) { return colors[index]; }

    static void setColor(int index, int color) {
        // Zero means "use the default"; any other value is forced fully opaque.
        colors[index] = color == 0 ? defaultColor(index) : (color | 0xFF000000);
        for (Listener listener : new ArrayList<>(listeners)) listener.onPatternChanged();
    }

    static int[] colors() { return colors.clone(); }

    static void setColors(int[] value) {
        for (int i = 0; i < colors.length; i++) {
            // Missing, short or zero entries fall back to the default palette color.
            colors[i] = (value != null && i < value.length && value[i] != 0) ? (value[i] | 0xFF000000) : defaultColor(i);
        }
        for (Listener listener : new ArrayList<>(listeners)) listener.onPatternChanged();
    }

    static void select(int index) {
        // Clamped into 0..count-1, so an out-of-range index selects the nearest pattern.
        current = Math.max(0, Math.min(count - 1, index));
        AudioEngine.setPattern(current);
        for (Listener listener : new ArrayList<>(listeners)) listener.onPatternChanged();
    }

    // ---- pattern step helpers --------------------------------------------

    /** True when the pattern holds any step or melodic note. */
    static boolean hasContent(int pattern, PianoRollModel piano) {
        for (int track = 0; track < 5; track++) {
            for (int s = 0; s < 16; s++) {
                if (AudioEngine.getStep(pattern, track, s) != 0) return true;
            }
        }
        // Steps are checked first; piano notes are checked only when every step level is zero.
        return !piano.patternNotes(pattern).isEmpty();
    }

    /** Copies every per-track step (levels + probability + repeats) from one pattern to another. */
    static void copySteps(int from, int to) {
        for (int track = 0; track < 5; track++) {
            for (int s = 0; s < 16; s++) {
                AudioEngine.setStep(to, track, s, AudioEngine.getStep(from, track, s));
                AudioEngine.setStepChance(to, track, s, AudioEngine.getStepChance(from, track, s));
                AudioEngine.setStepRepeats(to, track, s, AudioEngine.getStepRepeats(from, track, s));
            }
        }
    }

    static void clearSteps(int pattern) {
        for (int track = 0; track < 5; track++) {
            for (int s = 0; s < 16; s++) {
                AudioEngine.setStep(pattern, track, s, 0);
                // Empty-step defaults: level 0, chance 100 and 1 repeat.
                AudioEngine.setStepChance(pattern, track, s, 100);
                AudioEngine.setStepRepeats(pattern, track, s, 1);
            }
        }
    }
}
