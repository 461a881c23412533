package com.symeria.mojodroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mojoreporter.indymojo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "indymojo";
  public static final int VERSION_CODE = 3070399;
  public static final String VERSION_NAME = "3.7.3";
}
