package com.galvivik.pro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvivik.pro.vd4fb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vd4facebook";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0";
  public static final String BASE_URL = "https://en.media-portal.example/";
  public static final String BASE_URL_DOWNLOAD_HELPER = "https://payments-portal.example/api/payment/";
  public static final String CACHE_DIR = "responses";
  public static final int CURRENT_APP_NAME = 1;
  public static final String ENV = "prod";
  public static final boolean IS_NEW_APP = true;
  public static final boolean IS_NO_YOUTUBE = true;
  public static final boolean isProVersion = false;
  public static final String LOCALHOST_URL = "http://localhost:8080/android_asset/mobile_script.html";
  public static final boolean isTestMode = true;
}
