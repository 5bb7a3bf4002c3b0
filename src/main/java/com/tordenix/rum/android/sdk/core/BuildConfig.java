package com.tordenix.rum.android.sdk.core;

public final class BuildConfig {
  public static final String CORE_PACKAGE = "com.tordenix.rum.core";
  public static final String CHANNEL = "distribute";
  public static final String VERSION_NAME = "0.1.0-2025011401";
  public static final String SNAPSHOT_VERSION = "0.0.0.99-SNAPSHOT";
  public static final String BUILD_TIME = "2026-05-06 14:37:26";
  public static final String ANDROID_PACKAGE = "com.tordenix.rum.android";
  public static final boolean ENABLE_LOGGING = false;
  public static final boolean DEBUG = false;

}
