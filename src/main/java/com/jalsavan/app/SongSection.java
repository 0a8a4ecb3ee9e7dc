package com.jalsavan.app;

import android.view.View;

/** The Arranjo section: the song. */
final class SongSection {

    private SongSection() {}

    static View build(MainActivity a) {
        return MainActivity.panel(a);
    }
}
