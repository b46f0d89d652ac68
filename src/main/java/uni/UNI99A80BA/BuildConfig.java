package uni.UNI99A80BA;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI99A80BA";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0.5";
  public static final int VERSION_CODE = 1005;
}
