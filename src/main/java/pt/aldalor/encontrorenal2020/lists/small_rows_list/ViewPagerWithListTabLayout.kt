/*
 * Shows a theme's stored items as a tabbed pager, with one list page per subcategory, and
 * refreshes them from the server. onCreateView reads the theme argument and loads its
 * subcategories. It then sets up the toolbar, pull-to-refresh and a progress dialog, and calls
 * getInfo to build the pages from the local database. A refresh runs update, which checks the
 * token reply for an update prompt, and then performUpdates, which fetches the theme's items or
 * its highlights. On a null reply, performUpdates clears fragments and infos and calls getInfo
 * again. Callers must clear both first, because getInfo appends to them.
 */
package pt.aldalor.encontrorenal2020.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.MagicViewPager
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom
import pt.aldalor.encontrorenal2020.main_menu.NEWS_THEME
import java.sql.SQLException

class ViewPagerWithListTabLayout : Fragment() {
    /**
     * One page fragment per tab, in the same order as the keys of infos; the adapter serves pages
     * straight from this list.
     */
    private var fragments: ArrayList<ListFragment>? = null
    private var titles: List<SubCategoryItem>? = null
    /**
     * Items per subcategory id, held in a LinkedHashMap so that tab order follows the insertion
     * order set in getInfo.
     */
    private var infos: MutableMap<Int, ArrayList<*>>? = null
    private var theme: String? = null
    private var viewPager: MagicViewPager? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private var rootView: View? = null
    private var activity: Activity? = null
    private var swipeLayout:  SwipeRefreshCustom? = null
    private var preferences: SharedPreferences? = null
    /**
     * Page the pager last scrolled to, or -1 before any scroll; getInfo uses it to reopen that
     * page after a rebuild.
     */
    private var currentPagerPosition: Int = 0
    private var progressLoad: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Requires an arguments bundle carrying INFO_THEME; arguments!! throws if the fragment was
        // created without one.
        val b = arguments!!
        theme = b.getString("INFO_THEME")
        titles = App.instance.database.getSubcategoryDaoThemeFiltered(theme)
        rootView = inflater
                .inflate(R.layout.lists_viewpagertablayout, container, false)
        viewPager=rootView!!.findViewById(R.id.viewpager) as MagicViewPager
        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList()
        infos = LinkedHashMap()


        swipeLayout = rootView!!.findViewById(R.id.swipe_container) as SwipeRefreshCustom
        // Non-cancelable spinner that getInfo shows while it reads the database and dismisses once
        // the pager is rebuilt.
        progressLoad= ProgressDialog(activity)
        progressLoad!!.setIndeterminate(true)
        progressLoad!!.setCancelable(false)
        currentPagerPosition = -1
        // The news theme hides the toolbar; every other theme gets the shared navigation bar,
        // which needs a non-null theme.
        if (theme == NEWS_THEME) {
            (rootView!!.findViewById(R.id.toolbar) as View).visibility=View.GONE
        } else
            Utils.navigationBar(rootView!!,theme!!,activity!!)
        // Starts a server refresh only when online; the refresh reports back through listeners,
        // while getInfo below fills the pages from the local database either way.
        if (Utils.isOnline(activity as Context))
            update()
        // When offline, a pull shows a toast and stops the spinner at once, since no listener will
        // run to stop it.
        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity as Context)) {
                update()
            } else {
                Toast.makeText(activity as Context,getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.setRefreshing(false)
            }
        }

        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return rootView
    }

    /**
     * Requests a token before refreshing; a reply that arrives after the fragment is detached is
     * ignored through isAdded.
     */
    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(`object`: Any?) {
                if (isAdded) {
                    // An Int reply is the server's update priority. When showUpdateDialog returns
                    // true, its button runs performUpdates and the spinner stops for now;
                    // otherwise the update runs at once.
                    if (`object` != null && `object` is Int) {
                        if (!Utils.showUpdateDialog(
                                `object`,
                                activity!!,
                                { _: DialogInterface?, _: Int -> performUpdates() },
                                getView()!!.findViewById(R.id.update_available) as TextView)
                        ) {
                            performUpdates()
                        }else{
                            swipeLayout!!.setRefreshing(false)
                        }
                    } else {
                        performUpdates()
                    }
                }
            }

        })
    }

    private fun performUpdates() {
        // The highlights theme is matched against a string resource and fetches highlights; any
        // other theme fetches its own items, with the same 0 and 100 arguments.
        if(theme== getString(R.string.highlights_label)) {
            App.instance.backOffice.getHighlights(object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    if (isAdded) {
                        swipeLayout!!.setRefreshing(false)
                        // A null reply counts as success: the old pages are dropped, the adapter
                        // is notified and getInfo rebuilds from the database. Any other reply
                        // shows an error toast and keeps the current pages.
                        if (`object` == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            }catch (e:Exception){
                                e.printStackTrace()
                            }
                        }else{
                            Toast.makeText(activity as Context,getString(R.string.error_message),Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, null, 0,100)
        }else {
            val listener = object : Listener<Any> {
                override fun onResponse(`object`: Any?) {
                    if (isAdded) {
                        swipeLayout!!.setRefreshing(false)
                        // Same handling as in the highlights branch.
                        if (`object` == null) {
                            fragments!!.clear()
                            infos!!.clear()
                            pageAdapter!!.notifyDataSetChanged()
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            Toast.makeText(activity as Context, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            App.instance.backOffice.getInfos(listener, theme!!, 0, 100)
        }
    }

    @Throws(SQLException::class)
    private fun getInfo() {
        progressLoad?.apply {
            show()
            setContentView(R.layout.wait)
        }
        val list : List<Item>?
        if(theme== BuildConfig.THEMES_ARRAY_NOT_PARSED[0])
            list = App.instance.database.getInfoItemsFiltered("category", theme, -1, "createdOn", false)
        else if(theme== getString(R.string.highlights_label))
            list=App.instance.database.getHighlights(-1)
        else list= App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", true)

        // Seeds an empty list for each subcategory of the theme, in the order of titles, so a
        // subcategory with no items still gets a tab; existing keys are kept.
        for (subcategory in this.titles!!) if (!(this.infos!!.keys.contains(subcategory.id))) this.infos!![subcategory.id] = ArrayList<Any>()

        // Outside highlights, each InfoItem goes into its subcategory's list, a subcategory id
        // missing from titles gets a new key after the seeded ones, and items of other types are
        // skipped. Example: titles 3 and 5 with items in 5, 5 and 8 give keys 3, 5 and 8 holding
        // 0, 2 and 1 items.
        if(theme!= getString(R.string.highlights_label))
            for (o in list!!) {
                if (o is InfoItem) {
                    // Throws if an InfoItem has no subcategory.
                    val key=o.subcategory!!

                    if (this.infos!!.containsKey(key)) {
                        val localArray : ArrayList<Any> = this.infos!![key] as ArrayList<Any>
                        localArray.add(o)
                        this.infos!![key] = localArray
                    } else {
                        val localArray = ArrayList<Any>()
                        localArray.add(o)
                        this.infos!![key] = localArray
                    }
                }
            }

        // One ListFragment per key, labelled with the key as a string, so that fragment indexes
        // match the order of the infos keys.
        for (key in this.infos!!.keys) {
            val localArray: ArrayList<Any> = this.infos!![key] as ArrayList<Any>
            this.fragments!!.add(ListFragment.newInstance(localArray, theme!!,key.toString()))
        }
        // With no keys at all, a single empty page with no subcategory is added, so the pager
        // always has at least one page.
        if(this.infos!!.keys.size==0){
            val localArray: ArrayList<Any> = ArrayList<Any>()
            this.fragments!!.add(ListFragment.newInstance(localArray, theme!!))
        }

        // A new adapter is built on each rebuild, on the child fragment manager, so the pages
        // belong to this fragment.
        pageAdapter = MyPageFragmentAdapter(this.childFragmentManager)
        viewPager!!.setAdapter(pageAdapter)
        // Drops the previous rebuild's listeners; the tab layout adds its own again below.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            // Once the visible page has a view, points the swipe layout at that page's list so
            // pull-to-refresh follows the list's scroll; also records the position for the next
            // rebuild.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if(fragments!=null)
                    if(fragments!!.size>0)
                        if(fragments!![position]!=null)
                            if(fragments!![position].view!=null)
                                if(fragments!![position].getListView()!=null)
                                    swipeLayout!!.setMyScrollableView(fragments!![position].getListView())
                currentPagerPosition=position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is allowed only while the pager is idle, so a sideways swipe
                // between tabs does not start a refresh.
                if(state==ViewPager.SCROLL_STATE_IDLE)
                    swipeLayout!!.setEnabled(true)
                else
                    swipeLayout!!.setEnabled(false)

            }

            override fun onPageSelected(position: Int) {}

        })
        if(progressLoad!=null) {
            if (progressLoad!!.isShowing())
                progressLoad!!.dismiss()
        }
        // After a refresh, returns to the page last scrolled to; on the first build the value is
        // -1 and no page is forced.
        if(currentPagerPosition!=-1) {
            viewPager!!.setCurrentItem(currentPagerPosition)
        }
        (this.rootView!!.findViewById(R.id.tab_layout) as TabLayout).setupWithViewPager(viewPager)

    }

    /**
     * Serves the fragments already built in the outer list instead of creating them in getItem.
     */
    inner class MyPageFragmentAdapter : FragmentStatePagerAdapter {

        constructor(fm: FragmentManager) : super(fm) {}

        override fun getItem(position: Int): Fragment {
            return this@ViewPagerWithListTabLayout.fragments!![position]
        }

        override fun getCount(): Int {
            return this@ViewPagerWithListTabLayout.fragments!!.size
        }

        /**
         * Looks up the tab title in the database by the page's subcategory id, and shows an empty
         * string when no subcategory matches.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            val subcategoryId = this@ViewPagerWithListTabLayout.fragments!![position].subcategory
            val items= App.instance.database.getSubcategoryDaoThemeFilteredTitle(subcategoryId!!)
            if(items.size>0)
            return items[0].title
            else
                return ""
        }
    }
}
