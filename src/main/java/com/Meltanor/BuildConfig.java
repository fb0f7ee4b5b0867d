package com.Meltanor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Meltanor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31107;
  public static final String VERSION_NAME = "3.11.7";
}
