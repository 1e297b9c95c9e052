/*
 * Shows the ratings given to one item and lets the signed-in user set their own from zero to five
 * stars. The arguments give the item id and choose between the back office's info and agenda
 * endpoints. performUpdates loads every rating, puts the one whose user_id matches the stored
 * UserId into the top row as stars and a date, and hands the rest to OrderAdapter. A star tap
 * redraws the top row and posts the value through UpdatedRating. Both network paths show a wait
 * dialog and clear the active flag while they run, and setStarsClickListener reads that flag to
 * decide whether the stars accept taps.
 */
package pt.aldalor.encontrorenal2020.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom
import pt.aldalor.encontrorenal2020.main_menu.NEWS_THEME

class ItemRatings : ListFragment() {

    /**
     * Theme name from the INFO_THEME argument; passed to the navigation bar and compared with
     * NEWS_THEME in the adapter to decide whether rows show a subtitle.
     */
    private var theme: String? = null
    private var activity: MainActivity? = null
    private var itemID: Int? = null
    /**
     * Chooses between the info and agenda endpoints for both loading and posting; read with !!, so
     * the arguments must be set before performUpdates runs.
     */
    private var is_info: Boolean? = null

    /**
     * The current user's own rating shown in the top row, where 0 means no stars; set from the
     * loaded list or from a star tap.
     */
    private var ratingStars: Int? = null
    /**
     * False while a load or post is pending and after a failed one, true after a successful
     * response; setStarsClickListener attaches the star listeners only when it is true.
     */
    private var active: Boolean? = null

    /**
     * Ratings from users other than the current one; rebuilt as a new list on every load response.
     */
    private var items: MutableList<APIInterface.Rating>? = null
    private lateinit var swipe: SwipeRefreshCustom
    private var progressLoad: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // With no parent container there is nothing to inflate into, so no view is created.
        if (container == null) {
            return null
        }

        val view: View = inflater.inflate(R.layout.listview_default_rating, container, false)

        val topview = view.findViewById<LinearLayout>(R.id.toplist)
        val title = topview.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.avaliacao)
        // Starts at no stars until the load response finds the user's own rating.
        ratingStars = 0

        try {
            val profileImage = view.findViewById<ImageView>(R.id.image)
            Utils.fillImageViewRatting(
                this, profileImage, App.instance.preferences.getString("ProfilePicture", ""), false,
                    false, true
            )
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        ///////////////////////////////// TOP ///////////////////////////////////////////
        topview.setOnClickListener {
            // A UserId of -1 means nobody is signed in, so a rating could not be tied to a user.
            if (App.instance.preferences.getInt("UserId", -1) == -1) {
                Utils.showLoginNeededDialog(this)
            } else{
                // The star listeners are attached here, on a tap of the top row, not when the view
                // is built; until then the stars ignore taps.
                setStarsClickListener(topview)
            }
        }

        // The cast throws if the host activity is not a MainActivity.
        activity = getActivity() as MainActivity

        //PULL TO REFRESH
        swipe = view.findViewById(R.id.swipe_container)


        //GET ARGUMENTS
        theme = arguments!!.getString("INFO_THEME")
        itemID = arguments!!.getInt("InfoId")
        is_info = arguments!!.getBoolean("Is_Info")

        //NAVIGATION BUTTONS
        Utils.navigationBar(view, theme!!, activity!!)

        //PROGRESS DIALOG
        progressLoad = ProgressDialog(activity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(true)
        // A cancelled wait dialog leaves the screen through the activity's back handling.
        progressLoad!!.setOnCancelListener {
            activity!!.onBackPressed()
        }

        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the else branch stops the spinner itself, since no response will
                // arrive to do it.
                if (Utils.isOnline(activity!!)) {
                    App.instance.backOffice.getToken(object : Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            // A response that arrives after the fragment is detached is dropped,
                            // because handling it needs the activity and the views.
                            if (!isAdded) return
                            if (response != null && response is Int) {
                                // When showUpdateDialog returns false, the ratings load at once.
                                // When it returns true, the spinner is stopped and the dialog's
                                // callback runs performUpdates instead.
                                if (!Utils.showUpdateDialog(
                                        response, activity!!,
                                        { _, _ ->
                                            performUpdates(view)
                                        }, this@ItemRatings.view!!.findViewById<TextView>(R.id.update_available)
                                    )
                                ) {
                                    performUpdates(view)
                                } else {
                                    swipe.isRefreshing = false
                                }
                            } else {
                                // A null or non-integer token response still reloads the ratings.
                                performUpdates(view)
                            }
                        }
                    })
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                            .show()
                    swipe.isRefreshing = false
                }
            }
        })

        // The first load starts while the view is being created, before it is attached.
        performUpdates(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // listView exists only once onCreateView has returned the inflated layout, so the list is
        // handed to the refresh layout here rather than there.
        swipe.setMyScrollableView(listView)
    }

    override fun onDestroyView() {
        // A load or post still running returns early once the fragment is gone, so its wait
        // dialog is closed here.
        progressLoad?.dismiss()
        super.onDestroyView()
    }

    //region UPDATES

    fun performUpdates(view: View?){
        // Stays false until the response succeeds, so a tap on the top row during the load leaves
        // the stars without listeners.
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        // Both branches handle the response the same way and differ only in the endpoint called.
        if (is_info!!) {
            App.instance.backOffice.getRatingsInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
                    swipe.isRefreshing = false
                    // A fresh list each time, so a refresh replaces the previous ratings rather
                    // than adding to them.
                    items = ArrayList()
                    if (response is List<*>) {
                        active =
                            true
                        for (ra in response) {
                            // Entries that are not Rating objects are skipped.
                            if (ra is APIInterface.Rating) {
                                // The entry whose user_id equals the stored UserId belongs to the
                                // current user and is kept out of the list below. It fills the top
                                // row: a rating of 4 lights stars 1 to 4 and leaves star 5 empty.
                                if (App.instance.preferences.getInt(
                                        "UserId",
                                        -1
                                    ) == ra.user_id
                                ) {
                                    ratingStars = ra.rating
                                    colorStars(view!!.findViewById<LinearLayout>(R.id.toplist))
                                    val lastupdt = view.findViewById<TextView>(R.id.date)
                                    lastupdt.text = ra.lastUpdt
                                } else {
                                    items!!.add(ra)
                                }
                            }
                        }
                        // A new adapter is set on every successful response, so the list shows
                        // exactly the entries just loaded.
                        setListAdapter(
                            OrderAdapter(
                                activity!!,
                                items!!
                            )
                        )
                        if (progressLoad != null && progressLoad!!.isShowing) {
                            progressLoad!!.dismiss()
                        }
                    } else {
                        // On a non-list response only a toast is shown; active stays false and the
                        // list keeps its previous adapter.
                        Toast.makeText(
                            activity!!,
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }, itemID!!)
        } else {
            // Same handling as the info branch above, against the agenda endpoint.
            App.instance.backOffice.getRatingsAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
                    swipe.isRefreshing = false
                    items = ArrayList()
                    if (response is List<*>) {
                        active =
                            true
                        for (ra in response) {
                            if (ra is APIInterface.Rating) {
                                if (App.instance.preferences.getInt(
                                        "UserId",
                                        -1
                                    ) == ra.user_id
                                ) {
                                    ratingStars = ra.rating
                                    colorStars(view!!.findViewById<LinearLayout>(R.id.toplist))
                                    val lastupdt = view.findViewById<TextView>(R.id.date)
                                    lastupdt.text = ra.lastUpdt
                                } else {
                                    items!!.add(ra)
                                }
                            }
                        }
                        setListAdapter(
                            OrderAdapter(
                                activity!!,
                                items!!
                            )
                        )
                        if (progressLoad != null && progressLoad!!.isShowing) {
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
            }, itemID!!)
        }
    }

    /**
     * Posts the current user's rating for this item, sending 0 when the user removes it. The stars
     * are redrawn before this call, so the response only sets active again and closes the wait
     * dialog.
     */
    private fun UpdatedRating(rating: Int) {
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        if (is_info!!) {
            App.instance.backOffice.postItemRatingInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
                    // Any non-null response counts as success; its content is not read.
                    if (response != null) {
                        active =
                            true

                        if (progressLoad != null && progressLoad!!.isShowing) {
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
            }, App.instance.preferences.getInt("UserId", -1), itemID!!, rating)
        } else {
            // Agenda counterpart of the post above, with the same success rule.
            App.instance.backOffice.postItemRatingAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (!isAdded) return
                    if (response != null) {
                        active =
                            true

                        if (progressLoad != null && progressLoad!!.isShowing) {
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
            }, App.instance.preferences.getInt("UserId", -1), itemID!!, rating)
        }
    }
    //endregion

    private fun colorStars(view: View, rating: Int) {
        // Finds each star view at run time by its id name, ratingIcon1 to ratingIcon5. Stars up to
        // rating get the full image and the rest, up to 5, get the empty one. For rating 2, icons
        // 1 and 2 are full and 3 to 5 empty; a rating of 0 or less leaves all five empty.
        var i = 1
        while (i <= rating) {
            val image = view.findViewById<ImageView>(
                resources.getIdentifier(
                    "ratingIcon$i", "id", getActivity()!!.packageName
                )
            )
            image.setImageResource(R.drawable.star_full)
            i++
        }
        // i carries on from where the first loop stopped, so for a rating from 0 to 5 each of the
        // five stars is set exactly once.
        while (i <= 5) {
            val image = view.findViewById<ImageView>(
                    resources.getIdentifier(
                            "ratingIcon$i", "id", getActivity()!!.packageName
                    )
            )
            image.setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Draws the same way as the two-argument version but reads ratingStars, so the top row shows
     * the current user's stored rating.
     */
    private fun colorStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            val image = topview.findViewById<ImageView>(
                    resources.getIdentifier(
                            "ratingIcon$i", "id", getActivity()!!.packageName
                    )
            )
            image.setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            val image = topview.findViewById<ImageView>(
                    resources.getIdentifier(
                            "ratingIcon$i", "id", getActivity()!!.packageName
                    )
            )
            image.setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Both loops set the empty image, so all five stars end up empty whatever ratingStars holds;
     * the caller sets ratingStars to 0 first.
     */
    private fun clearStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            val image = topview.findViewById<ImageView>(
                    resources.getIdentifier(
                            "ratingIcon$i", "id", getActivity()!!.packageName
                    )
            )
            image.setImageResource(R.drawable.star)
            i++
        }
        while (i <= 5) {
            val image = topview.findViewById<ImageView>(
                    resources.getIdentifier(
                            "ratingIcon$i", "id", getActivity()!!.packageName
                    )
            )
            image.setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * The listener reads the tapped star's number from its tag. Tapping the star that equals the
     * current non-zero rating clears it: with 3 stars set, tapping star 3 gives 0 and posts 0,
     * while tapping star 4 fills stars 1 to 4 and posts 4.
     */
    private fun setStarsClickListener(topview: View) {
        val starListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tag must parse as an integer, or toInt throws.
                if (ratingStars != null && ratingStars != 0 && ratingStars == v.tag.toString()
                            .toInt()
                ) {
                    ratingStars = 0
                    clearStars(topview)
                    UpdatedRating(ratingStars!!)
                    return
                }
                ratingStars = v.tag.toString().toInt()
                colorStars(topview)
                UpdatedRating(ratingStars!!)
            }
        }
        // With active false the listeners are removed, so stars tapped while a load or post is
        // pending, or after one has failed, change nothing until the top row is tapped again.
        if (active!!) {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(starListener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(starListener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(starListener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(starListener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(starListener)
        } else {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }

    /**
     * Lists the other users' ratings. The visible rows come from itemsAdaptorFiltered, which
     * starts as the full list and is replaced by filter results.
     */
    inner class OrderAdapter(
        private val context: Context, private val itemsAdaptor: List<APIInterface.Rating>) : BaseAdapter(), Filterable {
        private var itemsAdaptorFiltered: List<*>? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading filter makes getFilter create the DirectoryFilter once; later calls reuse
            // it.
            filter
        }

        override fun getCount(): Int {
            // A null filtered list counts as empty.
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        override fun getItemId(position: Int): Long {
            // The row position serves as the id, so ids change when the list is reloaded or
            // filtered.
            return position.toLong()
        }

        private var itemsFilter: DirectoryFilter? = null

        override fun getFilter(): Filter {
            if (itemsFilter == null) itemsFilter = DirectoryFilter()
            return itemsFilter as DirectoryFilter
        }

        private inner class DirectoryFilter : Filter() {
            //filter only by text
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            /**
             * Both strings lose their accents and are lower-cased before the substring test, so a
             * needle of "acao" matches "Avaliação".
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                return removeAccents(haystack).toLowerCase().contains(removeAccents(needle).toLowerCase())
            }

            internal fun removeAccents(string: String): String {
                var string = string
                // NFD splits an accented letter into its base letter plus combining marks, which
                // the pattern then removes: "é" becomes "e".
                string = Normalizer.normalize(string, Normalizer.Form.NFD)
                string = ACCENTS_PATTERN.matcher(string).replaceAll("")
                return string
            }

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val instance: Collator = Collator.getInstance()
                instance.strength = Collator.PRIMARY
                // An empty or null constraint returns the whole list. Otherwise only entries whose
                // title contains the constraint are kept, with each title read through the Item
                // type.
                if (constraint != null && constraint.length > 0) {
                    val filterList =
                            ArrayList<APIInterface.Rating>()
                    for (obj in itemsAdaptor) {
                        if (containsIgnoreCaseAndAccents(
                                        (obj as Item).title!!,
                                        constraint.toString()
                                )
                        ) {
                            filterList.add(obj)
                        }
                    }
                    results.count = filterList.size
                    results.values = filterList
                } else {
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Swaps the visible list and redraws. itemsAdaptor itself is never changed, so
                // clearing the constraint brings back every row.
                itemsAdaptorFiltered = results.values as ArrayList<*>
                this@OrderAdapter.notifyDataSetChanged()
            }
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view
            // A recycled row is reused; its picture, name, date and stars are all overwritten
            // below.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listview_rating, parent, false)
            }
            val ra: APIInterface.Rating =
                    itemsAdaptorFiltered!![position] as APIInterface.Rating
            try {
                val profileImage = view!!.findViewById<ImageView>(R.id.image)
                        Utils.fillImageViewRatting(this@ItemRatings, profileImage, ra.picture, false,
                                false, true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            val title = view!!.findViewById<TextView>(R.id.title)
            title.text = ra.name

            //subtitles
            if (theme == NEWS_THEME) {
                val subtitle = Utils.getValueFrom(
                        null, "Subtitle"
                )
                // INVISIBLE hides an empty subtitle but keeps its space in the row.
                if (subtitle == null || subtitle.length == 0) {
                    val subtitleText = view.findViewById<TextView>(R.id.subtitle)
                    subtitleText.visibility = View.INVISIBLE
                } else {
                    val subtitleText = view.findViewById<TextView>(R.id.subtitle)
                    subtitleText.text = subtitle
                    subtitleText.visibility = View.VISIBLE
                }
            }
            val lastupdt = view.findViewById<TextView>(R.id.date)
            lastupdt.text = ra.lastUpdt
            // Calls the fragment's two-argument colorStars, so each row shows its own rating
            // rather than the current user's.
            colorStars(view, ra.rating)
            return view
        }
    }
}
