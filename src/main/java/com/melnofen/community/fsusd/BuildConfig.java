package com.melnofen.community.fsusd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnofen.community.fsusd";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.6.20001";
  public static final int VERSION_CODE = 2000008;
}
