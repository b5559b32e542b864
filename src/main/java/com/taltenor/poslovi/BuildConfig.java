package com.taltenor.poslovi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.taltenor.poslovi";
  public static final String BUILD_TYPE = "google";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "3.2.1";
}
