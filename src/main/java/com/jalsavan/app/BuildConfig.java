package com.jalsavan.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "alpha";
    public static final String VERSION_NAME = "0.3.4-alpha";
    public static final int VERSION_CODE = 8;
    public static final long BUILD_TIME = 1792717035960L;

    public static final String LICENSE_PUBLIC_KEY = "MFkwEwBJMbHOyg6SMWKUKgIYpq2SKQcCXaSKSz4M3dWZ6lupOC1gLh4JnZ8NgNAXTh/BgTMtSshDOkp6EIbTE6VWkSowvbVKLyFwvTiJ7Zo/o3Br/ZGzk1NWTE==";

    public static final String LICENSE_URL = "https://license.example";

    public static final String APPLICATION_ID = "com.jalsavan.app";

    public static final boolean ALPHA_LOCK = true;
    public static final int ALPHA_MAX_DAYS = 30;
}
