package com.jalsavan.app;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** Writes an uncaught exception's stack trace to the app's files, then lets the previous handler run. */
final class CrashReport {

    static final String FILE = "crash.txt";

    private CrashReport() {}

    static void install(Application app) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        File file = new File(app.getFilesDir(), FILE);
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
                out.println(thread.getName() + " · " + BuildConfig.VERSION_NAME);
                error.printStackTrace(out);
            } catch (IOException ignored) {
                // The crash is still handed on below.
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
