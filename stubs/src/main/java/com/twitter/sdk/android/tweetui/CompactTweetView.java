// Stand-in for Twitter Kit (not served): tweetui CompactTweetView, a plain view of one tweet: a row with the
// author's name and "@screen_name · date", then the text. The style gives its background and text colour.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends LinearLayout {

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);

        TypedArray style = context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.background, android.R.attr.textColor});
        setBackground(style.getDrawable(0));
        int textColor = style.getColor(1, Color.BLACK);
        style.recycle();

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.addView(text(context, tweet.user.name, textColor));
        // Shows createdAt exactly as received, whereas Twitter Kit's CompactTweetView shows a
        // short relative time; it also has no avatar, media or action buttons.
        header.addView(text(context, " @" + tweet.user.screenName + " · " + tweet.createdAt, textColor));
        addView(header);
        addView(text(context, tweet.text, textColor));
    }

    private static TextView text(Context context, String value, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        return view;
    }
}
