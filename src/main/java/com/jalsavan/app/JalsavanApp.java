package com.jalsavan.app;

import android.app.Application;

/** Installs the crash recorder before the first Activity or service starts. */
public class JalsavanApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs each time the process starts, so it also covers service-only launches.
        CrashReport.install(this);
    }
}
