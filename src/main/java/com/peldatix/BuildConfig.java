package com.peldatix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralmezo.ASD60";
    public static final String BUILD_TYPE = "ASD60";
    public static final String FLAVOR = "ASD60";
    public static final int VERSION_CODE = 42305;
    public static final String VERSION_NAME = "4.23.5";
}
