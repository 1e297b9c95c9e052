/*
 * Shows one information theme as swipeable list pages, loaded from the local database, with
 * pull-to-refresh that syncs from the back office. onCreateView reads the theme argument and
 * builds the views. When online, it calls update before calling getInfo, and getInfo runs online
 * or not, so stored rows are shown either way. update checks the token and may offer an update
 * dialog before performUpdates. A successful sync clears the fragments and infos and calls getInfo
 * again. getInfo refills the fragments list that MyPageFragmentAdapter reads, installs a new
 * adapter and restores the last page position.
 */
package pt.aldalor.encontrorenal2020.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import java.util.TreeMap
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom

/**
 * Needs an INFO_THEME string in its arguments, because onCreateView dereferences both with !!.
 */
class ViewPagerWithList : Fragment() {
    private var viewPager: ViewPager? = null
    private var fragments: ArrayList<ListFragment>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var v: View? = null
    /**
     * Pages are built one per key, in the TreeMap's sorted key order, and each key becomes that
     * page's title. getInfo writes a single key, so one page results.
     */
    private var infos: MutableMap<String, ArrayList<*>>? = null
    internal var swipeLayout: SwipeRefreshCustom? = null
    /**
     * -1 means no page has been scrolled yet. onPageScrolled sets it, and the end of getInfo uses
     * it to return to the same page after a rebuild.
     */
    private var currentPagerPosition: Int = 0
    private var progressLoad: ProgressDialog? = null
    internal var activity: Activity? = null
    private var preferences: SharedPreferences? = null
    private var theme: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        theme = arguments!!.getString("INFO_THEME")
        v = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = v!!.findViewById<View>(R.id.viewpager) as ViewPager
        activity = getActivity()
        preferences = App.instance.getPreferences()
        fragments = ArrayList()
        infos = TreeMap()
        swipeLayout = v!!.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom
        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)
        currentPagerPosition = -1

        Utils.navigationBar(v!!, theme!!, activity!!)


        // Offline, no sync is attempted, but getInfo below still shows whatever the database
        // already holds.
        if (Utils.isOnline(activity!!)) {
            update()
        }

        // Offline, the spinner is stopped here because no back-office callback will come to stop
        // it.
        swipeLayout!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            if (Utils.isOnline(activity!!)) {

                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        })

        try {
            getInfo()
        } catch (ex: SQLException) {
            ex.printStackTrace()
            progressLoad!!.dismiss()
        }

        return v
    }

    private fun update() {

        // An Int response goes to Utils.showUpdateDialog. If that returns false, sync starts at
        // once. Otherwise the spinner stops, and performUpdates runs only from the dialog's button
        // callback. A null or non-Int response syncs directly.
        App.instance.getBackOffice().getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The response may arrive after the fragment is detached, when activity, view and
                // getString are no longer usable.
                if (isAdded) {
                    if (response != null && response is Int) {
                        if (!Utils.showUpdateDialog(
                                response, activity!!,
                                { _, _ -> performUpdates() },
                                view.findViewById<TextView>(R.id.update_available)
                            ))
                            performUpdates()
                        else
                            swipeLayout!!.isRefreshing = false
                    } else {
                        performUpdates()
                    }


                }
            }
        })

    }

    /**
     * The highlights label selects getHighlights with no theme, and any other theme selects
     * getInfos filtered by that theme, both with 0 and 100. A null response counts as success and
     * rebuilds from the database; anything else only shows the error toast and keeps the current
     * pages.
     */
    internal fun performUpdates() {
        if (theme == getString(R.string.highlights_label)) {
            App.instance.getBackOffice().getHighlights(object : Listener<Any> {


                override fun onResponse(response: Any?) {
                    if (isAdded) {


                        swipeLayout!!.isRefreshing = false
                        if (response == null) {
                            // getInfo appends to fragments, so without this clear every sync would
                            // duplicate the pages. The adapter is told first, so it reports zero
                            // pages before the new one is installed.
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                progressLoad!!.dismiss()
                            }

                        } else {
                            Toast.makeText(
                                activity!!,
                                getString(R.string.error_message),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }, null, 0, 100)
        } else {
            App.instance.getBackOffice().getInfos(object : Listener<Any> {


                override fun onResponse(response: Any?) {
                    if (isAdded) {


                        swipeLayout!!.isRefreshing = false
                        if (response == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                progressLoad!!.dismiss()
                            }

                        } else {
                            Toast.makeText(
                                activity!!,
                                getString(R.string.error_message),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }, theme!!, 0, 100)
        }
    }

    /**
     * The first entry of THEMES_ARRAY_NOT_PARSED is queried by createdOn with false, highlights
     * come from getHighlights(-1), and any other theme is queried by orderValue with true. Throws
     * SQLException from the queries. Callers dismiss the dialog when it does.
     */
    @Throws(SQLException::class)
    private fun getInfo() {
        // The dialog is non-cancelable, so it is dismissed at the end of this method, once the
        // pages are rebuilt, or by the caller when this throws.
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        val items =
            when (theme){
                BuildConfig.THEMES_ARRAY_NOT_PARSED[0] -> App.instance.getDatabase()
                .getInfoItemsFiltered("category", theme, -1, "createdOn", false)
                getString(R.string.highlights_label) -> App.instance.getDatabase().getHighlights(-1)
                else -> App.instance.getDatabase()
                .getInfoItemsFiltered("category", theme, -1, "orderValue", true)
            }
        if (items.isNotEmpty()) {
            // ordered is the same list as items, so the reverse applies to the sorted list.
            // orderValues 3,1,2 sort to 3,2,1 and reverse to 1,2,3, giving ascending order. The
            // sort is stable, so equal orderValues end up in reverse of database order.
            if (items[0] is InfoItem && theme != BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
                val ordered = items as MutableList<InfoItem>
                if (ordered.size > 1)
                    ordered.sortByDescending { it.orderValue }
                items.reverse()
            }
        }
        // The cast succeeds only when the database returns an ArrayList. Every item goes under the
        // one untitled-subcategory key.
        infos!![getString(R.string.info_sem_subcategoria)] = items as ArrayList<*>




        for (value in infos!!.keys) {
            fragments!!.add(ListFragment.newInstance(infos!![value], theme!!, value))
        }

        if (infos!!.keys.size == 0) {
            // No entries: a single page with an empty list
            fragments!!.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        }


        val fm = childFragmentManager
        // A fresh adapter is created because the fragments list was emptied and refilled.
        pageAdapter = MyPageFragmentAdapter(fm)
        viewPager!!.adapter = pageAdapter
        // Drops the previous rebuild's listener; the tab strip listens apart and stays.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

                // Pull-to-refresh is disabled while the pager is dragged or settling, so a
                // horizontal swipe does not start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE

            }

            // The null checks make sure the page's view and list exist before its list is handed
            // to the swipe layout. During a scroll, position is the page on the left of the pair
            // being shown.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                if (fragments != null)
                    if (fragments!!.size > 0)
                        if (fragments!![position] != null)
                            if (fragments!![position].view != null)
                                if (fragments!![position].listView != null)
                                    swipeLayout!!.setMyScrollableView(fragments!![position].listView)

                currentPagerPosition = position


            }

            override fun onPageSelected(position: Int) {

            }
        })

        val mTabStrip = v!!.findViewById<View>(R.id.pagertabstrip) as PagerTabStrip
        // With one page or none there is nothing to switch between, so the tab strip is hidden.
        if (fragments!!.size <= 1) {
            mTabStrip.visibility = View.GONE
        } else {
            mTabStrip.visibility = View.VISIBLE
        }


        if (progressLoad != null)
            if (progressLoad!!.isShowing)
                progressLoad!!.dismiss()

        // On the first build the value is still -1, so the pager stays on page 0.
        if (currentPagerPosition != -1)
            viewPager!!.currentItem = currentPagerPosition
    }

    /**
     * Reads the outer fragments list on every call, so count, items and titles always follow its
     * current contents.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        /**
         * The title is the subcategory key the page was created with in getInfo.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return if (fragments!!.size > 0)
                fragments!![position].subcategory
            else
                ""
        }
    }
}
