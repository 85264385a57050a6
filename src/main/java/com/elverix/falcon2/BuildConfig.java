package com.elverix.falcon2;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.elverix.falcon2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20200;
  public static final String VERSION_NAME = "v2.2.0";
  public static final boolean DEBUG = false;
  public static final String BUILD_COMMIT_ID = "af9cbb9";
  public static final String BUILD_TIMESTAMP = "20190524074803";
  public static final String BUILD_GIT_BRANCH = "release/elverix/falcon_v2.2.0";
}
