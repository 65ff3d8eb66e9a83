package com.obnolia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obnolia.hybrid";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FLAVOR = "fullCompat";
    public static final String FLAVOR_net = "compat";
    public static final String FLAVOR_player = "full";
    public static final String VERSION_NAME = "1.1.5";
    public static final int VERSION_CODE = 17;
    public static final boolean ENFORCE_HTTPS_ONLY = false;
    public static final String TMDB_API_KEY = "";
}
