package ink.kuke.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://api.chat.example";
  public static final String WS_URL = "wss://api.chat.example/ws";
  public static final String APPLICATION_ID = "ink.kuke.chat";
  public static final String VERSION_NAME = "2.0.10";
  public static final int VERSION_CODE = 210;
}
