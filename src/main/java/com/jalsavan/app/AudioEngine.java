/*
 * Holds the sequencer's patterns, notes, mixer, effect, sample and synth settings in static
 * arrays, and runs a transport clock that posts one runnable per step on the main looper. play()
 * starts the chain: advance moves the step, works out that step's length from tempo and swing,
 * calls fire, and reposts itself at the step's end; stop() removes it. fire turns drum steps and
 * notes that fall in the step into hits, and a hit only records a level and a time that
 * getTrackPeak decays. getParamValue reads automation at the clock's current tick, so it depends
 * on the step, stepTime and stepLength that advance sets.
 */
package com.jalsavan.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for the native synth/effects renderer and the audio device: it renders no sound. It
 * keeps every value the app sets and runs the transport clock on the main looper, so what the
 * app reads back (steps, parameter values, the playing step and pattern, track peaks) is real.
 */
final class AudioEngine {

    /**
     * Drum grids are 64 patterns of 5 tracks by 16 steps; the 13 channels are the 5 drum channels
     * 0..4 followed by the 8 MIDI tracks 5..12 (see midiChannel).
     */
    private static final int PATTERNS = 64, TRACKS = 5, STEPS = 16, CHANNELS = 13;

    /**
     * Indexed [pattern][track][step]: a step sounds when its value is non-zero, chance is a
     * percentage and repeats is the number of hits inside the step.
     */
    private static final int[][][] steps = new int[PATTERNS][TRACKS][STEPS];
    private static final int[][][] chance = new int[PATTERNS][TRACKS][STEPS];
    private static final int[][][] repeats = new int[PATTERNS][TRACKS][STEPS];
    private static final float[] swing = new float[PATTERNS];
    /** Notes by slot: pattern, track, pitch, start, length, velocity (0..127); null = free. */
    private static final int[][] notes = new int[2048][];
    private static final float[] paramBase = new float[Params.COUNT];
    /**
     * Parallel automation lanes per parameter id, ticks at 24 per step and the value at each; null
     * means no lane. getParamValue expects ascending ticks and at least as many values as ticks.
     */
    private static final int[][] laneTicks = new int[Params.COUNT][];
    private static final float[][] laneValues = new float[Params.COUNT][];
    private static final int[][] insertType = new int[CHANNELS][2];
    private static final float[][][] insertParams = new float[CHANNELS][2][3];
    private static final float[][] sends = new float[CHANNELS][Sends.BUSES];
    private static final float[][] busParams = new float[Sends.BUSES][3];
    private static final float[][] sampleFrames = new float[Samples.SLOTS][];
    private static final int[] sampleRate = new int[Samples.SLOTS];
    private static final float[][] sampleRegion = new float[Samples.SLOTS][3];
    private static final float[][] sampleTuning = new float[Samples.SLOTS][3];
    private static final float[][] synthParams = new float[8][Synths.PARAMS];
    private static final int[] instrument = new int[8];
    private static final boolean[] audible = new boolean[CHANNELS];
    /**
     * The last hit's level and uptime per channel, which getTrackPeak turns into a falling meter.
     */
    private static final float[] peak = new float[CHANNELS];
    private static final long[] peakTime = new long[CHANNELS];

    private static int pattern;
    private static int[] song = new int[0];
    private static boolean songMode;
    private static int bpm = 120;
    private static float masterDb;
    private static boolean limiter = true;

    /**
     * Posts to the main looper, so advance and the repeat hits run on the same thread as the UI
     * calls that read this state.
     */
    private static final Handler clock = new Handler(Looper.getMainLooper());
    private static boolean playing;
    /** Step 0..31 of the playing pattern, the song block and the passes of the 16-step grid. */
    private static int step = -1, block, passes;
    /**
     * Uptime in ms at which the current step began, and that step's length in ms; advance sets
     * both and getParamValue reads them.
     */
    private static long stepTime, stepLength;

    static {
        // Defaults: every step sounds on every pass (100%), plays a single hit, and every channel
        // is audible.
        for (int[][] p : chance) for (int[] t : p) java.util.Arrays.fill(t, 100);
        for (int[][] p : repeats) for (int[] t : p) java.util.Arrays.fill(t, 1);
        java.util.Arrays.fill(audible, true);
    }

    private AudioEngine() {}

    /**
     * MIDI track 0..7 maps to channel 5..12, after the five drum channels; track 2 is channel 7.
     */
    static int midiChannel(int track) { return TRACKS + track; }

    // ---- steps and patterns ----

    static int getStep(int pattern, int track, int step) { return steps[pattern][track][step]; }
    static void setStep(int pattern, int track, int step, int value) { steps[pattern][track][step] = value; }
    static int getStepChance(int pattern, int track, int step) { return chance[pattern][track][step]; }
    static void setStepChance(int pattern, int track, int step, int value) { chance[pattern][track][step] = value; }
    static int getStepRepeats(int pattern, int track, int step) { return repeats[pattern][track][step]; }
    static void setStepRepeats(int pattern, int track, int step, int value) { repeats[pattern][track][step] = value; }
    static float getSwing(int pattern) { return swing[pattern]; }
    /**
     * Clamped to 0..1: 1.4 stores 1 and -0.2 stores 0; advance halves it into the step's offset.
     */
    static void setSwing(int pattern, float value) { swing[pattern] = Math.max(0f, Math.min(1f, value)); }
    static void setPattern(int index) { pattern = index; }
    /**
     * Cloned, so later writes to the caller's array do not change the song the clock reads.
     */
    static void setSong(int[] blocks) { song = blocks.clone(); }
    static void setSongMode(boolean on) { songMode = on; }

    /**
     * Replaces whatever note held the slot; start is in ticks of 24 per step, so a start of 100
     * sounds in step 4 (ticks 96..119) of the 32-step cycle.
     */
    static void setNote(int slot, int pattern, int track, int pitch, int start, int length, int velocity) {
        notes[slot] = new int[]{pattern, track, pitch, start, length, velocity};
    }

    static void clearNote(int slot) { notes[slot] = null; }

    // ---- parameters, mixer, inserts, sends ----

    static void setParamBase(int id, float value) { paramBase[id] = value; }

    static void setAutomation(int id, int[] ticks, float[] values) {
        laneTicks[id] = ticks.clone();
        laneValues[id] = values.clone();
    }

    /** The automation lane at the playing tick while playing, else the base value. */
    static float getParamValue(int id) {
        int[] ticks = laneTicks[id];
        // Stopped, or no lane: the base value, which meters and previews outside playback then
        // use.
        if (!playing || ticks == null || ticks.length == 0) return paramBase[id];
        float[] values = laneValues[id];
        // The playing tick is 24 per step plus the elapsed part of this step, capped at 24 so a
        // late read never reaches the next step: 62 ms into a 125 ms step 3 gives 72 + 11.9 =
        // 83.9.
        float tick = step * 24 + Math.min(24f, 24f * (SystemClock.uptimeMillis() - stepTime) / stepLength);
        // Before the first point the lane holds the first value.
        if (tick <= ticks[0]) return values[0];
        for (int i = 1; i < ticks.length; i++) {
            if (tick <= ticks[i]) {
                // Linear between the two points around the tick; Math.max keeps two points on one
                // tick from dividing by zero. Points at 0 and 96 with values 0 and 1 give 0.874 at
                // tick 83.9.
                float t = (tick - ticks[i - 1]) / Math.max(1, ticks[i] - ticks[i - 1]);
                return values[i - 1] + (values[i] - values[i - 1]) * t;
            }
        }
        // Past the last point the last value holds.
        return values[values.length - 1];
    }

    static void setTrackAudible(int channel, boolean on) { audible[channel] = on; }
    static void setInsert(int channel, int slot, int type) { insertType[channel][slot] = type; }
    static void setInsertParam(int channel, int slot, int param, float value) { insertParams[channel][slot][param] = value; }
    static void setSend(int channel, int bus, float level) { sends[channel][bus] = level; }
    static void setSendBusParam(int bus, int param, float value) { busParams[bus][param] = value; }
    static void setSynthParam(int track, int param, float value) { synthParams[track][param] = value; }
    static void setInstrument(int track, int index) { instrument[track] = index; }
    static int getInstrument(int track) { return instrument[track]; }
    static void setMasterLevel(float db) { masterDb = db; }
    static float getMasterLevel() { return masterDb; }
    static void setLimiter(boolean on) { limiter = on; }
    static boolean getLimiter() { return limiter; }

    // ---- samples ----

    static void setSample(int slot, float[] frames, int rate) {
        sampleFrames[slot] = frames;
        sampleRate[slot] = rate;
    }

    static void clearSample(int slot) { sampleFrames[slot] = null; }

    static void setSampleRegion(int slot, float start, float end, boolean loop) {
        sampleRegion[slot] = new float[]{start, end, loop ? 1 : 0};
    }

    static void setSampleTuning(int slot, int transpose, float attack, float release) {
        sampleTuning[slot] = new float[]{transpose, attack, release};
    }

    // ---- previews and meters ----

    static void previewNote(int track, int pitch, int velocity) { hit(midiChannel(track), velocity / 127f); }

    /** Ends a previewed note; this stand-in holds no voice, so there is nothing to release. */
    static void noteOff(int track, int pitch) {}

    static void previewDrumSample(int drum) { hit(drum, 1f); }

    /** The last hit's level on a channel, falling back about 15% each 16 ms frame. */
    static float getTrackPeak(int channel) {
        // Falls by a factor of 0.85 per 16 ms since the hit: 160 ms after a hit of 1.0 it reads
        // 0.85^10, about 0.2.
        return peak[channel] * (float) Math.pow(0.85, (SystemClock.uptimeMillis() - peakTime[channel]) / 16.0);
    }

    private static void hit(int channel, float level) {
        // An inaudible channel records no level; otherwise the level is scaled by the channel's
        // volume parameter, which follows its automation while playing.
        peak[channel] = audible[channel] ? level * getParamValue(Params.volume(channel)) : 0f;
        peakTime[channel] = SystemClock.uptimeMillis();
    }

    // ---- transport ----

    static void setTempo(int value) { bpm = value; }
    static int getTempo() { return bpm; }
    static boolean isPlaying() { return playing; }

    static void play() {
        // A second call while playing returns here, so the chain of advance posts is never
        // doubled.
        if (playing) return;
        playing = true;
        // Step -1 tells advance that no step has been timed yet: its first run keeps stepTime at
        // now and plays step 0 at once.
        step = -1;
        block = 0;
        passes = 0;
        stepTime = SystemClock.uptimeMillis();
        // Step 0 runs synchronously; every later step comes from the clock.
        advance.run();
    }

    static void stop() {
        playing = false;
        step = -1;
        block = 0;
        // Removing the pending advance ends the chain; passes is left as it is until the next play
        // resets it.
        clock.removeCallbacks(advance);
    }

    /** -1 when stopped, else 0..31. */
    static int getCurrentStep() { return step; }

    /** The selected pattern, or in song mode the current block's pattern (SILENT plays nothing). */
    static int getPlayingPattern() {
        // Song mode reads the current block's entry, clamped to the last block if the song has
        // shrunk; a negative entry gives no swing and no hits in advance.
        return Song.playingSong() ? song[Math.min(block, song.length - 1)] : pattern;
    }

    private static final Runnable advance = new Runnable() {
        @Override public void run() {
            // The start moves by the previous step's planned length instead of reading the clock,
            // so late posts do not make the timing drift.
            if (step >= 0) stepTime += stepLength;
            step++;
            // The cycle is 32 steps: notes span all 32 while the 16-step drum grid plays twice,
            // and each wrap moves song mode to the next block, back to 0 after the last.
            if (step == 32) {
                step = 0;
                if (Song.playingSong()) block = (block + 1) % song.length;
            }
            // passes counts grid plays: it grows at steps 0 and 16 except the very first step 0,
            // so the run goes pass 0, 1, 2 and on.
            if (step % STEPS == 0 && step + passes > 0) passes++;
            int playingPattern = getPlayingPattern();
            // Swing lengthens the on-beat step and shortens the off-beat one, a pair keeping its
            // length. 60000 / bpm / 4 ms is one step at 4 steps a beat.
            float even = playingPattern >= 0 ? swing[playingPattern] * 0.5f : 0f;
            // At 120 bpm a step is 125 ms; swing 0.4 gives even = 0.2, so steps 0, 2, … last 150
            // ms and steps 1, 3, … last 100 ms.
            stepLength = Math.round(15000.0 / bpm * (step % 2 == 0 ? 1 + even : 1 - even));
            if (playingPattern >= 0) fire(playingPattern);
            clock.postAtTime(this, stepTime + stepLength);
        }
    };

    private static void fire(int p) {
        // Steps 0..15 and 16..31 both map to the drum grid's 0..15.
        int s = step % STEPS;
        for (int t = 0; t < TRACKS; t++) {
            int c = chance[p][t][s];
            // Chance picks the passes that sound: 50% sounds every other pass, 25% one in four.
            if (steps[p][t][s] == 0 || (int) Math.ceil((passes + 1) * c / 100.0) <= (int) Math.ceil(passes * c / 100.0)) continue;
            // A copy of t, because the posted lambda needs an effectively final channel; drum
            // track t is channel t.
            int channel = t, count = repeats[p][t][s];
            hit(channel, 1f);
            // Repeats split the step evenly: 3 hits in a 125 ms step land at 0, 41 and 83 ms, by
            // integer division.
            for (int r = 1; r < count; r++) clock.postAtTime(() -> hit(channel, 1f), stepTime + stepLength * r / count);
        }
        for (int[] n : notes) {
            // A note sounds when its start tick lies in this step's 24 ticks of the 32-step cycle,
            // on its track's channel, at its velocity over 127.
            if (n != null && n[0] == p && n[3] >= step * 24 && n[3] < step * 24 + 24) hit(midiChannel(n[1]), n[5] / 127f);
        }
    }
}
