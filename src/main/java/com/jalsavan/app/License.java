package com.jalsavan.app;

/** This build's alpha lock. */
final class License {

    private License() {}

    static boolean enabled() {
        return BuildConfig.ALPHA_LOCK;
    }
}
