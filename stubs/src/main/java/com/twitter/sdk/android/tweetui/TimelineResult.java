// Stand-in for Twitter Kit (not served): tweetui TimelineResult, the items one timeline request brought.
package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Carries no TimelineCursor, unlike Twitter Kit's TimelineResult.
 */
public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
