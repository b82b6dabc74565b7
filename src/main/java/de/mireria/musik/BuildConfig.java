package de.mireria.musik;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.mireria.musik";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "nas";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.12.1";
  public static final String UPDATE_ADRESSE = "https://iptv.update-server.example/apk/musik";
  public static final boolean DAB_LISTE = true;
  public static final boolean MESSUNG = true;
}
