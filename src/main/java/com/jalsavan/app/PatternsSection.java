package com.jalsavan.app;

import android.view.View;

/** The Padrões section: the step sequencer. */
final class PatternsSection {

    private PatternsSection() {}

    static View build(MainActivity a) {
        return MainActivity.detached(a.sequencer);
    }
}
