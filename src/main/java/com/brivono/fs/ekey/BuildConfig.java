package com.brivono.fs.ekey;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivono.fs.ekey";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 512282;
  public static final String VERSION_NAME = "5.2.6.300";
}
