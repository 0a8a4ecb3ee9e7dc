package com.jalsavan.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The song arrangement: the blocks the whole kit plays, in order,
 * each one a scene index or SILENT.
 * Empty means no song has been written.
 */
final class Song {

    /**
     * Stored for any scene index outside 0..63, because clamp maps out-of-range input here rather
     * than rejecting it.
     */
    static final int SILENT = -1;

    interface Listener {
        void onSongChanged();
    }

    private static final List<Listener> listeners = new ArrayList<>();

    static void addListener(Listener l) { listeners.add(l); }
    static void removeListener(Listener l) { listeners.remove(l); }

    /** The arranged blocks, in playing order; scene index, or SILENT. */
    private static final List<Integer> blocks = new ArrayList<>();
    /** Optional free-text mark per position (null for none), parallel to blocks. */
    private static final List<String> markers = new ArrayList<>();

    static int length() { return blocks.size(); }
    static int block(int i) { return blocks.get(i); }
    static boolean uses(int scene) { return blocks.contains(scene); }
    static String marker(int i) { return markers.get(i); }

    static void setMarker(int i, String text) {
        // Blank or whitespace-only text is stored as null, so a position either has a trimmed
        // marker or none.
        markers.set(i, text == null || text.trim().isEmpty() ? null : text.trim());
        // A marker edit leaves the block order unchanged, so only listeners are told and the
        // engine is not re-sent the arrangement.
        changed(false);
    }

    static String[] markersArray() { return markers.toArray(new String[0]); }

    static int[] toArray() {
        int[] out = new int[blocks.size()];
        for (int i = 0; i < out.length; i++) out[i] = blocks.get(i);
        return out;
    }

    /** When on — and a song is written — playback follows the arrangement. */
    private static boolean songMode;

    static boolean songMode() { return songMode; }

    /** True when playback actually follows the arrangement right now. */
    static boolean playingSong() {
        // Song mode with an empty arrangement does not follow the song, even though songMode()
        // still reports it on.
        return songMode && !blocks.isEmpty();
    }

    static void setSongMode(boolean on) {
        songMode = on;
        AudioEngine.setSongMode(on);
        changed(false);
    }

    static boolean append(int scene) {
        // The arrangement holds at most 128 blocks; append reports a full song by returning false.
        if (blocks.size() >= 128) return false;
        blocks.add(clamp(scene));
        // Markers must stay the same length as blocks, so every add or remove touches both lists.
        markers.add(null);
        changed(true);
        return true;
    }

    static void set(int i, int scene) {
        blocks.set(i, clamp(scene));
        changed(true);
    }

    static void insert(int i, int scene) {
        // Unlike append, a full song makes insert do nothing, with no signal to the caller.
        if (blocks.size() >= 128) return;
        blocks.add(i, clamp(scene));
        markers.add(i, null);
        changed(true);
    }

    static void remove(int i) {
        blocks.remove(i);
        markers.remove(i);
        changed(true);
    }

    static void clear() {
        blocks.clear();
        markers.clear();
        changed(true);
    }

    /** Replaces the whole arrangement. */
    static void setAll(int[] scenes, String[] marks, boolean songModeOn) {
        blocks.clear();
        markers.clear();
        // Scenes past 128 are dropped; missing or short marks leave the remaining positions
        // without a marker.
        for (int i = 0; i < scenes.length && i < 128; i++) {
            blocks.add(clamp(scenes[i]));
            markers.add(marks != null && i < marks.length ? marks[i] : null);
        }
        songMode = songModeOn;
        AudioEngine.setSongMode(songModeOn);
        changed(true);
    }

    /** Musical length in seconds at the given tempo (32 steps per block). */
    static double seconds(int bpm) {
        // Four steps per beat, so 4 blocks at 120 bpm give 4*32*60/120/4 = 16 s. A bpm of 0 yields
        // Infinity, or NaN when empty.
        return blocks.size() * 32 * 60.0 / bpm / 4.0;
    }

    private static void changed(boolean structural) {
        // Only changes to the blocks resend the whole arrangement to the engine; marker and mode
        // changes just notify.
        if (structural) AudioEngine.setSong(toArray());
        // Iterate over a snapshot — a listener may unregister itself mid-notification.
        for (Listener l : new ArrayList<>(listeners)) l.onSongChanged();
    }

    private static int clamp(int scene) {
        return (scene < 0 || scene >= 64) ? SILENT : scene;
    }

    private Song() { }
}
