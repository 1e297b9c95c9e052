/*
 * Holds seven home pages in a ViewPager whose adapter lives as long as the fragment, so the pages
 * keep their state when the view is rebuilt. The static screenIndex is the shared channel for
 * choosing a page: other code sets it and calls showScreen, and a rebuilt view also opens there.
 * reload attaches the same adapter again so that every page is created again from current data.
 */
package pt.aldalor.encontrorenal2020

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.encontrorenal2020._libraries.TouchyWebView
import pt.aldalor.encontrorenal2020.main_menu.MainMenu
import pt.aldalor.encontrorenal2020.main_menu.More
import pt.aldalor.encontrorenal2020.main_menu.top_five.News
import pt.aldalor.encontrorenal2020.main_menu.top_five.Schedule
import pt.aldalor.encontrorenal2020.main_menu.top_five.Spotify
import pt.aldalor.encontrorenal2020.main_menu.top_five.Twitter
import pt.aldalor.encontrorenal2020.main_menu.top_five.Youtube

/**
 * The home: a pager holding the MainMenu grid, the top-five panels and More. It opens on the page
 * in screenIndex; MainActivity.checkViewPagerInit moves it to the page the toolbar put there.
 */
class MainMenuFragment : Fragment(), TouchyWebView.ViewPagerListener {

    companion object {
        const val HOME_MENU_INDEX = 0
        /** The More page (login and profile), where the toolbar's likes button leads. */
        const val MORE_MENU_INDEX = 6

        var screenIndex: Int = HOME_MENU_INDEX
        var scheduleInfo: CalendarItem? = null
    }

    private var pagerAdapter: FragmentStatePagerAdapter? = null
    private var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept for the fragment's life, so the pages survive the view being rebuilt on return
        // from the back stack.
        pagerAdapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            // Positions run from 0 to 6; changing the count or the order also requires updating
            // HOME_MENU_INDEX and MORE_MENU_INDEX.
            override fun getCount(): Int = 7

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> MainMenu()
                1 -> News()
                2 -> Schedule()
                3 -> Twitter()
                4 -> Youtube()
                // Spotify gets this fragment as its ViewPagerListener so that it can stop the
                // paging.
                5 -> Spotify.newInstance(this@MainMenuFragment)
                else -> More()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_menu_pager, container, false)
        viewPager = view.findViewById(R.id.home_pager)
        viewPager!!.adapter = pagerAdapter
        viewPager!!.currentItem = screenIndex
        return view
    }

    /** Moves the pager to the page in screenIndex. */
    fun showScreen() {
        viewPager?.currentItem = screenIndex
    }

    /** Builds the pages again, so they show what the database holds now. */
    fun reload() {
        val page = viewPager!!.currentItem
        // Setting the adapter again makes the pager destroy and recreate its pages and resets the
        // position to 0, which is why the page is saved first.
        viewPager!!.adapter = pagerAdapter
        viewPager!!.currentItem = page
    }

    /** Spotify's web view stops the paging while it is touched. */
    override fun setPagingEnabled(enabled: Boolean) {
        // Sets the disallow-intercept flag on the pager and its parents, so while paging is
        // disabled the pager leaves the swipe to its child.
        viewPager?.requestDisallowInterceptTouchEvent(!enabled)
    }
}
