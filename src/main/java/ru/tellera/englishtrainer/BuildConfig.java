package ru.tellera.englishtrainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.tellera.englishtrainer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.16";
  public static final String ENGLISH_DATA_MANIFEST_URL = "https://englishtrainer.example/api_english_app.php?action=manifest";
  public static final String ENGLISH_FEEDBACK_URL = "https://englishtrainer.example/api_english_app.php?action=report";
  public static final int VERSION_CODE = 17;
}
