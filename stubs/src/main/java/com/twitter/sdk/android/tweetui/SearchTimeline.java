// Stand-in for Twitter Kit (not served): tweetui SearchTimeline, the newest tweets matching a query
// (GET 1.1/search/tweets.json of the Twitter API).
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.UnsupportedEncodingException;

public class SearchTimeline extends BaseTimeline implements Timeline<Tweet> {
    final String query;
    final int maxItemsPerRequest;

    SearchTimeline(String query, int maxItemsPerRequest) {
        this.query = query;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String path(Long sinceId) throws UnsupportedEncodingException {
        // Sends the query as given, while Twitter Kit's SearchTimeline appends " -filter:retweets"
        // to it.
        return "1.1/search/tweets.json?q=" + encode(query) + "&count=" + maxItemsPerRequest
                + (sinceId == null ? "" : "&since_id=" + sinceId);
    }

    @Override
    JsonElement tweets(JsonElement answer) {
        return answer.getAsJsonObject().get("statuses");
    }

    public static class Builder {
        private String query;
        private int maxItemsPerRequest = DEFAULT_ITEMS_PER_REQUEST;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query, maxItemsPerRequest);
        }
    }
}
