package com.ralrovik.libator;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.ralrovik.libator";
    public static final String BUILD_TYPE = "release";
}
