package app.zenrovia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.zenrovia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionApi";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.5.05";
  public static final boolean SHOW_LOCATION_HINT_TOAST = false;
  public static final String API_ENDPOINT = "https://api.backend.example";
}
