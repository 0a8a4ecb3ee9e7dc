package com.jalsavan.app;

import android.view.View;

/** The Master section, and the mixer's send and colour dialogs. */
final class MasterSection {

    private MasterSection() {}

    static View build(MainActivity a) {
        return MainActivity.panel(a);
    }

    static void showSends(MainActivity a, int track) {
    }

    static void showColors(MainActivity a, int track) {
    }
}
