/*
 * Shows a list of items and picks the row adapter by theme: a highlights adapter with image,
 * optional title, date and a like toggle, or an ordered adapter with image, title, subtitle and
 * date that a search box can filter. The items, theme and subcategory are set through newInstance,
 * saved to the instance-state bundle, and restored in onCreateView. onCreateView must run before
 * onActivityCreated, which styles the dividers of the list it created. A row click hides the
 * keyboard, puts the item's id and the theme in a bundle, and passes a calendar or info detail
 * fragment to the activity's performTransaction.
 */
package pt.aldalor.encontrorenal2020.lists.small_rows_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.calendar.CalendarDetailFragment

class ListFragment : android.support.v4.app.ListFragment() {
    /**
     * Each element is read as an Item by the adapters and saved as a Parcelable. A null value is
     * replaced by an empty list in onCreateView.
     */
    private var items: List<*>? = null
    private var theme: String? = null
    var subcategory: String? = null
    /**
     * Set only when the search box is shown, so onListItemClick hides the keyboard only in that
     * case.
     */
    private var editText: EditText? = null
    /**
     * Assigned in onCreateView; the adapters and onListItemClick dereference it with !!
     * afterwards.
     */
    private var activity: MainActivity? = null

    companion object {
        // newInstance constructor for creating fragment with arguments
        fun newInstance(itemInfo: ArrayList<*>?,
                        theme: String,
                        subcategory: String?): ListFragment {
            // Unlike the overload below, this one also sets subcategory, which may be null.
            val f = ListFragment()
            f.theme = theme
            f.items = itemInfo
            f.subcategory = subcategory
            return f
        }

        // newInstance constructor for creating fragment with arguments
        fun newInstance(itemInfo: ArrayList<*>, theme: String): ListFragment {
            // subcategory stays null with this overload unless a saved state restores one.
            val f = ListFragment()
            f.theme = theme
            f.items = itemInfo
            return f
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys ITEMS, THEME and SUBCATEGORY must match the ones read back in onCreateView.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent no view is made, and activity, the adapter and the search box all stay
        // unset.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.listview, container, false)
        activity = getActivity() as MainActivity

        // Saved values replace the items, theme and subcategory set by newInstance.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }
        // An empty list gives the adapter zero rows rather than a null to dereference.
        if (items == null) {
            items = ArrayList<Any?>()
        }
        Log.d("LISTA", "SIze: " + items!!.size)
        // With no theme, no adapter is set. A theme equal to the highlights label string gets
        // HighlightsAdapter; any other theme gets OrderAdapter.
        if (theme != null) {
            listAdapter = if (theme == getString(R.string.highlights_label)) HighlightsAdapter(this.activity!!, items!!)
            else OrderAdapter(this.activity!!, items!!)
        }
        val search = view.findViewById<LinearLayout>(R.id.search_layout)
        // The search box needs both the build flag and the theme "Contactos"; otherwise it is
        // hidden with GONE and editText stays null.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            search.visibility = View.VISIBLE
            editText = view.findViewById<EditText>(R.id.inputSearch)

            editText!!.addTextChangedListener(object : TextWatcher {
                // Every change sends the whole current text to the adapter's filter. The Filter
                // computes matches off the UI thread, then swaps the shown rows in publishResults.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    (listView.adapter as OrderAdapter).filter.filter(charSequence.toString())
                }

                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun afterTextChanged(editable: Editable) {

                }
            })
        } else {
            search.visibility = View.GONE
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // "Classificação" gets 5 dp dividers, "Oradores" gets transparent 5 dp gaps, highlights
        // keep the layout's default divider, and every other theme gets none.
        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme != getString(R.string.highlights_label)) {
            listView.dividerHeight = 0
        }
        listView.isScrollContainer = false
        super.onActivityCreated(savedInstanceState)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // A tap while typing would otherwise leave the soft keyboard over the detail screen.
        if (editText != null) {
            (getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText!!.windowToken, 0)
        }
        val b = Bundle()
        // The item comes from the adapter, not from items, so while a search is active the
        // position points into the filtered rows.
        val currentItem = listView.adapter.getItem(position) as Item
        b.putInt("id", currentItem.id)
        b.putString("theme", theme)
        val f: DetailFragment
        // A CalendarItem opens CalendarDetailFragment and every other Item opens
        // InfoDetailFragment. Both get the same id and theme arguments.
        if (currentItem is CalendarItem) {
            f = CalendarDetailFragment()
        } else {
            f = InfoDetailFragment()
        }
        f.arguments = b
        activity!!.performTransaction(f!!)
    }

    /**
     * Keeps the full list itemsAdaptor and the shown list itemsAdaptorFiltered, which start as the
     * same list. Filtering replaces only the shown list, so clearing the search brings every row
     * back.
     */
    inner class OrderAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter(), Filterable {

        private var itemsAdaptorFiltered: List<*>? = null
        private var directoryFilter: DirectoryFilter? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading the filter property calls getFilter, which creates the DirectoryFilter here,
            // before any text is typed.
            filter
        }

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        override fun getItemId(position: Int): Long {
            // The row id is the position in the shown list, not the item's id; onListItemClick
            // reads the id from the item itself.
            return position.toLong()
        }

        override fun getFilter(): Filter {
            // Created once and reused, so every keystroke goes through the same Filter instance.
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)
            }
            val currentItem = getItem(position) as Item?
            try {
                // Only the theme "Oradores", matched case-sensitively, passes true as the last
                // argument of Utils.fillImageView. An SQLException is only printed, and the row
                // still gets its text.
                if (theme.equals("Oradores", ignoreCase = false)) {
                    Utils.fillImageView(this@ListFragment, view!!.findViewById<View>(R.id.image) as ImageView, currentItem!!, false, false, true)
                } else {
                    Utils.fillImageView(this@ListFragment, view!!.findViewById<View>(R.id.image) as ImageView, currentItem!!, false, false, false)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            (view!!.findViewById<View>(R.id.title) as TextView).text = currentItem!!.title
            // Every row item is cast to InfoItem to read the "Subtitle" option. A null or empty
            // subtitle is made INVISIBLE, so the row keeps its height.
            val subtitle = Utils.getValueFrom((currentItem as InfoItem)!!.optionsStored, "Subtitle")
            if (subtitle == null || subtitle.length == 0) {
                (view.findViewById<View>(R.id.subtitle) as TextView).visibility = View.INVISIBLE
            } else {
                (view.findViewById<View>(R.id.subtitle) as TextView).text = subtitle
                (view.findViewById<View>(R.id.subtitle) as TextView).visibility = View.VISIBLE
            }
            val date = view.findViewById<TextView>(R.id.date)
            date.text = currentItem.formatedDate
            return view
        }

        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Example: haystack "São João", needle "joao": with accents removed and lower-cased,
             * "sao joao" contains "joao", so the result is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                return removeAccents(haystack).toLowerCase().contains(removeAccents(needle).toLowerCase())
            }

            internal fun removeAccents(string: String): String {
                // NFD splits a letter such as "ç" into "c" plus a combining mark, which the
                // pattern then deletes.
                val stringDec = Normalizer.normalize(string, Normalizer.Form.NFD)
                return ACCENTS_PATTERN.matcher(stringDec).replaceAll("");
            }

            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val result = Filter.FilterResults()
                val collator = Collator.getInstance()
                collator.strength = Collator.PRIMARY
                // A null or empty constraint restores the full list. Otherwise each item whose
                // title contains the constraint, ignoring case and accents, is kept in its
                // original order.
                if (constraint != null && constraint.length > 0) {
                    val filterList = ArrayList<Any>()
                    for (i in itemsAdaptor.indices) {
                        if (containsIgnoreCaseAndAccents((itemsAdaptor[i] as Item).title!!, constraint.toString()))
                            filterList.add(itemsAdaptor[i]!!)
                    }

                    result.count = filterList.size
                    result.values = filterList
                } else {
                    result.count = itemsAdaptor.size
                    result.values = itemsAdaptor
                }
                return result
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Both branches yield an ArrayList here, because items always holds one, whether
                // from newInstance, the saved bundle or the empty default.
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Has no filter, so the shown list is always the list passed in.
     */
    inner class HighlightsAdapter(private val context: Context, private val itemsAdaptor: List<*>) : BaseAdapter() {

        private var itemsAdaptorFiltered: List<*>? = null

        init {
            itemsAdaptorFiltered = itemsAdaptor
        }

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null) itemsAdaptorFiltered!![position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listview_item_highlight, parent, false)
            }
            val currentItem = getItem(position) as Item?
            try {
                Utils.fillImageView(this@ListFragment, view!!.findViewById<View>(R.id.image) as ImageView, currentItem!!, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            var date: TextView
            var liked_icon: ImageView
            var likes_count: TextView
            val title = view!!.findViewById<TextView>(R.id.title)
            // A recycled row of a hidden title still has the bottom margin set below.
            val dateParams = view.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
            dateParams.bottomMargin = 0
            view.findViewById<LinearLayout>(R.id.date_parent).layoutParams = dateParams
            // An InfoItem can hide its title through isShowTitle; the date block then gets a 10 dp
            // bottom margin instead. Every other item always shows its title.
            if (currentItem is InfoItem) {
                if (currentItem.isShowTitle) {
                    title.text = currentItem.title
                    title.visibility = View.VISIBLE
                } else {
                    title.visibility = View.GONE
                    val layoutParams = view.findViewById<LinearLayout>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = Utils.dpToPx(10, activity)
                    view.findViewById<LinearLayout>(R.id.date_parent).layoutParams = layoutParams
                }
            } else {
                title.text = currentItem!!.title
                title.visibility = View.VISIBLE
            }
            date = (view.findViewById<View>(R.id.date) as TextView)
            // The size is set in pixels from the dimension resource on every bind, so a recycled
            // row cannot keep a different size.
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            date.text = currentItem!!.formatedDate
            liked_icon = view.findViewById(R.id.likes_icon) as ImageView
            likes_count = view.findViewById(R.id.likes_text) as TextView
            // Only calendar and info items show the like controls. The icon is filled when
            // Utils.userLikesItem is true and outlined otherwise, and the count comes from the
            // item's likes.
            if (currentItem is CalendarItem || currentItem is InfoItem) {
                liked_icon.visibility = View.VISIBLE
                likes_count.visibility = View.VISIBLE
                if (Utils.userLikesItem(currentItem!!)) {
                    liked_icon.setImageResource(R.drawable.baseline_favorite_24px)
                } else {
                    liked_icon.setImageResource(R.drawable.baseline_favorite_border_24px)
                }
                if (currentItem is CalendarItem) {
                    likes_count.text = currentItem.likes.toString()
                } else if (currentItem is InfoItem) {
                    likes_count.text = currentItem.likes.toString()
                }
                // A click on the heart likes or unlikes the row's item instead of opening it.
                liked_icon.setOnClickListener {
                    // The listener is replaced on each bind, so a recycled row acts on the item
                    // captured in this call, not on the item it showed before.
                    if (currentItem is CalendarItem) Utils.likeAgenda(this@ListFragment, liked_icon, likes_count, currentItem)
                    else Utils.likeItem(this@ListFragment, liked_icon, likes_count, currentItem as InfoItem)
                }

            } else {
                liked_icon.visibility = View.GONE
                likes_count.visibility = View.GONE
            }
            return view
        }
    }
}
