package id.biz.manjifood.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.biz.manjifood.gateway";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";

  public static final String API_ORIGIN = "https://backend.example";

  public static final String RELEASE_CHANNEL = "stable";
}
