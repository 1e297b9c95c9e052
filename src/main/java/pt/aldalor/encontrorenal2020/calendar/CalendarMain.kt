/*
 * Groups the locally stored calendar events by start day and shows one Calendar page per day in a
 * tabbed ViewPager that can be refreshed from the backend. onCreateView sets up the views and
 * reads the arguments, then calls getAgenda to build the pages from the database. A refresh runs
 * update, which checks the token and then calls performUpdates, which fetches the calendar and
 * rebuilds the pages through getAgenda. The agendas, dates and fragments collections are shared
 * across these calls and must stay aligned index by index.
 */
package pt.aldalor.encontrorenal2020.calendar

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom

class CalendarMain : Fragment() {

    /**
     * A value of -1 means no page has been chosen; getAgenda applies any other value to the pager
     * at the end of a build.
     */
    private var currentPagerPosition: Int = -1

    private lateinit var v: View
    /**
     * Keyed by an event's startDate without its last five characters; each value holds every event
     * of that day that matches type.
     */
    private lateinit var agendas: MutableMap<String, ArrayList<CalendarItem>>
    private lateinit var dates: ArrayList<String>

    private lateinit var swipeLayout: SwipeRefreshCustom
    private lateinit var activity: Activity
    /**
     * Today's page is found only when the keys in dates have this same dd/MM form.
     */
    private val sdf = SimpleDateFormat("dd/MM", Locale.getDefault())
    private lateinit var fragments: ArrayList<pt.aldalor.encontrorenal2020.calendar.Calendar>
    private lateinit var pageAdapter: MyPageFragmentAdapter
    private var theme: String? = null
    private var colorTab = ""
    private var type = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.calendar_main, container, false)

        activity = getActivity() as Activity

        fragments = ArrayList()
        // A TreeMap keeps its keys sorted, but pages are built in the order of dates, so this
        // sorting does not set the tab order.
        agendas = TreeMap()
        dates = ArrayList()

        swipeLayout =
            v.findViewById<View>(R.id.swipe_container_calendar) as SwipeRefreshCustom
        // Offline, the spinner is stopped here because no callback would stop it.
        swipeLayout.setOnRefreshListener {
            if (Utils.isOnline(activity)) {
                update()
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
                swipeLayout.isRefreshing = false
            }
        }

        theme = getString(R.string.calendar_label)

        // Bundle.getString gives null for a missing key, so an argument bundle without INFO_THEME
        // leaves theme null.
        arguments?.let {
            theme = it.getString("INFO_THEME")
            type = it.getString("TAG")
        }

        getAgenda()
        // Resets the position so a later rebuild does not reuse the one set by this first build.
        currentPagerPosition = -1


        if (Utils.isOnline(activity)) {
            update()
        }

        v.findViewById<View>(R.id.toolbar).visibility = View.GONE

        return v
    }

    private fun update() {
        // An Int response goes to showUpdateDialog; if it returns true, the spinner stops and
        // performUpdates runs only from the dialog's callback.
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    if (response is Int) {
                        if (!Utils.showUpdateDialog(
                                response,
                                activity,
                                { _, _ -> performUpdates() },
                                this@CalendarMain.view!!.findViewById(R.id.update_available)
                            )
                        ) {
                            performUpdates()
                        } else {
                            swipeLayout.isRefreshing = false
                        }
                    } else {
                        performUpdates()
                    }
                }
            }
        })
    }

    internal fun performUpdates() {
        // A null response is treated as success here; any other value shows the error toast.
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.isRefreshing = false
                    if (response == null) {

                        // getAgenda only appends, so the lists are emptied and the adapter
                        // notified first; otherwise each refresh would duplicate every day.
                        fragments.clear()
                        agendas.clear()
                        dates.clear()
                        pageAdapter.notifyDataSetChanged()
                        try {
                            getAgenda()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(
                            activity,
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }, 0, 100)
    }

    private fun getAgenda() {
        //get calendar items
        val calendarItems =
            App.instance.database.getCurrentCalendarEvents(-1, false)
        for (c in calendarItems) {

            // For example, a ten-character startDate keeps only its first five characters as the
            // day key.
            val dmy = c.startDate.substring(0, c.startDate.length - 5)

            // Events with a null tag are skipped, and with no TAG argument type stays empty, so
            // only events tagged with the empty string are kept.
            if (c.tag != null && c.tag == type) {
                if (agendas.containsKey(dmy)) {
                    val tmp = agendas[dmy]
                    tmp!!.add(c)
                    agendas[dmy] = tmp
                } else {
                    val newList = ArrayList<CalendarItem>()
                    newList.add(c)
                    agendas[dmy] = newList
                    dates.add(dmy)
                }
            }
        }

        // Each new key is added once to both agendas and dates, so the counts match; pages follow
        // dates, which keeps the order in which days first appear in the database.
        for (i in agendas.keys.indices) {
            val list = agendas[dates[i]]
            val calendar = pt.aldalor.encontrorenal2020.calendar.Calendar.newInstance(
                list!!,
                dates[i],
                theme,
                colorTab
            )
            fragments.add(calendar)
        }

        // With no matching events, one empty page stands in so the pager still has something to
        // show.
        if (agendas.keys.size == 0) {
            val emptyCalendar = pt.aldalor.encontrorenal2020.calendar.Calendar.newInstance(
                ArrayList(),
                null
            )
            fragments.add(
                emptyCalendar
            )
        }

        val pager = v.findViewById<View>(R.id.viewpager) as ViewPager
        // A new adapter is made on every build, so the pager never keeps one that holds the pages
        // of an earlier build.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        pager.adapter = pageAdapter

        if (arguments != null) {
            if (arguments!!.containsKey("SelectedDay")) {
                val s = arguments!!.getString("SelectedDay")
                var found = false


                // The loop does not break, so the last page with a matching date is selected; with
                // no match the no-content view replaces the swipe layout.
                for (i in fragments.indices) {
                    if (fragments[i].date == s) {
                        pager.currentItem = i
                        found = true
                    }
                }

                if (!found) {
                    v.findViewById<View>(R.id.no_content_available).visibility = View.VISIBLE
                    swipeLayout.visibility = View.GONE
                }
            }
        }

        // A rebuild after a refresh drops the listeners of the previous build before adding its own.
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh works only while the pager is idle, so a sideways swipe cannot
                // start a refresh.
                swipeLayout.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Any exception, such as an index outside fragments, is swallowed, and then
                // currentPagerPosition is not updated.
                try {
                    if (fragments.size > 0) {
                        if (fragments[position] != null) {
                            if (fragments[position].view != null) {
                                if (fragments[position].listView != null) {
                                    swipeLayout.setMyScrollableView(fragments[position].listView!!)
                                }
                            }
                        }
                    }
                    currentPagerPosition = position
                } catch (e: Exception) {

                }

            }

            override fun onPageSelected(position: Int) {}
        })
        val tabLayout = v.findViewById<View>(R.id.tab_layout) as TabLayout
        tabLayout.setupWithViewPager(pager)
        // Posted so the tab strip's measured width is known; narrower than the stored SCREEN_WIDTH
        // (1080 by default) gives fixed, filling tabs, otherwise the tabs scroll.
        tabLayout.post {
            if (tabLayout.width <
                App.instance.preferences.getInt(
                    "SCREEN_WIDTH",
                    1080
                )
            ) {
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            } else {
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }

        // When today's page exists it is selected after any SelectedDay page, so it takes
        // precedence.
        if (dates.size >= 1) {
            val currentDay = sdf.format(Date())
            if (dates.contains(currentDay)) {
                for (position in dates.indices) {
                    if (dates[position] == currentDay) {
                        pager.currentItem = position
                        currentPagerPosition = position
                        break
                    }
                }
            }
        }

        // Applies a position set earlier, such as by a scroll during this build.
        if (currentPagerPosition != -1) {
            pager.currentItem = currentPagerPosition
        }
    }

    /**
     * Serves the shared fragments list directly, so the list must be changed only together with
     * notifyDataSetChanged.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Page titles are the day keys; the empty placeholder page has a null date, so its
            // title is null.
            return if (fragments.size > 0) {
                fragments[position].date
            } else {
                ""
            }
        }
    }

}
