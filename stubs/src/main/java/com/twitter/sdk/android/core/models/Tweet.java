// Stand-in for Twitter Kit (not served): models.Tweet, a tweet as the Twitter API answers it.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("id")
    public long id;
    @SerializedName("id_str")
    public String idStr;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("text")
    public String text;
    @SerializedName("user")
    public User user;
}
