/**
 * The build's settings (made from app/pom.xml's properties; override one with -D on the mvn command line).
 */
package pt.aldalor.encontrorenal2020;

public final class BuildConfig {
  public static final boolean DEBUG = ${buildconfig.debug};
  public static final String APPLICATION_ID = "pt.aldalor.encontrorenal2020";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = ${buildconfig.versionCode};
  public static final String VERSION_NAME = "${buildconfig.versionName}";
  public static final String[] THEMES_ARRAY_NOT_PARSED = ${buildconfig.themes};
  public static final boolean HAS_NETWORKING = ${buildconfig.hasNetworking};
  public static final boolean SEARCH_LISTVIEW_ACTIVE = ${buildconfig.searchListviewActive};
  public static final String BACKOFFICE_URL = "${buildconfig.backofficeUrl}";
  public static final String YOUTUBE_API_URL = "${buildconfig.youtubeApiUrl}";
  public static final String TWITTER_API_URL = "${buildconfig.twitterApiUrl}";
}
