// Stand-in for Twitter Kit (not served): tweetui Timeline, a source of tweets read newest first.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * Unlike Twitter Kit's Timeline, there is no previous(maxId, cb), so older items cannot be paged
 * in.
 */
public interface Timeline<T> {
    /** Loads the items newer than sinceId (all the newest when null). */
    void next(Long sinceId, Callback<TimelineResult<T>> cb);
}
