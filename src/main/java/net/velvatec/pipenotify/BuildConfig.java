package net.velvatec.pipenotify;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.velvatec.pipenotify";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.0-4-gfcca972";
  public static final long BUILD_TIME = 1742372038259L;
}
