package com.ralrovik.ralrovik_alpha;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrovik.ralrovik_alpha";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.3h (Beta)";
  public static final int VERSION_CODE = 71;
}
