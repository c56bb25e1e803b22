package hk.com.calvorix.sbs.app.Customer;

public final class BuildConfig {
  public static final String APPLICATION_ID = "hk.com.calvorix.sbs.app.Customer";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String VERSION_NAME = "2.1.1";
  public static final int VERSION_CODE = 18;
}
