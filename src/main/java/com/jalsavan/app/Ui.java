/*
 * Reads and writes the ample density flag in a private SharedPreferences file. The flag is false,
 * compact, until set, and setAmple saves it with apply, which writes in the background.
 */
package com.jalsavan.app;

import android.content.Context;

/** The density setting: "Ampla" (ample) or "Compacta", kept in SharedPreferences. */
final class Ui {

    private static final String PREFS = "ui";
    private static final String AMPLE = "ample";

    private Ui() {}

    static boolean ample(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AMPLE, false);
    }

    static void setAmple(Context context, boolean ample) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(AMPLE, ample).apply();
    }
}
