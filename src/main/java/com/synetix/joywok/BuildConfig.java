package com.synetix.joywok;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synetix.bjeit";
  public static final String BUILD_TYPE = "signBjeit";
  public static final String FLAVOR = "bjeit";
  public static final int VERSION_CODE = 20160510;
  public static final String VERSION_NAME = "1.0.0";
}
