package sk.quadevio.android.nca;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.quadevio.android.nca";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "taxi v.2.05";
  public static final int VERSION_CODE = 205;
}
