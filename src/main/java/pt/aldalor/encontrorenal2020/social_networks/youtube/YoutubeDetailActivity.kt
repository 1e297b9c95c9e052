/*
 * Full-screen activity that plays one YouTube video. It reads the id from the "videoId" intent
 * extra and reuses the fragment's layout with its toolbar hidden. It then adds a player fragment
 * and initializes it with the developer key. Unlike the fragment version, it sets up the player
 * without checking saved state and keeps the fullscreen button.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.YOUTUBE_DEV_KEY

class YoutubeDetailActivity : AppCompatActivity () {

    // youtube video id to be played
    private var videoid: String? = null

    private var youtubePlayer: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_youtube_detail)
        intent.apply {
            if (intent.extras != null) {
                // The key here is "videoId", not the fragment's "VIDEOID"; a missing extra leaves
                // the id null.
                videoid = intent.extras!!.getString ("videoId")
            }
        }

        // The shared layout contains a toolbar that this screen does not show.
        findViewById<View>(R.id.toolbar).visibility = View.GONE

        val fragment = YouTubePlayerSupportFragment.newInstance()

        supportFragmentManager
            .beginTransaction()
            .add(R.id.youtube_fragment, fragment)
            .commitAllowingStateLoss()

        fragment.initialize(YOUTUBE_DEV_KEY, object : YouTubePlayer.OnInitializedListener {

            override fun onInitializationSuccess(
                arg0: YouTubePlayer.Provider,
                youTubePlayer: YouTubePlayer, b: Boolean
            ) {
                // A restored player or a missing id leaves the player untouched. Otherwise the
                // video is cued and waits for the user to press play.
                if (!b && videoid != null) {
                    youtubePlayer = youTubePlayer
                    youtubePlayer!!.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT)
                    youtubePlayer!!.cueVideo(videoid)
                }
            }

            override fun onInitializationFailure(
                arg0: YouTubePlayer.Provider,
                arg1: YouTubeInitializationResult
            ) {
                // A failed initialization keeps no player reference.
                youtubePlayer = null
            }
        })

    }

}
