package com.melrarix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melrarix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.0.11";
  public static final String API_BASE_URL = "https://api.service.example/";
  public static final String GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER";
  public static final boolean VERBOSE_RUNTIME_LOGS = false;
}
