/*
 * Shows one YouTube video inside a fragment. It reads the video id and an optional theme from the
 * fragment arguments, adds a YouTube player child fragment to the inflated layout, and initializes
 * that player with the developer key. After a successful fresh initialization, the player is kept
 * in a field and the video is cued with the fullscreen button hidden. On failure the field is
 * cleared.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.YOUTUBE_DEV_KEY

class YoutubeDetail : Fragment() {

    // youtube video id to be played
    private var videoid: String? = null

    /**
     * Holds the player only after a successful initialization that was not a restore; set back to
     * null when initialization fails.
     */
    private var youtubePlayer: YouTubePlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_youtube_detail, container, false)
        // only set up the player on first creation
        if (savedInstanceState == null) {
            if (arguments != null) {
                // A missing "VIDEOID" key leaves this null, and the success callback then skips
                // cueing any video.
                videoid = arguments!!.getString("VIDEOID")


                // The theme is applied to the navigation bar only when the argument is present;
                // the activity!! call requires the fragment to be attached.
                if (arguments!!.getString("INFO_THEME") != null) {
                    val theme = arguments!!.getString("INFO_THEME")!!
                    Utils.navigationBar(view,theme,activity!!)

                }
            }

            val fragment = YouTubePlayerSupportFragment.newInstance()
            // The player fragment goes into the R.id.youtube_fragment container, and the
            // state-loss commit avoids an exception if state was already saved.
            childFragmentManager.beginTransaction().add(R.id.youtube_fragment, fragment).commitAllowingStateLoss()

            fragment.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {

                override fun onInitializationSuccess(arg0: YouTubePlayer.Provider,
                                                      youTubePlayer: YouTubePlayer, b: Boolean) {
                    // b is the library's restored flag, so only a fresh player with a known id
                    // gets configured.
                    if (!b && videoid != null) {
                        youtubePlayer = youTubePlayer
                        // With the custom-layout flag, the player leaves layout changes in
                        // fullscreen to the app.
                        youtubePlayer!!.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)
                        youtubePlayer!!.setShowFullscreenButton(false)
                        // cueVideo loads the video's thumbnail but waits for the user to press
                        // play.
                        youtubePlayer!!.cueVideo(videoid)
                    }
                }

                override fun onInitializationFailure(arg0: YouTubePlayer.Provider,
                                                     arg1: YouTubeInitializationResult) {
                    youtubePlayer = null
                }
            })
        }
        return  view
    }
}
