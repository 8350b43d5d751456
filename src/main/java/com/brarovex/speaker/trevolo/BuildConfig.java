package com.brarovex.speaker.trevolo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brarovex.learningspeaker";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 220111401;
  public static final String VERSION_NAME = "1.0.1.0";
}
