package com.jalsavan.app;

import android.view.View;

/** The Piano roll section: the roll. */
final class PianoRollSection {

    private PianoRollSection() {}

    static View build(MainActivity a) {
        return MainActivity.detached(a.pianoRoll);
    }
}
