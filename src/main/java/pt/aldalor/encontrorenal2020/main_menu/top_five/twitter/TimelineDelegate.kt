/*
 * Wraps a Twitter Kit timeline and exposes only a first-page load, whose result goes straight to
 * the given callback.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.core.models.Tweet

/**
 * Loads a timeline's tweets without a list adapter; Twitter Kit's own delegate is not public.
 */
class TimelineDelegate(private val timeline: Timeline<Tweet>) {

    /**
     * Loads the timeline's newest tweets (no sinceId) and hands them to callback.
     */
    fun refresh(callback: Callback<TimelineResult<Tweet>>) {
        // Every call starts again from the newest tweets. No position is kept, so older pages
        // cannot be fetched through this class.
        timeline.next(null, callback)
    }
}
