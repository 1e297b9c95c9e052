// Stand-in for Twitter Kit (not served): the work the timelines share. A request to the Twitter API at
// TwitterCore.getBaseUrl() runs on a background thread; its answer is read with Gson and handed to the
// callback on the main thread.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

abstract class BaseTimeline {
    static final int DEFAULT_ITEMS_PER_REQUEST = 30;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Path and query of the request, after the base URL. */
    abstract String path(Long sinceId) throws UnsupportedEncodingException;

    /** The tweets inside the answer. */
    abstract JsonElement tweets(JsonElement answer);

    static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    public void next(final Long sinceId, final Callback<TimelineResult<Tweet>> cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends no authorization header, while Twitter Kit's timelines make their
                    // calls through its API client with guest or user authentication.
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(TwitterCore.getBaseUrl() + path(sinceId)).openConnection();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        JsonElement answer;
                        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                            answer = new JsonParser().parse(reader);
                        }
                        final List<Tweet> items = Arrays.asList(new Gson().fromJson(tweets(answer), Tweet[].class));
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.success(new Result<>(new TimelineResult<>(items)));
                            }
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.failure(new TwitterException("Timeline request failed", e));
                        }
                    });
                }
            }
        }).start();
    }
}
