// Stand-in for Twitter Kit (not served): TwitterCore holds the base URL of the Twitter API the timelines call;
// the app sets it from its settings (BuildConfig.TWITTER_API_URL).
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
