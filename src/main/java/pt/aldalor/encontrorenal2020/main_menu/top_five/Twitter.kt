/*
 * Fetches tweets for a screen name read from the preferences and lists them in the container as
 * compact tweet views, restyled with the app font, colour and text sizes and followed by a
 * see-more row. onCreateView loads the font and colour first, since setTweets reads them, then
 * starts one refresh through TimelineDelegate. Its callback hands the tweets, or an empty list on
 * failure, to setTweets, which shows the no-content layout when the list is empty. The see-more
 * row opens the full Twitter screen when the device is online and an id is stored, and otherwise
 * shows a short toast.
 */
package pt.aldalor.encontrorenal2020.main_menu.top_five

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.UserTimeline
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FONT_PATH
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.main_menu.top_five.twitter.TimelineDelegate

class Twitter : Fragment() {

    /**
     * Set in onCreateView before the refresh starts; setTweets reads it, so it must be set before
     * any callback runs.
     */
    private lateinit var font: Typeface
    /**
     * Zero until onCreateView reads the purple colour resource.
     */
    private var textColor: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.top_five_container, container, false)

        font = Typeface.createFromAsset(activity!!.assets, FONT_PATH)
        textColor = activity!!.resources.getColor(R.color.purple)

        // An empty string when no id was saved; it still goes to the timeline builder as the
        // screen name.
        val twitterId =
            App.instance.preferences.getString("PARAMS_TWITTERID", "")

        // Each request asks for at most five tweets.
        val userTimeline = UserTimeline.Builder()
            .maxItemsPerRequest(5)
            .screenName(twitterId)
            .build()

        val timelineDelegate =
            TimelineDelegate(userTimeline)

        val refreshCallback: Callback<TimelineResult<Tweet>> =
            object : Callback<TimelineResult<Tweet>>() {
                override fun success(result: Result<TimelineResult<Tweet>>) {
                    setTweets(result.data.items)
                }

                override fun failure(e: TwitterException) {
                    // A failure is shown the same way as an empty timeline, with the no-content
                    // layout.
                    setTweets(arrayListOf())
                }
            }

        // The callback may run after this view has been returned, which is why setTweets checks
        // that the fragment is still added.
        timelineDelegate.refresh(refreshCallback)

        return view
    }

    private fun setTweets(tweets: List<Tweet>) {
        // The result can arrive after the fragment is detached or its view is gone (the home left
        // for another screen), and then nothing is drawn.
        if (!isAdded || view == null) return

        // Clears earlier rows so that a second result does not stack on the first.
        view!!.findViewById<LinearLayout>(R.id.child_container)
            .removeAllViews()

        if (tweets.isEmpty()) {
            val layout =
                layoutInflater.inflate(R.layout.layout_no_content_available, null)
            Utils.setContentWithLeftSpace(activity!!, layout)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = params

            view!!.findViewById<LinearLayout>(R.id.child_container)
                .addView(layout)

        } else {
            for (tweet in tweets) {
                val view = CompactTweetView(context, tweet, R.style.tw__TweetLightStyle)

                // Only direct children are restyled, plus one level inside each LinearLayout
                // child; deeper views keep the tweet style.
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    if (child is TextView) {
                        child.typeface = font
                        child.setTextColor(textColor)
                        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                    } else if (child is LinearLayout) {

                        for (j in 0 until child.childCount) {
                            val linearChild = child.getChildAt(j)
                            if (linearChild is TextView) {
                                linearChild.setTextColor(textColor)

                                // j counts every child, not only text views, so if position 0 is
                                // not a TextView then no child of that layout is made bold.
                                if (j == 0) {
                                    linearChild.setTypeface(font, Typeface.BOLD)
                                    linearChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_medium))
                                }
                                else {
                                    linearChild.setTypeface(font)
                                    linearChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
                                }
                            }
                        }

                    }
                }

                this@Twitter.view!!.findViewById<LinearLayout>(R.id.child_container)
                    .addView(view)
            }


            val seeMore =
                layoutInflater.inflate(R.layout.layout_see_more_twitter, null)

            val seeMoreText =
                seeMore.findViewById<TextView>(R.id.see_more_textview)
            // The see-more label is set in code from a string resource, overriding the layout's
            // text.
            seeMoreText.text = getString(R.string.see_more_male)

            seeMore.setOnClickListener {
                // Connectivity is checked when the row is clicked, not when it was built.
                if (Utils.isOnline(activity!!)) {
                    val twitterId = App.instance.preferences.getString("PARAMS_TWITTERID", "")
                    // isNullOrEmpty covers both a missing key and an empty value, so no screen
                    // opens without an id.
                    if (!twitterId.isNullOrEmpty()) {
                        (activity as MainActivity).performTransaction(
                            pt.aldalor.encontrorenal2020.social_networks.Twitter.newInstance(twitterId, true)
                        )
                    }
                } else Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT)
                    .show()
            }

            // Added after the loop over tweet views, so the see-more row always sits last.
            view!!.findViewById<LinearLayout>(R.id.child_container)
                .addView(seeMore)
        }

    }
}
