package jp.raltetro.dokonokoapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.raltetro.dokonokoapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "1.15.0";
  public static final boolean ENV_DEVELOP = false;
  public static final boolean ENV_PRODUCTION = true;
}
