package com.jalsavan.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Piano-roll note model. Every note occupies a fixed slot that is mirrored
 * into the audio engine.
 */
final class PianoRollModel {

    /** Lowest and highest pitch a note may have. */
    static final int MIN_PITCH = 36;
    static final int MAX_PITCH = 84;

    /** A ticks-based note (24 ticks per step, 768 ticks per pattern). */
    static final class Note {
        final int slot;
        int pattern, track, pitch, start, length;
        float velocity;
        Note(int slot) { this.slot = slot; }
        int end() { return start + length; }
    }

    /**
     * Fixed pool of 2048 engine slots; a null entry is a free slot. A note keeps its index for its
     * whole life, and that index is its id in AudioEngine. slots and notes must always hold the
     * same set of notes.
     */
    private final Note[]        slots  = new Note[2048];
    /**
     * Insertion order, newest last; noteAt relies on this to find the topmost note.
     */
    private final List<Note>    notes  = new ArrayList<>();

    PianoRollModel() {
        // Starting melody in pattern 0, track 0.
        float[][] seed = {
                // { pitch, start step, length in steps, velocity }
                { 67, 0,  3, .90f }, { 70, 3,  1, .60f }, { 60, 4,  2, .80f },
                { 63, 6,  2, .70f }, { 65, 8,  4, 1.0f }, { 63, 12, 2, .60f },
                { 67, 14, 2, .75f }, { 70, 16, 3, .95f }, { 67, 19, 1, .50f },
                { 68, 20, 4, .85f }, { 67, 24, 2, .70f }, { 63, 28, 4, .90f },
        };
        // Steps are converted to ticks at 24 per step, e.g. { 65, 8, 4 } gives start 192 and
        // length 96.
        for (float[] s : seed) add(0, 0, (int) s[0], (int) s[1] * 24, (int) s[2] * 24, s[3]);
    }

    List<Note> notes() { return Collections.unmodifiableList(notes); }

    /** Notes of the current pattern only. */
    List<Note> patternNotes() { return patternNotes(Patterns.current()); }

    List<Note> patternNotes(int pattern) {
        List<Note> out = new ArrayList<>();
        for (Note n : notes) if (n.pattern == pattern) out.add(n);
        return out;
    }

    /** Notes of one track in the current pattern. */
    List<Note> notes(int track) {
        int pat = Patterns.current();
        List<Note> out = new ArrayList<>();
        for (Note n : notes) if (n.pattern == pat && n.track == track) out.add(n);
        return out;
    }

    // ---------------- pattern operations ----------------

    /** Drop every pattern's notes on a track. */
    void removeTrack(int track) {
        // Iterates over a copy because remove() shrinks notes during the loop.
        for (Note n : new ArrayList<>(notes)) if (n.track == track) remove(n);
    }

    /** Erase a pattern completely. */
    void clearPattern(int pattern) {
        for (Note n : patternNotes(pattern)) remove(n);
    }

    /** Paste pattern {@code src} over {@code dst} (dst is cleared first).
     *  Clears the engine copy of any slot it removes so the real-time
     *  scheduler can never resurrect a stale note. No-op for src == dst.
     *  @return false if the pool ran out mid-copy (dst keeps what fit). */
    boolean copyPattern(int src, int dst) {
        // Without this return, clearPattern(dst) would erase the source before it is read.
        if (src == dst) return true;
        clearPattern(dst);
        for (Note n : patternNotes(src)) {
            // Stops at the first note that finds no free slot; notes already copied into dst stay
            // there.
            if (add(dst, n.track, n.pitch, n.start, n.length, n.velocity) == null) return false;
        }
        return true;
    }

    // ---------------- clipboard (copy / cut / paste notes) ----------------

    /** Detached copies of all notes (slot -1), independent of later edits. */
    List<Note> copyNotes() {
        List<Note> out = new ArrayList<>();
        for (Note n : notes) {
            Note c = new Note(-1);
            c.pattern = n.pattern; c.track = n.track; c.pitch = n.pitch;
            c.start = n.start;     c.length = n.length; c.velocity = n.velocity;
            out.add(c);
        }
        return out;
    }

    /** Replace the whole note set.
     *  Clears the engine copy of every removed slot so the real-time scheduler
     *  never resurrects a stale note, then re-adds the new set. */
    void replaceAll(List<Note> newNotes) {
        // Iterates over a copy because remove() edits notes. Every engine slot is cleared before
        // any new note is added.
        for (Note n : new ArrayList<>(notes)) remove(n);
        for (Note n : newNotes) add(n.pattern, n.track, n.pitch, n.start, n.length, n.velocity);
    }

    Note add(int track, int pitch, int start, int length, float velocity) {
        return add(Patterns.current(), track, pitch, start, length, velocity);
    }

    /** @return the new note, or null if no slot is free. */
    Note add(int pattern, int track, int pitch, int start, int length, float velocity) {
        int slot = -1;
        // Takes the lowest free index, so freed slots are reused and slot order is not creation
        // order.
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) { slot = i; break; }
        if (slot < 0) return null;
        Note n = new Note(slot);
        n.pattern = pattern; n.track = track; n.pitch = pitch;
        n.start = start; n.length = length; n.velocity = velocity;
        slots[slot] = n;
        notes.add(n);
        // push() may clamp the fields, so the returned note can differ from the arguments.
        push(n);
        return n;
    }

    /**
     * Must be called after editing a note's fields, or the engine keeps the old values.
     */
    void update(Note n) { push(n); }

    void remove(Note n) {
        // The identity check makes a second remove of the same note a no-op. It also leaves alone
        // a slot that has since been given to another note.
        if (slots[n.slot] != n) return;
        slots[n.slot] = null;
        notes.remove(n);
        AudioEngine.clearNote(n.slot);
    }

    /** Topmost note under (track, pitch, tick) in the CURRENT pattern.
     *  Newest notes are tested first. */
    Note noteAt(int track, int pitch, int tick) {
        int pat = Patterns.current();
        // Walks backwards so the most recently added note wins where notes overlap.
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.pattern == pat && n.track == track && n.pitch == pitch
                    && tick >= n.start && tick < n.end()) return n;
        }
        return null;
    }

    /** Quantize all of a track's notes to the grid. */
    void quantize(int track, int gridTicks) {
        for (Note n : notes(track)) {
            // Rounds the start to the nearest grid line, capped so the note still begins inside
            // the 768-tick pattern. E.g. with grid 96, start 740 rounds to 768 and is capped to
            // 672.
            n.start  = Math.min(768 - gridTicks,
                    Math.round(n.start / (float) gridTicks) * gridTicks);
            // Length is at least one grid unit; push() then trims it to fit before tick 768.
            n.length = Math.max(gridTicks, Math.round(n.length / (float) gridTicks) * gridTicks);
            push(n);
        }
    }

    /** Clamps the note to valid ranges and sends it to the engine. */
    private static void push(Note n) {
        n.pitch  = Math.max(MIN_PITCH, Math.min(MAX_PITCH, n.pitch));
        n.start  = Math.max(0, Math.min(768 - 1, n.start));
        // Uses the already clamped start, so the end never passes 768, e.g. start 700 and length
        // 200 give length 68.
        n.length = Math.max(1, Math.min(768 - n.start, n.length));
        n.velocity = Math.max(0.05f, Math.min(1f, n.velocity));
        // Tracks 0..7.
        n.track = Math.max(0, Math.min(8 - 1, n.track));
        // Patterns 0..63.
        n.pattern = Math.max(0, Math.min(64 - 1, n.pattern));
        // Velocity 0.05..1 maps to 6..127; the 0.05 floor keeps every note above zero.
        AudioEngine.setNote(n.slot, n.pattern, n.track, n.pitch, n.start, n.length,
                Math.round(n.velocity * 127));
    }
}
