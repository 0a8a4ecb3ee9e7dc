package com.jalsavan.app;

import android.net.Uri;
import android.view.View;

/** The Instrumentos section. */
final class InstrumentsSection {

    private InstrumentsSection() {}

    static View build(MainActivity a) {
        return MainActivity.panel(a);
    }

    static void importSample(MainActivity a, int slot) {
    }

    static void onSamplePicked(MainActivity a, Uri uri) {
    }
}
