// Stand-in for Twitter Kit (not served): core Callback, the answer of a Twitter call, delivered on the main thread.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
