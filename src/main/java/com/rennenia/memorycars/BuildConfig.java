package com.rennenia.memorycars;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennenia.memorycars";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "newTargetApi";
  public static final int VERSION_CODE = 16020;
  public static final String VERSION_NAME = "1.58";
}
