package kg.oppa.scan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kg.oppa.scan.beta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.0";
  public static final String AD_UNIT = "";
  public static final String PLAY_KEY = "";
  public static final boolean TEST_ADS = false;
}
