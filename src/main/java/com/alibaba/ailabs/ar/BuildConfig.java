package com.alibaba.ailabs.ar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alibaba.ailabs.ar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "all";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.3.1";
}
