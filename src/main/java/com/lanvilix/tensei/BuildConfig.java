package com.lanvilix.tensei;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilix.tensei";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.2.1";
  public static final String CLIENT_ID_ANILIST = "YOUR_ANILIST_CLIENT_ID";
  public static final String MAL_CLIENT_ID = "YOUR_MAL_CLIENT_ID";
  public static final String MAL_CLIENT_SECRET = "";
  public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
}
