/*
 * Keeps the static state of the channels. Sequencer channels 0 to 4 have fixed names and sources.
 * The eight MIDI tracks, on channels 5 and up, each have a used flag, a name and an instrument,
 * and every channel can have a custom colour. Channel c maps to MIDI track c − 5. Each change ends
 * in changed, which notifies the listeners. Instrument changes are also passed to AudioEngine so
 * the sound follows the stored choice.
 */
package com.jalsavan.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The 13 channels: 0 kick, 1 snare, 2 hi-hat, 3 clap, 4 bass (the sequencer tracks), then the 8
 * MIDI tracks on channels 5..12, each used or free, with a name and an instrument.
 */
final class Tracks {

    interface Listener {
        void onTracksChanged();
    }

    /** One per ProjectStore.INSTRUMENT_KEYS entry, in the same order. */
    static final String[] INSTRUMENT_NAMES = {
            "FM", "Serra", "Sampler", "3 osciladores", "Cordas", "Órgão", "Pad", "Chip 8-bit", "Wavetable", "Piano"};

    private static final String[] DRUM_NAMES = {"Bumbo", "Caixa", "Chimbal", "Palmas", "Baixo"};
    private static final String[] DRUM_MACHINES = {"SÍNTESE", "SÍNTESE", "SÍNTESE", "SÍNTESE", "ACID"};
    /**
     * Thirteen defaults indexed by channel, not by MIDI track.
     */
    private static final int[] DEFAULT_COLORS = {
            0xFFFF3B1F, 0xFFFF9500, 0xFFFFDF8A, 0xFFFF6F8E, 0xFFFF6A00,
            0xFF5EC8F2, 0xFF9B8CF6, 0xFF6EDC8C, 0xFFF0A8D0, 0xFFD9C27A, 0xFFFFBE3D, 0xFF8FD6C8, 0xFFC79BF2};

    /**
     * This array, names and instruments are indexed by MIDI track, 0 to 7.
     */
    private static final boolean[] used = new boolean[8];
    private static final String[] names = new String[8];
    private static final int[] instruments = new int[8];
    /** Colour chosen per channel; 0 = the default. */
    private static final int[] colors = new int[Params.CHANNELS];
    private static final List<Listener> listeners = new ArrayList<>();

    static {
        Arrays.fill(names, "");
        // Track 0 starts used and named Lead, so a fresh state has one MIDI track.
        used[0] = true;
        names[0] = "Lead";
    }

    private Tracks() {}

    static void addListener(Listener l) { listeners.add(l); }
    static void removeListener(Listener l) { listeners.remove(l); }

    static boolean isMidiChannel(int channel) { return channel >= 5 && channel < Params.CHANNELS; }
    /**
     * For example, channel 7 is MIDI track 2.
     */
    static int midiTrackOf(int channel) { return channel - 5; }

    static String name(int channel) {
        if (!isMidiChannel(channel)) return DRUM_NAMES[channel];
        String name = names[midiTrackOf(channel)];
        // An unnamed track falls back to a 1-based label: channel 7 shows as "MIDI 3".
        return name.isEmpty() ? "MIDI " + (midiTrackOf(channel) + 1) : name;
    }

    /** The subtitle under a channel's name: its sound source. */
    static String machine(int channel) {
        if (isMidiChannel(channel)) return INSTRUMENT_NAMES[instrument(midiTrackOf(channel))].toUpperCase(Locale.ROOT);
        // Only channels 0 to 3 can show SAMPLE. The bass channel, 4, always shows ACID.
        return channel < 4 && Samples.has(Samples.drumSlot(channel)) ? "SAMPLE" : DRUM_MACHINES[channel];
    }

    static int color(int channel) { return colors[channel] != 0 ? colors[channel] : DEFAULT_COLORS[channel]; }

    /** 0 restores the default colour. */
    static void setColor(int channel, int color) {
        // Forces full opacity on a custom colour, so 0x123456 is stored as 0xFF123456. 0 stays 0,
        // meaning the default colour.
        colors[channel] = color == 0 ? 0 : color | 0xFF000000;
        changed();
    }

    /**
     * Returns a clone, so callers cannot change the stored colours through it.
     */
    static int[] colors() { return colors.clone(); }

    static boolean used(int track) { return used[track]; }

    static int instrument(int track) { return instruments[track]; }

    static void setInstrument(int track, int instrument) {
        instruments[track] = instrument;
        AudioEngine.setInstrument(track, instrument);
        changed();
    }

    /** Takes the first free MIDI track; -1 when all 8 are used. */
    static int add(String name) {
        for (int t = 0; t < 8; t++) {
            if (!used[t]) {
                used[t] = true;
                names[t] = name;
                changed();
                return t;
            }
        }
        // No listener is notified when no track is free.
        return -1;
    }

    static void rename(int track, String name) {
        names[track] = name;
        changed();
    }

    static void remove(int track) {
        used[track] = false;
        names[track] = "";
        instruments[track] = 0;
        AudioEngine.setInstrument(track, 0);
        // The track's channel colour is reset along with its name and instrument.
        colors[AudioEngine.midiChannel(track)] = 0;
        changed();
    }

    /** Replaces every track (project load). */
    static void setAll(boolean[] usedTracks, String[] trackNames, int[] trackInstruments, int[] channelColors) {
        for (int t = 0; t < 8; t++) {
            used[t] = usedTracks[t];
            // A null name is stored as empty, so name shows the MIDI fallback.
            names[t] = trackNames[t] == null ? "" : trackNames[t];
            instruments[t] = trackInstruments[t];
            AudioEngine.setInstrument(t, instruments[t]);
        }
        // Copies Params.CHANNELS entries, so channelColors must be at least that long.
        System.arraycopy(channelColors, 0, colors, 0, Params.CHANNELS);
        changed();
    }

    /** The channels shown: the 5 sequencer tracks, then the used MIDI tracks. */
    static int[] channels() {
        int[] out = new int[Params.CHANNELS];
        int n = 0;
        // Built at full size, then trimmed to n. With only track 0 used, the result is 0, 1, 2, 3,
        // 4, 5.
        for (int c = 0; c < Params.CHANNELS; c++) if (!isMidiChannel(c) || used[midiTrackOf(c)]) out[n++] = c;
        return Arrays.copyOf(out, n);
    }

    private static void changed() {
        // Iterates over a copy, so a listener can add or remove listeners while being notified.
        for (Listener l : new ArrayList<>(listeners)) l.onTracksChanged();
    }
}
