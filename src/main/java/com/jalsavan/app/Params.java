/*
 * Defines, for each parameter id, its key, display name, owning channel, plain range, default and
 * scale. It also converts between the 0–1 normalized values stored elsewhere and plain units for
 * display. INFOS is filled once in the static block so that each slot's index equals its id, and
 * info, byKey and ofChannel all read from it. Volume and pan ids are derived arithmetically from
 * the channel number, and tone ids from the MIDI track.
 */
package com.jalsavan.app;

import java.util.Locale;

/**
 * Catalog of every automatable parameter, addressed by a stable integer id
 * that doubles as the index into the native engine's automation lanes.
 *
 * Ids 0-12: each channel's volume; ids 13-25: each channel's pan.
 * Ids 26-29: kick/hi-hat decay and bass controls; ids 30-37: the 8 per-track synth tones.
 */
final class Params {
    static final int COUNT = 38;
    static final int CHANNELS = 13;

    static final int KICK_DECAY = 26;
    static final int HAT_DECAY = 27;
    static final int BASS_CUTOFF = 28;
    static final int BASS_RESONANCE = 29;
    static final int MIDI_TONE0 = 30;

    private enum Kind { VOLUME, PAN, SECONDS, HERTZ, PLAIN, TONE }

    static final class Info {
        final int id;
        final String key;
        final String name;
        final int track;
        final float min;
        final float max;
        final float plainDefault;
        final boolean log;
        private final Kind kind;

        /**
         * min and max bound the plain value; log selects an exponential mapping, which needs min
         * above zero.
         */
        Info(int id, String key, String name, int track, float min, float max,
             float plainDefault, boolean log, Kind kind) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.track = track;
            this.min = min;
            this.max = max;
            this.plainDefault = plainDefault;
            this.log = log;
            this.kind = kind;
        }

        String label() {
            return name + " · " + Tracks.name(track);
        }

        float defaultNormalized() {
            // Example: bass cutoff default 180 on a 40–2000 log range gives ln(4.5)/ln(50) ≈
            // 0.385; kick decay 0.45 on a linear 0.08–1.2 range gives 0.37/1.12 ≈ 0.330.
            return toNormalized(plainDefault);
        }

        float toPlain(float normalized) {
            float t = Math.max(0f, Math.min(1f, normalized));
            // Log mapping: t = 0.5 on 40–2000 gives 40 × √50 ≈ 283, the geometric middle of the
            // range.
            if (log) {
                return (float) (min * Math.pow(max / min, t));
            }
            return min + (max - min) * t;
        }

        float toNormalized(float plain) {
            // Out-of-range plain values are clamped first, so the result stays within 0–1.
            float value = Math.max(min, Math.min(max, plain));
            if (log) {
                return (float) (Math.log(value / min) / Math.log(max / min));
            }
            return (value - min) / (max - min);
        }

        String format(float normalized) {
            float plain = toPlain(normalized);
            switch (kind) {
                case VOLUME:
                    // Plain gain becomes decibels via 20·log10, e.g. 0.8 → −1.9 dB; values at or
                    // below 0.001 show as minus infinity instead of a large negative number.
                    if (plain <= 0.001f) return "−∞ dB";
                    float db = (float) (20.0 * Math.log10(plain));
                    return String.format(Locale.ROOT, "%s%.1f dB", db >= 0 ? "+" : "−", Math.abs(db));
                case PAN:
                    // Pan shows a side letter and a rounded percentage, e.g. −0.5 → E50; anything
                    // rounding to 0% shows C.
                    int percent = Math.round(Math.abs(plain) * 100f);
                    if (percent == 0) return "C";
                    return (plain < 0 ? "E" : "D") + percent;
                case SECONDS:
                    // Below one second the value is shown in whole milliseconds, e.g. 0.045 → 45
                    // ms.
                    if (plain < 1.0f) return Math.round(plain * 1000f) + " ms";
                    return String.format(Locale.ROOT, "%.2f s", plain);
                case HERTZ:
                    return hertz(plain);
                case PLAIN:
                    return String.format(Locale.ROOT, "%.1f", plain);
                case TONE:
                    // The tone readout depends on the instrument currently assigned to this
                    // channel's MIDI track; e.g. instrument 1 maps plain 0.44 to 80 × 100^0.44 ≈
                    // 607 Hz.
                    int instrument = Tracks.instrument(Tracks.midiTrackOf(track));
                    if (instrument == 1) return hertz((float) (80.0 * Math.pow(100.0, plain)));
                    if (Synths.hasSettings(instrument)) return Synths.toneFormat(instrument, plain);
                    if (instrument == 2) {
                        if (plain >= 0.98f) return "aberto";
                        return hertz((float) (200.0 * Math.pow(100.0, plain))); // covers 200 Hz..20 kHz
                    }
                    // The fallback shows the value scaled to 0–8.
                    return String.format(Locale.ROOT, "%.1f", plain * 8f);
            }
            return String.format(Locale.ROOT, "%.1f", plain);
        }
    }

    private static final Info[] INFOS = new Info[COUNT];

    static {
        // Volume sits at id m and pan at id 13 + m, matching volume() and pan().
        for (int m = 0; m < CHANNELS; m++) {
            INFOS[volume(m)] = new Info(volume(m), channelKey(m) + ".volume", "Volume", m, 0f, 1f, 0.80f, false, Kind.VOLUME);
            INFOS[pan(m)] = new Info(pan(m), channelKey(m) + ".pan", "Pan", m, -1f, 1f, 0f, false, Kind.PAN);
        }
        INFOS[KICK_DECAY] = new Info(KICK_DECAY, "kick.decay", "Decay", 0, 0.08f, 1.2f, 0.45f, false, Kind.SECONDS);
        INFOS[HAT_DECAY] = new Info(HAT_DECAY, "hihat.decay", "Decay", 2, 0.015f, 0.5f, 0.045f, true, Kind.SECONDS);
        INFOS[BASS_CUTOFF] = new Info(BASS_CUTOFF, "bass.cutoff", "Cutoff", 4, 40f, 2000f, 180f, true, Kind.HERTZ);
        INFOS[BASS_RESONANCE] = new Info(BASS_RESONANCE, "bass.resonance", "Ressonância", 4, 0.5f, 10f, 3.5f, false, Kind.PLAIN);
        // The 8 tone entries are keyed and labelled by the engine channel that each MIDI track
        // maps to.
        for (int i = 0; i < 8; i++) {
            INFOS[MIDI_TONE0 + i] = new Info(MIDI_TONE0 + i, channelKey(AudioEngine.midiChannel(i)) + ".tone",
                    "Timbre", AudioEngine.midiChannel(i), 0f, 1f, 0.44f, false, Kind.TONE);
        }
    }

    private static String hertz(float hz) {
        if (hz < 1000f) return Math.round(hz) + " Hz";
        return String.format(Locale.ROOT, "%.2f kHz", hz / 1000f);
    }

    static String channelKey(int channel) {
        String[] channels = {"kick", "snare", "hihat", "clap", "bass"};
        // MIDI channels are keyed by 1-based track number, e.g. MIDI track 0 → midi1; other
        // channels index the five fixed names.
        return Tracks.isMidiChannel(channel) ? "midi" + (Tracks.midiTrackOf(channel) + 1) : channels[channel];
    }

    static int volume(int channel) { return channel; }

    static int pan(int channel) { return CHANNELS + channel; }

    static int tone(int midiTrack) { return MIDI_TONE0 + midiTrack; }

    static Info info(int id) { return INFOS[id]; }

    static int[] ofChannel(int channel) {
        // MIDI channels also own a tone id, so they return three ids instead of two.
        return Tracks.isMidiChannel(channel)
                ? new int[]{volume(channel), pan(channel), tone(Tracks.midiTrackOf(channel))}
                : new int[]{volume(channel), pan(channel)};
    }

    /** Looks up a parameter by its key, mapping legacy "lead." keys to the first MIDI track. */
    static Info byKey(String key) {
        String resolved = key;
        // Example: lead.brightness → midi1.tone, lead.volume → midi1.volume; a key that matches
        // nothing returns null.
        if (resolved.startsWith("lead.")) {
            resolved = resolved.equals("lead.brightness") ? "midi1.tone" : "midi1." + resolved.substring(5);
        }
        for (Info info : INFOS) {
            if (info.key.equals(resolved)) {
                return info;
            }
        }
        return null;
    }

    /** Volume and pan ids (below 26) are the mixer lanes. */
    static boolean isMixer(int id) {
        return id < KICK_DECAY;
    }

    private Params() {
    }
}
