package com.jalsavan.app;

import android.net.Uri;

/** The project menu of the drawer's project card. */
final class ProjectMenu {

    private ProjectMenu() {}

    static void show(MainActivity a) {
    }

    static void onExport(MainActivity a, Uri uri) {
    }

    static void onImport(MainActivity a, Uri uri) {
    }
}
