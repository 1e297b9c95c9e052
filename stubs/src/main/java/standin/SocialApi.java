/*
 * Stand-in for the Twitter timeline calls (1.1/statuses/user_timeline.json, 1.1/search/tweets.json)
 * and the YouTube Data API search call (youtube/v3/search), part of the stand-in server (see
 * StandInServer), answered from the seed's "tweets", "twitterUsers" and "videos".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import standin.StandInServer.Answer;
import standin.StandInServer.Request;

final class SocialApi {

    private final List<JsonObject> tweets = new ArrayList<>();
    private final Map<Long, JsonObject> twitterUsers = new HashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final String base;

    SocialApi(JsonObject seed, String base) {
        this.base = base;
        for (JsonElement user : seed.getAsJsonArray("twitterUsers")) {
            twitterUsers.put(user.getAsJsonObject().get("id").getAsLong(), user.getAsJsonObject());
        }
        for (JsonElement tweet : seed.getAsJsonArray("tweets")) tweets.add(tweet.getAsJsonObject());
        // Newest first.
        tweets.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        for (JsonElement video : seed.getAsJsonArray("videos")) videos.add(video.getAsJsonObject());
        videos.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
    }

    /** The answer to a Twitter or YouTube call, or null for any other path. */
    synchronized Answer answer(Request r) {
        switch (r.path) {
            case "1.1/statuses/user_timeline.json":
                return Answer.ok(timeline(r, tweet -> twitterUsers.get(tweet.get("user").getAsLong())
                        .get("screen_name").getAsString().equalsIgnoreCase(r.get("screen_name"))));
            case "1.1/search/tweets.json":
                String q = r.get("q") == null ? "" : r.get("q").toLowerCase(Locale.ROOT);
                JsonObject search = new JsonObject();
                search.add("statuses", timeline(r, tweet -> tweet.get("text").getAsString().toLowerCase(Locale.ROOT).contains(q)));
                return Answer.ok(search);
            case "youtube/v3/search":
                return youtube(r);
            default:
                return null;
        }
    }

    /** The wanted tweets newest first, between since_id (excluded) and max_id, at most count. */
    private JsonArray timeline(Request r, Predicate<JsonObject> filter) {
        int count = r.getInt("count", 20);
        long sinceId = r.get("since_id") == null ? Long.MIN_VALUE : Long.parseLong(r.get("since_id"));
        long maxId = r.get("max_id") == null ? Long.MAX_VALUE : Long.parseLong(r.get("max_id"));
        JsonArray out = new JsonArray();
        for (JsonObject tweet : tweets) {
            long id = tweet.get("id").getAsLong();
            if (out.size() < count && id > sinceId && id <= maxId && filter.test(tweet)) out.add(tweetView(tweet));
        }
        return out;
    }

    private JsonObject tweetView(JsonObject tweet) {
        JsonObject out = new JsonObject();
        out.add("id", tweet.get("id"));
        out.addProperty("id_str", tweet.get("id").getAsString());
        out.addProperty("created_at", twitterDate(tweet.get("created_at").getAsString()));
        out.add("text", tweet.get("text"));
        out.add("user", twitterUsers.get(tweet.get("user").getAsLong()).deepCopy());
        return out;
    }

    private static String twitterDate(String date) {
        try {
            SimpleDateFormat seed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            seed.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat twitter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            twitter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return twitter.format(seed.parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date " + date);
        }
    }

    /** A channel's videos, newest first, maxResults per page; pageToken "P<first>" names a page. */
    private Answer youtube(Request r) {
        if (r.get("key") == null || r.get("key").isEmpty()) {
            JsonObject error = new JsonObject();
            error.add("error", StandInServer.message("The request is missing a valid API key."));
            return Answer.json(403, error);
        }
        int max = r.getInt("maxResults", 5);
        String token = r.get("pageToken");
        int first = token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
        List<JsonObject> channel = new ArrayList<>();
        for (JsonObject video : videos) {
            if (video.get("channelId").getAsString().equals(r.get("channelId"))) channel.add(video);
        }
        JsonArray items = new JsonArray();
        for (JsonObject video : channel.subList(Math.min(first, channel.size()), Math.min(first + max, channel.size()))) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.add("videoId", video.get("videoId"));
            JsonObject medium = new JsonObject();
            medium.addProperty("url", base + "images/" + video.get("videoId").getAsString() + ".png");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("medium", medium);
            JsonObject snippet = new JsonObject();
            snippet.add("publishedAt", video.get("publishedAt"));
            snippet.add("channelId", video.get("channelId"));
            snippet.add("title", video.get("title"));
            snippet.add("description", video.get("description"));
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "youtube#searchListResponse");
        if (first + max < channel.size()) answer.addProperty("nextPageToken", "P" + (first + max));
        answer.add("items", items);
        return Answer.ok(answer);
    }
}
