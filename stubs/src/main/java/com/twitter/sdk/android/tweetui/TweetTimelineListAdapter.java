// Stand-in for Twitter Kit (not served): tweetui TweetTimelineListAdapter, a list adapter over a timeline's
// tweets, one CompactTweetView per row. It loads the newest tweets when made and again on refresh.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline<Tweet> timeline;
    private List<Tweet> tweets = new ArrayList<>();

    public TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline) {
        this.context = context;
        this.timeline = timeline;
        refresh(null);
    }

    /** Replaces the rows with the timeline's newest tweets, then tells cb (when given). */
    public void refresh(final Callback<TimelineResult<Tweet>> cb) {
        // Always asks for the newest tweets; older ones are never loaded on scrolling, unlike in
        // Twitter Kit.
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets = result.data.items;
                notifyDataSetChanged();
                if (cb != null) cb.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                if (cb != null) cb.failure(exception);
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Twitter Kit's own light style; here it is a resource of the app.
        int style = context.getResources().getIdentifier("tw__TweetLightStyle", "style", context.getPackageName());
        // Ignores convertView and builds a new view for each row, while Twitter Kit's adapter
        // reuses the view and gives it the new tweet.
        return new CompactTweetView(context, getItem(position), style);
    }
}
