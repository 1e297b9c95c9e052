/*
 * Robolectric tests of the social panels and screens against StandInServer's seed: the Twitter and
 * YouTube panels on the home pager and their full lists, the Spotify web panel, the More menu's
 * links, the social feed, the notification history and the publicity banner. page() moves the home
 * ViewPager to an index and waits until a child fragment of the wanted type has a view; rows()
 * returns the LinearLayout a panel fills, so panel counts are child views. Most tests start with
 * startSynced so preferences and database come from the server; the others start the server and
 * the activity themselves.
 */
package pt.aldalor.encontrorenal2020.social_networks

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.ListFragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.CompactTweetView
import java.time.Duration
import java.util.Timer
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.MainMenuFragment
import pt.aldalor.encontrorenal2020.PublicityFullscreen
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020._libraries.TouchyWebView
import pt.aldalor.encontrorenal2020.main_menu.More
import pt.aldalor.encontrorenal2020.main_menu.top_five.Spotify
import pt.aldalor.encontrorenal2020.notifications.NotificationsHistory
import pt.aldalor.encontrorenal2020.click
import pt.aldalor.encontrorenal2020.shown
import pt.aldalor.encontrorenal2020.social_feed.SocialFeed
import pt.aldalor.encontrorenal2020.social_networks.youtube.VideoItem
import pt.aldalor.encontrorenal2020.social_networks.youtube.Youtube
import pt.aldalor.encontrorenal2020.social_networks.youtube.YoutubeDetail
import pt.aldalor.encontrorenal2020.social_networks.youtube.YoutubeDetailActivity
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import pt.aldalor.encontrorenal2020.main_menu.top_five.Twitter as TwitterPanel
import pt.aldalor.encontrorenal2020.main_menu.top_five.Youtube as YoutubePanel

/** J39-J45 against the stand-in server's seed (twitter "encontrorenal", channel "UCencontrorenal2020"). */
@RunWith(RobolectricTestRunner::class)
class SocialTest {

    /** The home page at index, once the pager shows it. */
    private inline fun <reified T : Fragment> MainActivity.page(index: Int): T {
        findViewById<ViewPager>(R.id.home_pager).currentItem = index
        var page: T? = null
        // The pager creates pages lazily, so the search repeats until a fragment of type T exists
        // with a view; the cast cannot fail because only T instances pass the filter.
        waitUntil { page = (shown() as MainMenuFragment).childFragmentManager.fragments.firstOrNull { it is T } as T?; page?.view != null }
        return page!!
    }

    private fun Fragment.rows() = view!!.findViewById<LinearLayout>(R.id.child_container)

    /**
     * 0 while the adapter is not set yet.
     */
    private fun ListFragment.count() = listAdapter?.count ?: 0

    @Test
    fun twitterShowsTheAccountsTweets() {
        val activity = startSynced()
        val rows = activity.page<TwitterPanel>(3).rows()
        // The panel shows six rows, the first a tweet view whose second child holds the tweet
        // text.
        waitUntil { rows.childCount == 6 }
        assertTrue(rows.getChildAt(0) is CompactTweetView)
        val text = ((rows.getChildAt(0) as CompactTweetView).getChildAt(1) as TextView).text.toString()
        assertEquals("Fotografias do primeiro dia já online. #utad", text)

        activity.page<More>(MainMenuFragment.MORE_MENU_INDEX)
        activity.click(R.id.twitter_bt)
        val list = activity.shown() as Twitter
        // The full list holds eight tweets, ids 1308 down to 1301.
        waitUntil { list.count() == 8 }
        assertEquals(1308L, (list.listAdapter.getItem(0) as Tweet).id)
        assertEquals(1301L, (list.listAdapter.getItem(7) as Tweet).id)
    }

    @Test
    fun theTwitterListKeepsOneTimerAndItsAccountWhenMadeAgain() {
        standin.StandInServer.start(8089)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The account and the boolean given here must survive saved state; the toolbar check at
        // the end tells whether they did.
        val list = Twitter.newInstance("encontrorenal", true) as Twitter
        activity.performTransaction(list)
        waitUntil { list.count() == 8 }
        // Read by reflection because the test needs the very Timer made before the pause.
        val timer = Twitter::class.java.getDeclaredField("timer").apply { isAccessible = true }
        val first = timer.get(list) as Timer
        // Paused and resumed without a stop: the first timer is cancelled and takes no more tasks.
        controller.pause().resume()
        // java.util.Timer throws IllegalStateException on schedule once cancelled, which proves
        // the pause cancelled it.
        assertThrows(IllegalStateException::class.java) { first.schedule(object : TimerTask() { override fun run() {} }, 1000) }

        // Made again by the system from its saved state (no-arg constructor): same account, same toolbar.
        val again = Twitter().apply { setInitialSavedState(activity.supportFragmentManager.saveFragmentInstanceState(list)) }
        activity.performTransaction(again)
        waitUntil { again.count() == 8 }
        assertEquals(1308L, (again.listAdapter.getItem(0) as Tweet).id)
        assertEquals(View.VISIBLE, again.view!!.findViewById<View>(R.id.toolbar).visibility)
    }

    @Test
    fun leavingTheYoutubePanelBeforeSeeMoreAnswersOpensNothing() {
        val activity = startSynced()
        val rows = activity.page<YoutubePanel>(4).rows()
        waitUntil { rows.childCount == 6 }
        // Clicking the sixth row starts the request whose late answer is checked below.
        rows.getChildAt(5).performClick()
        // The pager drops the panel before the videos arrive.
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = 0
        // The stand-in server answers well within these seconds.
        val end = System.currentTimeMillis() + 3000
        // The condition only becomes true once three seconds of real time have passed.
        waitUntil { System.currentTimeMillis() > end }
        // Nothing was opened over the home menu after the panel left.
        assertTrue(activity.shown() is MainMenuFragment)
    }

    @Test
    fun youtubeListsTheChannelsVideosAndOpensThePlayer() {
        val activity = startSynced()
        val rows = activity.page<YoutubePanel>(4).rows()
        waitUntil { rows.childCount == 6 }
        assertEquals("Sessão de encerramento", rows.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        rows.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeDetailActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(YoutubeDetailActivity::class.java, intent).setup().get()
        waitUntil { player.supportFragmentManager.fragments.isNotEmpty() }
        // The player fragment's view is a TextView naming the cued video, so the text shows which
        // video was handed over.
        assertEquals("YouTube video vid0007", (player.supportFragmentManager.fragments[0].view as TextView).text.toString())

        activity.page<More>(MainMenuFragment.MORE_MENU_INDEX)
        activity.findViewById<View>(R.id.youtube_bt).performClick()
        // The click's transaction is committed asynchronously, so the wait executes pending
        // transactions before each check.
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); activity.shown() is Youtube }
        val list = activity.shown() as Youtube
        // The list receives P5 as the token for its next page.
        assertEquals("P5", list.arguments!!.getString("NEXT_PAGE_TOKEN"))
        list.listView.setSelection(4)
        // Selecting row 4 near the end loads the next page, bringing the count to seven with
        // vid0001 at position 6.
        waitUntil { list.count() == 7 }
        assertEquals("vid0001", (list.listAdapter.getItem(6) as VideoItem).idVideo)
        list.listView.performItemClick(null, 6, 6)
        assertEquals("vid0001", shadowOf(activity).nextStartedActivity.getStringExtra("videoId"))
    }

    @Test
    fun panelsWithoutTweetsOrVideosShowNoContent() {
        val activity = startSynced()
        // Written before the panels are first shown, so they load these accounts, which have
        // nothing in the seed.
        App.instance.preferences.edit().putString("PARAMS_TWITTERID", "nobody").putString("PARAMS_YOUTUBECHANNELID", "UCnone").commit()
        val twitter = activity.page<TwitterPanel>(3).rows()
        val youtube = activity.page<YoutubePanel>(4).rows()
        waitUntil { twitter.childCount == 1 && youtube.childCount == 1 }
        assertEquals(R.id.backgroundLayout, twitter.getChildAt(0).id)
        assertEquals(R.id.backgroundLayout, youtube.getChildAt(0).id)
    }

    @Test
    fun youtubeDetailCuesItsVideoUnderItsTitle() {
        val activity = startSynced()
        val detail = YoutubeDetail()
        detail.arguments = Bundle().apply { putString("VIDEOID", "vid0003"); putString("INFO_THEME", "YouTube") }
        activity.performTransaction(detail)
        waitUntil { detail.childFragmentManager.fragments.firstOrNull()?.view != null }
        assertEquals("YouTube video vid0003", (detail.childFragmentManager.fragments[0].view as TextView).text.toString())
        assertEquals("YouTube", detail.view!!.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun spotifyLoadsTheConfiguredPageOrShowsNoContent() {
        val activity = startSynced()
        val web = activity.page<Spotify>(5).rows().getChildAt(0) as TouchyWebView
        // The web player loads exactly the configured link.
        assertEquals(App.instance.preferences.getString("PARAMS_SPOTIFYLINK", ""), shadowOf(web).lastLoadedUrl)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, a new Spotify shows the no-content layout instead of a player.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = Spotify()
        activity.performTransaction(offline)
        waitUntil { offline.view != null }
        assertEquals(R.id.backgroundLayout, offline.rows().getChildAt(0).id)
    }

    @Test
    fun spotifyKeepsItsPlayerOnAFailedAssetAndDestroysAPlayerItReplaces() {
        val activity = startSynced()
        val spotify = activity.page<Spotify>(5)
        val web = spotify.rows().getChildAt(0) as TouchyWebView
        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:8089/asset.js")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        // An error for an asset outside the main frame leaves the player in place.
        shadowOf(web).webViewClient.onReceivedError(web, request(false), error)
        assertSame(web, spotify.rows().getChildAt(0))

        // The pager detaches and attaches the panel: its view is made again with a new player.
        val pages = (activity.shown() as MainMenuFragment).childFragmentManager
        pages.beginTransaction().detach(spotify).commitNow()
        pages.beginTransaction().attach(spotify).commitNow()
        // Recreating the view destroys the player it replaces.
        assertTrue(shadowOf(web).wasDestroyCalled())

        val player = spotify.rows().getChildAt(0) as TouchyWebView
        // A main-frame error swaps the player for the no-content layout.
        shadowOf(player).webViewClient.onReceivedError(player, request(true), error)
        assertEquals(R.id.backgroundLayout, spotify.rows().getChildAt(0).id)
    }

    @Test
    fun socialLinksOpenTheConfiguredLinks() {
        val activity = startSynced()
        activity.page<More>(MainMenuFragment.MORE_MENU_INDEX)
        // Each button must open its PARAMS_ preference as an ACTION_VIEW link.
        for ((button, link) in listOf(R.id.facebook_bt to "FACEBOOKLINK", R.id.instagram_bt to "INSTAGRAMLINK", R.id.website_bt to "WEBSITESOCIALLINK")) {
            activity.findViewById<View>(button).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(App.instance.preferences.getString("PARAMS_$link", ""), intent.dataString)
        }
        App.instance.preferences.edit().putString("PARAMS_FACEBOOKLINK", "").commit()
        activity.findViewById<View>(R.id.facebook_bt).performClick()
        // An empty link starts no activity at all.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theFeedShowsTheWallAndMyPublicationsAfterLogin() {
        val activity = startSynced()
        activity.page<More>(MainMenuFragment.MORE_MENU_INDEX)
        activity.click(R.id.store_bt)
        activity.click(R.id.btmural)
        val wall = activity.shown() as SocialFeed
        // The wall holds four posts, the first with this text.
        waitUntil { wall.count() == 4 }
        assertEquals("Obrigada a todos os oradores.", (wall.listAdapter.getItem(0) as APIInterface.FeedElement).text)
        activity.supportFragmentManager.popBackStackImmediate()

        activity.click(R.id.btmypub)
        // Without a login, my publications shows the no_login alert instead of a list.
        assertEquals(activity.getString(R.string.no_login),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        App.instance.preferences.edit().putString("Username", "Ana Silva").putInt("UserId", 1).commit()
        activity.click(R.id.btmypub)
        val mine = activity.shown() as SocialFeed
        waitUntil { mine.count() == 2 }
        // After logging in as user 1, only that user's two posts show, ids 3 then 1.
        assertEquals(listOf(3, 1), (0..1).map { (mine.listAdapter.getItem(it) as APIInterface.FeedElement).post_id })
    }

    @Test
    fun notificationsShowTheHistoryAndASwipeMarksItRead() {
        // Restores the server's seed so the history starts with its four notifications.
        standin.StandInServer.reset()
        val activity = startSynced()
        activity.page<More>(MainMenuFragment.MORE_MENU_INDEX)
        activity.click(R.id.notification_history)
        val recycler = (activity.shown() as NotificationsHistory).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { recycler.adapter!!.itemCount == 4 }

        // ItemTouchHelper adds itself as an item decoration when attached, which is how the test
        // finds it; its callback is then read by reflection.
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val first = recycler.findViewHolderForAdapterPosition(0)!!
        // Rows can be swiped left only and cannot be dragged.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT), callback.getMovementFlags(recycler, first))
        callback.onSwiped(first, ItemTouchHelper.LEFT)
        waitUntil { standin.StandInServer.posted("Notifications/ReadReport").isNotEmpty() }
        assertEquals(3, recycler.adapter!!.itemCount)
        // The swipe removes the row at once and posts a read report whose IDs list notification 1.
        assertTrue(standin.StandInServer.posted("Notifications/ReadReport")[0].contains("\"IDs\":[1]"))
    }

    @Test
    fun theBannerShowsTheFirstPublicityOpensItsLinkAndEverySixthClickTheFullScreenWhichClosesItself() {
        val activity = startSynced()
        val banner = activity.findViewById<ImageView>(R.id.publicity_banner)
        waitUntil { banner.visibility == View.VISIBLE && banner.drawable is BitmapDrawable }

        // Every click opens the sponsor link; only the sixth also shows PublicityFullscreen.
        for (click in 1..6) {
            banner.performClick()
            assertEquals("http://127.0.0.1:8089/pages/sponsor.html", shadowOf(activity).nextStartedActivity.dataString)
            waitUntil { activity.supportFragmentManager.executePendingTransactions(); true }
            assertEquals(click == 6, activity.shown() is PublicityFullscreen)
        }
        // The full screen shows publicity 1, the one the banner displays.
        assertEquals(1, activity.shown()!!.arguments!!.getInt("id"))
        waitUntil { activity.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable }
        // The seed's AUTO_CLOSE_TIME: 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.shown() is MainMenuFragment)
    }
}
