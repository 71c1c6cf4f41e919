package com.melbenex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "file.recovery.restore.undelete.photo.recover.lost.video.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
}
