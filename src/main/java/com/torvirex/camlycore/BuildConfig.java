package com.torvirex.camlycore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvirex.camlypro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "1.9";
  public static final boolean IS_PRO_VERSION = true;
}
