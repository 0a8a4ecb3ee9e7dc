package com.jalsavan.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mixer's levels and switches, in one place, with change callbacks.
 *
 * <p>Volume and pan are pushed straight to the audio engine as the tracks'
 * base params, along with each track's audibility.
 */
final class MixerState {

    static final float DEFAULT_VOLUME = 0.8f;

    /**
     * Track indexes run 0 to 12; setAll reads the first 13 entries of each array it is given.
     */
    private final float[] volume = new float[Params.CHANNELS];
    private final float[] pan = new float[Params.CHANNELS];
    private final boolean[] mute = new boolean[Params.CHANNELS];
    private final boolean[] solo = new boolean[Params.CHANNELS];

    interface Listener {
        void onMixerChanged();
    }

    private final List<Listener> listeners = new ArrayList<>();

    MixerState() {
        Arrays.fill(volume, DEFAULT_VOLUME);
        // Pushed at once so the engine starts from the defaults: volume 0.8, centre pan (sent as
        // 0.5), every track audible.
        push();
    }

    void addListener(Listener l) { listeners.add(l); }
    void removeListener(Listener l) { listeners.remove(l); }

    float volume(int track) { return volume[track]; }
    float pan(int track) { return pan[track]; }
    boolean isMuted(int track) { return mute[track]; }
    boolean isSoloed(int track) { return solo[track]; }

    /** True when this track makes sound given who is muted and who is soloed. */
    boolean isAudible(int track) {
        // Mute wins over solo; once any track is soloed, every track that is not soloed is silent.
        if (mute[track]) return false;
        boolean anySolo = false;
        for (boolean s : solo) if (s) { anySolo = true; break; }
        return !anySolo || solo[track];
    }

    void setVolume(int track, float v) {
        volume[track] = Math.max(0f, Math.min(1f, v));
        push();
    }

    void setPan(int track, float v) {
        pan[track] = Math.max(-1f, Math.min(1f, v));
        push();
    }

    void setAll(float[] vols, float[] pans, boolean[] mutes, boolean[] solos) {
        for (int t = 0; t < Params.CHANNELS; t++) {
            volume[t] = Math.max(0f, Math.min(1f, vols[t]));
            pan[t] = Math.max(-1f, Math.min(1f, pans[t]));
            mute[t] = mutes[t];
            solo[t] = solos[t];
        }
        push();
    }

    void resetChannel(int track) {
        volume[track] = DEFAULT_VOLUME;
        pan[track] = 0f;
        mute[track] = false;
        solo[track] = false;
        push();
    }

    void toggleMute(int track) {
        mute[track] = !mute[track];
        push();
    }

    void toggleSolo(int track) {
        solo[track] = !solo[track];
        push();
    }

    private void push() {
        // Every track is pushed on each change, because one solo changes the audibility of all the
        // others.
        for (int t = 0; t < Params.CHANNELS; t++) {
            AudioEngine.setParamBase(Params.volume(t), volume[t]);
            /* Pan is stored as -1..1 and sent as 0..1. */
            AudioEngine.setParamBase(Params.pan(t), (pan[t] + 1f) * 0.5f);
            AudioEngine.setTrackAudible(t, isAudible(t));
        }
        // The list is iterated directly, so a listener must not add or remove listeners from
        // onMixerChanged.
        for (Listener l : listeners) l.onMixerChanged();
    }
}
