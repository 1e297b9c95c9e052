/*
 * Shows the info items of one category, named by the "INFO_THEME" argument, as a list whose rows
 * each hold an image slider, a web view body and an optional title. Rows come from the local
 * database, filtered by that category and ordered by orderValue. Pull-to-refresh checks
 * connectivity, asks the back office for a token reply that may open an update dialog, and then
 * fetches the theme's infos before reloading the rows from the database. The theme, the item list
 * and the swipe container are set in onCreateView and reused later by the refresh callbacks,
 * onActivityCreated and the inner adapter.
 */
package pt.aldalor.encontrorenal2020.lists

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.encontrorenal2020.App
import pt.aldalor.encontrorenal2020.FullScreenImage
import pt.aldalor.encontrorenal2020.MAX_DOTS_SLIDER
import pt.aldalor.encontrorenal2020.MainActivity
import pt.aldalor.encontrorenal2020.R
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020._libraries.SwipeRefreshCustom
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class DetailedList : ListFragment() {

    /**
     * Assigned only when onCreateView receives a container; onActivityCreated and the refresh
     * callbacks read it after that.
     */
    private lateinit var swipe: SwipeRefreshCustom
    private var activity: MainActivity? = null
    /**
     * Replaced on every reload; the adapter keeps its own reference, which setData swaps.
     */
    private var items: List<*>? = null
    /**
     * Serves as the category filter value, the getInfos argument and the test that hides the date
     * row.
     */
    private var theme: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container there is no view hierarchy to create
            return null
        }
        val rootView = inflater.inflate(R.layout.listview_default, container, false)
        // The fragment must be created with arguments; theme must be non-null because of the
        // theme!! on the navigation bar call below.
        theme = arguments!!.getString("INFO_THEME")
        this.activity = getActivity() as MainActivity
        swipe = rootView.findViewById(R.id.swipe_container)

        Utils.navigationBar(rootView, theme!!, activity!!)
        // Matches the category column against theme and sorts by orderValue; the other arguments
        // are passed through as shown.
        items =
            App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", true)
        listAdapter = OrderAdapter(activity!!, items!!)

        // Every branch must stop the spinner somewhere: offline stops it here, and otherwise
        // performUpdates or the dialog branch stops it.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                App.instance.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The reply can arrive after the fragment is detached, when activity and
                        // view would no longer be usable.
                        if (!isAdded) return
                        // Only an Int reply is treated as an update priority. If showUpdateDialog
                        // returns true, the dialog owns the next step: the spinner stops now and
                        // performUpdates runs only from the dialog's click.
                        if (response != null && response is Int) {
                            val onClickListener: (DialogInterface?, Int) -> Unit =
                                { _, _ -> performUpdates() }

                            // The update_available TextView from the fragment's root view is
                            // handed to the dialog helper.
                            val title =
                                view!!.findViewById<TextView>(R.id.update_available)
                            if (!Utils.showUpdateDialog(response, activity!!, onClickListener, title)) {
                                performUpdates()
                            } else {
                                swipe.isRefreshing = false
                            }

                        } else {
                            // A null or non-Int reply skips the dialog and refreshes straight
                            // away.
                            performUpdates()
                        }
                    }
                })
            } else {
                Toast.makeText(
                    activity!!,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
                swipe.isRefreshing = false
            }
        }

        return rootView
    }

    /**
     * Requests the theme's infos with the arguments 0 and 100. Any reply, whatever its content,
     * triggers a fresh database read, so the list shows whatever the request left stored locally.
     */
    fun performUpdates() {
        val backOffice = App.instance.backOffice
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!isAdded) return
                // The spinner is stopped on every reply, so a reply with no new data still ends
                // the refresh.
                swipe.isRefreshing = false

                items = App.instance.database
                    .getInfoItemsFiltered("category", theme, -1, "orderValue", true)
                // An existing adapter keeps its rows and is refreshed through setData; a new one
                // is built only if none is set.
                if (listAdapter != null) {
                    (listAdapter as OrderAdapter).setData(items!!)
                } else {
                    listAdapter = OrderAdapter(activity!!, items!!)
                }
            }
        }
        backOffice.getInfos(listener, theme!!, 0, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // listView exists only after onCreateView has returned its root, so the scrollable view is
        // wired here, not there.
        if (swipe.isEnabled) {
            swipe.setMyScrollableView(listView)
        }
    }

    /**
     * Inner class, so it can read the fragment's theme, view and activity and call startActivity.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>) :
        BaseAdapter() {

        private var items: List<*>? = null


        init {
            this.items = itemsAdaptor
        }

        override fun getCount(): Int {
            // A null list counts as zero rows; getItem assumes the list is set.
            return if (items != null) items!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return items!![position]
        }

        /**
         * The id is the row position, so ids follow the current order and do not identify items.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun setData(itemsAdaptor: List<*>) {
            this.items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled without a view holder, so every call looks up its views again and
            // resets all row state.
            @SuppressLint("ViewHolder") var convertView = convertView
            if (convertView == null)
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.detailed_list_item, parent, false)


            val item = getItem(position) as InfoItem

            // For the two themes matched by string resources, the date_parent found from the
            // fragment's root view is hidden.
            if (theme == getString(R.string.menu_informacoes) || theme == getString(R.string.patrocinadores)) {
                val dateParent = this@DetailedList.view!!.findViewById<LinearLayout>(R.id.date_parent)
                dateParent.visibility = View.GONE
            }
            //SET SLIDER IMAGES////////////////////////////////////////////////////////// //

            configImageSlider(convertView!!, item)

            Utils.setWebview(convertView.findViewById<WebView>(R.id.web), item)

            val title = convertView.findViewById<TextView>(com.facebook.R.id.title)

            // The title shows only when isShowTitle is set; otherwise it is hidden, so a recycled
            // row never keeps an old title.
            if (item.isShowTitle) {
                title.text = item.title
                title.visibility = View.VISIBLE
            } else {
                title.visibility = View.GONE
            }

            return convertView
        }

        /**
         * Rebuilds the row's slider from the images stored for the item, picks the page indicator
         * by image count, and wires clicks to open the item link or the full-screen image.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val imageSlider = rootView.findViewById<SliderLayout>(R.id.image_slider)
            // A recycled row still holds the previous item's slides, page listener, hidden dots,
            // counter and swipe lock.
            imageSlider.removeAllSliders()
            imageSlider.clearOnPageChangeListeners()
            imageSlider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Visible
            rootView.findViewById<View>(R.id.customPageIndicator).visibility = View.GONE
            imageSlider.enableInteractions()

            val gradient = imageSlider.findViewById<View>(R.id.gradient)
            gradient.visibility = View.GONE


            Utils.resizeSliderPageIndicators(imageSlider)

            // With auto-cycling stopped, pages change only when the user swipes.
            imageSlider.stopAutoCycle() //disable automatic rolling images
            try {
                // A SQLException here skips the rest of the method, leaving the slider empty and
                // the parent's visibility as it was.
                val images = App.instance.database.lookupImagesFor(item)

                if (images.isNotEmpty()) {
                    val slider_parent = rootView.findViewById<View>(R.id.image_slider_parent)
                    slider_parent.visibility = View.VISIBLE

                    for (i in images) {

                        val slider = Utils.newSlider(activity!!, i, true)
                        val imageButtonFullscreen =
                            rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                        // With several images each slide takes the click and the full-screen
                        // button is made unclickable. A click opens item.link when canOpenLink
                        // accepts it, otherwise the slide's sourceLink in FullScreenImage, and
                        // otherwise does nothing.
                        if (images.size > 1) {
                            imageButtonFullscreen.isClickable = false
                            slider.setOnSliderClickListener {
                                if (item.link != null && Utils.canOpenLink(item.link)) {
                                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(urlIntent)
                                } else {
                                    if (i.sourceLink != null) {
                                        val intent = Intent(getActivity(), FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", i.sourceLink)
                                        startActivity(intent)
                                    }
                                }
                            }
                        } else {
                            // With one image the loop runs once, so the button's listener is set
                            // for that single image.
                            imageButtonFullscreen.isClickable = true
                            imageButtonFullscreen.setOnClickListener {
                                if (item.link != null && Utils.canOpenLink(item.link)) {
                                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(urlIntent)
                                } else {
                                    if (i.sourceLink != null) {
                                        val intent = Intent(getActivity(), FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", i.sourceLink)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }

                        imageSlider.addSlider(slider)
                    }
                    // One image hides the dots and locks swiping. A count above MAX_DOTS_SLIDER
                    // swaps the dots for a text counter. Other counts keep the dots.
                    if (images.size == 1) {
                        imageSlider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                        imageSlider.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        imageSlider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                        val customPageIndicator =
                            rootView.findViewById<TextView>(R.id.customPageIndicator)
                        customPageIndicator.visibility = View.VISIBLE
                        customPageIndicator.text = "1/" + imageSlider.sliderCount
                        // Page positions start at 0, so with 8 slides, selecting position 2 shows
                        // "3/8".
                        imageSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {

                            override fun onPageSelected(position: Int) {
                                customPageIndicator.text =
                                    (position + 1).toString() + "/" + imageSlider.sliderCount

                            }

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                            }

                            override fun onPageScrollStateChanged(state: Int) {

                            }
                        })

                    }

                } else {
                    // no images to show
                    val slider_parent = rootView.findViewById<View>(R.id.image_slider_parent)
                    // The whole slider area is hidden when the item has no images.
                    slider_parent.visibility = View.GONE
                }
            } catch (e: SQLException) {
                // The error is only printed; the row still shows its web view and title.
                e.printStackTrace()
            }
        }
    }
}
