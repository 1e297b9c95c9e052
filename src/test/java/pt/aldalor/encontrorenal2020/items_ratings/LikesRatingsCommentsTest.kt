/*
 * Checks liking, rating and commenting on information items against the StandInServer seed, and
 * how the app behaves when no user is logged in. Each test starts a fresh MainActivity, logs in by
 * writing the user into the preferences when it needs to, opens a screen either by navigating or
 * through a fragment transaction, and acts on the views. It then checks the drawables, the list
 * contents and the requests the server recorded. The helpers share the activity field, and the
 * @After step reseeds the server so one test's likes, ratings and comments never reach the next.
 */
package pt.aldalor.encontrorenal2020.items_ratings

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.MainMenuFragment
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.calendar.CalendarDetailFragment
import pt.aldalor.encontrorenal2020.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.encontrorenal2020.click
import pt.aldalor.encontrorenal2020.rowsPage
import pt.aldalor.encontrorenal2020.startSynced
import pt.aldalor.encontrorenal2020.waitUntil
import pt.aldalor.encontrorenal2020.Utils
import standin.StandInServer

/** J20 likes, J21 ratings, J22 comments, against the stand-in server (seed: info 1 liked and rated 5 by user 2, 27 liked by user 1). */
@RunWith(RobolectricTestRunner::class)
class LikesRatingsCommentsTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startSynced()
    }

    /**
     * Posts and data changes build up on the server, so the seed is restored after each test for
     * the next one to start from the same likes and ratings.
     */
    @After
    fun seedAgain() = StandInServer.reset()


    /** Logs in as the seed's user 1 (Ana Silva), as BackOffice.loginUser leaves the preferences. */
    private fun logIn() = App.instance.preferences.edit().putInt("UserId", 1).putString("Username", "Ana Silva").commit()

    /**
     * The fragment now in the main container. The !! fails the test at once if no fragment is
     * there.
     */
    private fun shown(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!

    /**
     * Puts the arguments on the fragment before the transaction, so its lifecycle callbacks
     * already see them when they run.
     */
    private fun open(fragment: Fragment, args: Bundle): Fragment {
        fragment.arguments = args
        activity.performTransaction(fragment)
        // Runs the queued main-looper tasks so the transaction commits and the fragment's views
        // exist before the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /**
     * Ratings of info 1 under the speakers theme. The keys must match what ItemRatings reads; here
     * the info flag is "Is_Info".
     */
    private fun openRatings() = open(ItemRatings(), Bundle().apply {
        putString("INFO_THEME", "Oradores"); putInt("InfoId", 1); putBoolean("Is_Info", true)
    }) as ItemRatings

    /**
     * The comments screen names its info flag "IsInfoType", unlike the ratings screen, so each
     * bundle uses its own key.
     */
    private fun openComments() = open(ItemComments(), Bundle().apply {
        putString("INFO_THEME", "Oradores"); putBoolean("IsInfoType", true); putInt("InfoId", 1)
    }) as ItemComments

    /** The first speaker's (info 1) detail, opened from MainMenu's speakers list; answers its heart. */
    private fun speakerDetailHeart(): ImageView {
        // Opens the speakers list from the main menu.
        activity.click(R.id.line1_bt3)
        val speakers = activity.rowsPage()
        // Finds the row of info 1 by id rather than by position, because the list keeps its
        // query's order.
        val first = (0 until speakers.listAdapter.count).first { (speakers.listAdapter.getItem(it) as InfoItem).id == 1 }
        speakers.onListItemClick(speakers.listView, null, first, 0)
        // The detail opens after the click is handled, so the test waits for it before looking up
        // the heart.
        waitUntil { shown() is InfoDetailFragment }
        return activity.findViewById(R.id.likes_icon)
    }

    /**
     * Passing a null convertView and a new ListView parent makes the adapter build a fresh row
     * each time, so the row is never shared with the real list.
     */
    private fun row(adapter: ListAdapter, position: Int): View = adapter.getView(position, null, ListView(activity))

    /**
     * The resource the ImageView's drawable was created from, as recorded by Robolectric, so
     * hearts and stars can be compared by resource id.
     */
    private fun drawn(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Saves an item that has only an id into the local database, so Utils has a real item to work
     * with.
     */
    private fun infoItem(id: Int): InfoItem {
        val item = InfoItem()
        item.id = id
        App.instance.database.infoDao.createOrUpdate(item)
        return item
    }

    /**
     * In the seed, info 1 has one like from user 2. A like from user 1 therefore brings it to 2,
     * and each later like and unlike is checked against the server's record.
     */
    @Test
    fun theDetailsHeartLikesAndAHighlightRowsHeartRaisesItsCountThenUnlikes() {
        logIn()
        val heart = speakerDetailHeart()
        heart.performClick()
        // 1 like in the seed plus this user's like gives 2 in the local row.
        waitUntil { App.instance.database.infoDao.queryForId(1).likes == 2 }
        assertEquals(R.drawable.baseline_favorite_24px, shadowOf(heart.drawable).createdFromResId)
        assertEquals(1, StandInServer.posted("Info/PostLike").size)

        // A calendar item's heart posts to Agenda/PostLike, so this like must not add to the Info
        // likes counted below.
        activity.performTransaction(CalendarDetailFragment().apply { arguments = Bundle().apply { putInt("id", 1); putString("theme", "Agenda SPN") } })
        waitUntil { shown() is CalendarDetailFragment }
        activity.findViewById<View>(R.id.likes_icon).performClick()
        waitUntil { StandInServer.posted("Agenda/PostLike").size == 1 }

        activity.checkViewPagerInit(true)
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = MainMenuFragment.MORE_MENU_INDEX
        waitUntil { true }
        activity.click(R.id.em_destaque_bt)
        // Position 0 of the highlights list, drawn apart from the list, but its heart click still
        // goes through the adapter's handler.
        val row = row(activity.rowsPage().listAdapter, 0)
        val count = row.findViewById<TextView>(R.id.likes_text)
        // The starting count is read from the row itself, so the checks below rely only on +1 and
        // back, not on the seed's number.
        val before = count.text.toString().toInt()
        row.findViewById<View>(R.id.likes_icon).performClick()
        waitUntil { count.text.toString() == "${before + 1}" }
        assertEquals(R.drawable.baseline_favorite_24px, drawn(row, R.id.likes_icon))
        // Two Info likes in total: one from the detail heart, one from this row.
        assertEquals(2, StandInServer.posted("Info/PostLike").size)
        // Liking from a row keeps the user on the list and does not open the item.
        assertTrue(shown() is ViewPagerWithList)

        // A second click on the same heart unlikes. The count goes back to its starting value and
        // the heart to its outline.
        row.findViewById<View>(R.id.likes_icon).performClick()
        waitUntil { count.text.toString() == "$before" }
        assertEquals(R.drawable.baseline_favorite_border_24px, drawn(row, R.id.likes_icon))
    }

    @Test
    fun aRecycledHighlightRowShowsItsOwnItemsHeart() {
        logIn()
        val liked = App.instance.database.infoDao.queryForId(27)
        // Stores info 27 as liked by user 1 in the local database, so the row that shows it draws
        // a filled heart.
        App.instance.database.storeLike(liked, 1, true, liked.likes)
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = MainMenuFragment.MORE_MENU_INDEX
        waitUntil { true }
        activity.click(R.id.em_destaque_bt)
        val adapter = activity.rowsPage().listAdapter
        val row = row(adapter, 1)
        assertEquals(R.drawable.baseline_favorite_24px, drawn(row, R.id.likes_icon))
        // Reuses the same row view for position 0. Its heart must be set again from item 0's own
        // state and not keep item 27's filled heart.
        adapter.getView(0, row, ListView(activity))
        assertEquals(R.drawable.baseline_favorite_border_24px, drawn(row, R.id.likes_icon))
    }

    @Test
    fun aLikeTheServerRefusesEmptiesTheHeartAgain() {
        logIn()
        val heart = ImageView(activity)
        val count = TextView(activity)

        // Uses detached views and an item with id 999 that is saved only locally, so nothing on
        // screen or in the seed is touched.
        Utils.likeItem(shown(), heart, count, infoItem(999))
        waitUntil { shadowOf(heart.drawable).createdFromResId == R.drawable.baseline_favorite_border_24px }
        assertEquals("", count.text.toString())
    }

    /**
     * No logIn here, so each of the three actions must ask for a login instead of sending a
     * request.
     */
    @Test
    fun loggedOutLikeRateAndCommentAskForALogin() {
        var last: android.app.Dialog? = null
        // Checks that a new dialog with the login message appeared, then dismisses it and
        // remembers it. The next check can then tell a new dialog from this one.
        fun assertLoginAsked() {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertNotSame(last, dialog)
            assertEquals(activity.getString(R.string.login_needed), shadowOf(dialog).message.toString())
            dialog.dismiss()
            last = dialog
        }

        speakerDetailHeart().performClick()
        assertLoginAsked()

        val ratings = openRatings()
        // The list adapter is set only once the ratings have loaded, and the top stars are clicked
        // only after that.
        waitUntil { ratings.listAdapter != null }
        activity.findViewById<View>(R.id.toplist).performClick()
        assertLoginAsked()

        openComments()
        activity.findViewById<View>(R.id.user_comment_bt).performClick()
        assertLoginAsked()
        // The heart click that asked for a login must not have posted a like.
        assertTrue(StandInServer.posted("Info/PostLike").isEmpty())
    }

    @Test
    fun theRatingsListShowsOtherUsersAndTheThirdStarPostsThree() {
        logIn()
        val ratings = openRatings()
        waitUntil { ratings.listAdapter != null }
        // The seed has one rating for info 1, by user 2, with 5 stars. It is the only row, and its
        // fifth star is full.
        val other = row(ratings.listAdapter, 0)
        assertEquals(1, ratings.listAdapter.count)
        assertEquals("João Costa", other.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(R.drawable.star_full, drawn(other, R.id.ratingIcon5))

        // Clicking the user's own row of stars opens the stars for choosing. The third star then
        // posts a rating whose JSON body holds "RATING":3.
        activity.findViewById<View>(R.id.toplist).performClick()
        activity.findViewById<View>(R.id.ratingIcon3).performClick()
        waitUntil { StandInServer.posted("Info/PostRating").isNotEmpty() }
        assertTrue(StandInServer.posted("Info/PostRating")[0].contains("\"RATING\":3"))

        // Opened again, the user's own rating fills the top stars and stays out of the list.
        val again = openRatings()
        waitUntil { again.listAdapter != null }
        val top = activity.findViewById<View>(R.id.toplist)
        // With 3 stars given, star 3 is full and star 4 is empty.
        assertEquals(R.drawable.star_full, drawn(top, R.id.ratingIcon3))
        assertEquals(R.drawable.star, drawn(top, R.id.ratingIcon4))
        // Still one row: the user's own rating is shown only in the top stars.
        assertEquals(1, again.listAdapter.count)
    }

    @Test
    fun aCommentOfFiveCharactersIsPostedAndListedAndItsAuthorDeletesIt() {
        logIn()
        val comments = openComments()
        // One comment is in the seed, so a count of 2 later means exactly this post was added.
        waitUntil { comments.listAdapter.count == 1 }

        activity.findViewById<View>(R.id.user_comment_bt).performClick()
        val compose = ShadowDialog.getLatestDialog() as AlertDialog
        val text = compose.findViewById<EditText>(R.id.comment_edittext)!!
        val send = compose.getButton(AlertDialog.BUTTON_POSITIVE)
        text.setText("Bom")
        // "Bom" has 3 characters, below the five in the test name, so Send stays disabled. "Muito
        // bom" has 9, which enables it and shows 9 of 250 in the counter.
        assertFalse(send.isEnabled)
        text.setText("Muito bom")
        assertTrue(send.isEnabled)
        assertEquals("9/250", compose.findViewById<TextView>(R.id.caracteres_count)!!.text.toString())
        send.performClick()
        waitUntil { comments.listAdapter.count == 2 }
        // A successful send closes the compose dialog.
        assertFalse(compose.isShowing)

        // The new comment comes first. It is waiting for approval and, since it belongs to this
        // user, it is the only row with a remove button.
        val mine = row(comments.listAdapter, 0)
        assertEquals("Muito bom", mine.findViewById<TextView>(R.id.comment).text.toString())
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.waiting_for_approval).visibility)
        assertEquals(View.GONE, row(comments.listAdapter, 1).findViewById<View>(R.id.remove_bt).visibility)
        mine.findViewById<View>(R.id.remove_bt).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { comments.listAdapter.count == 1 }
        // Deleting does not add to PostComment, which still holds only the one post.
        assertEquals(1, StandInServer.posted("Info/PostComment").size)
    }
}
