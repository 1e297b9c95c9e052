// Stand-in for Twitter Kit (not served): tweetui UserTimeline, the newest tweets of one account
// (GET 1.1/statuses/user_timeline.json of the Twitter API).
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.UnsupportedEncodingException;

public class UserTimeline extends BaseTimeline implements Timeline<Tweet> {
    final String screenName;
    final int maxItemsPerRequest;

    UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String path(Long sinceId) throws UnsupportedEncodingException {
        // Sends no exclude_replies, so replies come back, while Twitter Kit's UserTimeline leaves
        // them out by default.
        return "1.1/statuses/user_timeline.json?screen_name=" + encode(screenName) + "&count=" + maxItemsPerRequest
                + (sinceId == null ? "" : "&since_id=" + sinceId);
    }

    @Override
    JsonElement tweets(JsonElement answer) {
        return answer;
    }

    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = DEFAULT_ITEMS_PER_REQUEST;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
