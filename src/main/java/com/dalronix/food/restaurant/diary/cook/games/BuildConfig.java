package com.dalronix.food.restaurant.diary.cook.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalronix.food.restaurant.diary.cook.games.fun";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hykb";
  public static final int VERSION_CODE = 1071;
  public static final String VERSION_NAME = "1.0.71";
}
