/*
 * Lists tweets in a ListFragment, either from one account's timeline or from a search on a hashtag
 * stored in preferences. The factories set fields that onSaveInstanceState and onCreate carry
 * across recreation. onViewCreated builds the timeline and adapter from those fields. After that,
 * onResume starts a Timer that refreshes the adapter every 30 seconds, and onStop cancels it.
 */
package pt.aldalor.encontrorenal2020.social_networks

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline
import java.util.Timer
import java.util.TimerTask
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils

class Twitter : ListFragment() {

    /**
     * Set only in onViewCreated, while the timer task reads it. Refreshing therefore relies on the
     * view being created before onResume starts the timer.
     */
    internal lateinit var adapter: TweetTimelineListAdapter
    internal val handler = Handler()

    /**
     * A null value selects the search path in onViewCreated. All three factories set it, so the
     * search path runs only for an instance made without a factory.
     */
    private var userHashTag : String? = null
    private var showToolbar : Boolean = false

    /**
     * -1 means no limit was given, so the builders keep their own default items per request.
     */
    private var maxResults= -1
    private var refreshAutomatically = true;

    /**
     * Rejects a null from the third factory with an exception at construction time, so maxResults
     * is never left unset by a null.
     */
    private fun setMaxResults(maxResults: Int?) {
        if (maxResults == null) {
            throw NullPointerException()
        }
        this.maxResults = maxResults
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system makes again (e.g. after rotation) is built with the no-arg
        // constructor, so what the factory set is read back from the saved state.
        if (savedInstanceState != null) {
            userHashTag = savedInstanceState.getString("userHashTag")
            showToolbar = savedInstanceState.getBoolean("showToolbar")
            maxResults = savedInstanceState.getInt("maxResults")
            refreshAutomatically = savedInstanceState.getBoolean("refreshAutomatically")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userHashTag", userHashTag)
        outState.putBoolean("showToolbar", showToolbar)
        outState.putInt("maxResults", maxResults)
        outState.putBoolean("refreshAutomatically", refreshAutomatically)
    }

    override fun onResume() {
        super.onResume()
        // Defaults to true, so instances from the first two factories also refresh on their own.
        if (refreshAutomatically) {
            startTimer()
        }
    }

    override fun onStop() {
        // Cancelling on stop keeps the background timer from posting refreshes after the fragment
        // has left the screen.
        stoptimertask()
        super.onStop()
    }

    //timer handling
    private var timer: Timer? = null
    /**
     * A fresh task is built on every start because a Java TimerTask that has already been
     * scheduled cannot be scheduled again.
     */
    private lateinit var timerTask: TimerTask

    /**
     * A delay of 0 refreshes at once on resume, then every 30000 ms after that. A timer still
     * running (resumed again without a stop) is cancelled first.
     */
    fun startTimer() {
        stoptimertask()
        timer = Timer()
        initializeTimerTask()
        //schedule the timer, to wake up every 30 seconds
        timer!!.schedule(timerTask, 0, 30000)
    }

    /**
     * Does nothing when no timer is running, so onStop can call it even if the timer never
     * started.
     */
    fun stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    fun initializeTimerTask() {
        // the refresh is posted through the handler so it runs on the main thread
        timerTask = object : TimerTask() {
            override fun run() {
                handler.post { adapter.refresh(object : Callback<TimelineResult<Tweet>>() {
                    // Both callbacks are empty, so the refresh result is discarded and a failed
                    // refresh leaves the current rows in place.
                    override fun success(result: Result<TimelineResult<Tweet>>) {
                    }

                    override fun failure(exception: TwitterException) {
                    }

                }) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_twitter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = App.instance.preferences
        // Only the second factory can set this to true.
        if(showToolbar){
            view.findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
            Utils.navigationBar(view,resources.getString(R.string.twitter_label),activity!!)
        }

        if(userHashTag != null){
            //limit max items per request
            val userTimeline: UserTimeline
            // With maxResults = 5, each page request asks for at most 5 tweets; with -1, the
            // builder's default count is used.
            userTimeline = if(maxResults != -1) {
                UserTimeline.Builder()
                        .maxItemsPerRequest(maxResults)
                        .screenName(userHashTag)
                        .build()
            }else{
                UserTimeline.Builder()
                        .screenName(userHashTag)
                        .build()
            }

            adapter = TweetTimelineListAdapter(activity!!, userTimeline)
            listAdapter = adapter
        }else{
            // The query comes from the "TwitterHashtag" preference and falls back to "#utad" when
            // that key is missing.
            val query = prefs.getString("TwitterHashtag", "#utad")
            //limit max items per request
            val searchTimeline: SearchTimeline
            searchTimeline = if(maxResults != -1) {
                SearchTimeline.Builder()
                        .maxItemsPerRequest(maxResults)
                        .query(query)
                        .build()
            }else{
                SearchTimeline.Builder()
                        .query(query)
                        .build()
            }
            adapter = TweetTimelineListAdapter(activity!!, searchTimeline)
            listAdapter = adapter


        }
    }

    companion object {
        /**
         * The fields are set directly on the new instance and survive recreation only through
         * onSaveInstanceState.
         */
        fun newInstance(userHashTag: String): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = userHashTag
            twitter.showToolbar = false
            return twitter
        }

        fun newInstance(twitterid: String, showToolbar: Boolean): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = twitterid
            twitter.showToolbar = showToolbar
            return twitter
        }

        /**
         * Passing refreshAutomatically = false means onResume never starts the timer, so the list
         * loads once and then changes only through the adapter's own paging.
         */
        fun newInstance(twitterid: String, maxResults: Int?, refreshAutomatically: Boolean): Fragment {
            val twitter = Twitter()
            twitter.userHashTag = twitterid
            twitter.setMaxResults(maxResults)
            twitter.showToolbar = false
            twitter.refreshAutomatically = refreshAutomatically
            return twitter
        }
    }

}
