package com.brivono.fs.trframework;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_BRANCH = "ng_ibox_trfw_master";
    public static final String FLAVOR = "Default";
    public static final String BUILD_VERSION = "4.0.0.279";
    public static final String BUILD_COMMIT_HASH = "03acf598f73539f037cec2fc45ed87f2b0d9dc0d";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE = "2020-11-13 15:28:18 -0800";
    public static final String LIBRARY_PACKAGE_NAME = "com.brivono.fs.trframework";
}
