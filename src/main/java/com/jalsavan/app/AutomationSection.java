package com.jalsavan.app;

import android.view.View;

/** The Automação section: the lane editor. */
final class AutomationSection {

    private AutomationSection() {}

    static View build(MainActivity a, AutomationView view) {
        return view;
    }
}
