package com.mirabex.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mirabex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveDev";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String FLAVOR_dev = "dev";
  public static final String FLAVOR_live = "live";
}
