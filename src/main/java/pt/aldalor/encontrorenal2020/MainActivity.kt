/*
 * Hosts every screen in main_container. On first creation it installs the home pager and starts a
 * sync with the server; when launched from the AR view, it also opens the tapped point's map
 * detail on top. Screens are opened with performTransaction, each pushed on the back stack, and
 * checkViewPagerInit jumps the home back to a chosen page through MainMenuFragment.screenIndex.
 * The publicity banner is filled from the database before the sync and again once the sync
 * succeeds.
 */
package pt.aldalor.encontrorenal2020

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.calendar.PreCalendar
import pt.aldalor.encontrorenal2020.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.encontrorenal2020.main_menu.NEWS_THEME
import pt.aldalor.encontrorenal2020.map.MapDetailFragment
import pt.aldalor.encontrorenal2020.user_profile.UserProfile

/**
 * The launcher: shows the home (MainMenuFragment) in main_container and brings the local database
 * up to date from the server. Every other screen is a fragment swapped into main_container.
 * Activity results and permission results reach the fragments that asked for them through
 * FragmentActivity.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        showPublicity()

        // This runs only on the first creation: after a recreation the FragmentManager restores
        // the screens itself, and the sync is not started again.
        if (savedInstanceState == null) {
            // Reset because screenIndex is static and may still hold the page left on an earlier
            // visit.
            MainMenuFragment.screenIndex = MainMenuFragment.HOME_MENU_INDEX
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, MainMenuFragment())
                .commit()
            // Brings the local database up to date; the home then shows what arrived.
            App.instance.backOffice.syncAtStart(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // A non-null reply is a failure and changes nothing. On success the home is
                    // rebuilt, but only if it is still the fragment in main_container.
                    if (response == null) {
                        (supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenuFragment)?.reload()
                        showPublicity()
                    }
                }
            })

            // Started by the AR view with the interest point that was tapped twice.
            if (intent.hasExtra("AR_InfoId")) {
                val args = Bundle()
                // getIntExtra's 0 default is never used, since hasExtra was checked first.
                args.putInt("id", intent.getIntExtra("AR_InfoId", 0))
                args.putString("theme", getString(R.string.map))
                val detail = MapDetailFragment()
                detail.arguments = args
                performTransaction(detail)
            }
        }
    }

    /** The banner below the screens shows the first active publicity by order; without one it stays hidden. */
    private fun showPublicity() {
        val banner = findViewById<ImageView>(R.id.publicity_banner)
        // Ascending orderValue among active rows; queryForFirst returns null when no row is
        // active.
        val publicity = App.instance.database.publicityDao.queryBuilder().orderBy(Publicity.ORDER_VALUE, true)
            .where().eq(Publicity.ACTIVE, true).queryForFirst()
        banner.visibility = if (publicity == null) View.GONE else View.VISIBLE
        if (publicity != null) Utils.fillPublicity(this, banner, publicity, true)
    }

    /** Tagged with its class name, by which ImagePager finds "PhotoGallery". */
    fun performTransaction(fragment: Fragment) {
        // Using replace with addToBackStack lets Back restore the previous screen.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Shows the home page in MainMenuFragment.screenIndex. With backToHome the screens opened
     * over the home are closed first.
     */
    fun checkViewPagerInit(backToHome: Boolean) {
        if (backToHome) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack.
            // The home was added without addToBackStack, so it is what remains.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        (supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenuFragment)?.showScreen()
    }

    fun startUserProfileFrag() {
        performTransaction(UserProfile())
    }

    fun startNewIntent(activityClass: Class<*>) {
        startActivity(Intent(this, activityClass))
    }

    fun goToNews() {
        val args = Bundle()
        args.putString("INFO_THEME", NEWS_THEME)
        val news = ViewPagerWithList()
        news.arguments = args
        performTransaction(news)
    }

    fun goToCalendar() {
        performTransaction(PreCalendar())
    }
}
