/*
 * Launches MainActivity under Robolectric with StandInServer running and drives it by clicks and
 * pager moves. Each step idles the main looper so that posted fragment transactions have run
 * before the fragment in main_container is checked. Screen checks compare exact fragment classes,
 * then pop the back stack to go back to MainMenuFragment. The remaining tests cover the start
 * sync, permission results, a banner loaded for a destroyed activity, the title's reset of
 * navigation, and opening an interest point from an intent extra.
 */
package pt.aldalor.encontrorenal2020

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.encontrorenal2020.calendar.CalendarDayList
import pt.aldalor.encontrorenal2020.calendar.PreCalendar
import pt.aldalor.encontrorenal2020.lists.DetailedList
import pt.aldalor.encontrorenal2020.lists.PreInfos
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.encontrorenal2020.main_menu.MainMenu
import pt.aldalor.encontrorenal2020.main_menu.top_five.News
import pt.aldalor.encontrorenal2020.map.MapDetailFragment
import pt.aldalor.encontrorenal2020.map.Maps
import pt.aldalor.encontrorenal2020.notifications.NotificationsHistory
import pt.aldalor.encontrorenal2020.photos.gallery.ImageGrid
import pt.aldalor.encontrorenal2020.photos.selfie.TakeAPhoto
import pt.aldalor.encontrorenal2020.social_feed.PreSocialFeed
import pt.aldalor.encontrorenal2020.user_profile.UserProfile

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun server() {
        standin.StandInServer.start(8089)
    }

    /**
     * Runs everything queued on the main looper, including transactions a click has posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_container)

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Without this idle, the fragment a click opens would not yet be in main_container.
        idle()
    }

    @Test
    fun launchShowsTheHomeWithTheMainMenuGrid() {
        // setup drives the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        assertTrue(shown(activity) is MainMenuFragment)
        val pager = activity.findViewById<ViewPager>(R.id.home_pager)
        assertEquals(MainMenuFragment.HOME_MENU_INDEX, pager.currentItem)
        // The pager's pages are children of MainMenuFragment, not of the activity.
        val page = (shown(activity) as MainMenuFragment).childFragmentManager.fragments
        assertTrue(page.any { it is MainMenu && it.isVisible })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.line1_bt1).visibility)
    }

    @Test
    fun theStartSyncFillsTheDatabaseAndTheHomePanels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val home = shown(activity) as MainMenuFragment
        // Counts rows in the News panel; before the sync lands it holds at most one.
        fun newsRows() = home.childFragmentManager.fragments.filterIsInstance<News>().first()
            .view!!.findViewById<LinearLayout>(R.id.child_container).childCount
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, sleeping so the HTTP threads can answer and idling so their
        // results reach the panel.
        while (newsRows() <= 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            idle()
        }

        // The seed's four speakers' items (NEWS_THEME) and the "see more" row.
        assertEquals(5, newsRows())
        // The stored link is absolute and carries the server's host and port.
        assertEquals("http://127.0.0.1:8089/pages/networking.html", App.instance.preferences.getString("PARAMS_WEBVIEWLINK", ""))
        assertEquals(4, App.instance.database.interestPointsDao.countOf())
    }

    @Test
    fun eachMainMenuButtonOpensItsScreen() {
        // Both webview links are stored before launch, so the two webview buttons have URLs to
        // open; commit writes synchronously.
        App.instance.preferences.edit()
            .putString("PARAMS_WEBVIEWLINK", "http://127.0.0.1:8089/networking")
            .putString("PARAMS_TELEVOTINGLINK", "http://127.0.0.1:8089/televoting")
            .commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val screens = listOf(
            R.id.line1_bt1 to CalendarDayList::class.java,
            R.id.line1_bt2 to PreInfos::class.java,
            R.id.line1_bt3 to ViewPagerWithList::class.java,
            R.id.line1_bt4 to DetailedList::class.java,
            R.id.line2_bt1 to CalendarDayList::class.java,
            R.id.line2_bt2 to ViewPagerWithList::class.java,
            R.id.line2_bt3 to WebviewSimple::class.java,
            R.id.line2_bt4 to WebviewSimple::class.java
        )
        for ((button, screen) in screens) {
            click(activity, button)
            // javaClass equality fails for a subclass of the expected screen as well.
            assertEquals(screen, shown(activity)!!.javaClass)
            // Each screen is pushed on the back stack, so one pop goes back to the home screen.
            activity.supportFragmentManager.popBackStackImmediate()
            idle()
            assertTrue(shown(activity) is MainMenuFragment)
        }
    }

    @Test
    fun eachMoreButtonOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val screens = listOf(
            R.id.notification_history to NotificationsHistory::class.java,
            R.id.quiz_bt to BOForm::class.java,
            R.id.em_destaque_bt to ViewPagerWithList::class.java,
            R.id.noticias_bt to ViewPagerWithList::class.java,
            R.id.login_bt to UserProfile::class.java,
            R.id.mapa_bt to Maps::class.java,
            R.id.galeria_bt to ImageGrid::class.java,
            R.id.store_bt to PreSocialFeed::class.java,
            R.id.contacts_bt to DetailedList::class.java
        )
        for ((button, screen) in screens) {
            // Moved back to the More page before each click, whatever the previous round left.
            activity.findViewById<ViewPager>(R.id.home_pager).currentItem = MainMenuFragment.MORE_MENU_INDEX
            idle()
            click(activity, button)
            assertEquals(screen, shown(activity)!!.javaClass)
            activity.supportFragmentManager.popBackStackImmediate()
            idle()
        }
    }

    @Test
    fun aPermissionAnswerReachesThePageThatAskedForIt() {
        val activity = startSynced()
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = MainMenuFragment.MORE_MENU_INDEX
        idle()
        // The selfies button asks for a permission; the shadow records the request and its code.
        click(activity, R.id.selfies_bt)
        val request = shadowOf(activity).lastRequestedPermission

        // Answers with the recorded request code and grants every requested permission, as the
        // system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()

        // TakeAPhoto opening shows the result reached the fragment that asked, not only the
        // activity.
        assertTrue(shown(activity) is TakeAPhoto)
    }

    @Test
    fun aBannerAnsweredAfterARotationDestroyedTheActivityLoadsNothing() {
        startSynced()
        // startSynced has filled publicityDao, so a stored banner row exists.
        val publicity = App.instance.database.publicityDao.queryForAll().first()
        // A second activity taken through pause, stop and destroy, as a rotation leaves the old
        // one.
        val rotated = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get()
        val banner = ImageView(rotated)
        Utils.fillPublicity(rotated, banner, publicity, true)
        // For the destroyed activity nothing is loaded into the view.
        assertNull(banner.drawable)
    }

    @Test
    fun theTitleGoesBackToTheHomePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The pager is moved off the home page, so the title's return to it can be seen.
        activity.findViewById<ViewPager>(R.id.home_pager).currentItem = 1
        idle()
        activity.goToCalendar()
        idle()
        assertTrue(shown(activity) is PreCalendar)

        click(activity, R.id.title)

        assertTrue(shown(activity) is MainMenuFragment)
        // The whole back stack is emptied, not just one entry popped.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(MainMenuFragment.HOME_MENU_INDEX, activity.findViewById<ViewPager>(R.id.home_pager).currentItem)
    }

    @Test
    fun theArViewOpensTheTappedInterestPoint() {
        // Stored locally before launch, so the activity can find it by the id the intent carries.
        val point = InterestPoint()
        point.id = 4242
        point.title = "Auditório"
        App.instance.database.interestPointsDao.createOrUpdate(point)
        val intent = Intent(App.instance, MainActivity::class.java).putExtra("AR_InfoId", 4242)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The intent extra makes launch open the point's detail screen instead of the home menu.
        assertTrue(shown(activity) is MapDetailFragment)
        assertEquals("Auditório", activity.findViewById<TextView>(R.id.title_main).text.toString())
    }
}
