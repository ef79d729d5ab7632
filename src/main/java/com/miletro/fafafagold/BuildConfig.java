package com.miletro.fafafagold;

/**
 * Automatic configuration for build type etc.
 */

public final class BuildConfig {
   public static final boolean DEBUG = false;
   public static final String APPLICATION_ID = "com.miletro.fafafagold";
   public static final String BUILD_TYPE = "release";
   public static final String VERSION_NAME = "3.9.0";
   public static final int VERSION_CODE = 3090000;
}
